/* Stand-in for the manager's persistent class InterfaceType (table interfacetypes). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class InterfaceType extends PersistentObject
{
	public InterfaceType()
	{
		super("interfacetypes", "InterfaceTypeID");
	}
}
