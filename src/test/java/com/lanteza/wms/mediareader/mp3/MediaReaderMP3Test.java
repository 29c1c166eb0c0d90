/*
 * Writes a small MP3 to a temporary file: an ID3v2.3 title tag, 20 frames and an ID3v1 trailer. It
 * then opens the file with MediaReaderMP3, whose VHost, application instance and stream are
 * interface proxies that return fixed values. Duration and metadata are read back, and the reader
 * and I/O scheduler are shut down in all cases.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.IOScheduler;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaReaderMP3Test
{
	// an interface whose named methods answer the given values, the others their type's default
	@SuppressWarnings("unchecked")
	static <T> T stub(Class<T> type, Map<String, Object> answers)
	{
		// A mapped method returns its answer. Any other primitive method returns the default
		// element of a one-element array of its type (0 or false), while object and void methods
		// return null.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> answers.containsKey(m.getName()) ? answers.get(m.getName())
			: m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null);
	}

	// ID3v2.3 tag (TIT2), 20 MPEG-1 layer III frames (128 kbps, 44.1 kHz, 417 bytes), ID3v1 trailer
	@Test
	public void opensFileReadsDurationAndID3Tags() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The leading zero is the text encoding byte (ISO-8859-1), making the frame body 11 bytes.
		byte[] title = "\0Test Title".getBytes("ISO-8859-1");
		// Version 3.0 with no flags, followed by a 4-byte sync-safe size. 21 is below 128, so it
		// fits entirely in the last byte.
		out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)(10 + title.length)});
		// The frame id, a 4-byte size of 11 and two flag bytes; this frame size is not sync-safe
		// in v2.3.
		out.write(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, (byte)title.length, 0, 0});
		out.write(title);
		for (int i = 0; i < 20; i++)
		{
			byte[] frame = new byte[417];
			// 0xFF 0xFB is the frame sync for MPEG-1 layer III without CRC. 0x90 sets 128 kbps,
			// 44.1 kHz and no padding, giving floor(144*128000/44100) = 417 bytes.
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			out.write(frame);
		}
		byte[] v1 = new byte[128];
		v1[0] = 'T';
		v1[1] = 'A';
		v1[2] = 'G';
		out.write(v1);
		File file = File.createTempFile("mp3test", ".mp3");
		file.deleteOnExit();
		Files.write(file.toPath(), out.toByteArray());

		// One I/O thread is started here and must be terminated in the finally block.
		IOScheduler ioScheduler = new IOScheduler();
		ioScheduler.init(1);
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("getIOScheduler", ioScheduler);
		// The VHost's MP3 tag map is empty.
		vhost.put("getMp3TagMap", new HashMap<Object, Object>());
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getVHost", stub(IVHost.class, vhost));
		IApplicationInstance appInstance = stub(IApplicationInstance.class, app);
		Map<String, Object> streamAnswers = new HashMap<String, Object>();
		streamAnswers.put("getStreams", new MediaStreamMap(appInstance));
		streamAnswers.put("getStreamFileForRead", file);
		IMediaStream stream = stub(IMediaStream.class, streamAnswers);

		MediaReaderMP3 reader = new MediaReaderMP3();
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		reader.setMediaReaderItem(item);
		reader.randomAccessReaderClass = DirectRandomAccessReader.class.getName(); // its default is a hidden string
		reader.init(appInstance, stream, "mp3", file.getParent(), file.getName());
		reader.open(file.getName(), "mp3");
		try
		{
			// 1152 samples per frame times 20 frames over 44100 Hz is 522.4 ms, which rounds to
			// 522.
			assertEquals(Math.round(1000.0 * 1152 * 20 / 44100), reader.getDuration());
			// The first metadata entry is a ByteBuffer holding an AMF list, and the object at
			// index 1 maps the ID3 frame ids to their text.
			AMFDataList meta = new AMFDataList(((ByteBuffer)reader.getMetadata().get(0)).array());
			assertEquals("Test Title", meta.getObject(1).getString("TIT2"));
		}
		finally
		{
			// Both close calls run even when an assertion fails, so the scheduler's thread is not
			// left running.
			reader.close();
			ioScheduler.terminate();
		}
	}
}
