/*
 * Builds server-side SSLContexts from key store files, using the shared trust managers. It also
 * checks whether a MINA session's SSL filter failed to set up a session. A static block resolves
 * the default key manager algorithm once, when the class loads.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;

public class WowzaSSLContextFactory
{
    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = ""; //$NON-NLS-1$
  /**
   * Assigned once in the static block below.
   */
  public static final String KEY_MANAGER_FACTORY_ALGORITHM;

  static
  {
  	// Security.getProperty returns null when the property is unset, and the fallback value is used
  	// then.
  	String s = Security.getProperty(Base64.endsWith(46 + 7, ""));
  	if (s == null)
  	  s = Base64.endsWith(27 - 62, "");
  	KEY_MANAGER_FACTORY_ALGORITHM = s;
  }
    
    
    /**
     * Reports failure only when the named filter is an SSLFilter that has no SSL session for this
     * session; a missing session, chain or filter, or a filter of another kind, all give false.
     */
    public static boolean didSSLConnectionFail(IoSession session, String filterName)
    {
    	if (session == null)
    		return false;
    	IoFilterChain filterChain = session.getFilterChain();
    	if (filterChain == null)
    		return false;
    	IoFilter filter = filterChain.get(filterName);
    	if (filter == null)
    		return false;
    	if (!(filter instanceof SSLFilter))
    		return false;
    	
    	SSLFilter sslFilter = (SSLFilter)filter;
    	
    	boolean ret = false; 
    	try
    	{
    		// An exception here counts as having no SSL session, so the method reports failure.
    		ret = sslFilter.getSSLSession(session) != null;
    	} catch(Exception e) {}

    	if (!ret)
    		return true;
    	return false;
    }
    
    /**
     * Builds a server SSLContext from one key (keyStoreAlias) of the given key store file, its SSL session cache
     * sized and timed as given (-1 keeps the JVM's default).
     */
    public static SSLContext createServerContext(String keyStorePath, String password, String keyStoreAlias,
    		String sslProtocol, String keyManagerFactoryAlgorithm, int sessionCacheSize, int sessionCacheTimeout
        ) throws GeneralSecurityException, IOException
    {
        char[] keyPassword = password.toCharArray();
        KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(keyPassword);
        // KeyStore.getInstance(File, char[]) works out the store type from the file itself and
        // loads it with the password.
        KeyStore ks = KeyStore.getInstance(new File(keyStorePath), keyPassword);
        KeyStore aliasStore = KeyStore.getInstance(ks.getType());
        // Loading with null initialises an empty in-memory store, which setEntry needs; without
        // it, setEntry throws KeyStoreException.
        aliasStore.load(null, null);
        // Only the one alias is copied, so the key manager can present that key alone; the same
        // password reads the entry and protects the copy. For an absent alias, getEntry returns
        // null and setEntry rejects it.
        aliasStore.setEntry(keyStoreAlias, ks.getEntry(keyStoreAlias, protection), protection);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        kmf.init(aliasStore, keyPassword);
        SSLContext sslCtx = SSLContext.getInstance(sslProtocol);
        // Passing a null SecureRandom lets the provider choose its default source.
        sslCtx.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
        // A negative value keeps the JVM default, and 0 means no limit; for example, -1 leaves the
        // cache size as it is, while 0 makes it unbounded.
        if (sessionCacheSize >= 0)
            sslCtx.getServerSessionContext().setSessionCacheSize(sessionCacheSize);
        if (sessionCacheTimeout >= 0)
            sslCtx.getServerSessionContext().setSessionTimeout(sessionCacheTimeout);
        return sslCtx;
    }

    /**
     * Builds a server SSLContext from the given key store file.
     */
    public static SSLContext createServerContext(String keyStorePath, String password,
    		String keyStoreType,
    		String sslProtocol, String keyManagerFactoryAlgorithm
        ) throws GeneralSecurityException, IOException
    {
        char[] keyPassword = password.toCharArray();
        
        File ksLocation = new File(keyStorePath);
        // Checking first gives an IOException that names the path instead of a failure from the
        // store loader.
        if (!ksLocation.exists())
            throw new IOException(JSON.concat("", 18 - -33) + keyStorePath);
        
        // Here the store type comes from the caller rather than being detected from the file, and
        // no session cache settings are applied.
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        InputStream in = null;
        // The finally block closes the stream even when load fails, for example on a wrong
        // password, and that load error still propagates.
        try
        {
            in = new FileInputStream(ksLocation);
            ks.load(in, keyPassword);
        }
        finally
        {
        	if (in != null)
        	{
	            try  {in.close();}
	            catch (IOException ignore) {}
        	}
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        kmf.init(ks, keyPassword);
        
        // Create the SSL context
        SSLContext sslCtx = SSLContext.getInstance(sslProtocol);
        
        // Set up the SSL Context
        sslCtx.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
        // A boolean server property, false by default, turns on logging of the supported and
        // enabled cipher suites and protocols.
        boolean logJavaSSLDetails = Server.getInstance().getProperties().getPropertyBoolean(JSON.concat("", 75 + 105), false);
        if (logJavaSSLDetails)
        {
            // This engine is created only to read those lists and is never used for a connection.
            SSLEngine engine = sslCtx.createSSLEngine();
            if (engine != null)
            {
                String[] ciphers = engine.getSupportedCipherSuites();
                if (ciphers != null)
                {
                    StringBuffer strBuffer = new StringBuffer();
                    for (int i=0; i<ciphers.length; i++)
                    {
                    	// The separator goes between items, never before the first one.
                    	if (strBuffer.length() > 0)
                    		strBuffer.append(""); //$NON-NLS-1$
                    	strBuffer.append(ciphers[i]);
                    }
                    WMSLoggerFactory.getLogger(null).info(Base64.endsWith(24 - -49, "") + strBuffer);
                }
                ciphers = engine.getEnabledCipherSuites();
                if (ciphers != null)
                {
                    StringBuffer strBuffer = new StringBuffer();
                    for (int i=0; i<ciphers.length; i++)
                    {
                    	if (strBuffer.length() > 0)
                    		strBuffer.append(""); //$NON-NLS-1$
                    	strBuffer.append(ciphers[i]);
                    }
                    WMSLoggerFactory.getLogger(null).info(JSON.concat("", 37 + 6) + strBuffer);
                }
                
                ciphers = engine.getSupportedProtocols();
                if (ciphers != null)
                {
                    StringBuffer strBuffer = new StringBuffer();
                    for (int i=0; i<ciphers.length; i++)
                    {
                    	if (strBuffer.length() > 0)
                    		strBuffer.append(""); //$NON-NLS-1$
                    	strBuffer.append(ciphers[i]);
                    }
                    WMSLoggerFactory.getLogger(null).info(JSON.concat("", 5 + 102) + strBuffer);
                }
                ciphers = engine.getEnabledProtocols();
                if (ciphers != null)
                {
                    StringBuffer strBuffer = new StringBuffer();
                    for (int i=0; i<ciphers.length; i++)
                    {
                    	if (strBuffer.length() > 0)
                    		strBuffer.append(""); //$NON-NLS-1$
                    	strBuffer.append(ciphers[i]);
                    }
                    WMSLoggerFactory.getLogger(null).info(Base64.endsWith(5 * 49, "") + strBuffer);
                }
                
                engine = null;
            }            
        }
        return sslCtx;
    }    
}
