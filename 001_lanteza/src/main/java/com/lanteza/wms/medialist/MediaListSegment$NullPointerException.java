package com.lanteza.wms.medialist;

/**
 * An unchecked exception with no members of its own; setLock catches it.
 */
public class MediaListSegment$NullPointerException extends RuntimeException {
}
