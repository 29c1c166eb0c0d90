/*
 * Reads a caption file into a TimedTextRepresentation that holds one rendition under the undefined
 * language id. setProperties chooses the random-access reader class and a length limit, and init
 * opens the file through the factory. hasValidContents probes the first 1000 bytes for a marker
 * line, and getTimedText reads the whole file once, on first use. Each text line is either stored
 * as a header property or split into a clock value and four-hex-digit command words. Those become
 * TimedTextCEA records fed in file order to the shared CEAToTimedTextConverter, whose pending
 * captions fill the rendition after a flush.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheRandomAccessReader;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea.CEACommand;
import com.lanteza.wms.timedtext.cea.CEAToTimedTextConverter;
import com.lanteza.wms.timedtext.cea.TimedTextCEA;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> selfClass = TimedTextReaderSCC.class;
	private static final String defaultSuffix = "";
	private static final String defaultPrefix = "";
	/**
	 * Upper bound in bytes for the probe in hasValidContents; a shorter file is probed whole.
	 */
	private static final int probeSize = 1000;

	/**
	 * Stays null until readTimedText completes a full read, and getTimedText uses null to decide
	 * whether to read.
	 */
	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition;
	/**
	 * One converter per reader. It receives every caption line of a read in turn, so the order in
	 * which lines are fed matters.
	 */
	protected CEAToTimedTextConverter parser = new CEAToTimedTextConverter();
	/**
	 * Stamped on every CEACommand that parseCommands creates, so a change only affects commands
	 * parsed afterwards.
	 */
	private short captionType = 0;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);

		// Properties are looked up only when an application instance is given; otherwise the
		// inherited undefinedLanguageId and debugParsing values are kept.
		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			int key = LiveStreamRecorderBase$1.regionMatches();
			undefinedLanguageId = props.getPropertyStr(LiveStreamRecorderBase$1.regionMatches(8 - 1, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(111, "")), undefinedLanguageId);
			key = LiveStreamRecorderBase$1.regionMatches();
			debugParsing = props.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(92 + 8, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 85)), debugParsing);
		}

		// Uses randomAccessReaderClass, so setProperties must run before init for a configured
		// reader class to take effect.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		// A media-cache reader also records its source path and prefix on this reader.
		if (fileStream instanceof MediaCacheRandomAccessReader)
		{
			setMediaCache(true);
			setMediaCacheSourcePath(((MediaCacheRandomAccessReader)fileStream).getSourcePath());
			setMediaCacheSourcePrefix(((MediaCacheRandomAccessReader)fileStream).getSourcePrefix());
		}

		// Without an application instance, the context string is just the default prefix and
		// suffix followed by the extension.
		contextStr = ((appInstance == null) ? defaultPrefix : appInstance.getContextStr()) + defaultSuffix + mediaExtension;

	}

	@Override
	public void setProperties(WMSProperties props)
	{
		// Both settings fall back to their current values when the property is absent;
		// maxFileLength is the limit checked by hasValidContents and readTimedText.
		int key = CommandInterfaceRequestEncoder$1.replace();
		randomAccessReaderClass = props.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(92, ""), 41 * 13), randomAccessReaderClass);
		key = CommandInterfaceRequestEncoder$1.replace();
		maxFileLength = props.getPropertyLong(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(45, ""), 45 * 31), maxFileLength);
	}

	@Override
	public boolean hasValidContents()
	{
		// An unopened file is never valid, and no read is attempted.
		if (!isOpen())
			return false;

		try
		{
			long maxLength = maxFileLength;
			long fileLength = fileStream.length();
			// An oversized file is rejected before any bytes are read, with a warning that
			// includes both lengths.
			if (fileLength > maxLength)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				String head = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(14, "") : "", 27 * 3);
				String context = getContextStr();
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(selfClass).warn(head + context + CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(121, "") : "", -55 - 31) + fileLength + "" + maxLength);
				return false;
			}

			// only the start of the file is probed
			int readLen = Math.min(probeSize, (int)fileStream.length());
			byte buffer[] = new byte[readLen];
			fileStream.seek(0);
			int newRead = fileStream.read(buffer, 0, readLen);
			// The probe relies on a single read call. A short read is logged with both byte counts
			// and reported invalid rather than read again.
			if (newRead == buffer.length)
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
				// The probe decodes with the platform default charset, unlike readTimedText, which
				// picks a charset from the file content.
				BufferedReader br = new BufferedReader(new InputStreamReader(stream));
				String line = null;
				while ((line = br.readLine()) != null)
				{
					int key = CommandInterfaceRequestEncoder$1.replace();
					// Returns true on the first line that starts with the marker; a line cut off
					// at the probe limit can still match if the marker fits before the cut.
					if (line.startsWith(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 64), 118 - 89)))
						return true;
				}

				// If no probed line has the marker, the file is treated as not in this format.
				return false;
			}
			int key = CommandInterfaceRequestEncoder$1.replace();
			String head = CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(125, ""), 390 / 62);
			String context = getContextStr();
			key = CommandInterfaceRequestEncoder$1.replace();
			String mid = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(8, "") : "", 31 * 31);
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(selfClass).warn(head + context + mid + newRead + CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, ""), 21 * 25) + buffer.length);
			return false;
		}
		catch (Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			String head = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, ""), 51 * 15);
			String context = getContextStr();
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(selfClass).error(head + context + CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, ""), -64 - 56), e);
		}

		// Reached only after an exception has been logged.
		return false;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
		// Reading happens at most once per successful read; if a read leaves timedText null, the
		// next call tries again.
		if (timedText == null)
			readTimedText();

		return timedText;
	}

	protected void readTimedText()
	{
		if (!isOpen())
			return;

		try
		{
			long maxLength = maxFileLength;
			long fileLength = fileStream.length();
			// An oversized file is not parsed; only a warning with both lengths is logged.
			if (fileLength > maxLength)
			{
				int key = LiveStreamRecorderBase$1.regionMatches();
				String head = LiveStreamRecorderBase$1.regionMatches(15 * 11, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 55));
				String context = getContextStr();
				key = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(selfClass).warn(head + context + LiveStreamRecorderBase$1.regionMatches(27 + 3, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 100) : "") + fileLength + "" + maxLength);
			}
			else
			{
				// The whole file is read into one buffer sized from its length.
				int readLen = (int)fileStream.length();
				byte buffer[] = new byte[readLen];
				fileStream.seek(0);
				int newRead = fileStream.read(buffer, 0, buffer.length);
				if (newRead == buffer.length)
				{
					int key = LiveStreamRecorderBase$1.regionMatches();
					// Each full read creates a fresh representation and a single rendition keyed
					// by undefinedLanguageId.
					timedText = new TimedTextRepresentation(LiveStreamRecorderBase$1.regionMatches(-32 - 58, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(20, "")));
					key = LiveStreamRecorderBase$1.regionMatches();
					timedText.setSourceType(LiveStreamRecorderBase$1.regionMatches(114 - 64, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 113) : ""));
					rendition = new TimedTextLanguageRendition(undefinedLanguageId);
					timedText.addLanguageRendition(undefinedLanguageId, rendition);

					ByteArrayInputStream stream = new ByteArrayInputStream(buffer);

					// The charset is chosen from the buffered bytes, with captionCharSet also
					// passed in; the same name is then used for decoding and for readLine.
					String encoding = determineCharSet(buffer, captionCharSet);
					BufferedReader br = new BufferedReader(new InputStreamReader(stream, encoding));

					String line;
					while ((line = readLine(br, encoding)) != null)
					{
						key = LiveStreamRecorderBase$1.regionMatches();
						// Lines with the header marker become properties, and empty or
						// whitespace-only lines are skipped; every other line is taken as a
						// caption line.
						if (line.startsWith(LiveStreamRecorderBase$1.regionMatches(-24 - 42, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 100))))
							parseHeaderLine(line);
						else if (!StringUtils.isEmpty(line) && !StringUtils.isWhitespace(line))
							parseCaptionLine(line);
					}

					// Called once, after the last line, before the pending captions are collected
					// below.
					parser.flush();
				}
				else
				{
					int key = LiveStreamRecorderBase$1.regionMatches();
					String head = LiveStreamRecorderBase$1.regionMatches(-9 - -29, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 98) : "");
					String context = getContextStr();
					key = LiveStreamRecorderBase$1.regionMatches();
					String mid = LiveStreamRecorderBase$1.regionMatches(52 - -29, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 4) : "");
					key = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(selfClass).warn(head + context + mid + newRead + LiveStreamRecorderBase$1.regionMatches(59 - -19, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 124) : "") + buffer.length);
				}
			}
			// The converter's pending captions are handed to the rendition in one batch.
			rendition.addTimedText(parser.getPendingCaptions());
		}
		catch (Exception e)
		{
			int key = LiveStreamRecorderBase$1.regionMatches();
			String head = LiveStreamRecorderBase$1.regionMatches(7 + 118, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(52, ""));
			String context = getContextStr();
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(selfClass).error(head + context + LiveStreamRecorderBase$1.regionMatches(-21 - 17, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 123) : ""), e);
		}
	}

	/**
	 * Stores the text of a header line as a property of the representation. The line is trimmed, a
	 * token is removed, and the rest is trimmed again. A line failing the second prefix check is
	 * ignored.
	 */
	private final void parseHeaderLine(String line)
	{
		try
		{
			line = line.trim();
			int key = LiveStreamRecorderBase$1.regionMatches();
			if (!line.startsWith(LiveStreamRecorderBase$1.regionMatches(923 / 189, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 80))))
				return;
			key = LiveStreamRecorderBase$1.regionMatches();
			// replace removes every occurrence of the token, not just the leading one.
			line = line.replace(LiveStreamRecorderBase$1.regionMatches(61 * 11, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(104, "")), "");
			line = line.trim();

			WMSProperties props = timedText.getProperties();
			key = LiveStreamRecorderBase$1.regionMatches();
			props.put(LiveStreamRecorderBase$1.regionMatches(-61 - -14, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : ""), line);
		}
		catch (Exception e)
		{
			int key = LiveStreamRecorderBase$1.regionMatches();
			String head = LiveStreamRecorderBase$1.regionMatches(-98 + 111, key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(7, "") : "");
			String context = getContextStr();
			key = LiveStreamRecorderBase$1.regionMatches();
			// The logged error includes the offending header line.
			WMSLoggerFactory.getLogger(selfClass).error(head + context + LiveStreamRecorderBase$1.regionMatches(-7 - 20, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 26) : "") + line + "", e);
		}
	}

	private final void parseCaptionLine(String line)
	{
		// Debug output logs each raw caption line at info level, together with the reader's
		// context string.
		if (debugParsing)
		{
			int key = LiveStreamRecorderBase$1.regionMatches();
			String format = LiveStreamRecorderBase$1.regionMatches(100 - 71, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(75, ""));
			key = LiveStreamRecorderBase$1.regionMatches();
			String tag = LiveStreamRecorderBase$1.regionMatches(1266 / 189, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, ""));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(format, tag, contextStr, line));
		}

		int key = LiveStreamRecorderBase$1.regionMatches();
		// Limit 2 splits only at the first separator, so the command part keeps any further
		// separators for parseCommands.
		String parts[] = line.split(LiveStreamRecorderBase$1.regionMatches(13 * 25, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 75)), 2);
		// A line with no separator produces no caption.
		if (parts.length > 1)
		{
			// A malformed clock value yields -1, which is passed on unchanged as the start time.
			long tcStart = parseClockValue(parts[0].trim());
			// Start and end are equal, so each record marks a single point in time.
			long tcEnd = tcStart;

			List<CEACommand> commands = parseCommands(parts[1].trim());
			CEACommand ceaCommands[] = commands.toArray(new CEACommand[0]);

			TimedTextCEA parsedCaption = new TimedTextCEA(tcStart, tcEnd, ceaCommands);
			parser.processNext(parsedCaption);
		}
	}

	private final List<CEACommand> parseCommands(String commandStr)
	{
		List<CEACommand> commands = new ArrayList<CEACommand>();
		// Empty input yields an empty list that the caller can still add to.
		if (StringUtils.isEmpty(commandStr))
			return commands;

		int key = CommandInterfaceRequestEncoder$1.replace();
		String parts[] = commandStr.split(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(97, "") : "", 25 * 19));
		for (String part : parts)
		{
			// Only tokens of exactly four characters are parsed; any other token is skipped
			// without a log entry.
			if (part.length() == 4)
			{
				try
				{
					// Parsed as hex and narrowed to short: "9420" is 0x9420 = 37920, which is
					// stored as -27616.
					CEACommand newCommand = new CEACommand(captionType, (short)Integer.parseInt(part.substring(0, 4), 16));
					commands.add(newCommand);
				}
				catch (Exception e)
				{
					// A non-hex four-character token is logged along with the whole command string
					// and then skipped; the remaining tokens are still parsed.
					key = CommandInterfaceRequestEncoder$1.replace();
					String format = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(33, ""), 64 + 51);
					key = CommandInterfaceRequestEncoder$1.replace();
					String tag = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 6) : "", 337 / 74);
					WMSLoggerFactory.getLogger(selfClass).error(String.format(format, tag, getContextStr(), e.toString(), commandStr, part), e);
				}
			}
		}

		return commands;
	}

	/**
	 * Converts a clock value to milliseconds by reading tokens from last to first as frames,
	 * seconds, minutes and hours; tokens before the last four are ignored. Null or empty input
	 * gives 0, and any unparsable token gives -1. For example, tokens 01, 02, 03, 15 give 3600000
	 * + 120000 + 3000 + 500 = 3723500.
	 */
	public static long parseClockValue(String tc)
	{
		long clockTimeMS = 0;
		if (tc == null || tc.length() <= 0)
			return clockTimeMS;

		int key = LiveStreamRecorderBase$1.regionMatches();
		String tokens[] = tc.split(LiveStreamRecorderBase$1.regionMatches(49 * 13, key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(102, "") : ""));
		try
		{
			if (tokens.length > 0)
			{
				for (int i = tokens.length - 1; i >= 0; i--)
				{
					// The distance from the last token picks the field, so a single token is read
					// as frames only.
					switch (tokens.length - 1 - i)
					{
						// frame
						case 0:
						{
							// must adjust frame into frame rate to get milliseconds
							int frameValue = Integer.parseInt(tokens[i]);
							// Frames count at 30 per second and only values 1 to 30 add time. The
							// compound assignment truncates to long, so frame 1 adds 33 ms and
							// frame 15 adds 500.
							if (frameValue > 0 && frameValue < 31)
								clockTimeMS += (((double)frameValue) / 30.0) * 1000;
						}
							break;

						// secs
						case 1:
						{
							// secs.millis
							int dot = tokens[i].indexOf('.');
							// A fraction is read as literal milliseconds, not scaled: "05.250"
							// gives 5250, "1.5" gives 1005 and ".250" gives 250.
							if (dot < 0)
								clockTimeMS += Long.parseLong(tokens[i]) * 1000;
							else if (dot == 0)
								clockTimeMS += Long.parseLong(tokens[i].substring(1));
							else
							{
								clockTimeMS += Long.parseLong(tokens[i].substring(0, dot)) * 1000;

								String msStr = tokens[i].substring(dot + 1);
								// Fraction digits past the third are dropped, so "1.23456" gives
								// 1234.
								if (msStr.length() > 3)
									msStr = msStr.substring(0, 3);
								if (!StringUtils.isEmpty(msStr))
									clockTimeMS += Long.parseLong(msStr);
							}
						}
							break;

						// minutes
						case 2:
							clockTimeMS += Long.parseLong(tokens[i]) * 1000 * 60;
							break;

						// hours
						case 3:
							clockTimeMS += Long.parseLong(tokens[i]) * 1000 * 60 * 60;
							break;
						default:
							break;
					}
				}
			}

		}
		catch (NumberFormatException e)
		{
			// Any NumberFormatException discards the partial sum, and -1 is returned.
			clockTimeMS = -1;
		}

		return clockTimeMS;
	}

	public CEAToTimedTextConverter getParser()
	{
		return parser;
	}

	/**
	 * Returns the stored short widened to int.
	 */
	public int getCaptionType()
	{
		return captionType;
	}

	/**
	 * Must be called before getTimedText first reads the file for the new type to reach the parsed
	 * commands.
	 */
	public void setCaptionType(short captionType)
	{
		this.captionType = captionType;
	}

}
