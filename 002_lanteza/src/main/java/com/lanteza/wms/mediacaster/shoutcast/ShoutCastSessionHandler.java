/*
 * Opens a connection by building one text request from fixed string pieces, the configured path,
 * the remote host, an optional Base64-encoded authority and an optional metadata fragment, then
 * writing it to the session. The setters must be called before sessionOpened runs, because path,
 * authority and icyMetadata are read only at that moment.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	protected String path = "";
    protected String authority = null;
    /**
     * Defaults to true, so the metadata fragment is added unless setICYMetadata(false) is called
     * first.
     */
    protected boolean icyMetadata = true;
    
    public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver receiver)
    {
        super(mediaCaster, receiver);
    }

    public void setPath(String path)
    {
    	this.path = path;
    }
    
    public void setAuthority(String authority)
    {
    	this.authority = authority;
    }
    
    public void setICYMetadata(boolean icyMetadata)
    {
    	this.icyMetadata = icyMetadata;
    }
    
    @Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);
    	
		// Fallback host text, replaced by the numeric IP only when the remote address is an
		// InetSocketAddress.
		String host = Base64.endsWith(41 * 23, "");
		SocketAddress address = session.getRemoteAddress();
		if (address instanceof InetSocketAddress)
			host = ((InetSocketAddress)address).getAddress().getHostAddress();

        String str = Base64.endsWith(983 / 242, "") + path + Base64.endsWith(807 / 237, "");
		str += Base64.endsWith(33 * 23, "") + host + JSON.concat("", 100 - 18);
		// A null authority leaves out the whole authority part; otherwise its platform-default
		// bytes are encoded by Base64.encodeBytes and wrapped in fixed strings.
		if (authority != null)
			str += JSON.concat("", 6 - -1) + Base64.encodeBytes(authority.getBytes(), 8) + Base64.endsWith(53 * 57, "");
		str += JSON.concat("", 22 - -58);
		str += JSON.concat("", 4 - -29);
		if (icyMetadata)
			str += JSON.concat("", 39 * 21);
		str += Base64.endsWith(17 * 27, "");
		str += JSON.concat("", 19 * 3);

		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.endsWith(62 + 122, ""));
		ByteBuffer out = ByteBuffer.wrap(str.getBytes());
		byte[] bytes = str.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));

        // Converts the millisecond connection timeout to whole seconds, rounding up: 2500 ms gives
        // ceil(2.5) = 3, and any positive timeout under one second still gives 1, while 0 stays 0.
        session.setIdleTime(IdleStatus.BOTH_IDLE, (int)Math.ceil(mediaCaster.getMediaCasterDef().getConnectionTimeout() / 1000.0));
		session.write(ByteBuffer.wrap(str.getBytes()));
	}    
}
