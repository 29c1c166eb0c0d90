package com.lanteza.wms.timedtext.cea.cea708;

public class ClearWindowsCommand$Exception extends RuntimeException {
}
