/*
 * Keeps a per-host list of domain-to-keystore entries, each holding an SSLContext built from one
 * line of a text map file, and picks the entry that serves a given domain. loadMapFile parses the
 * file line by line and builds each context into a fresh list. It swaps that list into the shared
 * one under lock only when no entry failed and at least one was produced; otherwise the previous
 * entries stay in force. reloadIfNeeded calls loadMapFile when the file's modification time or
 * length differ from those recorded at the last swap, so setFile must be called first. findMatch,
 * getLastEntry and isValid read the list under the same lock.
 */
package com.lanteza.wms.vhost;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;

public class DomainToKeyStoreMap {
	/**
	 * Passed to every WMSLoggerFactory.getLogger call in this class.
	 */
	public static final Class<DomainToKeyStoreMap> CLASS = DomainToKeyStoreMap.class;
	public static final String CLASSNAME = "";

	/**
	 * Every failure path logs only while errorCount is below this value. Starting from 0, at most
	 * 10 messages are written (counts 0 through 9) before further failures go silent, until a
	 * successful swap resets the count.
	 */
	private static final int MAX_ERRORS = 10;

	/**
	 * Guards entries. The swap also writes lastModified and lastLength while holding it.
	 */
	private Object lock = new Object();

	private IVHost vhost = null;
	/**
	 * Kept in file line order: findMatch returns the earliest matching entry, and the last entry
	 * serves as the fallback.
	 */
	private List<DomainToKeyStoreMapEntry> entries = new ArrayList<DomainToKeyStoreMapEntry>();
	/**
	 * The -1 sentinels, here and in lastLength, differ from any value File reports for an existing
	 * file. The first reloadIfNeeded call therefore always loads.
	 */
	private long lastModified = -1;
	private long lastLength = -1;
	private File mapFile = null;
	/**
	 * Counts failures across loads and reload checks, not per load. It is reset only by a
	 * successful swap.
	 */
	private int errorCount = 0;
	private HostPortSSLConfig sslConfig = null;

	/**
	 * Does not set mapFile or load anything. sslConfig supplies the protocol, algorithm and
	 * session-cache settings for every context built in loadMapFile.
	 */
	public DomainToKeyStoreMap(IVHost vhost, HostPortSSLConfig sslConfig) {
		this.vhost = vhost;
		this.sslConfig = sslConfig;
	}

	/**
	 * Returns null when the list is empty. findMatch calls this while already holding lock;
	 * synchronized is reentrant, so the nested acquire does not block.
	 */
	public DomainToKeyStoreMapEntry getLastEntry() {
		DomainToKeyStoreMapEntry entry = null;
		synchronized(lock) {
			if (entries.size()>0)
				entry = entries.get(entries.size()-1);
		}
		return entry;
	}
	
	/**
	 * Once a load has succeeded this stays true, because entries is only cleared inside a swap
	 * that immediately adds a non-empty list.
	 */
	public boolean isValid() {
		synchronized(lock) {
			return entries.size()>0;
		}
	}
	
	/**
	 * Returns the first entry whose isMatch accepts the domain, else the last entry, else null.
	 * With entries [A, B, C] where B and C both match, B is returned; if none match, C is
	 * returned; with no entries the result is null.
	 */
	public DomainToKeyStoreMapEntry findMatch(String domain) {
		DomainToKeyStoreMapEntry matchEntry = null;
		synchronized(lock) {
			for(DomainToKeyStoreMapEntry entry : entries) {
				if (entry.isMatch(domain)) {
					matchEntry = entry;
					break;
				}
			}
			if (matchEntry == null)
				matchEntry = getLastEntry();
		}
		return matchEntry;
	}
	
	@SuppressWarnings({ "unchecked" })
	private final String getStringFromMap(HashMap<String, Object> map, String propName) {
		String val = null; 
		Object objVal = map.get(propName);
		if (objVal!=null && objVal instanceof String) {
			val = (String)objVal;
		}
		return val;
	}
	
	// log messages and property keys are stored encoded and decoded where they are used
	@SuppressWarnings("unchecked")
	public void loadMapFile(File mapFile) {
		// Built apart from entries so readers keep seeing the old list for the whole parse and
		// never a half-built one.
		List<DomainToKeyStoreMapEntry> newEntries = new ArrayList<DomainToKeyStoreMapEntry>();
		boolean hasErrors = false;
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new FileReader(mapFile));
			String line = null;

			while ((line=br.readLine()) != null) {
				// Surrounding whitespace is dropped, and empty lines are skipped.
				line = line.trim();
				if (line.length()>0 && !line.startsWith("")) {
					// The text before pos becomes the domain and the text after it becomes the
					// JSON value. pos must be greater than 0, so a separator in the first column
					// falls to the else branch below.
					int pos = line.indexOf("");
					if (pos >0) {
						String domain = line.substring(0, pos).trim();
						String jsonVal = line.substring(pos+1).trim();
						
						boolean validEntry = false;

						HashMap<String, Object> domainMap = new HashMap<String, Object>();

						try {
							// The lenient parser accepts unquoted field names and single-quoted
							// strings, so {a:'b'} parses the same as {"a":"b"}.
							ObjectMapper mapper = new ObjectMapper();
							mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
							mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
							domainMap = mapper.readValue(jsonVal, HashMap.class);	
							validEntry = true;
						} catch (JsonParseException e) {
							if (errorCount < MAX_ERRORS) {
								WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
								int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
								String prefix = LiveStreamRecorderBase$1.regionMatches(53 * 7,
										prefixSeed * 3 % prefixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 30));
								String path = mapFile.getAbsolutePath();
								int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
								logger.warn(prefix + path + LiveStreamRecorderBase$1.regionMatches(23 * 61,
										suffixSeed * 3 % suffixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 89)) + line);
							}
							hasErrors = true;
							errorCount++;
						} catch (Exception e) {
							if (errorCount < MAX_ERRORS) {
								WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
								int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
								String prefix = LiveStreamRecorderBase$1.regionMatches(92 + 83,
										prefixSeed * 4 % prefixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 111));
								String path = mapFile.getAbsolutePath();
								int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
								logger.error(prefix + path + LiveStreamRecorderBase$1.regionMatches(759 / 131,
										suffixSeed * 3 % suffixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(79, "") : "") + e.toString(), e);
							}
							hasErrors = true;
							errorCount++;
						}

						if (validEntry) {
							String keyStoreFilePath = null;
							String keyStorePassword = null;
							String keyStoreAlias = null;

							// The alias starts from a built-in default and is replaced below only
							// when the JSON supplies a string alias.
							int aliasSeed = LiveStreamRecorderBase$1.regionMatches();
							keyStoreAlias = LiveStreamRecorderBase$1.regionMatches(590 / 160,
									aliasSeed * 3 % aliasSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 124) : "");
							
							int pathKeySeed = LiveStreamRecorderBase$1.regionMatches();
							keyStoreFilePath = getStringFromMap(domainMap, LiveStreamRecorderBase$1.regionMatches(25 * 15,
									pathKeySeed * 2 % pathKeySeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45)));
							int passwordKeySeed = LiveStreamRecorderBase$1.regionMatches();
							keyStorePassword = getStringFromMap(domainMap, LiveStreamRecorderBase$1.regionMatches(30 - 11,
									passwordKeySeed * 2 % passwordKeySeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(50, "")));
							
							int aliasKeySeed = LiveStreamRecorderBase$1.regionMatches();
							String alias = getStringFromMap(domainMap, LiveStreamRecorderBase$1.regionMatches(31 * 9,
									aliasKeySeed * 3 % aliasKeySeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 31) : ""));
							if (alias!=null)
								keyStoreAlias = alias;
							
							// All three values are required; a line missing any of them produces
							// no entry.
							if (keyStoreFilePath != null && keyStorePassword != null && keyStoreAlias != null) {
								SSLContext sslContext = null;
								
								// The path is resolved through Server.decodeStorageDir before use.
								// Both the context and the stored certificate config therefore
								// carry the resolved path.
								keyStoreFilePath = Server.decodeStorageDir(vhost, keyStoreFilePath);
								
								try {
									sslContext = WowzaSSLContextFactory.createServerContext(keyStoreFilePath, keyStorePassword, keyStoreAlias, 
											sslConfig.getSSLProtocol(),
											sslConfig.getAlgorithm(),
											sslConfig.getSSLSessionMaxCacheSize(),
											sslConfig.getSSLSessionCacheTimeout()
											);
								} catch (Exception e) {
									if (errorCount < MAX_ERRORS) {
										WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
										int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
										String prefix = LiveStreamRecorderBase$1.regionMatches(104 + 62,
												prefixSeed * 5 % prefixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(92, "") : "");
										String path = mapFile.getAbsolutePath();
										int separatorSeed = LiveStreamRecorderBase$1.regionMatches();
										String separator = LiveStreamRecorderBase$1.regionMatches(-17 - -34,
												separatorSeed * 5 % separatorSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 58) : "");
										String error = e.toString();
										int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
										logger.warn(prefix + path + separator + error + LiveStreamRecorderBase$1.regionMatches(308 / 49,
												suffixSeed * 2 % suffixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(73, "") : "") + line);
									}
									hasErrors = true;
									errorCount++;
								}
								
								if (sslContext!=null) {
									// Records the resolved path, password and alias alongside the
									// context so each entry can report what it was built from.
									HostPortSSLCertificateConfig certConfig = new HostPortSSLCertificateConfig(keyStoreFilePath, keyStorePassword, keyStoreAlias);
									DomainToKeyStoreMapEntry entry = new DomainToKeyStoreMapEntry(domain, sslContext, certConfig);
									newEntries.add(entry);
								}
							}
							else {
								// Missing path and missing password are logged separately but
								// counted once, at the end of this branch. A line missing only the
								// alias logs nothing here yet still blocks the swap.
								if (keyStoreFilePath == null) {
									if (errorCount < MAX_ERRORS) {
										WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
										int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
										String prefix = LiveStreamRecorderBase$1.regionMatches(119 - 79,
												prefixSeed * 5 % prefixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 59));
										String path = mapFile.getAbsolutePath();
										int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
										logger.warn(prefix + path + LiveStreamRecorderBase$1.regionMatches(47 * 47,
												suffixSeed * 3 % suffixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 30) : "") + line);
									}
								}
								
								if (keyStorePassword == null) {
									if (errorCount < MAX_ERRORS) {
										WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
										int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
										String prefix = LiveStreamRecorderBase$1.regionMatches(13 * 49,
												prefixSeed * 3 % prefixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 104));
										String path = mapFile.getAbsolutePath();
										int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
										logger.warn(prefix + path + LiveStreamRecorderBase$1.regionMatches(3 * 13,
												suffixSeed * 4 % suffixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 59) : "") + line);
									}
								}
								
								hasErrors = true;
								errorCount++;
							}
							
						}
					}
					else {
						// A line without a separator is logged and counted but does not set
						// hasErrors. It is simply skipped, and the rest of the file can still be
						// installed.
						if (errorCount < MAX_ERRORS) {
							WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
							int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
							String prefix = LiveStreamRecorderBase$1.regionMatches(55 * 23,
									prefixSeed * 4 % prefixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : "");
							String path = mapFile.getAbsolutePath();
							int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
							logger.warn(prefix + path + LiveStreamRecorderBase$1.regionMatches(61 * 35,
									suffixSeed * 4 % suffixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(110, "")) + line);
						}
						errorCount++;
					}
				}
			}
		} catch (Exception e) {
			// Catches failures to open or read the file. If opening fails, br stays null and the
			// close step below is skipped.
			if (errorCount < MAX_ERRORS) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(63 - -40,
						prefixSeed * 3 % prefixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(87, "") : "");
				String path = mapFile.getAbsolutePath();
				int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
				logger.error(prefix + path + LiveStreamRecorderBase$1.regionMatches(57 - 50,
						suffixSeed * 5 % suffixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(11, "")), e);
			}
			errorCount++;
		}
		
		// Closing sits after the catch rather than in a finally. It is still reached on every
		// path, because the catch above absorbs any Exception.
		if (br != null) {
			try {
				br.close();
			} catch (Exception e) {
				if (errorCount < MAX_ERRORS) {
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
					String prefix = LiveStreamRecorderBase$1.regionMatches(-11 - -8,
							prefixSeed * 3 % prefixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, ""));
					String path = mapFile.getAbsolutePath();
					int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
					logger.error(prefix + path + LiveStreamRecorderBase$1.regionMatches(13 * 47,
							suffixSeed * 2 % suffixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(20, "") : ""), e);
				}
				errorCount++;
			}
		}

		// A three-line file with one bad JSON line sets hasErrors. The old entries are kept, and
		// the two good lines are discarded with the rest.
		if (!hasErrors && newEntries.size()>0) {
			synchronized(lock) {
				entries.clear();
				entries.addAll(newEntries);
				// The stamps are recorded only on a swap. After a failed load they keep their old
				// values, so every later reloadIfNeeded call retries the same unchanged file.
				lastModified = mapFile.lastModified();
				lastLength = mapFile.length();
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(3 * 57,
					prefixSeed * 4 % prefixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 58));
			String path = mapFile.getAbsolutePath();
			int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(prefix + path + LiveStreamRecorderBase$1.regionMatches(75 - 47,
					suffixSeed * 5 % suffixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(116, "") : "") + newEntries.size());
			
			// A successful swap clears the error budget, so logging resumes for later failures.
			errorCount = 0;
			
			// The host property decides whether to list the loaded entries, with the server
			// property as its default. When true, each entry is logged with a 1-based index.
			WMSProperties serverProps = Server.getInstance().getProperties();
			WMSProperties vhostProps = vhost.getProperties();
			
			int serverKeySeed = LiveStreamRecorderBase$1.regionMatches();
			boolean serverDebug = serverProps.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(876 / 182,
					serverKeySeed * 2 % serverKeySeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(18, "")), false);
			
			int vhostKeySeed = LiveStreamRecorderBase$1.regionMatches();
			if (vhostProps.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(38 + 96,
					vhostKeySeed * 3 % vhostKeySeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(85, "")), serverDebug)) {
				int entryCnt = 1;
				for(DomainToKeyStoreMapEntry entry : newEntries) {
					WMSLogger itemLogger = WMSLoggerFactory.getLogger(CLASS);
					int itemPrefixSeed = LiveStreamRecorderBase$1.regionMatches();
					String itemPrefix = LiveStreamRecorderBase$1.regionMatches(27 * 53,
							itemPrefixSeed * 4 % itemPrefixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(67, "") : "");
					String itemPath = mapFile.getAbsolutePath();
					int indexSeed = LiveStreamRecorderBase$1.regionMatches();
					String indexPrefix = LiveStreamRecorderBase$1.regionMatches(47 + 8,
							indexSeed * 2 % indexSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(30, "") : "");
					int itemSuffixSeed = LiveStreamRecorderBase$1.regionMatches();
					itemLogger.info(itemPrefix + itemPath + indexPrefix + entryCnt + LiveStreamRecorderBase$1.regionMatches(286 / 61,
							itemSuffixSeed * 4 % itemSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 58)) + entry.toString());
					entryCnt++;
				}
			}
		}
		else {
			// Reached when the load had errors or produced no entries, an empty file included. The
			// current entries stay, and the count rises even when earlier branches already
			// counted.
			if (errorCount < MAX_ERRORS) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(461 / 70,
						prefixSeed * 5 % prefixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 73));
				String path = mapFile.getAbsolutePath();
				int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
				logger.info(prefix + path + LiveStreamRecorderBase$1.regionMatches(51 * 45,
						suffixSeed * 2 % suffixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(10, "")));
			}
			errorCount++;
		}
		
	}
	
	/**
	 * The check needs setFile to have been called first. A changed time or length triggers a full
	 * loadMapFile.
	 */
	public void reloadIfNeeded() {
		try {
			if (mapFile.exists()) {
				if (mapFile.lastModified() != lastModified  || mapFile.length() != lastLength) {
					loadMapFile(mapFile);
				}
			}
			else {
				// A missing file leaves the current entries in place and is logged, subject to the
				// error budget.
				if (errorCount < MAX_ERRORS) {
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
					String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 4 % prefixSeed != 0
							? LiveStreamRecorderBase$1.regionMatches(23, "") : "", 1626 / 237);
					String path = mapFile.getAbsolutePath();
					int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
					logger.error(prefix + path + CommandInterfaceRequestEncoder$1.replace(suffixSeed * 2 % suffixSeed != 0
							? LiveStreamRecorderBase$1.regionMatches(125, "") : "", 13 * 57));
				}
				errorCount++;
			}
		} catch (Exception e) {
			// Any exception from the file checks or from loadMapFile is logged and counted here,
			// and the current entries remain.
			if (errorCount < MAX_ERRORS) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
				String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 4 % prefixSeed == 0
						? "" : CommandInterfaceRequestEncoder$1.replace("", 109), -16 - 36);
				String path = mapFile.getAbsolutePath();
				int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
				logger.error(prefix + path + CommandInterfaceRequestEncoder$1.replace(suffixSeed * 2 % suffixSeed != 0
						? LiveStreamRecorderBase$1.regionMatches(29, "") : "", 1 - -7), e);
			}
			errorCount++;
		}

	}
	
	public File getFile() {
		return mapFile;
	}

	/**
	 * Does not load the file. The next reloadIfNeeded call loads it only if its modification time
	 * or length differ from the recorded ones.
	 */
	public void setFile(File mapFile) {
		this.mapFile = mapFile;
	}

	public HostPortSSLConfig getSslConfig() {
		return sslConfig;
	}

}
