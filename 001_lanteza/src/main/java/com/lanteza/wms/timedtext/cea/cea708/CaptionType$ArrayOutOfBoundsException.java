package com.lanteza.wms.timedtext.cea.cea708;

public class CaptionType$ArrayOutOfBoundsException extends RuntimeException {
}
