/*
 * Command codes for the add-on this ID names; the tests send one as a one-byte notification
 * payload.
 */
package com.pelsavio;

public class IDF {
	public static final String AoSID = "OSCE_ADDON_IDF";
	public static final byte IDF_CLIENT_CMD_UNDEPLOY = 1;
	public static final byte IDF_CLIENT_CMD_INSTALL_DSA = 2;
	public static final byte IDF_CLIENT_CMD_INSTALL_DSA_IGNOREFW = 3;
}
