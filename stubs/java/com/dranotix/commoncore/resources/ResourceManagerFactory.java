/* Stand-in for the manager's resource-manager factory: names the bundles a lookup goes through. */
package com.dranotix.commoncore.resources;

import java.util.List;

public interface ResourceManagerFactory
{
	/** Bundle base names to look in, in order, for the requested base name. */
	List<String> getBundleNames(String baseName);
}
