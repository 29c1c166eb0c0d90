/*
 * Implements the stream output callbacks by printing one line to standard output per call, with
 * text built by Base64.valueOf or FileChunk.lastIndexOf. It changes nothing about how bytes are
 * buffered or written, which stays with the inherited stream.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

public class FasterByteArrayOutputStreamWithControl extends FasterByteArrayOutputStream implements IMediaStreamOutputControl {

	public void startResponseStreams(IClient client, ResponseStreams response) {
		System.out.println(Base64.valueOf("", 1371/200));
	}

	public void stopResponseStreams(IClient client, ResponseStreams response) {
		System.out.println(Base64.valueOf("", 378/58));
	}

	public void startStreamPlay(IMediaStream stream) {
		System.out.println(FileChunk.lastIndexOf(1583/241, ""));
	}

	public void stopStreamPlay(IMediaStream stream) {
		System.out.println(Base64.valueOf("", 187/57));
	}

}
