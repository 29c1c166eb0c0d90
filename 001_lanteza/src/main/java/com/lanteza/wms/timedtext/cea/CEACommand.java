package com.lanteza.wms.timedtext.cea;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class CEACommand {
	public short field;
	public short command;
	public boolean valid;

	public CEACommand(short field, short command) {
		this(field, command, true);
	}
	public CEACommand(short field, short command, boolean valid) {
		this.field = field;
		this.valid = valid;
		this.command = command;
	}

	/**
	 * @return the field this command was carried in
	 */
    public short getField() {
        return field;
    }

    /**
     * Returns the high-byte of the command portion, without parity bit
     */
    public byte getHighByteNoParity() {
    	try {
            return (byte) ((command & 0x7F00) >> 8);
    	} catch (CEACommandException e) {
    		return 0;
    	}
    }
    
    /**
     * Returns the low-byte of the command portion, without parity bit
     */
    public byte getLowByteNoParity() {
    	try {
            return (byte) ((command & 0x007F));
    	} catch (CEACommandException e) {
    		return 0;
    	}
    }
    
    /**
     * Returns the command, minus parity bits for cc data-type
     */
    public short getCommandNoParity() {
    	try {
            return (short) ((command & 0x7F7F));
    	} catch (CEACommandException e) {
    		return 0;
    	}
    }
    
    /**
     * Returns the CC# channel
     */
    public short getCCChannel() {
    	try {
            return (short) ((getHighByteNoParity() & 8) >> 3);
    	} catch (CEACommandException e) {
    		return 0;
    	}
    }
    
    /**
     * Returns the CC# service number (0..3); field 1 adds 2 to the channel
     */
    public short getCCService() {
        short service = (short) (((getHighByteNoParity() & 8) >> 3));
        if (field == 1) {
        	service = (short) (service+2);
        }
        return service;
    }

	@Override
	public String toString() {
		try {
			int key = 645 / 205;
			int seed = LiveStreamRecorderBase$1.regionMatches();
			return String.format(LiveStreamRecorderBase$1.regionMatches(key,
					seed * 4 % seed != 0
					? CommandInterfaceRequestEncoder$1.replace("", 24)
					: ""), field + 1, command);
		} catch (CEACommandException e) {
			return null;
		}
	}
}
