package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.Collections;

import org.junit.Test;

public class TimedTextToCEA608ConverterTest
{
	// on channel CC2, "A" goes out as ENM, RCL, two preambles, then the row's background attribute of CC2
	@Test
	public void rowBackgroundCodeIsOfTheChannel()
	{
		TimedTextToCEA608Converter converter = new TimedTextToCEA608Converter();
		converter.setChannel(1);
		TimedTextCEA608 caption = converter.convertTextCaptionsToCEA608(null, null,
				Collections.singletonList(new TimedTextEntry(0, 1000, "A"))).get(0);
		assertEquals(ClosedCaptionCEA608Utils.CONTROLCODES_BAS[1], caption.getCEA608Commands()[4].command);
	}
}
