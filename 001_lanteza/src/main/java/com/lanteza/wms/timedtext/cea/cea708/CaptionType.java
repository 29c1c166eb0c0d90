/*
 * Three caption display modes, with no codes beyond their ordinals.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public enum CaptionType
{
	POP_ON, ROLL_UP, PAINT_ON
}
