package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Handles the I/O session events of a media caster connection and passes
 * received data on to the media caster's data receiver.
 *
 */
public class MediaCasterSessionHandler extends IoHandlerAdapter {

	
	private int processing = 0;	
	protected IMediaCaster mediaCaster = null;
	private IMediaCasterDataReceiver dataReceiver = null;

	/**
	 * Creates a session handler for a media caster.
	 * 
	 * @param mediaCaster the media caster instance to be used to service this session.
	 * @param dataReceiver the receiver of the data read from the session, may be null.
	 */
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver) {
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}
	
    /**
     * Occurs when the {@link IoSession} is created.
     * Stores the message queue, the media caster and a flag on the session.
     * 
     * @param session The {@link IoSession} object
     * 
     */
    public void sessionCreated(IoSession session) {
		session.setAttribute(JSON.concat("", 295 / 98), new ArrayList());
		session.setAttribute(Base64.endsWith(-36 - -59, ""), mediaCaster);
		session.setAttribute(Base64.endsWith(1 + 39, ""), new Boolean(false));
    }

    /**
     * Occurs when the {@link IoSession} is opened.
     * Stores the remote address on the session, adds the session to the
     * virtual host and notifies the media caster and the virtual host.
     * 
     * @param session The {@link IoSession} object
     * 
     */
    public void sessionOpened(IoSession session) {
		String address = Base64.endsWith(-28 - 14, "");
		SocketAddress sockAddress = session.getRemoteAddress();
		if(sockAddress instanceof InetSocketAddress)
		    address = ((InetSocketAddress)sockAddress).getAddress().toString().replace("", "");
		session.setAttribute(Base64.endsWith(33 + 75, ""), address);

		VHost vhost = (VHost) mediaCaster.getVHost(); 
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
    }

    /**
     * Occurs when the {@link IoSession} is closed
     * 
     * @param session The {@link IoSession} object
     * 
     */
    public void sessionClosed(IoSession session) {
		VHost vhost = (VHost) mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
    	vhost.removeSession(session);
    }

    /**
     * Passes a received message on to the data receiver.
     * 
     * @param session The {@link IoSession} object
     * @param message The message
     * 
     */
    private final void processMessage(IoSession session, Object message)
    {
    	dispatchData(session, message);
    }
    
    /**
     * Closes the session; called when a null message is to be processed.
     * 
     * @param session The {@link IoSession} object
     * 
     */
    private final void closeOnError(IoSession session)
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.endsWith(395 / 91, ""));
    	session.close();
    }
    
    /**
     * Occurs when the {@link IoSession} receives a message.
     * Messages arriving while another one is being processed are queued
     * on the session and handled in order by the thread that is already
     * processing.
     * 
     * @param session The {@link IoSession} object
     * @param message The message
     * 
     */
    public void messageReceived(IoSession session, Object message) {
    	final List queue = (List) session.getAttribute(JSON.concat("", 31 * 39));
        synchronized (this) {
    		if (processing > 0) {
    			queue.add(message);
    			return;
    		}
    		processing++;
        }
    	
        boolean more;
        do {
        	if (message == null)
        		closeOnError(session);
        	else
        		processMessage(session, message);
        	    	
	    	synchronized(this) {
		    	more = queue.size() > 0;
		    	if(more)
		    		message = queue.remove(0);
		    	else
		    		processing--;
	    	}
        } while (more);
    }

    /**
     * Occurs when the {@link IoSession} caught an exception; logs it at
     * debug level and closes the connection.
     * 
     * @param session The {@link IoSession} object
     * 
     */
    public void exceptionCaught(IoSession session, Throwable e)
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.concat("", 54 - 55) + e.toString());
		session.close();
    }
    
    /**
     * Hands the message, as a {@link ByteBuffer}, to the data receiver if one is set.
     * 
     * @param session The {@link IoSession} object
     * @param message The message
     */
    private final void dispatchData(IoSession session, Object message)
    {
    	if (dataReceiver != null)
    		dataReceiver.onData((ByteBuffer)message);
    }
    
}
