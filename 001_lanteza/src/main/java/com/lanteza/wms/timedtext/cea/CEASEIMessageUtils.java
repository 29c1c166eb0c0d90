package com.lanteza.wms.timedtext.cea;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Utilities for verifying that an H264SEIMessage is a CEA-608 caption.
 *
 */
public class CEASEIMessageUtils {
	/**
	 * Determine if SEI messages is a 608 closed-caption message.
	 */
	public static boolean isCEACaption(H264SEIMessage message) {
		// payload type 4 carries embedded captions
		if (message.getPayloadType() != 4L) {
			return false;
		}

		byte[] payloadBuffer = message.getPayloadBuffer();
		int offset = message.getPayloadOffset();
		if (payloadBuffer[offset+2] != 0x31 || 
			payloadBuffer[offset+3] != 0x47 ||
			payloadBuffer[offset+4] != 0x41 ||
			payloadBuffer[offset+5] != 0x39 ||
			payloadBuffer[offset+6] != 0x34) {
			return false;
		}

		return true;
	}
	
	public static void removeCEACaptions(H264SEIMessages sei) {
		try {
			if (sei == null || sei.isEmpty()) {
				return;
			}

			// Traverse backwards to easily remove them.
			for (int i = sei.getMessageCount()-1; i >= 0; --i) {
				H264SEIMessage msg = sei.getMessage(i);
				if (CEASEIMessageUtils.isCEACaption(msg)) {
					sei.removeMessage(i);
					sei.setModified(true);
				}
			}
		} catch (CEASEIMessageUtilsException e) {
		}
	}
}
