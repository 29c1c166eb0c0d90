package com.lanteza.wms.timedtext.cea.cea608;

public class CEA608DisplayRowException extends RuntimeException {

	
	
}
