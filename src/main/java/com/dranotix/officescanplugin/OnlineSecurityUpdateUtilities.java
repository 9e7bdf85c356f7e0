package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.util.SecurityUpdateUtilities;
import com.dranotix.commoncore.util.ZipUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.SystemSettingHidden;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdate;
import com.dranotix.manager.core.detectionengine.DetectionEngineFactory;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.vs.ApplierInformation;
import com.dranotix.manager.core.vs.SecurityUpdateApplier;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Collection of Methods to help with Official Way Active Update
 * Fetching and applications of Vulnerability Shield Updates.
 *
 * We have no local storage of our own, so this saves to the Manager Core Storage
 */
public class OnlineSecurityUpdateUtilities {
    protected static Log log = LogFactory.getLog(OnlineSecurityUpdateUtilities.class);

    /**
     * Used to store the last time a security update was checked for an update
     */
    public static final String PROPERTY_LAST_UPDATE_CHECK_MS = "securityUpdate.lastTimeCheckedForSecurityUpdate";

    /**
     * Key of the security update entry in the duplicated server.ini
     */
    public static final String KEY = "P.48000010";

    /**
     * Public entry point to trigger a Security Update Application from
     * @param apply true to apply, false to test
     * @param overrideVersionCheck true override the version to be re-applied, if necessary
     * @return the id of the SecurityUpdate or null if no update was needed
     * @throws Exception
     */
    public static synchronized Integer downloadNow(boolean apply, boolean overrideVersionCheck) throws Exception {
        log.debug("Starting check for new updates...");

        // The expiry check runs before the check time is stored, so a refused attempt leaves that
        // timestamp unchanged.
        if (PluginLicenseUtilities.isPastExpiryAndGrace()) {
            log.warn("Unable to continue license is expired and past grace");
            throw new Exception("OnlineSecurityUpdate.downloadNow cannot execute - Product license has expired (both the expiry date and the grace period have passed.");
        }
        // Past this point the check time is recorded even if the download or apply later fails.
        Globals.getContext().setDatabaseProperty(
            PROPERTY_LAST_UPDATE_CHECK_MS,
            String.valueOf(new Date().getTime()));
        String defaultSource = "http://activeupdate.example/activeupdate";
        String destinationFolder = Globals.getPrivateActiveUpdateFolder().getAbsolutePath();
        String activeUpdateLibraryPath =
            Globals.getOfficeScanPath().getAbsolutePath() + File.separator + "Admin";
        File duplicatedFile = duplicate(defaultSource, destinationFolder, activeUpdateLibraryPath);
        if (duplicatedFile == null) {
            throw new Exception("File not returned by duplicate");
        }
        byte[] packagedSecurityUpdate = FileUtilities.getFileContents(duplicatedFile);

        // pass down
        return processActiveUpdateSecurityUpdateFile(packagedSecurityUpdate, apply, overrideVersionCheck);
    }

    /**
     * Given a url to get the active update from and a destination folder, will return the File that the active update produces
     * @throws Exception
     */
    private static File duplicate(String defaultSource, String destinationFolder, String activeUpdateLibraryPath) throws Exception {
        int pattern = 1207959568;
        ActiveUpdateUtilities.duplicate(
            3,
            pattern,
            1,
            defaultSource,
            destinationFolder,
            activeUpdateLibraryPath,
            1);
        File updateFile = null;
        if (updateFile == null) {
            try {
                Properties properties = new Properties();
                // The KEY entry is a comma-separated value. Only its first field is used, trimmed,
                // with forward slashes turned into backslashes. For example, "pattern/a.zip, 7"
                // becomes destinationFolder\pattern\a.zip.
                FileInputStream fileStream = new FileInputStream(destinationFolder + File.separator + "server.ini");
                try {
                    properties.load(fileStream);
                } finally {
                    fileStream.close();
                }
                Object value = properties.get(KEY);
                if (value != null) {
                    String sValue = (String) value;
                    updateFile = new File(destinationFolder + File.separator + sValue.split(",")[0].trim().replaceAll("/", "\\\\"));
                    log.debug("File path from duplicated server.ini: " + updateFile.getAbsolutePath());
                }
            } catch (Exception ex) {
                log.error("Unable to load server.ini: ", ex);
            }
        }
        // This fallback also applies when server.ini loads but has no KEY entry.
        if (updateFile == null) {
            log.warn("Using hard-coded default for security update path since we were unable to get the information TmuGetPatchInfoEx or server.ini");
            updateFile = new File(destinationFolder + File.separator + "pattern" + File.separator + "IdfSecurityUpdate.zip");
        }
        return updateFile;
    }

    /**
     * Public entry point to trigger a Security Update Application from
     * @param packagedSecurityUpdate the packaged file, gotten from Active Update after duplicate
     * @param apply true to apply, false to test
     * @param overrideVersionCheck true override the version to be re-applied, if necessary
     * @return the id of the SecurityUpdate or null if no update was needed
     * @throws Exception
     */
    public static Integer processActiveUpdateSecurityUpdateFile(byte[] packagedSecurityUpdate, boolean apply, boolean overrideVersionCheck) throws Exception {
        String installedVersion = Settings.loadSystemSetting(SystemSettingHidden.installedVSUVersion).getValueAsString();
        String installedDateString = Settings.loadSystemSetting(SystemSettingHidden.installedVSUDate).getValueAsString();
        // An empty stored date means nothing is installed, so the date comparison below is
        // skipped. A non-numeric value throws NumberFormatException.
        Date installedDate = installedDateString.length() == 0 ? null : new Date(Long.parseLong(installedDateString));
        log.debug("Installed Version: " + installedVersion);
        log.debug("Installed Date: " + (installedDate == null ? "" : installedDate.toString()));

        // unzip
        log.debug("Unzipping security update active update file...");
        ZipUtilities.ZipFile securityUpdateFile = ZipUtilities.unzip(packagedSecurityUpdate);
        String fileName = securityUpdateFile.getFileName();
        log.debug("File Name: " + fileName);
        log.debug("Size: " + securityUpdateFile.getFile().length);
        if (fileName.contains(".update")) {
            // The version is the name up to its first dot, so "123.update" gives "123". A name
            // without ".update" only logs a warning and still goes through the full checks below.
            String version = fileName.split("\\.")[0];
            if (version.equals(installedVersion) && !overrideVersionCheck) {
                log.debug("Based on the filename in the update file, the version: "
                    + version
                    + " is the same as the currently applied version. Exiting...");
                return null;
            }
        } else {
            log.warn("Filename inside security update unexpected: " + fileName);
        }

        // decrypt
        log.debug("Decrypting security update...");
        SecurityUpdateUtilities.SecurityUpdateWrapper wrapper = SecurityUpdateUtilities.decrypt(securityUpdateFile.getFile(), 1);
        byte[] rawBytes = wrapper.getBytes();
        String comment = wrapper.getComment();
        log.debug("Security Update Comment: " + comment);
        log.debug("Security Update Raw Size: " + rawBytes.length);

        // transform: re-wrap the raw bytes in the form the Manager expects
        log.debug("We have the binary file, altering it for use...");
        String licenseKey = ManagerGlobals.getLicense();
        // Both the XML and the stored bytes come from this re-encrypted form, not the downloaded
        // file. What is applied and what is stored therefore come from the same bytes.
        byte[] latestInManagerForm = SecurityUpdateUtilities.encrypt(
            new SecurityUpdateUtilities.SecurityUpdateWrapper(rawBytes, "v2;7"),
            2);

        Document xml = com.dranotix.manager.core.vs.SecurityUpdateUtilities.decryptVSU(latestInManagerForm);
        String version = com.dranotix.manager.core.vs.SecurityUpdateUtilities.getVersionString(xml);
        Date available = com.dranotix.manager.core.vs.SecurityUpdateUtilities.getAvailable(xml);

        log.debug("File Version: " + version);
        log.debug("File Available: " + available.toString());
        // An equal date counts as already installed, and a matching XML version also skips the
        // update. overrideVersionCheck disables both rules.
        if (!overrideVersionCheck && installedDate != null && installedDate.getTime() >= available.getTime()) {
            log.debug("Based on the available date: "
                + available.toString()
                + " the installed security update is newer. Exiting...");
            return null;
        } else if (version.equals(installedVersion) && !overrideVersionCheck) {
            log.debug("Based on the xml verion: "
                + version
                + " is the same as the currently applied version. Exiting...");
            return null;
        }

        // apply
        if (apply) {
            log.debug("Applying...");
        } else {
            log.debug("Testing...");
        }
        // With apply false, the applier runs in test mode, yet the update is still stored and its
        // ID returned.
        ApplierInformation applierInformation = SecurityUpdateApplier.apply(xml, apply, false, true, null, null, ManagerGlobals.getDefaultRM(), licenseKey);

        // save
        Version currentVersion = new Version(Version.productVersionString());
        log.debug("Storing...");
        // The update is stored under the name version + ".update" and tagged with the running
        // product's major version.
        VulnerabilityShieldUpdate storedSecurityUpdate = com.dranotix.manager.core.vs.SecurityUpdateUtilities.storeVulnerabilityShieldUpdate(
            version + ".update",
            latestInManagerForm,
            version,
            currentVersion.getMajorVersion(),
            available,
            true,
            apply);

        // log
        try {
            // Catching Throwable means that even an Error from event logging does not stop the
            // refresh or the return.
            if (apply) {
                log.debug("Logging application...");
                SystemEventPeer.saveEvent(
                    SystemEvent.Type.VULNERABILITY_SHIELD_UPDATE_APPLY_SUCCESS,
                    "all.applierInformation.past",
                    applierInformation.getDecriptionObjectsToFormat());
            }
        } catch (Throwable t) {
            // failing to record the event does not stop the update
        }

        // refresh and heartbeat
        if (apply) {
            // The detection engine refresh and host scheduling happen only on a real apply, and
            // each only when the applier asked for it.
            log.debug("Refreshing state...");
            if (applierInformation.isDetectionEngineRefreshRequired()) {
                DetectionEngineFactory.refresh(true);
            }
            if (applierInformation.isHostUpdateRequired()) {
                Scheduler.poke(JobScheduler.Type.HOST, null);
            }
        }
        return storedSecurityUpdate.getVulnerabilityShieldUpdateID();
    }
}
