/* Stand-in for the manager's product version. */
package com.dranotix.manager.core;

public class Version
{
	private static final String PRODUCT_VERSION = "9.6.0";

	private final int majorVersion;

	/** Throws NumberFormatException when the first dotted part is not a number. */
	public Version(String version)
	{
		this.majorVersion = Integer.parseInt(version.split("\\.")[0].trim());
	}

	public static String productVersionString()
	{
		return PRODUCT_VERSION;
	}

	public int getMajorVersion()
	{
		return majorVersion;
	}
}
