/* Stand-in for the manager's security exception: the session has been idle too long. */
package com.dranotix.manager.core.security;

public class TimeoutException extends Exception
{
	public TimeoutException(String message)
	{
		super(message);
	}
}
