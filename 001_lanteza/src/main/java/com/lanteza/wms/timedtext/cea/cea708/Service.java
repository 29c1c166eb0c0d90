/*
 * Turns the decoded commands of one caption service into TimedTextEntry objects. The caller
 * buffers raw bytes with addData, feeds text with addCharacter, and sends window and pen commands.
 * These commands act on currentWindow, which defineWindow or setCurrentWindow picks from the
 * windows map. endOfText bundles the current window's text and the buffered bytes into an entry
 * spanning startTime to currentTime and appends it to the shared list. It then moves startTime
 * forward so the next entry begins where this one ended. Delay, reset, carriage returns, form feed
 * and backspace are accepted but change nothing.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Service
{
	private static final String simpleName;
	private static final Class<Service> logClass;

	/**
	 * Raw bytes received since the last entry; each entry takes a copy, and then the buffer is
	 * cleared.
	 */
	private final List<Byte> pendingBytes = new ArrayList<>();

	private final String language;
	private final int serviceNumber;
	/**
	 * Shared with the caller; appends lock the list itself, so other code using it should lock the
	 * same object.
	 */
	private final List<TimedTextEntry> entries;
	private final String context;
	private final boolean debugLog;

	/**
	 * Keyed by window id; the bitmask commands below only look at ids 0 to 7.
	 */
	private final Map<Integer, Window> windows = new ConcurrentHashMap<>();

	/**
	 * Null until a window is defined or selected, and again after it is deleted; while null, text
	 * and attribute commands are dropped.
	 */
	private Window currentWindow;

	private long currentTime;

	private long startTime;

	/**
	 * serviceNumber is unboxed here, so passing null throws a NullPointerException.
	 */
	public Service(String language, Integer serviceNumber, List<TimedTextEntry> entries, String context, boolean debugLog)
	{
		this.language = language;
		this.serviceNumber = serviceNumber;
		this.entries = entries;
		this.context = context;
		this.debugLog = debugLog;
	}

	public void setTiming(long startTime, long currentTime)
	{
		this.startTime = startTime;
		this.currentTime = currentTime;
	}

	public int getServiceNumber()
	{
		return serviceNumber;
	}

	public String getContext()
	{
		return context;
	}

	public String getLanguage()
	{
		return language;
	}

	public void addData(byte data)
	{
		pendingBytes.add(data);
	}

	/**
	 * Characters that arrive while no window is current are discarded rather than buffered.
	 */
	public void addCharacter(char character)
	{
		if (currentWindow == null)
		{
			return;
		}

		currentWindow.addCharacter(character);
	}

	/**
	 * Example: after setTiming(1000, 3000) the entry spans 1000 to 3000 and startTime becomes
	 * 3000. A second call with no new timing then spans 3000 to 3000.
	 */
	public void endOfText()
	{
		if (currentWindow == null)
		{
			return;
		}

		long timeBegin = startTime;
		long timeEnd = currentTime;
		// Clearing the window's text keeps the next entry from repeating these characters.
		String text = currentWindow.getAndClearText();

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(String.format(LiveStreamRecorderBase$1.regionMatches(357 / 68,
												seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51)),
											simpleName, context, startTime, currentTime, serviceNumber, text.replaceAll("\n", "")));
		}

		// drainBytes copies the buffer before the clear below, so the entry keeps the bytes that
		// the clear discards.
		TimedTextEntry entry = new TimedTextEntry(timeBegin, timeEnd, text, TimedTextEntry.BinaryType.CEA708, drainBytes());

		pendingBytes.clear();

		entry.setLanguage(language);
		entry.setServiceId(serviceNumber);

		publishEntry(entry);
	}

	private final void publishEntry(TimedTextEntry entry)
	{
		synchronized (entries)
		{
			entries.add(entry);
		}

		startTime = currentTime;
	}

	private final byte[] drainBytes()
	{
		// Returns null rather than an empty array when no bytes were buffered.
		if (pendingBytes.isEmpty()) return null;

		byte[] byteData = new byte[pendingBytes.size()];

		for (int i = 0; i < pendingBytes.size(); i++)
		{
			byteData[i] = pendingBytes.get(i);
		}

		return byteData;
	}

	public int getCurrentWindowId()
	{
		// Returns 0 both when no window is current and when window 0 is current.
		return currentWindow != null ? currentWindow.getId() : 0;
	}

	public void setCurrentWindow(int windowId)
	{
		// An id with no defined window leaves currentWindow null.
		currentWindow = windows.get(windowId);
	}

	public void defineWindow(int windowId, byte[] windowParams)
	{
		// A lambda cannot assign a local variable, so the flag records whether computeIfAbsent
		// built a new window.
		AtomicBoolean isNew = new AtomicBoolean(false);
		Window window = windows.computeIfAbsent(windowId, key -> {
			isNew.set(true);
			return new Window(windowId, windowParams);
		});

		// A new window starts with its pen at the default location; a redefined window keeps its
		// pen and only takes the new parameters.
		if (isNew.get())
		{
			window.setPenLocation(PenLocation.DEFAULT);
		}
		else
		{
			window.setParams(windowParams);
		}

		// Defining a window also makes it current, whether it is new or redefined.
		currentWindow = window;

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
												? "" : LiveStreamRecorderBase$1.regionMatches(113, ""), 57 - 10),
											simpleName, context, serviceNumber, window));
		}
	}

	public void delay(byte tenths)
	{
		// Command is ignored.
	}

	public void cancelDelay()
	{
		// Command is ignored.
	}

	public void reset()
	{
		// Command is ignored.
	}

	public void carriageReturn()
	{
		// Command is ignored.
	}

	public void horizontalCarriageReturn()
	{
		// Command is ignored.
	}

	public void formFeed()
	{
		// Command is ignored.
	}

	public void backSpace()
	{
		// Command is ignored.
	}

	public void setWindowAttributes(byte[] windowAttrs)
	{
		if (currentWindow == null)
		{
			return;
		}

		currentWindow.setWindowAttributes(new WindowAttributes(windowAttrs));

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
												? LiveStreamRecorderBase$1.regionMatches(8, "") : "", 1 + 29),
											simpleName, context, serviceNumber, currentWindow.getWindowAttributes()));
		}
	}

	/**
	 * Bit n selects window n; for example, 0x05 shows windows 0 and 2. Ids with no window are
	 * skipped. A negative byte still tests bit 7 correctly, because sign extension keeps that bit
	 * set.
	 */
	public void displayWindows(byte windowBits)
	{
		for (int windowId = 0; windowId <= 7; windowId++)
		{
			Window window = windows.get(windowId);

			if (window != null && (windowBits & (1 << windowId)) != 0)
			{
				window.setVisible(true);
			}
		}
	}

	/**
	 * Uses the same bit mapping as displayWindows but only hides windows.
	 */
	public void hideWindows(byte windowBits)
	{
		for (int windowId = 0; windowId <= 7; windowId++)
		{
			Window window = windows.get(windowId);

			if (window != null && (windowBits & (1 << windowId)) != 0)
			{
				window.setVisible(false);
			}
		}
	}

	/**
	 * Sets every defined window's visibility straight from its bit, so a clear bit hides the
	 * window rather than flipping it. When the loop reaches the current window, its pending text
	 * is flushed as an entry.
	 */
	public void toggleWindows(byte windowBits)
	{
		for (int windowId = 0; windowId <= 7; windowId++)
		{
			Window window = windows.get(windowId);

			if (window != null)
			{
				window.setVisible((windowBits & (1 << windowId)) != 0);

				if (window.equals(currentWindow))
				{
					endOfText();
				}
			}
		}
	}

	/**
	 * Only a selected window that is also current is flushed and has its pen reset; other selected
	 * windows are left as they are.
	 */
	public void clearWindows(byte windowBits)
	{
		for (int windowId = 0; windowId <= 7; windowId++)
		{
			Window window = windows.get(windowId);

			if (window != null && (windowBits & (1 << windowId)) != 0 && window.equals(currentWindow))
			{
				endOfText();
				window.setPenLocation(PenLocation.DEFAULT);
			}
		}
	}

	/**
	 * Removes every selected id; if the current window is removed, later text has no target until
	 * another window is chosen.
	 */
	public void deleteWindows(byte windowBits)
	{
		for (int windowId = 0; windowId <= 7; windowId++)
		{
			if ((windowBits & (1 << windowId)) != 0)
			{
				Window window = windows.remove(windowId);

				if (window == currentWindow)
				{
					currentWindow = null;
				}
			}
		}
	}

	/**
	 * Replaces the current window's pen attributes with ones parsed from the bytes; does nothing
	 * when no window is current.
	 */
	public void setPenAttributes(byte[] attributesBytes)
	{
		if (currentWindow == null)
		{
			return;
		}

		currentWindow.setPenAttributes(new PenAttributes(attributesBytes));

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
												? CommandInterfaceRequestEncoder$1.replace("", 54) : "", 49 * 61),
											simpleName, context, serviceNumber, currentWindow.getPenAttributes()));
		}
	}

	/**
	 * Parses a new pen color into the current window, under the same no-window rule.
	 */
	public void setPenColor(byte[] colorBytes)
	{
		if (currentWindow == null)
		{
			return;
		}

		currentWindow.setPenColor(new PenColor(colorBytes));

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
												? "" : CommandInterfaceRequestEncoder$1.replace("", 89), 1426 / 237),
											simpleName, context, serviceNumber, currentWindow.getPenColor()));
		}
	}

	/**
	 * Moves the current window's pen to the parsed location; ignored when no window is current.
	 */
	public void setPenLocation(byte[] locationBytes)
	{
		if (currentWindow == null)
		{
			return;
		}

		currentWindow.setPenLocation(new PenLocation(locationBytes));

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
												? CommandInterfaceRequestEncoder$1.replace("", 124) : "", 124 - 72),
											simpleName, context, serviceNumber, currentWindow.getPenLocation()));
		}
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public long getCurrentTime()
	{
		return currentTime;
	}

	@Override
	public String toString()
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
			? "" : LiveStreamRecorderBase$1.regionMatches(97, ""), 816 / 212);
		String language = this.language;
		seed = CommandInterfaceRequestEncoder$1.replace();
		String afterLanguage = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
			? "" : CommandInterfaceRequestEncoder$1.replace("", 115), 39 + 24);
		int serviceNumber = this.serviceNumber;
		seed = CommandInterfaceRequestEncoder$1.replace();
		String afterServiceNumber = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
			? CommandInterfaceRequestEncoder$1.replace("", 99) : "", 15 + 27);
		List<TimedTextEntry> entries = this.entries;
		seed = CommandInterfaceRequestEncoder$1.replace();
		String afterEntries = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
			? "" : CommandInterfaceRequestEncoder$1.replace("", 8), 378 / 90);
		String context = this.context;
		seed = CommandInterfaceRequestEncoder$1.replace();
		String afterContext = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0
			? "" : CommandInterfaceRequestEncoder$1.replace("", 62), 53 * 17);
		Map<Integer, Window> windows = this.windows;
		seed = CommandInterfaceRequestEncoder$1.replace();
		String afterWindows = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0
			? "" : LiveStreamRecorderBase$1.regionMatches(49, ""), 25 * 3);
		long startTime = this.startTime;
		seed = CommandInterfaceRequestEncoder$1.replace();
		return prefix + language + '\''
			+ afterLanguage + serviceNumber
			+ afterServiceNumber + entries
			+ afterEntries + context + '\''
			+ afterContext + windows
			+ afterWindows + startTime
			+ CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 73) : "", 14 - -18)
			+ currentTime + '}';
	}

	/**
	 * logClass is assigned first because simpleName is read from it.
	 */
	static
	{
		logClass = Service.class;
		simpleName = logClass.getSimpleName();
	}

}
