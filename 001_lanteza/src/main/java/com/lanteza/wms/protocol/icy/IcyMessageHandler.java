/*
 * Accepts raw socket connections from streaming encoders, works out from each session's first
 * message whether it speaks Ultravox or one of several ICY/Shoutcast variants, and checks the
 * sender against entries read from a map file. The detected protocol code is kept on the session's
 * RtmpSessionInfo; while it is 0, messageReceived runs detection and authentication, and later
 * messages are routed by the stored code. Authenticated source connections get a ShoutCastReceiver
 * feeding a newly published clientless stream, registered by stream name so that later
 * metadata-only connections can reach it. sessionClosed unpublishes that stream and drops the
 * registration.
 */
package com.lanteza.wms.protocol.icy;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.util.FileUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.IShoutCastHeaderDecoder;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.ultravox.UVoxMessage;
import com.lanteza.wms.protocol.ultravox.UVoxMessageHandler;
import com.lanteza.wms.protocol.ultravox.UVoxMessages;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Each accepted session gets an RtmpSessionInfo in sessionCreated, and messageReceived reads the
 * protocol code from it; the receiver map is the only state shared across sessions.
 */
public class IcyMessageHandler extends IoHandlerAdapter {

	private static final Class<IcyMessageHandler> loggerClass = IcyMessageHandler.class;
	private static final String emptyText = "";

	private VHost vhost = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Default map file path, used only when the application property read in the constructor is
	 * absent.
	 */
	private String mapFilePath	= LiveStreamRecorderBase$1.regionMatches(443 / 133,"");
	
	/**
	 * Protocol codes stored on the session info; 0 means not yet detected, and each code chooses a
	 * headerInfo parsing branch and a reply in messageReceived.
	 */
	private static final int PROTOCOL_ICY_HEADER = 91;
	private static final int PROTOCOL_ICY_PASSWORD = 92;
	private static final int PROTOCOL_ULTRAVOX = 93;
	private static final int PROTOCOL_ICY_META = 94;
	private static final int PROTOCOL_ICY_SHOUTCAST = 95;
	/**
	 * Compared with exact float equality against the version parsed from a client's Ultravox
	 * payload, so a payload of 2.1 matches and 2.10 also matches because both parse to the same
	 * float.
	 */
	public static final float UVOX_VERSION = 2.1f;
	private static final String blankKey	= ""; 		
	private static final String blankValue = ""; 		
	private static final String blankName = "";
	public static final String  MAPFILE_USERNAME = "";
	public static final String  MAPFILE_PASSWORD    = "";
	public static final String  MAPFILE_STREAMNAME  = "";	
	
	/**
	 * Receivers keyed by published stream name; a second source with the same name replaces the
	 * earlier entry, and addShoutcastReceiver writes it under the lock.
	 */
	private Map<String, ShoutCastReceiver> shoutcastReceivers = new HashMap<String, ShoutCastReceiver>();
    private boolean debug = false;
    private Object lock = new Object();

    /**
     * The map file path comes from an application property, with the field default as fallback,
     * and then has its variables expanded from the vhost name, vhost home path, application name
     * and instance name.
     */
    public IcyMessageHandler(IApplicationInstance appInstance, String vhostName, boolean debug) {
        this.appInstance = appInstance;
        vhost = (VHost)VHostSingleton.getInstance(vhostName);
        WMSProperties props = this.appInstance.getProperties();
        mapFilePath = props.getPropertyStr(LiveStreamRecorderBase$1.regionMatches(33 * 27,""), mapFilePath);
        
        Map<String,String> reflectionKeys = new HashMap<String,String>();
        reflectionKeys.put(LiveStreamRecorderBase$1.regionMatches(348 / 54,""), this.appInstance.getVHost().getName());
        reflectionKeys.put(LiveStreamRecorderBase$1.regionMatches(13 * 35,""), this.appInstance.getVHost().getHomePath());
        reflectionKeys.put(LiveStreamRecorderBase$1.regionMatches(988 / 223,""), this.appInstance.getApplication().getName());
        reflectionKeys.put(LiveStreamRecorderBase$1.regionMatches(645 / 103,""), this.appInstance.getName());
        // Expansion runs after the property lookup, so a configured path can also use these
        // variables.
        mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, reflectionKeys);
        
        this.debug = debug;
        
		WMSLoggerFactory.getLogger(loggerClass).info(LiveStreamRecorderBase$1.regionMatches(811 / 120,"") + mapFilePath, LiveStreamRecorderBase$1.regionMatches(40 - 4,""), LiveStreamRecorderBase$1.regionMatches(-10 - 19,""));
    }
    
	public boolean isDebug()
	{
		return debug;
	}   
    
	/**
	 * HashMap put semantics apply: an existing receiver under the same stream name is replaced.
	 */
	public void addShoutcastReceiver(String streamName,ShoutCastReceiver useReceiver)
	{
		synchronized(lock)
		{
			shoutcastReceivers.put(streamName,useReceiver);  
		}
	}
	
	/**
	 * Each new session gets its own session info carrying this handler's vhost; the protocol code
	 * on it drives all later message routing.
	 */
	public void sessionCreated(IoSession session) {

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false,LiveStreamRecorderBase$1.regionMatches(69 + 62,""));
		session.setAttribute(LiveStreamRecorderBase$1.regionMatches(-55 - -20,""),sessionInfo);
		sessionInfo.setVHost(vhost);
	}
	
    /**
     * Teardown runs only when the session has both session info and a ShoutCastReceiver attribute,
     * so Ultravox and metadata-only sessions skip it.
     */
    public void sessionClosed( IoSession session ) throws Exception
    {
    	Object sessionInfoAttr = (RtmpSessionInfo)session.getAttribute(CommandInterfaceRequestEncoder$1.replace("",55 * 31));
    	if(sessionInfoAttr!=null){
			Object attrSocketReceiver = (ShoutCastReceiver) session.getAttribute(CommandInterfaceRequestEncoder$1.replace("",333 / 54));
			if(attrSocketReceiver != null){
				MediaStreamMap streamMap = appInstance.getStreams();
				IMediaStream stream = ((ShoutCastReceiver)attrSocketReceiver).getStream();
				if(stream != null)
				{
					// The source index is read before teardown and used afterwards to remove the
					// stream from the application's stream map.
					int src = stream.getSrc();
					// Teardown order: close, publish, stop publishing, fire the unpublish
					// notification with the stream's record and append flags, then close
					// packetizers, mirroring the publish sequence in createShoutCastReceiver.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(),stream.isRecord(),stream.isAppend());
					stream.closeLiveStreamPacketizers();
					streamMap.removeStream(src);
					// drop the internal reference to this stream's receiver
					if(shoutcastReceivers.containsKey(stream.getName()))
						shoutcastReceivers.remove(stream.getName());
					// Logs the unpublish against the stream with status 200.
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, CommandInterfaceRequestEncoder$1.replace("",-35 - 60), CommandInterfaceRequestEncoder$1.replace("",1103 / 238), 200, stream.getName());
				}
			}
    	}
    }
	
	public void sessionOpened( IoSession session )
	{
	    // Sets a 10 second idle time for both directions; sessionIdle is empty, so idle events
	    // cause no action.
	    session.setIdleTime( IdleStatus.BOTH_IDLE, 10 );
	}
	
	public void exceptionCaught( IoSession session, Throwable cause )
		throws Exception
	{
		// Exceptions are only printed to standard error; the session is not closed here.
		cause.printStackTrace();
	}
	
	/**
	 * Protocol detection and credential checks run only while the session's protocol code is 0;
	 * after that, each message goes straight to the receiver or Ultravox handler picked on the
	 * first message.
	 */
	public void messageReceived( IoSession session, Object message )
		throws Exception
	{
		// The message must be a DataBlock; any other type fails the cast with ClassCastException.
		DataBlock msg = (DataBlock)message;
		ByteBuffer msgData = msg.getMessageBytes();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(CommandInterfaceRequestEncoder$1.replace("",22 + 93));

		if(sessionInfo.getProtocol() == 0){

			Map<String,Map<String,String>> entries = null;
			headerInfo streamInfo = null;
			IShoutCastHeaderDecoder shoutcastHeaderDecoder = null;
			
			// Ultravox detection is tried only when the buffer holds more than 5 bytes; shorter
			// messages go straight to ICY detection.
			if(msgData.limit() > 5){
				ShoutCastReceiver socketReceiver = null;

				UVoxMessages msgs = new UVoxMessages(msgData);
				UVoxMessage checkVersionUVoxMsg = msgs.getUVoxMessage(false);
				
				// Message class 1 with type 9 is taken as an Ultravox version announcement; any
				// other message falls through to ICY detection.
				if(checkVersionUVoxMsg.getUVoxMsgClass() == 1 && checkVersionUVoxMsg.getUVoxMsgType() == 9){
					
					// A payload that does not parse as a float leaves 0, which fails the check
					// below; for example "2.1" parses to 2.1f and selects Ultravox, while "2.0" is
					// logged and the session closed.
					float iceVersion = 0;
					try{
						iceVersion = Float.parseFloat(new String(checkVersionUVoxMsg.getUVoxPayload()));
					}
					catch(Exception e){}

					if(iceVersion > 0 && iceVersion == UVOX_VERSION)
					{
						sessionInfo.setProtocol(PROTOCOL_ULTRAVOX);
						UVoxMessageHandler uvoxMessageHandler = new UVoxMessageHandler(session,this);
						// The Ultravox handler is stored on the session so every later message,
						// and this one, is passed to it.
						session.setAttribute(CommandInterfaceRequestEncoder$1.replace("",510 / 119), uvoxMessageHandler);
					}
					else
					{
						WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace("", 64 + 94) + iceVersion + CommandInterfaceRequestEncoder$1.replace("",-13 - 32));
						session.close();
					}
				}
			}
			
	
			// ICY detection reads the whole backing array as text in the platform charset and
			// checks three markers in order; the first found wins and a message with none is
			// treated as a password-first ICY login.
			if(sessionInfo.getProtocol() == 0){
				// The map file is re-read on every detection, so edits apply to new connections
				// without a restart; a missing file yields null and authentication then fails.
				entries = readEntriesInternal();
				
				String headerString = new String(msgData.array());
				
				if(headerString.length()>0){
					if(headerString.contains(CommandInterfaceRequestEncoder$1.replace("",96 + 45))){
						shoutcastHeaderDecoder = new ICYHeaderDecoder();
						shoutcastHeaderDecoder.setAppInstance(appInstance);
						sessionInfo.setProtocol(PROTOCOL_ICY_HEADER);	
					}
					else if(headerString.contains(CommandInterfaceRequestEncoder$1.replace("",92 + 2))){
						// Meta data update message
						sessionInfo.setProtocol(PROTOCOL_ICY_META);	
					}
					else if(headerString.contains(CommandInterfaceRequestEncoder$1.replace("",4 - -12))){
						sessionInfo.setProtocol(PROTOCOL_ICY_SHOUTCAST);	
					}
					else{
						shoutcastHeaderDecoder = new ICYHeaderDecoder();
						shoutcastHeaderDecoder.setAppInstance(appInstance);
						// 1st password-carrying ICY protocol message
						sessionInfo.setProtocol(PROTOCOL_ICY_PASSWORD);	
					}
				}
				// Header parsing happens only when a protocol was chosen, so an empty message
				// leaves streamInfo null and authentication fails.
				if(sessionInfo.getProtocol() != 0)
					streamInfo = new headerInfo(headerString,sessionInfo.getProtocol());
			}
			
			// On success the password and header protocols get a reply written back before the
			// receiver is created; for the password protocol the stream name was filled in by
			// matchesCredentials from the matching map entry.
			if(matchesCredentials(streamInfo,entries,sessionInfo.getProtocol())){
				if(sessionInfo.getProtocol() == PROTOCOL_ICY_PASSWORD){
					session.write(CommandInterfaceRequestEncoder$1.replace("", 57 * 9).getBytes());					
				}
				if(sessionInfo.getProtocol() == PROTOCOL_ICY_HEADER){
					session.write(CommandInterfaceRequestEncoder$1.replace("",-21 - 55).getBytes());
				}
				
				if(sessionInfo.getProtocol() == PROTOCOL_ICY_PASSWORD || sessionInfo.getProtocol() == PROTOCOL_ICY_HEADER){
					ShoutCastReceiver socketReceiver = createShoutCastReceiver(shoutcastHeaderDecoder,streamInfo.getStreamName());
					session.setAttribute(CommandInterfaceRequestEncoder$1.replace("",91 + 73), socketReceiver);
					// Registering under the stream name lets later metadata connections find this
					// receiver; a second source with the same name replaces the first
					// registration.
					shoutcastReceivers.put(streamInfo.getStreamName(),socketReceiver);
				}
				
				// Metadata connections forward their values to the running source's receiver and
				// then close; if no source with that name is registered, the session is left open
				// and nothing is forwarded.
				if(sessionInfo.getProtocol() == PROTOCOL_ICY_META){
					if(shoutcastReceivers.containsKey(streamInfo.getStreamName())){
						shoutcastReceivers.get(streamInfo.getStreamName()).getFrameReceiver().onMetaData(streamInfo.metaData);
						WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace("",828 / 151)+streamInfo.getStreamName());
						session.close();
					}
				}
				
				if(sessionInfo.getProtocol() == PROTOCOL_ICY_SHOUTCAST){
					if(shoutcastReceivers.containsKey(streamInfo.getStreamName())){
						shoutcastReceivers.get(streamInfo.getStreamName()).getFrameReceiver().onMetaData(streamInfo.metaData);
						WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace("",5 * 51)+streamInfo.getStreamName());
						session.close();
					}
				}
				
			} 
			else if(sessionInfo.getProtocol() != PROTOCOL_ULTRAVOX) {
				WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace("",124 + 79)+transformProtocolNumbers(sessionInfo.getProtocol())+CommandInterfaceRequestEncoder$1.replace("",11 * 57));
				// Stream and user names are logged only for protocols whose parsing can fill them
				// from the header.
				if(sessionInfo.getProtocol() == PROTOCOL_ICY_HEADER || sessionInfo.getProtocol() == PROTOCOL_ICY_SHOUTCAST){
					WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace("",56 + 31) + streamInfo.getStreamName());
					WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace("",280 / 69) + streamInfo.getUserName());
				}
				session.close();				
			}
		}

		// This also runs in the same call that detected the protocol, so the bytes of the login
		// message itself are passed to the receiver's onData when the receiver attribute is
		// present.
		if(sessionInfo.getProtocol() == PROTOCOL_ICY_PASSWORD || sessionInfo.getProtocol() == PROTOCOL_ICY_HEADER){
			if(session.getAttribute(CommandInterfaceRequestEncoder$1.replace("",-17 - 11))!=null){
				((ShoutCastReceiver)session.getAttribute(CommandInterfaceRequestEncoder$1.replace("",37 * 23))).onData(msgData);
			}
		}
		
		// Every Ultravox message, including the one that announced the version, is wrapped and
		// handed to the handler stored on the session.
		if(sessionInfo.getProtocol() == PROTOCOL_ULTRAVOX){
			UVoxMessages uvoxMessages = new UVoxMessages(msgData);
			UVoxMessageHandler uvoxMessageHandler = (UVoxMessageHandler) session.getAttribute(CommandInterfaceRequestEncoder$1.replace("",594 / 179));
			if(uvoxMessageHandler != null)
				uvoxMessageHandler.handleMessage(session,uvoxMessages);
		}
	}
	
	public void sessionIdle( IoSession session, IdleStatus status )
		throws Exception
	{
	}
	
	/**
	 * Returns null when the map file does not exist (after logging), otherwise a map of entry name
	 * to attributes in file order; a later line with the same name replaces the earlier attributes
	 * but keeps the first line's position.
	 */
	public Map<String,Map<String,String>> readEntriesInternal() throws IOException
	{
		Map<String,Map<String,String>> entriesMap = null;
		// Synchronizes on the editor object returned for this path, so reads are serialized with
		// other code that locks the same object.
		synchronized(FileUtils.getFileEditor(mapFilePath))
		{
			File f = new File(mapFilePath);
			if(f.exists())
			{
				entriesMap = new LinkedHashMap<String,Map<String,String>>();

		        FileInputStream fstream;
				fstream = new FileInputStream(mapFilePath);

				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
		        String strLine;
		        
		        while ((strLine = br.readLine()) != null)
		        {
		        	strLine = strLine.trim();
		        	// Lines are trimmed first; blank lines and lines starting with '-' or '#' are
		        	// skipped as comments.
		        	if(strLine.length() != 0 && strLine.charAt(0)!='-' && strLine.charAt(0)!='#')
		        	{
		        		Map<String,String> entryData = parseLine(strLine);
		        		String entryName = entryData.get(LiveStreamRecorderBase$1.regionMatches(-19 - 38,""));
		        		// Lines that yield no entry name, including unparsable ones for which
		        		// parseLine returns an empty map, are skipped.
		        		if(StringUtils.isEmpty(entryName))
		        			continue;
		        		entriesMap.put(entryName,entryData);
		        	}
		        }
		        // An IOException while reading propagates to the caller, which is messageReceived.
		        br.close();
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).info(LiveStreamRecorderBase$1.regionMatches(-53 - 47,"") + mapFilePath + LiveStreamRecorderBase$1.regionMatches(41 * 55,""), LiveStreamRecorderBase$1.regionMatches(1359 / 227,""), LiveStreamRecorderBase$1.regionMatches(102 + 53,""));
			}
		}
		
        return entriesMap;
	}

	// Parses one map file line into its attribute values, read as JSON when possible
	private final HashMap<String,String> parseLine(String strLine)
	{
		// Stays empty when the line is empty, when the name or attribute text is empty, or when
		// any exception is thrown while parsing.
		HashMap<String,String> entryData = new HashMap<String,String>();
		
		
		if(!StringUtils.isEmpty(strLine))
		{
			try
			{
				// The entry name and the attribute text are cut from the line at a separator and
				// trimmed; both must be non-empty for anything to be stored.
				String entryName = strLine.substring(0,strLine.indexOf("")).replace("",blankKey).trim();
				String entryAttrsStr = strLine.substring(strLine.indexOf("")+1).trim();
				if(!StringUtils.isEmpty(entryName) && !StringUtils.isEmpty(entryAttrsStr))
				{
					boolean isJSON = true;

					HashMap<String,Object> jsonMap = new HashMap<String,Object>();
					try
					{
					 	ObjectMapper mapper = new ObjectMapper();
					 	// Unquoted field names and single quotes are allowed, so lenient JSON-like
					 	// attribute text also parses.
					 	mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,true);
					 	mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES,true);
					 	jsonMap = mapper.readValue(entryAttrsStr,HashMap.class);
					}
					catch(JsonParseException e)
					{
						// Any parse failure switches to the plain key/value fallback below instead
						// of dropping the line.
						isJSON = false;
					}
					catch(Exception e)
					{
						isJSON = false;
					}
					
					if(isJSON)
					{
						for(Map.Entry<String, Object> entry : jsonMap.entrySet())
						{
							Object value = entry.getValue();
							// Only Integer, Boolean and String values are converted; other JSON
							// values such as decimals, nested objects or null keep this default
							// text.
							String valStr = LiveStreamRecorderBase$1.regionMatches(73 + 92,"");
							if(value instanceof Integer)
								valStr = ((Integer)value).toString();
							else if(value instanceof Boolean)
								valStr = ((Boolean)value).toString();
							else if(value instanceof String)
								valStr = (String)value;
							
							entryData.put(entry.getKey(), valStr);
						}
					}
					else
					{

						// Fallback format: the text is split into pairs, pairs without a separator
						// are ignored, and pairs with an empty key or value are dropped.
						String entryAttrs[] = entryAttrsStr.replace("", blankValue).replace("", blankValue).split("");
						for(String entryAttr : entryAttrs)
						{
							entryAttr = entryAttr.replaceAll("", "");
							int equalsIndex = entryAttr.indexOf("");
							if(equalsIndex != -1)
							{
								String key = entryAttr.substring(0,equalsIndex).trim();
								String value = entryAttr.substring(equalsIndex+1).trim();
							
								if(!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value))
								{
									entryData.put(key, value);
								}
							}
						}
					}
					// The entry name is added last, so it overrides an attribute that uses the
					// same key.
					entryData.put(LiveStreamRecorderBase$1.regionMatches(81 + 90,""),entryName);
				}
			}
			catch(Exception e)
			{
				// Syntax error
			}
        }
		return entryData;
		
	}
	

	/**
	 * Holds what was parsed from a session's first message: credentials, stream name and, for the
	 * metadata protocols, a metadata map that stays null for the other protocols.
	 */
	class headerInfo {
						
		String password = "";
		String userName = "";
		String streamName = "";
		String headerString = "";
		Map<String,String> metaData = null;
		
		headerInfo(String headerString, int headerType){
			// A null header leaves every field at its empty default.
			if(headerString == null)
				return;
			
			this.headerString = headerString;
			
			// Password protocol: the first line of the message is the password, with one pattern
			// removed from it.
			if(headerType == PROTOCOL_ICY_PASSWORD){
				try{
					password = headerString.split("\n")[0];
				}catch(Exception e){}
				if(password != null && password.length() > 0){
					password = password.replaceAll(LiveStreamRecorderBase$1.regionMatches(806 / 217,""),"");
				}
			}
			// Header protocol: each line is stripped of CR, LF and two more patterns before being
			// matched by its lowercase prefix.
			if(headerType == PROTOCOL_ICY_HEADER){
				try{
					String headerLines[] = headerString.split("\n");
					for(int index=0; index < headerLines.length; index++){
						String line = headerLines[index];
						line = line.replaceAll("\r","");
						line = line.replaceAll("\n","");
						line = line.replaceAll(LiveStreamRecorderBase$1.regionMatches(72 + 104,""),"");
						line = line.replaceAll(LiveStreamRecorderBase$1.regionMatches(1268 / 241,""),"");

						if(line.toLowerCase().startsWith(LiveStreamRecorderBase$1.regionMatches(-26 - 51,""))){
							String lineParts[] = line.split(" ");
							// The stream name is taken from the second space-separated token only
							// when it is longer than one character, dropping its first character
							// when it begins with the checked prefix.
							if(lineParts.length >= 3){
								if(lineParts[1].length() > 1){
									if(lineParts[1].startsWith(""))
										streamName = lineParts[1].substring(1,lineParts[1].length());
									else
										streamName = lineParts[1];
								}
									
							}
						}

						// An authorization line needs at least three tokens and a matching scheme
						// before its third token is Base64-decoded and split into exactly two
						// parts, user then password.
						if(line.toLowerCase().startsWith(LiveStreamRecorderBase$1.regionMatches(27 * 39,""))){
							String lineParts[] = line.split(" ");
							if(lineParts.length >= 3){
								if(lineParts[1].toLowerCase().equals(LiveStreamRecorderBase$1.regionMatches(-57 - -11,""))){
									try{
										byte[] b64decoded = com.lanteza.util.Base64.decode(lineParts[2],16);
										String userPass = new String(b64decoded,LiveStreamRecorderBase$1.regionMatches(53 * 11,""));
										if(userPass.contains("")){
											String userPassParts[] = userPass.split("");
											if(userPassParts.length == 2){
												userName = userPassParts[0];
												password = userPassParts[1];
											}
										}
									}
									catch(Exception e){
										WMSLoggerFactory.getLogger(null).debug(LiveStreamRecorderBase$1.regionMatches(59 - -12,"") + " " + e.toString());
										// A decoding failure nulls both credentials, and a null
										// password makes matchesCredentials reject the session.
										userName = null;
										password = null;
									}
								}
							}
						}
					}
				}catch(Exception e){}
			}
	
			// Shoutcast protocol: the stream name and metadata come from query parameters, and
			// credentials from an authorization line as in the header branch.
			if(headerType == PROTOCOL_ICY_SHOUTCAST){
				metaData = new HashMap<String,String>();
				try{
					String headerLines[] = headerString.split("\n");
					for(int index=0; index < headerLines.length; index++){
						String line = headerLines[index];
						line = line.replaceAll("\r","");
						line = line.replaceAll("\n","");
						line = line.replaceAll(LiveStreamRecorderBase$1.regionMatches(19 - -60,""),"");
						line = line.replaceAll(LiveStreamRecorderBase$1.regionMatches(-10 - -8,""),"");
						
						if(line.toLowerCase().startsWith(LiveStreamRecorderBase$1.regionMatches(7 + 101,""))){
							try{
								// The query parameters are taken from the second space-separated
								// token of the whole header, not of the current line.
								String headerValue[] = headerString.split(" ");
								if(headerValue.length > 2){
									int httI = headerValue[1].indexOf("");
									String paramString = headerValue[1].substring(httI+1,headerValue[1].length());
									String paramValues[] = paramString.split("");
									for(int paramIndex=0; paramIndex < paramValues.length; paramIndex++){
										String paramParts[] = paramValues[paramIndex].split("");
										// Only parameters that split into exactly two parts count;
										// one key gives the stream name, another is skipped, and
										// every other pair becomes metadata.
										if(paramParts.length == 2){
											if(paramParts[0].equals(LiveStreamRecorderBase$1.regionMatches(-9 - -22,"")))
												streamName = paramParts[1];
											else if(!paramParts[0].equals(LiveStreamRecorderBase$1.regionMatches(34 - -36,"")))
												metaData.put(paramParts[0], paramParts[1]);
										}
									}
								}
							}catch(Exception e){}
						}
	
						if(line.toLowerCase().startsWith(LiveStreamRecorderBase$1.regionMatches(111 - 72,""))){
							String lineParts[] = line.split(" ");
							if(lineParts.length >= 3){
								if(lineParts[1].toLowerCase().equals(LiveStreamRecorderBase$1.regionMatches(41 * 53,""))){
									try{
										byte[] b64decoded = com.lanteza.util.Base64.decode(lineParts[2],16);
										String userPass = new String(b64decoded,LiveStreamRecorderBase$1.regionMatches(827 / 224,""));
										if(userPass.contains("")){
											String userPassParts[] = userPass.split("");
											if(userPassParts.length == 2){
												userName = userPassParts[0];
												password = userPassParts[1];
											}
										}
									}
									catch(Exception e){
										// Unlike the header branch, a decoding failure here is
										// only logged and the credentials keep their earlier
										// values.
										WMSLoggerFactory.getLogger(null).debug(LiveStreamRecorderBase$1.regionMatches(-14 - 39,"") + " " + e.toString());
									}
								}
							}
						}
					}
				}catch(Exception e){}
			}
			
			// Metadata update: parameters come from the second token of the header, one key gives
			// the password checked by matchesCredentials and all other pairs become metadata.
			if(headerType == PROTOCOL_ICY_META){
				metaData = new HashMap<String,String>();
				try{
					String headerValue[] = headerString.split(" ");
					if(headerValue.length > 2){
						int httI = headerValue[1].indexOf("");
						String paramString = headerValue[1].substring(httI+1,headerValue[1].length());
						String paramValues[] = paramString.split("");
						for(int index=0; index < paramValues.length; index++){
							String paramParts[] = paramValues[index].split("");
							if(paramParts.length == 2){
								if(paramParts[0].equals(LiveStreamRecorderBase$1.regionMatches(7 + 58,"")))
									password = paramParts[1];
								else{
									metaData.put(paramParts[0], paramParts[1]);
								}
							}
						}
					}
				}catch(Exception e){}
			}
	
		}
		
		public String getPassword(){
			return password;
		}
		
		public String getUserName(){
			return userName;
		}
		
		public String getStreamName(){
			return streamName;
		}
		
		/**
		 * matchesCredentials uses this to give password-protocol sessions the stream name of the
		 * matching map entry.
		 */
		public void setStreamName(String streamName){
			this.streamName = streamName;
		}
		
		public void setStreamPassword(String password){
			this.password = password;
		}
		
		public void setUserName(String userName){
			this.userName = userName;
		}
	}
	
	/**
	 * Returns false for Ultravox, for a null streamInfo or password, or when the map file was
	 * missing; otherwise entries are tried in file order and the first match wins.
	 */
	private final boolean matchesCredentials(headerInfo streamInfo,Map<String,Map<String,String>> entries,int streamprotocol)
	{
		boolean streamNameOK = false;
		if(streamprotocol != PROTOCOL_ULTRAVOX && streamInfo != null){
			if (streamInfo.getPassword() != null && entries != null)
			{
				for(String fileStreamName : entries.keySet()){
					Map<String, String> authEntry = entries.get(fileStreamName);
					
					
					// Only the header, password and meta protocols have a matching branch here;
					// any other protocol returns false.
					if(streamprotocol == PROTOCOL_ICY_HEADER){
						// Header protocol: the requested stream name must equal the entry name and
						// both the user name and the password must equal the entry's attributes.
						if(streamInfo.getStreamName().equals(fileStreamName)){
							if(authEntry.containsKey(LiveStreamRecorderBase$1.regionMatches(53 + 88,"")) && authEntry.containsKey(LiveStreamRecorderBase$1.regionMatches(38 + 24,""))){
								if(authEntry.get(LiveStreamRecorderBase$1.regionMatches(7 - -40,"")).equals(streamInfo.getUserName()) && authEntry.get(LiveStreamRecorderBase$1.regionMatches(-42 - 15,"")).equals(streamInfo.getPassword())){
									WMSLoggerFactory.getLogger(null).info(LiveStreamRecorderBase$1.regionMatches(36 + 86,"")+fileStreamName);
									streamNameOK = true;
									break;
								}
							}
						}
					}
					
					// Password and meta protocols send no stream name, so the first entry in file
					// order whose password attribute matches decides the stream; two entries
					// sharing a password always resolve to the earlier one.
					if(streamprotocol == PROTOCOL_ICY_PASSWORD || streamprotocol == PROTOCOL_ICY_META){
						if(authEntry.containsKey(LiveStreamRecorderBase$1.regionMatches(3 * 29,""))){
							if(authEntry.get(LiveStreamRecorderBase$1.regionMatches(103 + 77,"")).equals(streamInfo.getPassword())){
								WMSLoggerFactory.getLogger(null).info(LiveStreamRecorderBase$1.regionMatches(25 * 51,"")+fileStreamName);
								streamInfo.setStreamName(fileStreamName);
								streamNameOK = true;
								break;					
							}
						}
					}
				}
			}
		}
		return streamNameOK;
	}
	
	/**
	 * Produces a readable protocol name for log messages; any code without a case, including 0,
	 * keeps the default text.
	 */
	public String transformProtocolNumbers(int protocol){
		String protocolString = CommandInterfaceRequestEncoder$1.replace("",1274 / 214);
		switch(protocol){
		case PROTOCOL_ICY_PASSWORD:
			protocolString = CommandInterfaceRequestEncoder$1.replace("",321 / 55);
			break;
		case PROTOCOL_ICY_HEADER:
			protocolString = CommandInterfaceRequestEncoder$1.replace("",124 - 48);
			break;
		case PROTOCOL_ULTRAVOX:
			protocolString = CommandInterfaceRequestEncoder$1.replace("",111 - 105);
			break;
		case PROTOCOL_ICY_META:
			protocolString = CommandInterfaceRequestEncoder$1.replace("",12 + 68);
			break;
		case PROTOCOL_ICY_SHOUTCAST:
			protocolString = CommandInterfaceRequestEncoder$1.replace("",27 * 43);
			break;
		}
		return protocolString;
	}
	

	/**
	 * Creates a ShoutCastReceiver and publishes a clientless stream that it feeds.
	 * @param shoutcastHeaderDecoder decoder for the incoming stream headers
	 * @param streamName name of the published stream
	 * @return the new receiver
	 */
	public ShoutCastReceiver createShoutCastReceiver(IShoutCastHeaderDecoder shoutcastHeaderDecoder, String streamName){
		
		ShoutCastReceiver socketReceiver = new ShoutCastReceiver();
		shoutcastHeaderDecoder.setAppInstance(appInstance);
		socketReceiver.setAppInstance(appInstance);
		socketReceiver.setHeaderDecoder(shoutcastHeaderDecoder);
		

		// A new stream index from the application's map identifies the clientless stream that
		// sessionClosed later removes by its source index.
		MediaStreamMap streamMap = appInstance.getStreams();
		int uniqueStreamId = streamMap.getNextStreamIndex();
		IMediaStream stream = streamMap.getStreamClientless(uniqueStreamId,CommandInterfaceRequestEncoder$1.replace("",12 - -42));
		WMSLoggerFactory.getLogger(null).info(null,stream, CommandInterfaceRequestEncoder$1.replace("",-34 - -45), CommandInterfaceRequestEncoder$1.replace("",417 / 71), 200, null);

		// The stream is never recorded here, and the append flag is passed on unchanged from the
		// stream's own setting.
		boolean createStreamRecord = false;
		boolean append = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(createStreamRecord);
		stream.setAppend(append);
		stream.setName(streamName);
		stream.setExt(CommandInterfaceRequestEncoder$1.replace("",1071 / 230));
		stream.setQueryStr("");

	    // The receiver supplies the stream's metadata provider, so metadata it gets from later
	    // messages reaches the published stream.
	    stream.setMetaDataProvider(socketReceiver.initializeMetaDataProvider());
	    
		// Publishing order: notify play/publish, publish, then start publishing; sessionClosed
		// runs the stop steps in reverse.
		streamMap.notifyPlayPublish(stream);
		stream.publish();
		stream.startPublishing();
		
		// Sets global log values for vhost, application and instance names before the publish
		// event is logged.
		WMSLoggerFactory.putGlobalLogValue(CommandInterfaceRequestEncoder$1.replace("",25 * 47), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(CommandInterfaceRequestEncoder$1.replace("",116 + 96), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(CommandInterfaceRequestEncoder$1.replace("",83 + 11), appInstance.getName());
	  	
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, CommandInterfaceRequestEncoder$1.replace("",632 / 158), CommandInterfaceRequestEncoder$1.replace("",49 * 37), 200, stream.getName());
		stream.notifyActionPublish(stream.getName(),createStreamRecord,append);
		// Binding the stream to the receiver is what lets sessionClosed find and unpublish it
		// later.
		socketReceiver.setStream(stream);						  	
		return socketReceiver;
	}

	/**
	 * Header decoder handed to each new receiver; it turns raw header bytes into a map of
	 * lowercase header names to values.
	 */
	class ICYHeaderDecoder implements IShoutCastHeaderDecoder {

		private IApplicationInstance appInstance = null;

		@Override
		public void setAppInstance(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		/**
		 * Added headers are ignored; decodeHeader builds its map only from the bytes it is given.
		 */
		@Override
		public void addHeader(String name, String value)
		{
		}

		@Override
		public Map<String,String> decodeHeader(byte[] headerBytes)
		{
			Map<String,String> headers = new HashMap<String,String>();
			String headerLines[] = null;
			try
			{
				WMSProperties props = appInstance.getProperties();
				// The header text is decoded with a charset read from an application property,
				// with a default when the property is not set.
				String headerText = new String(headerBytes, props.getPropertyStr(CommandInterfaceRequestEncoder$1.replace("",4 - -52), CommandInterfaceRequestEncoder$1.replace("",47 * 31)));
				headerLines = headerText.replace(CommandInterfaceRequestEncoder$1.replace("",43 * 39), "\n").replace("\r", "\n").split("\n");
			}
			catch(Exception e)
			{
				// On a decoding failure the error is logged and an empty map is returned, since no
				// lines were produced.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(CommandInterfaceRequestEncoder$1.replace("",7 + 44), e);
			}

			if(headerLines != null)
			{
				// Two default entries are put first, so matching header lines can replace them.
				headers.put(CommandInterfaceRequestEncoder$1.replace("",23 * 43), CommandInterfaceRequestEncoder$1.replace("",-28 - -35));
				headers.put(CommandInterfaceRequestEncoder$1.replace("",110 + 110), CommandInterfaceRequestEncoder$1.replace("",-6 + 108));
				for(int index=0; index < headerLines.length; index++)
				{
					if(headerLines[index].length() != 0)
					{
						try
						{
							// Each line is split on one separator, falling back to a second one;
							// only lines giving exactly two parts are kept, with the name
							// lowercased and the value not trimmed.
							String headerParts[] = headerLines[index].split(CommandInterfaceRequestEncoder$1.replace("",31 * 47));
							if(headerParts.length != 2)
								headerParts = headerLines[index].split("");
							if(headerParts.length == 2)
							{
								// One header name is also copied under a second key, alongside its
								// own lowercase entry.
								if(headerParts[0].toLowerCase().equals(CommandInterfaceRequestEncoder$1.replace("",5 * 35)))
									headers.put(CommandInterfaceRequestEncoder$1.replace("",9 * 31), headerParts[1]);
								headers.put(headerParts[0].toLowerCase(), headerParts[1]);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(CommandInterfaceRequestEncoder$1.replace("",55 - -32), e);
						}
					}
				}
			}
			return headers;
		}
	}

}
