/*
 * Holds a manifest as a plain string and makes that string the model's identity: equals and
 * hashCode depend only on it, toString prints it after a prefix, and each subclass renders itself
 * through write(TagWriter).
 */
package com.lanteza.wms.manifest.model;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.manifest.writer.m3u8.TagWriter;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.IOException;
import java.util.Map;

public abstract class ManifestModel extends ManifestModelLogging implements Cloneable {

	String manifest = null;

	public String getManifest() {
		return manifest;
	}

	/**
	 * Stores the reference as given, with no parsing; null is allowed.
	 */
	public void setManifest(String manifest) {
		try {
			this.manifest = manifest;
		} catch (ManifestModel$ParseException e) {
		}
	}

	public void doSubs(Map<String, Object> args, IHTTPStreamerSession httpSession, IHTTPRequest req, HTTPStreamerAdapterCupertinoStreamer.RequestInfo info) {
	}

	public abstract void write(TagWriter tagWriter) throws IOException;

	@Override
	public boolean equals(Object obj) {
		try {
			if (obj == this)
				return true;
			if (obj == null)
				return false;
			// Any ManifestModel subclass passes, so two models of different subclasses with the
			// same manifest string compare equal.
			if (!(obj instanceof ManifestModel))
				return false;

			ManifestModel mm = (ManifestModel) obj;

			if (manifest == null) {
				if (mm.manifest != null)
					return false;
			} else if (!manifest.equals(mm.manifest))
				return false;

			return true;
		} catch (ManifestModel$ParseException e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int hashCode = 47;
		// A null manifest gives 47; otherwise the result is 47*41 = 1927 times the string's hash,
		// wrapping on int overflow, so equal manifests hash alike.
		if (manifest != null)
			hashCode = hashCode * 41 * manifest.hashCode();
		return hashCode;
	}

	@Override
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		sbuf.append(LiveStreamRecorderBase$1.regionMatches(-48 - 21, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 43)));
		// A null manifest prints as nothing after the prefix.
		sbuf.append(manifest != null ? manifest : "");
		return sbuf.toString();
	}
}
