package com.lanteza.wms.transcoder.model;

/** The audio leg of a transcoder source. */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
