/*
 * Holds caption command words with a read position; isEmpty reports when the position reaches or
 * passes the array end.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class CCCommandSet608 {
	public short[] ccCommands = null;
	public int cpos = 0; // command position
	
	public boolean isEmpty()
    {
		try {
		    return this.cpos >= this.ccCommands.length;			
		} catch (CCCommandSet608Exception e) {}
		return false;
    }
}
