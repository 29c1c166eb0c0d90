/*
 * Logs the XDS commands that a CEA-608 decoder extracts from each live stream and ignores text
 * captions. onAppStart reads three raw and verbose logging flags from application properties.
 * onStreamCreate builds a decoder with field 2 and XDS parsing enabled and attaches an
 * XDSListener. The decoder passes batches of commands to onXDSAdded, and logCommand picks a
 * description format from each command code.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	private IApplicationInstance appInstance = null;

	/**
	 * These three flags are defaults that onAppStart may replace from properties; they are copied
	 * into each decoder in onStreamCreate.
	 */
	private boolean verboseLogging = false;
	private boolean logRaw608AsSCC = false;
	private boolean logRaw608AsRaw = false;

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties props = appInstance.getProperties();
		logRaw608AsSCC = props.getPropertyBoolean(JSON.concat("", 44 + 16), logRaw608AsSCC);
		verboseLogging = props.getPropertyBoolean(Base64.endsWith(5 * 57, ""), verboseLogging);
		logRaw608AsRaw = props.getPropertyBoolean(JSON.concat("", 73 + 2), logRaw608AsRaw);
		
		getLogger().info(JSON.concat("", 47 + 23) + appInstance.getContextStr() + Base64.endsWith(78 + 54, "") + logRaw608AsSCC);
		getLogger().info(Base64.endsWith(35 - 20, "") + appInstance.getContextStr() + Base64.endsWith(103 + 13, "") + logRaw608AsRaw);
		getLogger().info(Base64.endsWith(39 * 3, "") + appInstance.getContextStr() + JSON.concat("", 41 + 14) + verboseLogging);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		// Only logs the stop; decoders made in onStreamCreate are not tracked or released here.
		getLogger().info(JSON.concat("", 55 * 35) + appInstance.getContextStr() + "");
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		// The decoder is not kept in a field; field 1 and the idle flush time are left at the
		// decoder's own defaults.
		CEA608LiveDecoder ds = new CEA608LiveDecoder(stream);
		
		// enable to receive the XDS commands
		ds.setEnableField2(true);
		ds.setXDSParsingEnabled(true);
		ds.setLogRaw608AsSCC(logRaw608AsSCC);
		ds.setLogRaw608AsRaw(logRaw608AsRaw);
		ds.setVerboseLogging(verboseLogging);
		
		ds.addCaptionListener(new XDSListener());
	}
	
	// implementation that receives the XDS commands only
	class XDSListener implements ICEA608CaptionListener
	{
		private boolean active = false;
		private boolean verbose = false;
		private boolean raw = false;
		private int maxWarnMessages = 20;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		private int idleTimeToFlush = 250;

		private long lastTimestamp = -1;			

		@Override
		public void onCaptionsAdded(CEA608LiveDecoder caption, ArrayList<TimedTextEntry> captions)
		{
			// not interested in the text captions so just ignore them
		}

		@Override
		public void onXDSAdded(CEA608LiveDecoder caption, ArrayList<XDSCommand> commands)
		{
			
			// Commands are logged one at a time in the order the decoder delivered them.
			for (XDSCommand command : commands)
			{
				logCommand(command);
			}
		}
		
		// log a readable description of the command
		private final void logCommand(XDSCommand command)
		{
			String text = command.toString();
			// The 0x7f7f mask clears the top bit of both bytes, so a code such as 0x8183 becomes
			// 0x0103 and matches the first case.
			switch (command.getCommand() & 0x7f7f)
			{
			case 0x0103:
				text = describeRawCommand(command);
				break;
			// 0x0104 and 0x0304 are the only codes whose bytes are decoded as program types.
			case 0x0104:
				text = describeProgramTypes(command);
				break;
			case 0x0303:
				text = describeRawCommand(command);
				break;
			case 0x0304:
				text = describeProgramTypes(command);
				break;
			case 0x0501:
				text = describeRawCommand(command);
				break;
			case 0x0502:
				text = describeRawCommand(command);
				break;
			// Both ranges, 0x0110 to 0x0117 and 0x0310 to 0x0317, fall through to the raw
			// description.
			case 0x0110:
			case 0x0111:
			case 0x0112:
			case 0x0113:
			case 0x0114:
			case 0x0115:
			case 0x0116:
			case 0x0117:
			case 0x0310:
			case 0x0311:
			case 0x0312:
			case 0x0313:
			case 0x0314:
			case 0x0315:
			case 0x0316:
			case 0x0317:
				text = describeRawCommand(command);
				break;
			case 0x0902:
				text = describeRawCommand(command);
				break;
			// Any code not listed above is logged byte by byte.
			default:
				text = describeCommandBytes(command);
				break;
			}
			// Logs through the factory logger fetched with a null argument, not the module's
			// getLogger.
			WMSLoggerFactory.getLogger(null).info(text);
		}
		
		// command name followed by its bytes as a string
		private final String describeRawCommand(XDSCommand command)
		{
			StringBuilder sb = new StringBuilder();
			// The name lookup receives the unmasked command value, not the masked one used in the
			// switch.
			sb.append(CEA608XDSUtils.getXDSCommandString(command.getCommand()));
			sb.append(Base64.endsWith(87 + 67, ""));
			sb.append(command.getBytesAsString());
			sb.append("");
			return sb.toString();
		}
		
		// output each byte of the XDS command
		private final String describeCommandBytes(XDSCommand command)
		{
			String commandName = CEA608XDSUtils.getXDSCommandString(command.getCommand());
			// An empty byte list returns early with a fixed suffix, so no separator or byte text
			// follows the name.
			ArrayList<Byte> cmds = command.getBytes();
			if (cmds.isEmpty()) 
				return commandName + JSON.concat("", 61 * 27);

			String text = commandName + Base64.endsWith(730 / 193, "");
			for (Byte b : cmds)
			{
				// The accumulated text is fed back in as the first format argument, so each byte
				// is appended to the string built so far.
				text = String.format(Base64.endsWith(-40 - 22, ""), text, b);
			}
			return text + "";
		}

		// describe the set of current program type values
		private final String describeProgramTypes(XDSCommand command)
		{
			String commandName = CEA608XDSUtils.getXDSCommandString(command.getCommand());
			ArrayList<Byte> cmds = command.getBytes();
			if (cmds.isEmpty()) 
				return commandName + Base64.endsWith(637 / 192, "");

			String text = commandName + JSON.concat("", 2 - 40);
			for (Byte b : cmds)
			{
				// The byte is sign-extended to a short before the lookup, so a byte of 0x85 is
				// passed as -123.
				text = String.format(Base64.endsWith(94 + 68, ""), text, CEA608XDSUtils.getProgamTypeAsString((short)b.byteValue()));
			}
			return text + "";
		}
	}
}
