/*
 * Unchecked exception carrying a message, for the password-file tool.
 */
package com.lanteza.wms.authentication.file;

public class AuthenticationPasswordFileToolException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public AuthenticationPasswordFileToolException(String message)
	{
		super(message);
	}
}
