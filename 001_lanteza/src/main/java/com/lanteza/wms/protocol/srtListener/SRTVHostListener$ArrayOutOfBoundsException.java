/*
 * An unchecked exception with no fields; onVHostClientConnect catches and ignores it.
 */
package com.lanteza.wms.protocol.srtListener;

public class SRTVHostListener$ArrayOutOfBoundsException extends RuntimeException
{
}
