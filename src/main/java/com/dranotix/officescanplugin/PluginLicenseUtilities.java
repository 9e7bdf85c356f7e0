/*
 * Reads and updates the license stored for the NET module and answers questions about it. Most
 * queries start at getActivationCode(), which finds the module's ActivationCode row, and then pass
 * its license profile bytes to PR. getPRLicenseInfo parses the expiry and grace data for the
 * expiry checks, and getLicenseStatus yields a state code that is mapped to a resource string.
 * reactivate writes a new profile into that same row. save copies the code and the Base64 profile
 * into database properties, then reloads manager globals and alerts. The two sync methods copy PR
 * server and proxy values from SrvSDK settings into system settings.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.ActivationCodePeer;
import com.dranotix.manager.core.db.ModuleStatus;
import com.dranotix.manager.core.db.ModuleStatusPeer;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.manager.core.db.SystemSettingEditable;
import com.dranotix.manager.core.db.SystemSettingHidden;
import com.dranotix.manager.core.license.LicenseUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.PR;
import com.pelsavio.SrvSDK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities to manage and interact with the DFM license.
 */
public class PluginLicenseUtilities {
	protected static final Log log = LogFactory.getLog(PluginLicenseUtilities.class);

	// the plugin counts as licensed only when both DPI and firewall are licensed
	public static boolean isLicenseActivated() {
		return ManagerGlobals.isDPILicensed() && ManagerGlobals.isFirewallLicensed();
	}	

	/**
	 * Returns true only when PR returns 0 and reports the state named below; a non-zero result or
	 * an exception logs a warning and gives false.
	 */
	public static boolean checkActivationCodeFormat(final String ac) {
		// just check against the format; 0x60010020 is the "valid format" state
		final int[] stateOut = { 0 };
		try {
			final int result = PR.checkActivationCodeFormat(ac, stateOut);
			if (result != 0) {
				log.warn("PR.checkActivationCodeFormat returned the following error code when checking AC=" + ac + " : "
						+ Integer.toHexString(result));
				return false;
			} else {
				return (stateOut[0] == 1610678304);
			}
		} catch (final Exception e) {
			log.warn("PR.checkActivationCodeFormat threw an excpetion when checking " + ac);
			return false;
		}
	}

	/**
	 * Tests whether the current date is past the expiry.
	 */
	public static boolean isPastExpiry() {

		log.debug("Checking if we are past the license expiry date...");

		Date expirationDate = getExpirationDate();
		// No expiry is known when there is no profile or PR cannot parse it, and that case counts
		// as expired.
		if (expirationDate == null) {
			return true;
		}

		// Compare current time against the date.
		Date now = new Date();
		log.debug("Now: " + now.toString());
		log.debug("ExpirationDate: " + expirationDate.toString());
		log.debug("now.compareTo(expirationDate): " + now.compareTo(expirationDate));

		// Using >= 0 makes the exact expiry instant count as past.
		return (now.compareTo(expirationDate) >= 0);
	}

	/**
	 * Tests if the current date is past the expiry and the grace period.
	 */
	public static boolean isPastExpiryAndGrace() {
		log.debug("Checking if we are past the license expiry date and the grace period...");

		Date expirationDate = getExpirationDate();
		// getExpirationDate and getGracePeriod each re-read the activation code and re-parse the
		// profile.
		long gracePeriod = getGracePeriod();
		if (expirationDate == null) {
			return true;
		}

		log.debug("ExpirationDate: " + expirationDate.toString());

		// If adding fails, the unshifted expiry is compared. Example: a grace value of "2" gives
		// 60 days, so 60 × 86,400,000 = 5,184,000,000 ms is added.
		try {
			expirationDate = addDate(expirationDate, gracePeriod);
		} catch (Exception e) {
			log.debug("Can not add Grace Period. ", e);
		}

		// Compare current time against the date.
		Date now = new Date();
		log.debug("Now: " + now.toString());
		log.debug("GracePeriod: " + String.valueOf(gracePeriod));
		log.debug("ExpirationDate and GracePeriod: " + expirationDate.toString());
		log.debug("now.compareTo(expirationDate): " + now.compareTo(expirationDate));

		return (now.compareTo(expirationDate) >= 0);
	}

	/**
	 * The arithmetic is in long, so 30 days becomes 2,592,000,000 ms without int overflow; a
	 * negative count moves the date earlier.
	 */
	public static Date addDate(Date d, long day) throws Exception {
		long time = d.getTime();
		day = day * 24 * 60 * 60 * 1000; // convert day to ms
		time += day;
		return new Date(time);
	}

	/**
	 * Return the expiration date
	 * 
	 * @return The expiration date, or null if we couldn't determine it
	 */
	public static Date getExpirationDate() {
		PR.LicenseInfo licenseInfo = getPRLicenseInfo();
		if (licenseInfo == null) {
			return null;
		}
		Date date = licenseInfo.ExpirationDate;
		return date;
	}

	/**
	 * Return the grace period in days
	 * 
	 * @return The grace period, or 0 if we couldn't determine it
	 */
	public static long getGracePeriod() {
		PR.LicenseInfo licenseInfo = getPRLicenseInfo();
		if (licenseInfo == null) {
			return 0;
		}
		// A non-numeric or empty value makes parseInt throw NumberFormatException out of this
		// method. Example: "3" gives 90 days.
		String GracePeriodString = licenseInfo.GracePeriod;
		// the grace period is given in months of 30 days
		long result = Integer.parseInt(GracePeriodString) * 30;
		return result;
	}

	/**
	 * Takes the first ModuleStatus row for the NET module and loads the ActivationCode that its
	 * ActivationCodeID names. The result is null when no row exists, when the ID is null, or when
	 * the query throws SQLException, which is only logged.
	 */
	public static ActivationCode getActivationCode() {
		ActivationCode activationCode = null;
		Connection con = null;
		try {
			con = Persistence1.getConnection();
			final Criteria crit = new Criteria(new Where("Module", LicenseUtilities.Module.NET.getNumber()));
			List<ModuleStatus> list = ModuleStatusPeer.doSelect(crit, con);
			if (list.size() > 0) {
				ModuleStatus moduleStatus = list.get(0);
				if (moduleStatus.getActivationCodeID() != null) {
					activationCode = ActivationCodePeer.retrieveByPK(moduleStatus.getActivationCodeID());
				}
			}
		} catch (SQLException e) {
			log.error(e);
		}

		return activationCode;

	}

	public static ActivationCode getActivationCode(final String acString) {
		List<ActivationCode> activationCodes = null;
		Connection con = null;
		try {
			con = Persistence1.getConnection();
			final Criteria crit = new Criteria(new Where("ActivationCode", acString));
			activationCodes = ActivationCodePeer.doSelect(crit, con);
		} catch (SQLException e) {
			log.error(e);
		}
		return activationCodes.get(0);
	}

	/**
	 * A decomposition exception is only logged, and the object is still returned, possibly with
	 * unfilled fields.
	 */
	public static PR.ActivationCode getPRActivationCode() {

		PR.ActivationCode activationCodeObject = new PR.ActivationCode();

		try {
			PR.decomposeActivationCode(PluginLicenseUtilities.getActivationCode().getActivationCode(), activationCodeObject);
		} catch (final Exception e) {
			log.error("PR.decomposeActivationCode threw an exception", e);
		}
		return activationCodeObject;

	}

	/**
	 * Constructs the AD PR ProductImage String
	 */
	protected static String constructProductImageString(final PR.ActivationCode activationCodeObject) {
		// Example: application name X and language code Y give "EI-X-WW-Y-01.000.0000".
		ResourceManager rm = Globals.getOurDefaultRM();
		final String productImageString = "EI" + "-" + activationCodeObject.ApplicationName + "-" + "WW" + "-"
				+ rm.getString("all.license.languageCode") + "-" + constructVersionNumber();

		log.debug("ProductImageString = " + productImageString);

		return productImageString;
	}

	/**
	 * Builds the fixed version number string in the major.minor.build format,
	 * with the minor part padded to three digits.
	 */
	private static String constructVersionNumber() {
		// Traced: minor becomes "000", 1 pads to "01" and 0 pads to "0000", so the result is
		// always "01.000.0000".
		String minor = "0";
		while (minor.length() < 3) {
			minor = minor + "0";
		}
		return String.format("%1$02d.%2$s.%3$04d", 1, minor, 0);
	}

	/**
	 * Stores the new profile on the NET module's current row, along with its expiry rounded up to
	 * a whole day and its grace period. A non-zero PR result is only logged, and the update still
	 * goes ahead. Returns 0 on success and -1 if anything throws.
	 */
	public static int reactivate(byte[] newLicenseProfile) {
		PR.LicenseInfo licenseInfo = new PR.LicenseInfo();
		try {
			int tempResult = PR.getLicenseInfo(newLicenseProfile, licenseInfo);
			if (tempResult != 0) {
				log.warn("PR.getLicenseInfo failed. " + tempResult);
			}
			debugLicenseProfile(licenseInfo);
			ActivationCode ac = getActivationCode();
			ac.setExpirationDate(DateUtilities.roundUpToNearestDay(licenseInfo.ExpirationDate));
			// The raw grace value is stored, not getGracePeriod's day count; a non-numeric value
			// throws and leads to -1.
			ac.setGracePeriod(new Integer(licenseInfo.GracePeriod));
			ac.setLicenseProfile(newLicenseProfile);
			ac.save();

			return 0;
		} catch (SQLException e) {
			log.error("reactivate() threw an SQLException", e);
			return -1;
		} catch (Exception e) {
			log.error("PR.getLicenseInfo threw an exception", e);
			return -1;
		}
	}
	
	/**
	 * Writes the current code string and the Base64 profile to database properties, looking the
	 * code up anew for each use, then reloads manager globals and recalculates alerts.
	 */
	public static void save(Connection connection) throws SQLException {
		Globals.getContext().setDatabaseProperty("licenseActivationCode",
				PluginLicenseUtilities.getActivationCode().getActivationCode());
		// An absent profile is written as the empty string.
		String licenseProfileString = "";
		if (PluginLicenseUtilities.getActivationCode().getLicenseProfile() != null) {
			byte[] base64bytes = Base64.encodeBase64(PluginLicenseUtilities.getActivationCode().getLicenseProfile());
			licenseProfileString = new String(base64bytes, 0, base64bytes.length);
		}
		
		Globals.getContext().setDatabaseProperty("licenseProfile", licenseProfileString);

		Core.reloadManagerGlobals();
		try {
			Alerts.inlineUpdate();
		} catch (Exception ex) {
			// if the alerts can't update, don't blow up
			log.warn("Unable to re-calculate the alerts", ex);
		}
		
	}
	
	/**
	 * Only a PR result of 0 yields the filled LicenseInfo; a missing profile, an exception or a
	 * non-zero code gives null.
	 */
	public static PR.LicenseInfo getPRLicenseInfo() {
		final byte licenseProfile[] = getActivationCode().getLicenseProfile();
		if (licenseProfile == null) {
			return null;
		}

		final PR.LicenseInfo licenseInfo = new PR.LicenseInfo();
		int result = 0;

		try {
			result = PR.getLicenseInfo(licenseProfile, licenseInfo);
		} catch (final Exception e) {
			log.warn("PR.getLicenseInfo threw an exception", e);
			return null;
		}
		
		if (result != 0) {
			log.error("PR.getLicenseInfo failed. " + result);
			return null;
		}

		return licenseInfo;

	}
	
	/**
	 * Works like the no-argument form, but for the row matched by acString.
	 */
	public static PR.LicenseInfo getPRLicenseInfo(final String acString) {
		
		final byte licenseProfile[] = getActivationCode(acString).getLicenseProfile();
		if (licenseProfile == null) {
			return null;
		}

		final PR.LicenseInfo licenseInfo = new PR.LicenseInfo();
		int result = 0;

		try {
			result = PR.getLicenseInfo(licenseProfile, licenseInfo);
		} catch (final Exception e) {
			log.warn("PR.getLicenseInfo threw an exception", e);
			return null;
		}
		
		if (result != 0) {
			log.error("PR.getLicenseInfo failed. " + result);
			return null;
		}

		return licenseInfo;
	}

	public static void debugLicenseProfile(final PR.LicenseInfo licenseInfo) {

		if (!log.isDebugEnabled()) {
			return;
		}

		log.debug("Decomposing the LicenseInfo...");
		log.debug("LicenseInfo.AC = " + licenseInfo.AC);
		log.debug("LicenseInfo.LicenseEnforcementFlag = " + licenseInfo.LicenseEnforcementFlag);
		log.debug("LicenseInfo.ApplicationName = " + licenseInfo.ApplicationName);
		log.debug("LicenseInfo.ProductCode = " + licenseInfo.ProductCode);
		log.debug("LicenseInfo.LanguageVersion = " + licenseInfo.LanguageVersion);
		log.debug("LicenseInfo.VersionType = " + licenseInfo.VersionType);
		log.debug("LicenseInfo.OSVersion = " + licenseInfo.OSVersion);
		log.debug("LicenseInfo.BUCode = " + licenseInfo.BUCode);
		log.debug("LicenseInfo.GracePeriod = " + licenseInfo.GracePeriod);
		log.debug("LicenseInfo.ExpirationDate = " + DateUtilities.getDatetime(licenseInfo.ExpirationDate));
		log.debug("LicenseInfo.SequenceNumber = " + licenseInfo.SequenceNumber);
		log.debug("LicenseInfo.SeatsNumber = " + licenseInfo.SeatsNumber);
	}

	/**
	 * Returns the first row whose ActivationCode column equals acString, or null. Null also
	 * follows a logged SQLException, so null does not prove the code is absent.
	 */
	public static ActivationCode isACCodeExist(final String acString) {

		Connection con = null;
		List<ActivationCode> list = null;
		try {
			con = Persistence1.getConnection();
			final String[] acStrings = { acString };
			final Criteria crit = new Criteria(
					new Where("activationcodes", "ActivationCode", Where.EQUAL, Types.Type.VARCHAR, acStrings));
			list = ActivationCodePeer.doSelect(crit, con);
			if (list.size() <= 0) {
				return null;
			}
			log.debug("This AC already exist: " + list.get(0).getActivationCode());

			return list.get(0);
		} catch (final SQLException e) {
			log.error(e);
		}
		return null;
	}
	
	/**
	 * Returns one of three kinds of value: -1 for a missing profile or an exception, PR's non-zero
	 * error code when the call fails, or otherwise the state PR wrote to state[0].
	 */
	private static int getLicenseStatus() {
		byte[] licenseProfile = getActivationCode().getLicenseProfile();
		if (licenseProfile == null) {
			return -1;
		}
		final int state[] = new int[1];
		try {
			final int result = PR.getLicenseStatus(licenseProfile, state);
			if (result != 0) {
				return result;
			} else {
				return state[0];
			}
		} catch (final Exception e) {
			log.warn("PR.getLicenseStatus threw an exception.", e);
			return -1;
		}
	}

	/**
	 * Any value other than the four listed, including -1 and PR error codes, gives the
	 * unknown-state string.
	 */
	public static String getLicenseStatus(ResourceManager rm) {
		final int state = getLicenseStatus();
		String status = rm.getString("all.license.state.unknown");
		if (state == 1610678530) {
			status = rm.getString("all.license.state.notActivated");
		} else if (state == 1610678536) {
			status = rm.getString("all.license.state.expired");
		} else if (state == 1610678534) {
			status = rm.getString("all.license.state.activated");
		} else if (state == 1610678535) {
			status = rm.getString("all.license.state.notExpiredButInGrace");
		}
		return status;
	}

	/**
	 * When setting 3 is longer than three characters, it is saved with its first two characters
	 * and its last character removed; for example, a 10-character value keeps indices 2 to 8. A
	 * shorter value saves nothing but still returns true, and any exception gives false.
	 */
	public static boolean syncOSCEPrSetting() {
		String prServerUrl = null;
		try {
			prServerUrl = SrvSDK.getOSCESetting(3);
			log.debug("Loaded prServerUrl: " + prServerUrl);
			if (prServerUrl.length() > 3) {
				prServerUrl = prServerUrl.substring(2, prServerUrl.length() - 1);
				Settings.saveSystemSetting(SystemSettingHidden.prServerUrl, prServerUrl);
			}
			return true;
		} catch (Exception e) {
			log.error("Could not load prServerUrl.", e);
			return false;
		}
	}
	
	public static boolean syncOSCEProxySetting() {
		String proxyInfo = null;
		String proxyServer = null;
		String proxyAccount = "";
		String proxyPassword = "";
		try {
			proxyInfo = SrvSDK.getOSCESetting(0);
			// the raw proxy info holds the proxy password, so it is not logged
			log.debug("Loaded proxyInfo.");
			
			// The -1 limit keeps trailing empty fields, so an empty account and password still
			// fill indices 4 and 5. In the layout, field 0 holds the enable flag at character 2,
			// followed by type, host, port, account and password.
			String[] proxyValues = proxyInfo.split("[;]", -1);
			boolean enableProxy = ((proxyValues[0].charAt(2) == '1') ? true : false);
			proxyServer = proxyValues[2];
			// Empty port or type fields become 0.
			int proxyPort = ((proxyValues[3].length() > 0) ? Integer.parseInt(proxyValues[3]) : 0);
			int proxyType = ((proxyValues[1].length() > 0) ? Integer.parseInt(proxyValues[1]) : 0);
			proxyAccount = proxyValues[4];
			proxyPassword = proxyValues[5];
			
			// All fields are parsed before the first save, so a value with too few fields throws
			// and saves nothing.
			Settings.saveSystemSetting(SystemSettingEditable.updateProxyFlag, enableProxy);
			Settings.saveSystemSetting(SystemSettingEditable.updateProxyHost, proxyServer);
			Settings.saveSystemSetting(SystemSettingEditable.updateProxyPort, proxyPort);
			Settings.saveSystemSetting(SystemSettingEditable.updateProxyType, proxyType);
			// Without an account or password, the stored authentication settings are left
			// unchanged.
			if (!proxyAccount.equals("") || !proxyPassword.equals("")) {
				Settings.saveSystemSetting(SystemSettingEditable.updateProxyAuth, true);
				Settings.saveSystemSetting(SystemSettingEditable.updateProxyUser, proxyAccount);
				Settings.saveSystemSetting(SystemSettingEditable.updateProxyPass, proxyPassword);
			}
			return true;
		} catch (Exception e) {
			log.error("Could not load proxy info.", e);
			return false;
		}
		
	}
}
