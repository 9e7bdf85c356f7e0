/* Stand-in for the manager's security exception: no session for the given sID or cookie. */
package com.dranotix.manager.core.security;

public class CookieNotFoundException extends Exception
{
	public CookieNotFoundException(String message)
	{
		super(message);
	}
}
