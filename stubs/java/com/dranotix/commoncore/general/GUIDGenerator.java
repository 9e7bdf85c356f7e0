/* Stand-in for the manager's GUID generator: an upper-case random UUID. */
package com.dranotix.commoncore.general;

import java.util.Locale;
import java.util.UUID;

public class GUIDGenerator
{
	private final String guid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);

	public String toString()
	{
		return guid;
	}
}
