/*
 * Builds a media stream by reflection from the stream type definition held by the application
 * instance's virtual host. createStream looks up the definition by type name, instantiates its
 * base class, passes in the application's packetizer, transcoder and DVR recorder lists, and calls
 * init with the map, index and definition properties. If the definition names a play class, it
 * then creates that player and attaches it. Failures are logged, and the caller gets either null
 * or a stream that was only partly set up.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{

        /**
         * Create a stream for this media stream map and for the given index.
         * @param streamType Stream type name
         * @param msmap Media stream map object
         * @param streamIndex Stream index
         * @return New IMediaStream object
         */
    public static IMediaStream createStream(String streamType, MediaStreamMap msmap, int streamIndex)
    {
        // Stays null unless the base class is instantiated. An exception after that point still
        // returns the stream, so a play class that fails to load gives a stream with no player
        // attached.
        IMediaStream stream = null;
        IApplicationInstance appInstance = msmap.getAppInstance();

        // An unknown type name gives a null definition; the else branch logs it and the method
        // returns null.
        StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamDef != null)
        {
            try
            {
                Class streamClass = Class.forName(streamDef.getBaseClass());
                if (streamClass == null)
                {
                    WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 197 / 41) + streamDef.getBaseClass());
                }
                else
                {
                    stream = (IMediaStream) streamClass.newInstance();
                    if (stream == null)
                    {
                        WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(101 + 124, "") + streamDef.getBaseClass());
                    }
                    else
                    {
                        // The type and the three application lists are set before init, so they
                        // are already in place when init runs.
                        stream.setStreamType(streamType);
                        stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
                        stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
                        stream.setDvrRecorderList(appInstance.getDvrRecorderList());
                        stream.init(msmap, streamIndex, streamDef.getProperties());

                        String playClassName = streamDef.getPlayClass();
                        // A null or empty play class name skips player creation entirely.
                        if (playClassName != null && playClassName.length() != 0)
                        {
                            Class playClass = Class.forName(playClassName);
                            if (playClass == null)
                            {
                                WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 26 + 34) + playClassName);
                            }
                            else
                            {
                                IMediaStreamPlay play = (IMediaStreamPlay) playClass.newInstance();
                                if (play == null)
                                {
                                    WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 62 - 59) + playClassName);
                                }
                                else
                                {
                                    // The player is initialised with the stream after the stream's
                                    // own init has finished, and only then attached to it.
                                    play.init(stream, msmap);
                                    stream.setPlayer(play);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any reflection or cast failure lands here, including a base class that does not
                // implement IMediaStream. It is logged with the stream type and the exception
                // text.
                WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(11 + 19, "") + streamType + Base64.endsWith(47 * 15, "") + e.toString());
                e.printStackTrace();
            }

        }
        else
        {
            WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 12 - 8) + streamType);
        }

        return stream;
    }

}
