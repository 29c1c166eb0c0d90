/*
 * Accumulates the data bytes that follow an XDS command code, in arrival order. The code is set
 * once at construction.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

import java.util.ArrayList;

public class XDSCommand {

	ArrayList<Byte> bytes = new ArrayList<Byte>();
	private short command = 0;
	
	public XDSCommand(short command) {
		this.command = command;
	}
	
	public void add(byte b) {
		bytes.add(Byte.valueOf(b));
	}
	
	public ArrayList<Byte> getBytes() {
		return bytes;
	}
	
	public String getBytesAsString() {
		String bytesStr = "";
		for (byte bval : bytes) {
			// Each byte is cast straight to char, so values above 0x7F sign-extend to high code
			// points.
			bytesStr = bytesStr + ((char)bval);
		}
		return bytesStr;
	}
	
	@Override
	public String toString() {
		return String.format(JSON.concat("", 11 * 5), CEA608XDSUtils.getXDSCommandString(command), bytes);
	}

	public short getCommand() {
		return command;
	}
}
