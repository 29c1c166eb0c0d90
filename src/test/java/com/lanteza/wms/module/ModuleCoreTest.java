/*
 * Checks that getStreamLength, given a mixed array of stream names, answers with one length per
 * name, in the array's order. Two MP3 files with known frame counts are written to a temporary
 * folder. That folder serves as the vhost home and as the application's storage directory. An MP3
 * reader is registered, and a client whose response queue adds to a list captures the reply. The
 * reply's payload is decoded, and its fourth element is compared with lengths worked out from the
 * frame counts.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleCoreTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// MPEG-1 layer III frames of 128 kbps, 44.1 kHz
	private void mp3(String name, int frames) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name));
		for (int i = 0; i < frames; i++)
		{
			// The header bytes mean MPEG-1 Layer III, 128 kbps, 44.1 kHz and no padding. Each
			// frame is therefore floor(144 × 128000 / 44100) = 417 bytes long and holds 1152
			// samples.
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff; frame[1] = (byte)0xfb; frame[2] = (byte)0x90;
			out.write(frame);
		}
		out.close();
	}

	// a mixed array of stream names gets the length of each of them, in its order
	@Test
	public void streamLengthsOfMixedArrayAreOfEachName() throws Exception
	{
		mp3("a.mp3", 20);
		mp3("b.mp3", 40);
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(folder.getRoot().getPath() + File.separator);
		// the reader is looked up under the stream's extension, which is hidden and reads ""
		MediaReaderItem reader = new MediaReaderItem("", MediaReaderMP3.class.getName());
		reader.setFileExtension("mp3");
		reader.setProperty("", DirectRandomAccessReader.class.getName());
		vhost.getMediaReaders().getMediaReaderDefs().put("", reader);
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(folder.getRoot().getPath());
		final List<ResponseFunction> sent = new ArrayList<ResponseFunction>();
		final ResponseFunctions responses = new ResponseFunctions()
		{
			@Override
			public synchronized void add(ResponseFunction function)
			{
				sent.add(function);
			}
		};
		Client client = new Client(vhost, 1)
		{
			@Override
			public ResponseFunctions getRespFunctions()
			{
				return responses;
			}
		};
		client.setAppInstance(appInstance);

		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "a");
		names.put("1", "b");
		// The entries follow the command layout: name, transaction id, an empty item in the
		// command-object slot, then the argument.
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(names);
		ModuleCore.getStreamLength(client, new RequestFunction(), params);

		AMFDataArray lengths = (AMFDataArray)new AMFDataList(sent.get(0).getPayload()).get(3);
		assertEquals(2, lengths.size());
		// 20 frames last 1152 × 20 / 44100 ≈ 0.5224 s, which rounds to 0.522 at millisecond
		// precision; 40 frames give 1044.898 ms, which rounds to 1.045 s.
		assertEquals(Math.round(1000.0 * 1152 * 20 / 44100) / 1000.0, ((AMFDataItem)lengths.get(0)).doubleValue(), 0.0);
		assertEquals(Math.round(1000.0 * 1152 * 40 / 44100) / 1000.0, ((AMFDataItem)lengths.get(1)).doubleValue(), 0.0);
	}
}
