package com.lanteza.wms.transcoder.model;

/** The data leg of a transcoder source. */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
