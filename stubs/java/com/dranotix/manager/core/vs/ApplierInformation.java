/* Stand-in for the manager's security update applier result: the version and how many rules were added or changed. */
package com.dranotix.manager.core.vs;

public class ApplierInformation
{
	private final String version;
	private final int added;
	private final int updated;

	public ApplierInformation(String version, int added, int updated)
	{
		this.version = version;
		this.added = added;
		this.updated = updated;
	}

	/** {version, added, updated}, the arguments of all.applierInformation.past. */
	public Object[] getDecriptionObjectsToFormat()
	{
		return new Object[] { version, added, updated };
	}

	public boolean isDetectionEngineRefreshRequired()
	{
		return added + updated > 0;
	}

	public boolean isHostUpdateRequired()
	{
		return added + updated > 0;
	}
}
