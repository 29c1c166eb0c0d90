/*
 * An unchecked exception with no members of its own; MediaList.setTitle catches it.
 */
package com.lanteza.wms.medialist;

public class MediaList$IOException extends RuntimeException {
}
