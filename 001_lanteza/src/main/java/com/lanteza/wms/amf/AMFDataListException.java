/*
 * Unchecked, stateless exception that AMFDataList methods catch to return defaults.
 */
package com.lanteza.wms.amf;

@SuppressWarnings("serial")
public class AMFDataListException extends RuntimeException {}
