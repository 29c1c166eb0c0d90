package com.lanteza.wms.mediareader.webm;

/**
 * The state of one parse: who hears the elements found, and whether the listener asked to stop.
 */
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();
	/**
	 * The listener sets this to end the parse. parseTracks and parseFile check it before each
	 * top-level element, but not inside an element.
	 */
	private boolean stopParsing = false;

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}

	public boolean isStopParsing()
	{
		return stopParsing;
	}

	public void setStopParsing(boolean stopParsing)
	{
		this.stopParsing = stopParsing;
	}
}
