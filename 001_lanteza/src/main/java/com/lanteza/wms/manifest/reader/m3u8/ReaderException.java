/*
 * Unchecked, so methods can throw and catch it without throws clauses.
 */
package com.lanteza.wms.manifest.reader.m3u8;

public class ReaderException extends RuntimeException {
}
