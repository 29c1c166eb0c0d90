/*
 * Passes four timed-text readers through init with a null application instance and checks the read
 * type and reader type each one keeps.
 */
package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.cea608.TimedTextReaderSCC;
import com.lanteza.wms.timedtext.srt.TimedTextReaderSRT;
import com.lanteza.wms.timedtext.ttml.TimedTextReaderTTML;
import com.lanteza.wms.timedtext.webvtt.TimedTextReaderWebVTT;

import org.junit.Test;

public class TimedTextReaderBaseTest
{
	// each reader's init keeps the read type it is given and takes no application instance, as init allows
	@Test
	public void readersInitWithTheirReadTypeAndNoApplicationInstance()
	{
		for (TimedTextReaderBase reader : new TimedTextReaderBase[]{new TimedTextReaderSRT(), new TimedTextReaderSCC(), new TimedTextReaderTTML(), new TimedTextReaderWebVTT()})
		{
			reader.setMediaReaderItem(new MediaReaderItem("captions", reader.getClass().getName()));
			reader.init(null, null, "SRT", "/captions", "movie");
			assertEquals("SRT", reader.mediaReadType);
			// Every reader, the SCC, TTML and WebVTT ones included, is expected to report "srt"
			// here, lowercase unlike the "SRT" passed to init.
			assertEquals("srt", reader.mediaReaderType);
		}
	}
}
