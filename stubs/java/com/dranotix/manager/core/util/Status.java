/* Stand-in for the manager's status summary shown on the hosts screen. */
package com.dranotix.manager.core.util;

public class Status
{
	private int deploying;
	private int undeploying;

	public int getDeploying()
	{
		return deploying;
	}

	public void setDeploying(int deploying)
	{
		this.deploying = deploying;
	}

	public int getUndeploying()
	{
		return undeploying;
	}

	public void setUndeploying(int undeploying)
	{
		this.undeploying = undeploying;
	}
}
