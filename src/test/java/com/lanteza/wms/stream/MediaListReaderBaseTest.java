/*
 * Runs init on a bare anonymous subclass of MediaListReaderBase and checks the read type, reader
 * type and extension fields that init sets.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import org.junit.Test;

public class MediaListReaderBaseTest
{
	// init keeps the read type it is given and takes the reader type and extension from it
	@Test
	public void initTakesTheGivenReadType()
	{
		MediaListReaderBase reader = new MediaListReaderBase()
		{
			public void setProperties(WMSProperties props) {}
			public void open(String basePath, String mediaExtension) {}
			public boolean isOpen() { return false; }
			public MediaList getMediaList() { return null; }
			public void close() {}
		};
		// The reader item gives the type "smil" that init draws on.
		reader.setMediaReaderItem(new MediaReaderItem("smil", "Reader"));
		reader.init(null, null, "SMIL", "content", "list.smil", null);
		// The read type stays "SMIL" as given, while the reader type and extension come out as the
		// item's lowercase "smil".
		assertEquals("SMIL", reader.mediaReadType);
		assertEquals("smil", reader.mediaReaderType);
		assertEquals("smil", reader.mediaReaderExt);
	}
}
