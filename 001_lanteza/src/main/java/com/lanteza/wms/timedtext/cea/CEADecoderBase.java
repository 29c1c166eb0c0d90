/*
 * Holds the settings and the listener registry that CEA caption decoders share for one media
 * stream. Some settings live in protected fields that subclasses read. Others are forwarded to a
 * CEAToTimedTextConverter, which is created with the object and bound to the same stream.
 * Listeners sit in a set that is locked on itself. The notify methods copy the set under that lock
 * and then call each listener outside it, so a callback can add or remove listeners without
 * blocking on the lock or hitting ConcurrentModificationException.
 */
package com.lanteza.wms.timedtext.cea;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEADecoderBase implements ICEADecoder {
	private static final String loggerName = "CEALiveDecoderBase";
	@SuppressWarnings("rawtypes")
	private static final Class loggerClass = CEADecoderBase.class;

	protected boolean log608AsSCC = false;
	protected boolean log608AsRaw = false;
	/**
	 * Caps the warnings the live SEI decoder logs for malformed caption data. It logs while
	 * maximumWarnMessages <= 0 or numLogMessages < maximumWarnMessages, so zero or a negative
	 * value means no limit and the default allows 20.
	 */
	protected int maximumWarnMessages = 20;
	/**
	 * Counts the warnings logged so far; it only grows and is checked against maximumWarnMessages.
	 */
	protected int numLogMessages = 0;
	/**
	 * A subclass flushes the parser when lastCaptionDTS + idleTimeToFlushDecoder <= the packet
	 * timecode: a caption at 1000 with 250 triggers a flush at timecode 1250 or later.
	 */
	protected int idleTimeToFlushDecoder = 250; // idle time in ms after which we flush the decoders.
	/**
	 * Because -1 + 250 = 249, the idle check passes for every packet timed 249 or later until the
	 * first caption is seen.
	 */
	protected long lastCaptionDTS = -1L; // Default to invalid timestamp.
	protected IMediaStream stream = null;
	@SuppressWarnings("rawtypes")
	private Set<ICEACaptionListener> captionListeners = new HashSet<ICEACaptionListener>();
	protected CEAToTimedTextConverter parser = new CEAToTimedTextConverter();
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private final SortedMap<Long, H264SEIMessages> pendingSEIMessages = new TreeMap();
	/**
	 * When true, the live decoder queues caption SEI messages for parsing first and then strips
	 * them from the packet's SEI list.
	 */
	protected boolean removeExistingCEA = false;

	/**
	 * The stream is not checked for null here; the parser is bound to the same stream object.
	 */
	public CEADecoderBase(IMediaStream stream) {
		this.stream = stream;
		this.parser.setStream(stream);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void addCaptionListener(ICEACaptionListener listener) {
		synchronized (captionListeners) {
            captionListeners.add(listener);
		}
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public void removeCaptionListener(ICEACaptionListener listener) {
		synchronized (captionListeners) {
            captionListeners.remove(listener);
		}
	}
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void notifyCaptionsAdded(ArrayList<TimedTextEntry> list) {
		ArrayList<ICEACaptionListener> listeners = null;
		synchronized (captionListeners) {
			// Snapshot taken under the lock so listener callbacks run without holding it.
			listeners = new ArrayList<ICEACaptionListener>(captionListeners);
		}
		for (ICEACaptionListener listener : listeners) {
            // Callbacks run on the caller's thread; an exception from one listener propagates and
            // skips the listeners after it.
            listener.onCaptionsAdded(this, list);
		}
	}
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void notifyXDSAdded(ArrayList<XDSCommand> list) {
		ArrayList<ICEACaptionListener> listeners = null;
		synchronized (captionListeners) {
			listeners = new ArrayList<ICEACaptionListener>(captionListeners);
		}
		for (ICEACaptionListener listener : listeners) {
            listener.onXDSAdded(this, list);
		}
	}
    
	/**
	 * Returns null if the factory throws CEADecoderBaseException, so callers must allow a null
	 * logger.
	 */
	private final WMSLogger getLogger() {
		WMSLogger logger = null;
		try {
			logger = WMSLoggerFactory.getLogger(loggerClass);
		} catch (CEADecoderBaseException e) {
		}
		return logger;
	}

	/**
	 * This gets the time we idle before we flush the CEA decoders.
	 * @return Time in ms which the CEA decoder waits before flushing all pending CEA data.
	 */
	@Override
	public int getIdleTimeToFlushDecoder() {
		return idleTimeToFlushDecoder;
	}

	/**
	 * This sets the time we idle before we flush the CEA decoders.
	 * @param timeInMs Time in ms which the CEA decoder waits before flushing all pending CEA data.
	 */
	@Override
	public void setIdleTimeToFlushDecoder(int timeInMs) {
		try {
			idleTimeToFlushDecoder = timeInMs;
		} catch (CEADecoderBaseException e) {
		}
	}

	@Override
	public void setMaximumWarnMessages(int max) {
		try {
			maximumWarnMessages = max;
		} catch (CEADecoderBaseException e) {
		}
	}

	@Override
	public int getMaximumWarnMessages() {
		return maximumWarnMessages;
	}

	public boolean isLog608Raw() {
		return log608AsRaw;
	}

	public void setLog608AsRaw(boolean log) {
		try {
			this.log608AsRaw = log;
		} catch (CEADecoderBaseException e) {
		}
	}
	
	public boolean isLog608AsSCC() {
		return log608AsSCC;
	}

	public void setLog608AsSCC(boolean log) {
		try {
			this.log608AsSCC = log;
		} catch (CEADecoderBaseException e) {
		}
	}

	@Override
	public void setEnableField1(boolean isEnabled) {
		try {
			if (parser == null) {
				return;
			}
			// Index 0 is caption field 1; CEACommand stores this index, and getCCService adds 2 to
			// the channel only when the field is 1.
			this.parser.setFieldEnabled((short)0, isEnabled);
		} catch (CEADecoderBaseException e) {
		}
	}

	@Override
	public boolean isField1Enabled() {
		try {
			if (parser == null) {
				return false;
			}
			return this.parser.isFieldEnabled((short)0);
		} catch (CEADecoderBaseException e) {
			return false;
		}
	}

	@Override
	public void setEnableField2(boolean isEnabled) {
		try {
			if (parser == null) {
				return;
			}
			// Index 1 is caption field 2, whose commands map to CC services 2 and 3.
			this.parser.setFieldEnabled((short)1, isEnabled);
		} catch (CEADecoderBaseException e) {
		}
	}

	@Override
	public boolean isField2Enabled() {
		try {
			if (parser == null) {
				return false;
			}
			return this.parser.isFieldEnabled((short)1);
		} catch (CEADecoderBaseException e) {
			return false;
		}
	}

	@Override
	public void setEnableDTVCC(boolean isEnabled) {
		try {
			if (parser == null) {
				return;
			}
			this.parser.setDTVCCParsingEnabled(isEnabled);
		} catch (CEADecoderBaseException e) {
		}
	}

	@Override
	public boolean isDTVCCEnabled() {
		try {
			if (parser == null) {
				return false;
			}
			return this.parser.isDTVCCParsingEnabled();
		} catch (CEADecoderBaseException e) {
			return false;
		}
	}

	@Override
	public void setVerboseLogging(boolean isVerbose) {
		try {
			if (parser == null) {
				return;
			}
			this.parser.setDebugVerboseParsing(isVerbose);
		} catch (CEADecoderBaseException e) {
		}
	}

	@Override
	public boolean isVerboseLogging() {
		try {
			if (parser == null) {
				return false;
			}
			return this.parser.isDebugVerboseParsing();
		} catch (CEADecoderBaseException e) {
			return false;
		}
	} 
	
	@Override
	public void setXDSParsingEnabled(boolean isEnabled) {
		try {
			if (parser == null) {
				return;
			}
			this.parser.setXDSParsingEnabled(isEnabled);
		} catch (CEADecoderBaseException e) {
		}
	}

	@Override
	public boolean isXDSParsingEnabled() {
		try {
			if (parser == null) {
				return false;
			}
			return this.parser.isXDSParsingEnabled();
		} catch (CEADecoderBaseException e) {
			return false;
		}
	}

	@Override
	public void setRemoveExistingCEA(boolean removeExistingCEA) {
		try {
			this.removeExistingCEA = removeExistingCEA;
		} catch (CEADecoderBaseException e) {
		}
	}

	@Override
	public boolean getRemoveExistingCEA() {
		return this.removeExistingCEA;
	}
	
	@Override
	public IMediaStream getStream() {
		return this.stream;
	}

	/**
	 * The map of DTVCC service numbers to strings is handed to the parser as given.
	 */
	public void setDtvccServices(Map<Integer, String> services) {
		try {
			if (parser == null) {
				return;
			}
			this.parser.setDtvccServices(services);
		} catch (CEADecoderBaseException e) {
		}
	}
}
