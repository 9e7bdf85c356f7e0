package com.dranotix.officescanplugin;

import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.ActivationCodePeer;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.manager.core.db.SystemSettingEditable;
import com.dranotix.manager.core.db.SystemSettingHidden;
import com.dranotix.manager.core.license.LicenseUtilities;
import com.dranotix.manager.core.util.ModuleUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Transaction;
import com.pelsavio.PR;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains utility methods to update licenses via Official Way.
 */
public class OnlineLicenseUpdate {

    protected static Log log = LogFactory.getLog(OnlineLicenseUpdate.class);

    /**
     * Used to store the last time a license was updated
     */
    public static final String PROPERTY_LAST_UPDATE_MS = "licenseUpdate.lastTimeLicenseUpdated";

    /**
     * Used to store the last time a license was checked for an update
     */
    public static final String PROPERTY_LAST_UPDATE_CHECK_MS = "licenseUpdate.lastTimeCheckedForLicenseUpdate";

    /**
     * Updates all the ActivationCodes in the system.  If any of them update (license file changes),
     * the changed ActivationCodes will be resaved to the database.
     * @return true if ANY of the ActivationCodes were successfully updated.
     * @throws Exception
     */
    public static synchronized boolean doUpdateLicenses() throws Exception {
        // Both synchronized methods share the class lock, so a bulk update and a single online
        // update never overlap. Every code is checked before a transaction opens, and only codes
        // reported as changed are saved.
        boolean forceUpdate = false;
        Connection connection = null;
        if (log.isDebugEnabled()) {
            log.debug("Updating licenses...");
        }
        List<ActivationCode> updatedActivationCodes = new ArrayList<ActivationCode>();
        List<ActivationCode> activationCodes = ActivationCodePeer.doSelect(new Criteria());
        for (ActivationCode activationCode : activationCodes) {
            if (LicenseUtilities.updateLicense(activationCode, forceUpdate)) {
                updatedActivationCodes.add(activationCode);
            }
        }
        try {
            // The saves and the last-updated setting commit together. The setting is written even
            // when no code changed, so it records the attempt rather than a change.
            connection = Transaction.begin();
            for (ActivationCode activationCode : updatedActivationCodes) {
                activationCode.save(connection);
            }
            Settings.saveSystemSetting(
                SystemSettingHidden.licenseInfoLastUpdated,
                String.valueOf(new Date().getTime()),
                connection);
            Transaction.commit(connection);
            // Clearing the reference after commit is what tells the finally block there is nothing
            // left to roll back. If anything throws before this line, the open transaction is
            // rolled back.
            connection = null;
        } finally {
            Transaction.safeRollback(connection);
        }
        // Module status and alerts are refreshed only after the commit, and only when at least one
        // code changed.
        if (updatedActivationCodes.size() > 0) {
            ModuleUtilities.recalculateModuleStatus();
            Alerts.poke();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Executes the code required for updating the online license.
     * @param activationCode The ActivationCode that is being updated with the online update service.
     * @return The value from the PR engine.  If it is less than zero, it is an error. Zero and above is success.
     * @throws Exception
     */
    public static synchronized int doUpdate(ActivationCode activationCode) throws Exception {
        // The check time is stored before any setting is read or the engine is called. It is
        // therefore recorded even when the update later fails or throws.
        Globals.getContext().setDatabaseProperty(PROPERTY_LAST_UPDATE_CHECK_MS, String.valueOf(new Date().getTime()));
        // This is a one-element out parameter that the engine fills with the state code examined
        // by the switch below.
        int[] stateOut = new int[] { 0 };
        byte[] oldLicenseProfile;
        oldLicenseProfile = activationCode.getLicenseProfile();
        // The PR sync runs before the server URL and timeout are read, and the proxy sync runs
        // before the proxy settings are read. Unset values fall back to a 300 timeout, port 0 and
        // type 0.
        PluginLicenseUtilities.syncOSCEPrSetting();
        String prServerUrl = Settings.loadSystemSetting(SystemSettingHidden.prServerUrl).getValueAsString();
        int sessionTimeout = Settings.loadSystemSettingAsInt(SystemSettingHidden.prSessionTimeout, 300);
        PluginLicenseUtilities.syncOSCEProxySetting();
        boolean enableProxy = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.updateProxyFlag, false);
        boolean requiresAuth = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.updateProxyAuth, false);
        String proxyServer = Settings.loadSystemSetting(SystemSettingEditable.updateProxyHost).getValueAsString();
        int proxyPort = Settings.loadSystemSettingAsInt(SystemSettingEditable.updateProxyPort, 0);
        int proxyType = Settings.loadSystemSettingAsInt(SystemSettingEditable.updateProxyType, 0);
        String proxyAccount = "";
        String proxyPassword = "";
        // Without proxy authentication, the account and password are passed as empty strings.
        if (requiresAuth) {
            proxyAccount = Settings.loadSystemSetting(SystemSettingEditable.updateProxyUser).getValueAsString();
            proxyPassword = Settings.loadSystemSetting(SystemSettingEditable.updateProxyPass).getValueAsString();
        }
        int ret = PR.onlineUpdateLicense(
            prServerUrl,
            enableProxy,
            proxyServer,
            proxyPort,
            proxyType,
            proxyAccount,
            proxyPassword,
            sessionTimeout,
            PluginLicenseUtilities.constructProductImageString(
                PluginLicenseUtilities.getPRActivationCode()),
            oldLicenseProfile,
            stateOut);

        // A nonzero result is returned unchanged without looking at stateOut, so callers can map
        // it through getErrorResourceKey.
        if (ret != 0) {
            log.error("PR.onlineUpdateLicense returned 0x" + Integer.toHexString(ret));
            return ret;
        }

        switch (stateOut[0]) {

            case 1610678562: // PR_STATE_LF_CHANGED
                log.debug("PR.onlineUpdateLicense returned PR_STATE_LF_CHANGED");
                // The profile passed here is the one read before the online call. Module status
                // and alerts refresh even if reactivation fails; only the last-update time waits
                // for a result of zero or more.
                int returnValue = PluginLicenseUtilities.reactivate(oldLicenseProfile);

                // licenses were changed, so we can now notify the user.
                ModuleUtilities.recalculateModuleStatus();
                Alerts.poke();
                if (returnValue >= 0) {
                    Globals.getContext().setDatabaseProperty(OnlineLicenseUpdate.PROPERTY_LAST_UPDATE_MS, String.valueOf(new Date().getTime()));
                }
                break;
            case 1610678563: // PR_STATE_LF_UNCHANGED
                log.debug("PR.onlineUpdateLicense returned PR_STATE_LF_UNCHANGED");
                break;
            default:
                // Any state other than the two handled is thrown as an exception, not returned as
                // a code.
                throw new Exception("PR.onlineUpdateLicense returned state of 0x" + Integer.toHexString(stateOut[0]));
        }

        // Only zero reaches this line, whether or not the license file changed. The reactivation
        // result is not returned.
        return ret;
    }

    /**
     * Determine if we can run the update now.  This is achieved by figuring out if the PR engine considers
     * this a good time based off the schedule set for it.
     * @throws Exception
     * @return true if the update can proceed.
     */
    public static boolean canRunUpdateFromScheduler() throws Exception {
        int[] stateOut = new int[] { 0 };
        byte[] oldLicenseProfile = PluginLicenseUtilities.getActivationCode().getLicenseProfile();
        int ret = PR.isPerformOnlineUpdateLicenseBySchedule(oldLicenseProfile, stateOut);
        if (ret != 0) {
            throw new Exception("PR.isPerformOnlineUpdateLicenseBySchedule returned 0x" + Integer.toHexString(ret));
        }
        // Only a state of exactly 1 allows a run. A nonzero engine result throws instead of
        // returning false.
        boolean okToRun = stateOut[0] == 1;

        log.debug("PR.isPerformOnlineUpdateLicenseBySchedule returned " +
                (okToRun ? "PR_TRUE" : "PR_FALSE"));
        return okToRun;
    }

    /**
     * Returns a string that is a key into the resources table.
     * It returns the resource key based on the error returned from the PR engine when the update is attempted.
     * @param result Value being evaluated.
     * @return Returns the resource key that is appropriate given the PR engine result.
     */
    public static String getErrorResourceKey(int result) {
        String allError = "all.error.updateFailed.";
        switch (result) {
            case -536805375:
                return allError + "PR_ERROR_INVALID_PARAMETER";
            case -536805328:
                return allError + "PR_ERROR_LF_INVALID";
            case -536805289:
                return allError + "PR_ERROR_SRV_RETURN_NORECORD";
            case -536805288:
                return allError + "PR_ERROR_SRV_RETURN_ERROR";
            case 1610678305:
                return allError + "PR_STATE_AC_VER_TRIAL";
            case 1610678530:
                return allError + "PR_STATE_LF_NON_ACTIVATED";
            default:
                // Every unlisted value, negative or not, gets the bare key without a suffix. For
                // example, -536805328 maps to "all.error.updateFailed.PR_ERROR_LF_INVALID", while
                // -1 maps to "all.error.updateFailed".
                return "all.error.updateFailed";
        }
    }

}
