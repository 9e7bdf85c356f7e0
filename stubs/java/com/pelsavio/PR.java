/* Stand-in for the licence library: a licence server that always refuses (no code decodes, no profile is valid). */
package com.pelsavio;

import java.util.Date;
import java.util.Locale;

public class PR
{
	private static final int PR_ERROR_INVALID_PARAMETER = 0xE0010001;
	private static final int PR_ERROR_LF_INVALID = 0xE0010030;

	/** Group sizes of the displayed code, as the activation form's seven fields split it. */
	private static final int[] GROUPS = {2, 2, 6, 5, 5, 5, 5};

	public static class ActivationCode
	{
		public String ApplicationName;
	}

	public static class LicenseInfo
	{
		public String AC;
		public int LicenseEnforcementFlag;
		public String ApplicationName;
		public String ProductCode;
		public String LanguageVersion;
		public int VersionType;
		public String OSVersion;
		public String BUCode;
		public String SequenceNumber;
		public int SeatsNumber;
		public Date ExpirationDate;
		public String GracePeriod;
	}

	public static int checkActivationCodeFormat(String ac, int[] stateOut)
	{
		return PR_ERROR_INVALID_PARAMETER;
	}

	public static void decomposeActivationCode(String ac, ActivationCode out)
	{
		throw new IllegalArgumentException("The activation code cannot be decoded");
	}

	/** Display form: alphanumerics only, upper case, grouped 2-2-6-5-5-5-5 and joined with "-". */
	public static String formatActivationCode(String ac)
	{
		if (ac == null)
		{
			return "";
		}
		String s = ac.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
		StringBuilder out = new StringBuilder();
		int pos = 0;
		for (int i = 0; pos < s.length(); i++)
		{
			int end = (i < GROUPS.length - 1) ? Math.min(s.length(), pos + GROUPS[i]) : s.length();
			if (out.length() > 0)
			{
				out.append('-');
			}
			out.append(s, pos, end);
			pos = end;
		}
		return out.toString();
	}

	public static int getLicenseInfo(byte[] licenseProfile, LicenseInfo out)
	{
		return PR_ERROR_LF_INVALID;
	}

	public static int getLicenseStatus(byte[] licenseProfile, int[] stateOut)
	{
		return PR_ERROR_LF_INVALID;
	}

	public static int onlineUpdateLicense(String prServerUrl, boolean enableProxy, String proxyServer, int proxyPort,
			int proxyType, String proxyAccount, String proxyPassword, int sessionTimeout, String productImage,
			byte[] oldLicenseProfile, int[] stateOut)
	{
		return PR_ERROR_LF_INVALID;
	}

	public static int isPerformOnlineUpdateLicenseBySchedule(byte[] licenseProfile, int[] stateOut)
	{
		return PR_ERROR_LF_INVALID;
	}
}
