/*
 * Handles command requests that arrive on a MINA session. Unless a property turns authorization
 * off, each request must carry a recent date header and an Authorization token. That token must
 * equal a hash of the method, path, protocol, date, length and the server's admin GUID. Hashing
 * the GUID again with that hash gives a 16-byte key, which decrypts the request body and encrypts
 * the response body. After that, the request's lower-cased query parameter picks a command from
 * the shared CommandInterfaceCommandHandler, the command fills in the response, and a response is
 * written back for each request message.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

@SuppressWarnings("rawtypes")
public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	/**
	 * Default allowed skew, in milliseconds, between the request's date header and this server's
	 * clock.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * The constructor may override this from properties. Zero or a negative value turns the date
	 * check off.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean requireAuth = true;
	/**
	 * Shared formatter for getHTTPDate, fixed to GMT. FastDateFormat can be shared across threads.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.endsWith(18 - 8, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		
		WMSProperties props = this.server.getProperties();
		// Properties may override the tolerance and whether authorization is required; keys that
		// are absent keep the defaults.
		this.messageDateTolerance = props.getPropertyInt(JSON.concat("", 43 * 57), this.messageDateTolerance);
		this.requireAuth = props.getPropertyBoolean(Base64.endsWith(87 - 42, ""), this.requireAuth);
	}

	public void sessionCreated(IoSession session) 
	{ 
	}

	public void sessionOpened(IoSession session) 
	{
		// Sets a both-idle time of 10 seconds; sessionIdle does nothing, so idle events have no
		// effect here.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	}

	public void sessionClosed(IoSession session) throws Exception 
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception 
	{
	}
	
	public String getHTTPDate()
	{ 
		return dateFormat.format(new Date())+JSON.concat("", 7 * 39); 
	} 
	
	/**
	 * Digests base followed by query and keeps the first 16 bytes as the cipher key. Returns null
	 * if the digest or the text encoding cannot be obtained.
	 */
	private static byte[] deriveKey(String base, String query)
	{ 
		byte[] outBytes = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance(JSON.concat("", 565 / 169)); 
			byte[] hashBytes = digest.digest((base+""+query).getBytes(JSON.concat("", 703 / 150))); 
			
			if(hashBytes != null)
			{
				outBytes = new byte[16];
				System.arraycopy(hashBytes,0,outBytes,0,outBytes.length);	// take the first 16 bytes of the hash
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.concat("", 314 / 63)+e.toString());
		}
		return outBytes; 
	} 
  
	/**
	 * Hex form of the digest of base, or null if it cannot be computed. authorizeRequest compares
	 * this value with the Authorization token.
	 */
	private static String hashHex(String base)
	{ 
		String hash = null;
		byte[] hashBytes = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance(Base64.endsWith(27 + 103, "")); 
			hashBytes = digest.digest(base.getBytes(JSON.concat("", 57 * 57))); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.concat("", 51 + 46)+e.toString());
		}
		if(hashBytes != null)
			hash = BufferUtils.encodeHexString(hashBytes);
		return hash; 
	} 
  
  
	/**
	 * Builds a new SimpleDateFormat on each call, because that class holds mutable state and is
	 * not safe to share between threads.
	 */
	public static String httpDate()
	{ 
		SimpleDateFormat formatter = new SimpleDateFormat(Base64.endsWith(-33 - -17, ""), Locale.US); 
		formatter.setTimeZone(TimeZone.getTimeZone(Base64.endsWith(94 - 67, "")));
		return formatter.format(new Date())+JSON.concat("", 29 - -63); 
	} 

	
	/**
	 * Returns null and logs when the text does not parse, and authorizeRequest treats that as a
	 * rejection.
	 */
	public static Date parseHTTPDate(String date)
	{ 
		Date newDate = null;
		SimpleDateFormat formatter = new SimpleDateFormat(Base64.endsWith(55 * 61, ""), Locale.US); 
		formatter.setTimeZone(TimeZone.getTimeZone(Base64.endsWith(247 / 46, "")));
		try
		{
			newDate = formatter.parse(date);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith(27 * 21, "")+date+JSON.concat("", 1 - -32)+e.toString());
		}
		return newDate; 
	} 
  
	
	/**
	 * Builds the key spec and cipher from the given key on each call. Returns null on any failure,
	 * such as a key length the cipher refuses or a body that does not decrypt.
	 */
	private static byte[] decryptData(byte[] key, byte[] m)
	{
		byte[] newData = null; 
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, JSON.concat("", 10 - -51)); 
			Cipher cipher = Cipher.getInstance(Base64.endsWith(875 / 186, "")); 
			cipher.init(Cipher.DECRYPT_MODE, skeySpec); 
      
			newData = cipher.doFinal(m); 
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.concat("", -61 - -21)+ex.toString());
		}

		return newData; 
	} 
	
	
	/**
	 * Mirror of decryptData in encrypt mode, used on response bodies.
	 */
	private static byte[] encryptData(byte[] key, byte[] m)
	{ 
		byte[] newData = null; 

		try
		{ 
			SecretKeySpec skeySpec = new SecretKeySpec(key, Base64.endsWith(11 - -53, "")); 
			Cipher cipher = Cipher.getInstance(Base64.endsWith(464 / 154, "")); 
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec); 
      		
			newData = cipher.doFinal(m); 
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith(23 - -48, "")+ex.toString());
		}
		
		return newData; 
	} 
	
	
	/**
	 * Returns true only when every check passes. Along the way it puts the derived key on the
	 * response and replaces the request body with its plaintext. Any missing part, a date that
	 * does not parse, or an exception gives false.
	 */
	final private boolean authorizeRequest(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage message)
	{
		
		try
		{
			String adminGUID = ((Server)server).getAdminGUID();
			if(adminGUID == null)
				return false;

			String method = requestMessage.getMethod();
			if(method == null)
				return false;
			
			String requestPath = requestMessage.getPath();
			if(requestPath == null)
				return false;

			String httpVersion = requestMessage.getProtocolStr();
			if(httpVersion == null)
				return false;

			String dateHeader = requestMessage.getHeader(JSON.concat("", 41 + 112));
			if(dateHeader == null)
				return false;
			
			long contentLength = requestMessage.getContentLength();
			
			Date headerDate = parseHTTPDate(dateHeader);
			if(headerDate == null)
				return false;

			// With the 60000 ms default, a date 61 seconds off gives 61000 > 60000 and is
			// rejected. Math.abs means dates in the future count too.
			long timeDiff = Math.abs(new Date().getTime() - headerDate.getTime());
			if(this.messageDateTolerance > 0 && timeDiff > this.messageDateTolerance)
				return false;

			// Lines are joined by newline in this fixed order, and the client must build the same
			// text byte for byte for the hashes to match.
			String toHash = method+"\n"+requestPath+"\n"+httpVersion+"\n"+dateHeader+"\n"+contentLength+"\n"+adminGUID;
			String myHash = hashHex(toHash);
			byte[] encryptionKey = deriveKey(adminGUID, myHash);
			
			// The key is set before the Authorization check, so it stays on the response even when
			// that check later fails.
			if(message != null)
				message.setEncryptionKey(encryptionKey);
			
			String authorization = requestMessage.getHeader(Base64.endsWith(7 * 39, ""));
			if(authorization == null)
				return false;
			
			// The header is split on single spaces and only the second token is compared, exactly
			// and case-sensitively, so another word must come first.
			String[] authParts = authorization.trim().split(" ");
			if(authParts.length<2 || !authParts[1].equals(myHash))
				return false;

			// A body is decrypted only when a positive length was declared. The decrypted bytes
			// replace the body, so commands see plaintext.
			if(contentLength > 0)
			{
				if(encryptionKey == null)
					return false;
				
				byte[] requestData = requestMessage.getBody();
				if(requestData == null)
					return false;

				byte[] newData = decryptData(encryptionKey, requestData);
				if(newData == null)
					return false;
				
				requestMessage.setBody(newData);
			}
			
			return true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.concat("", -31 - 59)+e.toString());
		}

		return false;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// Objects of any other type are dropped without a reply.
		if(!(message instanceof CommandInterfaceRequestMessage))
			return;
		
		CommandInterfaceRequestMessage requestMessage = (CommandInterfaceRequestMessage)message;
		CommandInterfaceResponseMessage responseMessage = null;
		
		requestMessage.setIoSession(session);
		
		responseMessage = new CommandInterfaceResponseMessage();
		
		// A failed authorization answers 404, the same code as a missing or unknown command, so
		// the reply does not tell these cases apart.
		if(requireAuth && !authorizeRequest(requestMessage, responseMessage))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.endsWith(16 + 100, ""));
			responseMessage.setResponseCode(404);
		}
		else
		{
			String querystr = requestMessage.getQueryParam(JSON.concat("", 11 + 109));
			if(querystr==null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.endsWith(36 + 13, ""));
				responseMessage.setResponseCode(404);
			}
			else
			{
				// The query is lower-cased before lookup, so only commands registered under
				// lower-case keys can be found.
				querystr = querystr.toLowerCase();
				
				ICommandInterfaceCommand command = commandHandler.getCommand(querystr, requestMessage);
				
				if(command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.endsWith(7 - -15, "") + querystr);
					responseMessage.setResponseCode(404);
				}
				else
				{
					try
					{
						// The command writes its result into responseMessage, and an exception
						// turns the reply into a 500.
						command.invoke(requestMessage,responseMessage);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.concat("", -3 + 70)+e.toString());
						responseMessage.setResponseCode(500);
					}
				}
			}
		}

		if(responseMessage != null)
		{
			byte[] newData = responseMessage.getBody();
			byte[] encryptionKey = responseMessage.getEncryptionKey();
			// When requireAuth is off, authorizeRequest never runs and no key is set, so the body
			// is sent unencrypted.
			if(newData != null && encryptionKey != null)
			{
				byte[] encryptedData = encryptData(encryptionKey, newData);
				if(encryptedData != null)
					responseMessage.setBody(encryptedData);
			}
			
			try
			{
				// Write errors are logged, not rethrown, so the handler returns normally.
				session.write(responseMessage);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith(15 * 9, "")+e.toString());
			}	
		}
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		// Any exception in the pipeline ends the session.
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Applies to later requests, with the same rule that zero or less turns the check off.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
}
