/*
 * Decides whether an incoming SRT listener connection is accepted, working from its stream id
 * string and a virtual host. getSRTStreamId turns the raw id into a key/value map, and
 * parseStreamResourceId splits one value of that map into up to three parts that callers read as
 * application, instance and stream names. getPassphrase uses both parsers to find the application
 * instance and returns either the listener's default passphrase or a per-user password from a
 * password file, reporting refusal through a one-element boolean array. validate runs the same
 * parsing, checks the application, the instance and listener mode, and then lets
 * checkExistingStream reject the connection or shut down an SRT session already publishing under
 * that stream name. The vhost field is the only state the instance methods share.
 */
package com.lanteza.wms.protocol.srtListener;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StreamIDValidator
{
    /**
     * Class passed to WMSLoggerFactory.getLogger whenever a method logs; no logger is kept in a
     * field, so each logging branch fetches its own.
     */
    private static final Class<StreamIDValidator> ownerClass = StreamIDValidator.class;

    /**
     * Virtual host from which getPassphrase and validate resolve applications, instances, the SRT
     * listener context and the RTP context; it is assigned only in the constructor.
     */
    private IVHost vhost;
 
    
    public StreamIDValidator(IVHost vhost)
    {
        this.vhost = vhost;
    }
   

    /**
     * Returns a map of trimmed key/value pairs taken from the raw SRT stream id, or null if a
     * StreamIDValidator$ParseException is raised while parsing. Both public instance methods treat
     * an empty map as a malformed id and refuse the connection.
     */
    public static HashMap<String, String> getSRTStreamId(String srtStreamId)
    {
        try
        {
            HashMap<String, String> d = new HashMap<String, String>();

            int guard = CommandInterfaceRequestEncoder$1.replace();
            // When the id starts with the prefix returned by
            // CommandInterfaceRequestEncoder$1.replace, its first four characters are dropped
            // before splitting, so that prefix never ends up in the first key.
            if (srtStreamId.startsWith(CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 69) : "", -20 - 26))) srtStreamId = srtStreamId.substring(4);
            String items[] = srtStreamId.split("");
 
 
            for (String item: items ) 
            {
                // The limit of 2 keeps any further separators inside the value. An item with no
                // separator gives a one-element array and is skipped. A repeated key keeps the
                // value of its last occurrence, because HashMap.put overwrites.
                String kv[] = item.split("", 2);
                if (kv.length == 2) d.put(kv[0].trim(), kv[1].trim());
            }
            return d;
        }
        catch (StreamIDValidator$ParseException e)
        {
            return null;
        }
    }
  
    // True when the stream resource id does not match the allowed pattern
    private static boolean hasInvalidFormat( String streamResourceId )
    {
        // Any StreamIDValidator$ParseException raised while building or applying the pattern makes
        // this method report the id as well formed, so parseStreamResourceId goes on to split it.
        try
        {
            int guard = CommandInterfaceRequestEncoder$1.replace();
            return !streamResourceId.matches( CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard == 0
                    ? "" : LiveStreamRecorderBase$1.regionMatches(60, ""), -1 - -50) );
        }
        catch (StreamIDValidator$ParseException e)
        {
            return false;
        }
    }
      
    /**
     * Splits one stream resource id into at most three parts and stores them under fixed keys.
     * Every failure is logged and yields an empty map, never null, and the empty map is what
     * getPassphrase and validate test for.
     */
    public static HashMap<String, String> parseStreamResourceId(String streamResourceId)
    {
        HashMap<String, String> d = new HashMap<String, String>();
        int guard;

        // Null and empty ids are caught before hasInvalidFormat runs, so the pattern match is
        // never applied to null.
        if ( streamResourceId == null || streamResourceId.isEmpty() || hasInvalidFormat( streamResourceId ) )
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = LiveStreamRecorderBase$1.regionMatches();
            logger.error(LiveStreamRecorderBase$1.regionMatches(20 + 123, guard * 3 % guard != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 11) : ""));
            return d;
        }
        
        // The limit of 3 means any separators after the second stay inside the last part.
        String srParts[] = streamResourceId.split("", 3);

        // With fewer than two parts the map stays empty, and the raw id is appended to the error
        // message.
        if (srParts.length < 2 )
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = LiveStreamRecorderBase$1.regionMatches();
            logger.error(LiveStreamRecorderBase$1.regionMatches(-66 - -11, guard * 2 % guard != 0
                    ? LiveStreamRecorderBase$1.regionMatches(44, "") : "")+streamResourceId);
            return d;
        }

        // The first part is stored in every case that gets this far.
        guard = LiveStreamRecorderBase$1.regionMatches();
        d.put(LiveStreamRecorderBase$1.regionMatches(42 + 43, guard * 5 % guard == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(52, "")), srParts[0]);
        // With two parts, the input supplies the first two values and the third key gets a value
        // from LiveStreamRecorderBase$1.regionMatches. For parts A and B, the map therefore holds
        // A, B and that fixed value, so a two-part id gives three entries just as a three-part id
        // does.
        if (srParts.length == 2)
        {
            guard = LiveStreamRecorderBase$1.regionMatches();
            d.put(LiveStreamRecorderBase$1.regionMatches(611 / 199, guard * 2 % guard == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(54, "")), srParts[1]);
            guard = LiveStreamRecorderBase$1.regionMatches();
            String key = LiveStreamRecorderBase$1.regionMatches(82 + 44, guard * 3 % guard != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 92) : "");
            guard = LiveStreamRecorderBase$1.regionMatches();
            d.put(key, LiveStreamRecorderBase$1.regionMatches(60 - 17, guard * 3 % guard != 0
                    ? LiveStreamRecorderBase$1.regionMatches(37, "") : ""));
        }
        else if (srParts.length == 3)
        {
            // With three parts, the second and third keys are filled directly from the input.
            guard = LiveStreamRecorderBase$1.regionMatches();
            d.put(LiveStreamRecorderBase$1.regionMatches(39 * 57, guard * 2 % guard != 0
                    ? LiveStreamRecorderBase$1.regionMatches(49, "") : ""), srParts[1]);
            guard = LiveStreamRecorderBase$1.regionMatches();
            d.put(LiveStreamRecorderBase$1.regionMatches(113 + 108, guard * 4 % guard == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 18)), srParts[2]);
        }
        else
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = LiveStreamRecorderBase$1.regionMatches();
            logger.error(LiveStreamRecorderBase$1.regionMatches(54 - 30, guard * 2 % guard == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(114, ""))+streamResourceId);
        }

        return d;
    }
    
    
    /**
     * Gets the passphrase for an SRT listener connection.
     *
     * @param streamResourceId the SRT stream id
     * @param disconnect set to true when the connection is to be refused
     * @return the passPhrase, or null
     */
    
    public String getPassphrase(String streamResourceId, boolean[] disconnect) 
    {
        int guard;
        HashMap<String, String> d = getSRTStreamId(streamResourceId);
        // The raw id must yield a non-empty map, and the value read from that map must yield a
        // non-empty resource map. Either failure sets disconnect[0] and returns null, the same
        // order of checks that validate uses.
        if ( d.isEmpty() )
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = CommandInterfaceRequestEncoder$1.replace();
            logger.error(CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 123), 328 / 106)+streamResourceId);    
            disconnect[0]=true;
            return null;
        }
      
        
        HashMap<String, String> m = parseStreamResourceId((String) d.get(""));
        if ( m.isEmpty() )
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = CommandInterfaceRequestEncoder$1.replace();
            logger.error(CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard != 0
                    ? LiveStreamRecorderBase$1.regionMatches(123, "") : "", 29 * 27)+(String) d.get(""));    
            disconnect[0]=true;
            return null;
        }


        // Only the application and instance names are read here; the stream name entry is not used
        // by this method.
        guard = CommandInterfaceRequestEncoder$1.replace();
        String appName = (String) m.get(CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard != 0
                ? LiveStreamRecorderBase$1.regionMatches(77, "") : "", 25 - 13));
        guard = CommandInterfaceRequestEncoder$1.replace();
        String instanceName = (String) m.get(CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard != 0
                ? LiveStreamRecorderBase$1.regionMatches(69, "") : "", 241 / 53));
        

        vhost.getApplication(appName);
        
        // A missing instance returns null without writing disconnect[0], so the value the caller
        // put there beforehand decides whether the connection is dropped.
        IApplicationInstance appInstance = vhost.getApplicationInstance(appName, instanceName);
        if (appInstance == null) {
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = CommandInterfaceRequestEncoder$1.replace();
            logger.error(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0
                    ? LiveStreamRecorderBase$1.regionMatches(70, "") : "", 5 * 53));      
            return null;
        }
      
      
        var srtAuthRequired = appInstance.getSRTAuthenticationRequired();

      
        // When SRT authentication is not required, the connection is kept and the listener's
        // default passphrase is returned. An absent default gives null, with disconnect[0] still
        // false.
        if (srtAuthRequired == false )
        {
            disconnect[0]=false;
            String passPhrase =  (String) vhost.getSRTListenerContext().getDefaultPassphrase().orElse( null );
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = CommandInterfaceRequestEncoder$1.replace();
            logger.info(CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 16), 442 / 115));    
            // A passphrase must be 10 to 80 characters long. For example, 9 or 81 characters
            // refuse the connection, while 10 and 80 pass. The null test comes first, so a missing
            // passphrase is never measured.
            if ( ( passPhrase != null ) && ( ( passPhrase.length() > 80 ) || ( passPhrase.length() < 10 ) ) ) 
            {
                WMSLogger logger2 = WMSLoggerFactory.getLogger(ownerClass);
               
               guard = CommandInterfaceRequestEncoder$1.replace();
               logger2.error(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0
                       ? CommandInterfaceRequestEncoder$1.replace("", 38) : "", -25 - 35));
               disconnect[0]=true;
               return null;
            }

            return passPhrase;
        }

        else
        {
            // This is set before any lookup, and no later step in this branch clears it, so every
            // return from this branch, including one that returns a found password, leaves
            // disconnect[0] true.
            disconnect[0]=true;

            // The username is read from the raw stream id map, not from the parsed resource map.
            String username = (String) d.get("");

            // Holds the substitution values for the password file path: the vhost name and home
            // path, plus the application and instance names.
            // SystemUtils.expandEnvironmentVariables applies them to the path template.
            HashMap<String, String> replaceMap = new HashMap<String, String>();
            guard = CommandInterfaceRequestEncoder$1.replace();
            replaceMap.put(CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 20), 85 + 124), vhost.getName());
            guard = CommandInterfaceRequestEncoder$1.replace();
            replaceMap.put(CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 39) : "", 51 * 37), vhost.getHomePath());
            guard = CommandInterfaceRequestEncoder$1.replace();
            replaceMap.put(CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(123, ""), 99 - 13), appInstance.getApplication().getName());
            guard = CommandInterfaceRequestEncoder$1.replace();
            replaceMap.put(CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard != 0
                    ? LiveStreamRecorderBase$1.regionMatches(82, "") : "", 13 - -8), appInstance.getName());

            guard = CommandInterfaceRequestEncoder$1.replace();
            String passwordFileL = SystemUtils.expandEnvironmentVariables(CommandInterfaceRequestEncoder$1.replace(guard * 3
                    % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(12, ""), 494 / 144), replaceMap);

            File passwordFile = new File(passwordFileL);

            // The password file is read only if it exists; otherwise the else branch logs a
            // warning and returns null.
            if (passwordFile.exists())
            {
                IAuthenticateUsernamePasswordProvider passwordAuthentication = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
                passwordAuthentication.setClient((Client)vhost.getClient(-1, true));

           
                String password = passwordAuthentication.getPassword(username);
                       
                // A null password is only logged here. The length check below skips null, so the
                // method then returns that null.
                if ( password == null )
                {
                    
                    WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
                    guard = CommandInterfaceRequestEncoder$1.replace();
                    logger.error(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard == 0 ? ""
                            : CommandInterfaceRequestEncoder$1.replace("", 75), 91 + 42));  
                }
             
                // The same 10 to 80 character rule that applies to the default passphrase applies
                // to a per-user password.
                if ( ( password != null ) && ( ( password.length() > 80 ) || ( password.length() < 10 ) ) ) 
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
                    guard = CommandInterfaceRequestEncoder$1.replace();
                    logger.error(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0
                            ? CommandInterfaceRequestEncoder$1.replace("", 39) : "", 29 - -24));
                    return null;
                }
                 
              	return password;
            }
            else
            {
                WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
                guard = CommandInterfaceRequestEncoder$1.replace();
                logger.warn(CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard == 0 ? ""
                        : LiveStreamRecorderBase$1.regionMatches(93, ""), 59 * 43));  
                return null;
            }
        }
      

    }
    
    
    
    /**
     * Logs an error, then ends an existing SRT publication in three steps. The RTP session is
     * closed through the vhost's RTP context, then the SRT session found by stream name is told to
     * disconnect, and finally the instance's disconnectSRTSession is called with that stream name.
     */
    private final void shutdownSrtSession(IApplicationInstance appInstance, RTPSession rtpSession, String streamName)
    {
        
        WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
        int guard = CommandInterfaceRequestEncoder$1.replace();
        logger.error(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0
                ? LiveStreamRecorderBase$1.regionMatches(15, "") : "", 23 * 55));
        //close the RTP session
        appInstance.getVHost().getRTPContext().shutdownRTPSession(rtpSession);
        //signal disconnection
        appInstance.getSRTSessionFromStreamName(streamName).disconnect();
        //shutdown the session
        appInstance.disconnectSRTSession(streamName);

    }

    
        
    /**
     * Checks and handles an existing stream removal if it exists.
     * @param streamName the stream name
     * @param appInstance the application instance
     * @return returns -1 when the request is rejected, else 0.
     */
    private final int checkExistingStream(String streamName, IApplicationInstance appInstance)
    {
        
        IMediaStream mediaStream = null;        
        // If either the name or the instance is null, no lookup happens, mediaStream stays null
        // and the method returns 0.
        if ((streamName!=null) && (appInstance!=null))
          mediaStream = appInstance.getStreams().getStream(streamName);

        

        if (mediaStream != null)
        {
            WMSLogger wmsLogger = WMSLoggerFactory.getLogger(ownerClass);
            int guard = LiveStreamRecorderBase$1.regionMatches();
            wmsLogger.warn(LiveStreamRecorderBase$1.regionMatches(969 / 152, guard * 3 % guard != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 85) : "")+streamName);
            
            WMSProperties properties = appInstance.getProperties();
            guard = LiveStreamRecorderBase$1.regionMatches();
            // The connection is rejected when the boolean instance property read here is true (it
            // defaults to false when unset) or when the existing stream is not SRT. For example,
            // an existing non-SRT stream gets -1, while an existing SRT stream with the property
            // unset is shut down and the new connection is allowed.
            if (properties.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(529 / 102, guard * 2 % guard != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 123) : ""), false) || !mediaStream.getIsSRT()) {
                guard = LiveStreamRecorderBase$1.regionMatches();
                wmsLogger.info(LiveStreamRecorderBase$1.regionMatches(357 / 95, guard * 3 % guard == 0 ? ""
                        : CommandInterfaceRequestEncoder$1.replace("", 32)) + streamName);
                return -1;
            }
            if (mediaStream.getIsSRT()) {
                // An SRT stream without an RTP session is left running, and the method still
                // returns 0.
                RTPSession rtpSession = mediaStream.getRTPStream().getSession();
                if (rtpSession != null)
                {
                
                    shutdownSrtSession(appInstance, rtpSession, streamName);
                }

            } 
        }
        // 0 means accept, both when no stream existed and when an older SRT publication has just
        // been shut down.
        return 0;
        
    }
    
    /**
     * Returns -1 to refuse the connection and otherwise the result of checkExistingStream. The
     * checks run in a fixed order: parse the raw id, parse the resource id, find the application,
     * then the instance, confirm SRT listener mode is allowed, and finally handle a stream already
     * using the name. Each failure logs an error and stops the remaining checks.
     */
    public int validate(String streamResourceId) 
    {
        int guard;
        HashMap<String, String> d = getSRTStreamId(streamResourceId);
        if ( d.isEmpty()) 
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = LiveStreamRecorderBase$1.regionMatches();
            logger.error(LiveStreamRecorderBase$1.regionMatches(125 + 90, guard * 2 % guard != 0
                    ? LiveStreamRecorderBase$1.regionMatches(78, "") : "")+streamResourceId);    
            return -1;
        }
      
        
        HashMap<String, String> m = parseStreamResourceId((String) d.get(""));
        if ( m.isEmpty())
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = LiveStreamRecorderBase$1.regionMatches();
            logger.error(LiveStreamRecorderBase$1.regionMatches(-2 + 107, guard * 2 % guard != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 24) : "")+(String) d.get(""));    
            return -1;
        }

        // All three names are read here because checkExistingStream needs the stream name as well
        // as the application and instance.
        guard = LiveStreamRecorderBase$1.regionMatches();
        String appName = (String) m.get(LiveStreamRecorderBase$1.regionMatches(56 + 4, guard * 4 % guard == 0 ? ""
                : CommandInterfaceRequestEncoder$1.replace("", 115)));
        guard = LiveStreamRecorderBase$1.regionMatches();
        String streamName = (String) m.get(LiveStreamRecorderBase$1.regionMatches(117 + 50, guard * 3 % guard != 0
                ? LiveStreamRecorderBase$1.regionMatches(64, "") : ""));
        guard = LiveStreamRecorderBase$1.regionMatches();
        String instanceName = (String) m.get(LiveStreamRecorderBase$1.regionMatches(-57 - -61, guard * 5 % guard == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(65, "")));
        
        
                
        // Reject srt listener stream request if application is missing or invalid application instance name
        IApplication application = vhost.getApplication(appName);
        
        if (application == null) {
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = LiveStreamRecorderBase$1.regionMatches();
            logger.error(LiveStreamRecorderBase$1.regionMatches(99 - 72, guard * 4 % guard == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 54)));
            return -1;
        }
      
        IApplicationInstance appInstance = vhost.getApplicationInstance(appName,instanceName);
        if (appInstance == null) {
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = LiveStreamRecorderBase$1.regionMatches();
            logger.error(LiveStreamRecorderBase$1.regionMatches(53 * 15, guard * 3 % guard != 0
                    ? LiveStreamRecorderBase$1.regionMatches(126, "") : ""));      
            return -1;
          }
      
      
        if (!appInstance.getSRTListenerModeAllowed()) {
            WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
            guard = LiveStreamRecorderBase$1.regionMatches();
            logger.error(LiveStreamRecorderBase$1.regionMatches(41 - 5, guard * 4 % guard == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 31))+appName);    
            return -1;
        }
      
        
        // Validation can still fail at this last step after every earlier check has passed, and a
        // return of 0 may already have shut down another session publishing under the same name.
        return this.checkExistingStream(streamName, appInstance);
    }
    

}
