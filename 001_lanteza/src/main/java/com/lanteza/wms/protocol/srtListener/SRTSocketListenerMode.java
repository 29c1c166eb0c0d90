/*
 * Runs an SRT listener. Construction creates the native socket through the overridden
 * createNativeAPI, binds it, sets the listen backlog and a boolean socket option. start then
 * launches a thread whose run loop calls accept until close sets closed. Each accepted socket goes
 * to a new SRTSocketNotifier together with this listener, the SRTContext, the stored vhost2 and a
 * running count. This class declares its own srtNativeAPI and settings fields, which hide the base
 * ones; createNativeAPI assigns both API fields, so the base methods and this class use the same
 * object.
 */
package com.lanteza.wms.protocol.srtListener;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.socket.SRTNativeAPI;
import com.lanteza.wms.protocol.srt.socket.SRTNativeIntByReference;
import com.lanteza.wms.protocol.srt.socket.SRTNativeLongByReference;
import com.lanteza.wms.protocol.srt.socket.SRTNativeStringByReference;
import com.lanteza.wms.protocol.srt.socket.SRTSocketSetting;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class SRTSocketListenerMode  extends SRTListenerSocketBase implements Runnable
{
	private static final Class<SRTSocketListenerMode> loggerClass = SRTSocketListenerMode.class;

	private static final String emptyString = "";

	private SRTContext context;
	private Thread thread;
	private String threadName;
	private String label;
	private boolean closed;
	private int notifierCount = 0;
	protected List<SRTSocketSetting> settings;

	protected SRTNativeAPI srtNativeAPI;
	protected int streamTimeout = 12000;

	private IVHost vhost2;

	/**
	 * The base constructor calls createNativeAPI before this.context is assigned. The srt_bind
	 * result is not checked, and bound stays false. The backlog defaults to 1 when the context
	 * gives none.
	 */
	public SRTSocketListenerMode(int remoteAddressPort, String remoteIpAddress, int localPort, String localIpAddress, String loggerContext, SRTContext context, boolean debug) {
		super(remoteAddressPort, remoteIpAddress, localPort, localIpAddress, loggerContext, context, debug);
		this.context = context;

		int key = CommandInterfaceRequestEncoderStrings.replace();
		threadName = CommandInterfaceRequestEncoderStrings.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 40) : "", 55 * 5);
		closed = false;

		srtNativeAPI.srt_bind(srtNativeSession, srtSocketReference, localIpAddress, localPort);
		Integer listenerBacklog = context.getListenerBacklog().orElse(1);
		srtNativeAPI.srt_listenbacklog(srtNativeSession, srtSocketReference, listenerBacklog);
		srtNativeAPI.srt_setsockflag_boolean(srtNativeSession, srtSocketReference, 2, true);
	}

	/**
	 * Performs the base socket setup but also writes super.srtNativeAPI, because this class's own
	 * field hides it; it sets no debug log level. It runs during the base constructor, so vhost2
	 * still holds its default here. srtNativeAPI has no initializer, so the value assigned here
	 * stays after construction.
	 */
	@Override
	protected void createNativeAPI(List<SRTSocketSetting> settings) {
		srtNativeAPI = new SRTNativeAPI();

		srtNativeAPI.initSRTStreamIDValidator(vhost2);

		super.srtNativeAPI = srtNativeAPI;
		srtNativeSession = srtNativeAPI.createInstance();

		SRTNativeLongByReference socket = new SRTNativeLongByReference();
		srtNativeAPI.srt_socket(srtNativeSession, 2, 2, 0, socket);
		srtSocketReference = socket.value;
		if(srtSocketReference > 0 && !settings.isEmpty())
				srtNativeAPI.setSocketSettings(srtNativeSession, srtSocketReference, settings);
	}

	/**
	 * Ends once closed is true after an accept returns, or when SRTSocketListenerModeException
	 * escapes; a -1 from accept does not stop the loop.
	 */
	@Override
	public void run() {
		try {
			while(!closed) {
				accept();
			}
		}catch(SRTSocketListenerModeException e) { }
	}

	/**
	 * Creates the thread only on the first call; later calls, including calls after close, do
	 * nothing.
	 */
	public void start() {
		if(thread==null) {
			thread = new Thread(this, threadName);
			thread.start();
		}
	}

	/**
	 * Unlike the base version, this also re-initialises the stream ID validator on the existing
	 * native API, so a host set after construction reaches it.
	 */
	@Override
	public void setVhost(IVHost vhost2) {
		try {
			this.vhost2 = vhost2;

			srtNativeAPI.initSRTStreamIDValidator(vhost2);
		}catch(SRTSocketListenerModeException e) { }
	}

	/**
	 * Returns the accepted socket handle, or -1 when srt_accept gives 0 or less or starting the
	 * notifier throws. The count goes up before start, so notifiers are numbered 0, 1, 2 even when
	 * a start fails. peeraddrlen.value is the notifier's first constructor argument.
	 */
	public long accept() {
		long srtNativeSession = this.srtNativeSession;
		long srtSocketReference = this.srtSocketReference;

		SRTNativeIntByReference peeraddrlen = new SRTNativeIntByReference();
		SRTNativeStringByReference sourceIpAdr = new SRTNativeStringByReference();
		long createdNewExternalSocket = srtNativeAPI.srt_accept(srtNativeSession, srtSocketReference, sourceIpAdr, peeraddrlen);
		if(createdNewExternalSocket>0) {
				String remoteIpAdr = sourceIpAdr.value;
				SRTSocketNotifier notifier = new SRTSocketNotifier(peeraddrlen.value, remoteIpAdr ,createdNewExternalSocket, this, context);
				notifier.setVhost(vhost2);
				notifier.setCount(notifierCount );
				notifierCount ++;
				try {
					notifier.start();
					int key = LiveStreamRecorderBaseStrings.regionMatches();
					WMSLoggerFactory.getLogger(loggerClass).info( 
							LiveStreamRecorderBaseStrings.regionMatches(45 + 87, key * 4 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(123, "")) +
							createdNewExternalSocket
							);
				}catch(Exception e) {
					int key = LiveStreamRecorderBaseStrings.regionMatches();
					WMSLoggerFactory.getLogger(loggerClass).info( 
							LiveStreamRecorderBaseStrings.regionMatches(1660 / 239, key * 5 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 38) : "") +
							createdNewExternalSocket
							);

					return -1;
				}
			}
		else {
			return -1;
		}

		return createdNewExternalSocket;
	}

	/**
	 * Sets closed before closing the native socket so that the run loop stops once the pending
	 * accept returns, then interrupts the thread if one was started.
	 */
	public void close() {
		try {
			closed = true;
			srtNativeAPI.srt_close(srtNativeSession, srtSocketReference);
			if(thread != null)
				thread.interrupt();
		}catch(SRTSocketListenerModeException e) { }
	}	
}
