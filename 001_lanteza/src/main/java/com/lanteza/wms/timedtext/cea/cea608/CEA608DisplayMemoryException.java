package com.lanteza.wms.timedtext.cea.cea608;

public class CEA608DisplayMemoryException extends RuntimeException {

	
	
}
