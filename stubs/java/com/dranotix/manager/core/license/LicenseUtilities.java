/* Stand-in for the manager's licence utilities: no licence is ever accepted or updated. */
package com.dranotix.manager.core.license;

import com.dranotix.manager.core.db.ActivationCode;

public class LicenseUtilities
{
	public enum Module
	{
		NET(1);

		private final int number;

		Module(int number)
		{
			this.number = number;
		}

		public int getNumber()
		{
			return number;
		}
	}

	/** Always false: the stand-in has no licence server to update from. */
	public static boolean updateLicense(ActivationCode activationCode, boolean force)
	{
		return false;
	}

	/** Always throws: no activation code is accepted. */
	public static void addCustomACCode(Module module, String productCode, String appName, String activationCode, boolean b) throws Exception
	{
		throw new Exception("Activation code not accepted for " + module + "/" + productCode + "/" + appName);
	}
}
