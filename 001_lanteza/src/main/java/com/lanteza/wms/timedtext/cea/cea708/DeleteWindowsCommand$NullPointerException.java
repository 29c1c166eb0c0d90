package com.lanteza.wms.timedtext.cea.cea708;

public class DeleteWindowsCommand$NullPointerException extends RuntimeException {
}
