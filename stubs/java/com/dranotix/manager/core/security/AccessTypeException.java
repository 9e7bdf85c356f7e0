/* Stand-in for the manager's security exception: the session's role does not allow the access type. */
package com.dranotix.manager.core.security;

public class AccessTypeException extends Exception
{
	public AccessTypeException(String message)
	{
		super(message);
	}
}
