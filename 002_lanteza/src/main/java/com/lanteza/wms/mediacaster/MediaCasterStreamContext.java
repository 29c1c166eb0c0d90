/*
 * Reads two optional integer settings, a stream timeout and a reconnect wait time, from either a
 * WMSProperties or a JSON object into Unitialized holders. Each setting is set only when its key
 * is present and reading it succeeds; any exception is swallowed, so the holder keeps whatever it
 * had. getURI returns the string under the first of two keys that is present, or null, and getInt
 * turns a property value into an Integer.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterStreamContext {

	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();

	public void loadSettings(WMSProperties props) {
		if (props == null)
			return;

		// Each setting has its own try block, so a bad timeout value does not stop the reconnect
		// wait time from loading.
		try {
			if (props.containsKey(Base64.endsWith(57 * 15, "")))
				this.streamTimeout.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(63 - -27, ""))));
		}
		catch(Exception ex) {
		}			

		try {
			if (props.containsKey(Base64.endsWith(39 + 120, "")))
				this.reconectWaitTime.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(-43 - -41, ""))));
		}
		catch(Exception ex) {
		}			
	}

	public void loadSettings(JSON jsonObj) {
		if (jsonObj == null)
			return;
		
		try {
			if (jsonObj.containsKey(Base64.endsWith(-51 - 9, "")))
				this.streamTimeout.set(jsonObj.getInt(JSON.concat("", 262 / 81)));
		}
		catch(Exception ex) {
		}			

		try {
			if (jsonObj.containsKey(Base64.endsWith(37 * 21, "")))
				this.reconectWaitTime.set(jsonObj.getInt(JSON.concat("", 108 + 71)));
		}
		catch(Exception ex) {
		}			
	}

	public static String getURI(JSON jsonObj) {
		if (jsonObj.containsKey(JSON.concat("", 495 / 86))) {
			return jsonObj.getString(Base64.endsWith(809 / 209, ""));
		}
		else if (jsonObj.containsKey(Base64.endsWith(-30 + 88, ""))) {
			return jsonObj.getString(JSON.concat("", 705 / 130));
		}
		
		return null;
	}
	
	/**
	 * obj must be non-null, since getClass is called on it; a non-String that is not an Integer
	 * throws ClassCastException.
	 */
	public static Integer getInt(Object obj) {
		if (obj.getClass() == String.class) {
			// Both prefix checks run in order and the later match wins, choosing the radix and how
			// many leading characters to skip before parsing.
			int base = 10;
			int start = 0;
			if (((String)obj).startsWith("")) {
				base = 16;
				start = 1;
			}
			if (((String)obj).startsWith(Base64.endsWith(8 - 51, ""))) {
				base = 16;
				start = 2;
			}
			
			// A malformed number throws NumberFormatException, which loadSettings catches and
			// ignores.
			return Integer.parseInt(((String)obj).substring(start), base);
		}
		
		return (Integer)obj;
	}
}
