package com.lanteza.wms.medialist;

/**
 * An unchecked exception with no members of its own.
 */
public class MediaListRendition$ParseException extends RuntimeException {
}
