package com.lanteza.wms.transport.mpeg2.section.cue;

/**
 * Context handed through the serializeAMF calls of a splice information table (events, splice times, descriptors).
 */
public class SpliceInformationTableSerializeAMFContext
{
}
