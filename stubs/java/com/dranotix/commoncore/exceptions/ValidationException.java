/* Stand-in for the manager library's validation failure: carries a message key of a resource bundle. */
package com.dranotix.commoncore.exceptions;

import com.dranotix.commoncore.resources.ResourceManager;

public class ValidationException extends Exception
{
	private final String messageKey;

	public ValidationException(String messageKey)
	{
		super(messageKey);
		this.messageKey = messageKey;
	}

	/** The message in rm's language (the key itself when rm is null). */
	public String getMessage(ResourceManager rm)
	{
		return (rm == null) ? messageKey : rm.getString(messageKey);
	}
}
