/* Stand-in for the manager's persistent class ActivationCode (table activationcodes). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

import java.util.Date;

public class ActivationCode extends PersistentObject
{
	public ActivationCode()
	{
		super("activationcodes", "ActivationCodeID");
	}

	public String getActivationCode()
	{
		return getPropertyAsString("ActivationCode");
	}

	public byte[] getLicenseProfile()
	{
		return getBytes("LicenseProfile");
	}

	public void setLicenseProfile(byte[] profile)
	{
		setProperty("LicenseProfile", profile);
	}

	/** 0 when unset. */
	public int getVersionType()
	{
		return getInt("VersionType");
	}

	public void setExpirationDate(Date d)
	{
		setProperty("ExpirationDate", d);
	}

	public void setGracePeriod(Integer days)
	{
		setProperty("GracePeriod", days);
	}
}
