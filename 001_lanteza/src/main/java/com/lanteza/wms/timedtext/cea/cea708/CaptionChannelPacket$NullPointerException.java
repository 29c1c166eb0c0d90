package com.lanteza.wms.timedtext.cea.cea708;

public class CaptionChannelPacket$NullPointerException extends RuntimeException {
}
