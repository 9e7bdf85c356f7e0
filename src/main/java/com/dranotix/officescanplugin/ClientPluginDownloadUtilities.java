/*
 * Decides whether a downloaded client plugin package carries newer agent versions, and reports
 * which managed hosts run which agent version. downloadNow fetches the package into the OfficeScan
 * Download folder through ActiveUpdateUtilities. processActiveUpdateClientPluginFile then reads
 * version.properties out of the zip and compares its 32- and 64-bit versions with the ones last
 * stored in database properties. It stores the new pair when either version is newer. The stored
 * pair is the shared state: getDownversionHosts and getNonCurrentHostIDs compare each host's
 * reported version against it, using the 64-bit value for hosts whose short platform string
 * contains "x64".
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.ByteBufferUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.util.ZipUtilities;
import com.dranotix.manager.core.AgentVersion;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for doing downloads of client plugins
 * 
 */
public class ClientPluginDownloadUtilities
{
    protected static Log log = LogFactory.getLog(ClientPluginDownloadUtilities.class);

    /**
     * Database property keys. The two version keys hold the last versions accepted by
     * processActiveUpdateClientPluginFile, and getDownversionHosts reads them back.
     */
    public static final String PROPERTY_LAST_CLIENTPLUGIN_CHECK_MS = "clientPlugin.lastTimeCheckedForClientPlugin";
    public static final String PROPERTY_LAST_32BITVERSION = "clientPlugin.last32Version";
    public static final String PROPERTY_LAST_64BITVERSION = "clientPlugin.last64Version";
    public static final String VERSION_PROPERTIES_FILENAME = "version.properties";
    /**
     * Keys inside version.properties in the package zip.
     */
    public static final String VERSION_KEY_32BIT = "versionI386";
    public static final String VERSION_KEY_64BIT = "versionX86_64";
    public static final String PACKAGE_CLIENTPLUGIN_FILENAME = "IdfClientPlugin.zip";
    public static final String PACKAGE_CLIENTPLUGIN_FILENAME_I386 = "IdfClientPlugin_i386.zip";
    public static final String PACKAGE_CLIENTPLUGIN_FILENAME_X86_64 = "IdfClientPlugin_x86_64.zip";

    public static final String KEY = "P.48000010";

    public static final int TM_AU_PRODUCT_OSCE_Addon_Service_IDF_Client_32bit = 527;
    public static final int TM_AU_PRODUCT_OSCE_Addon_Service_IDF_Client_64bit = 528;

    /**
     * The method is static synchronized, so two calls of it never overlap. It returns the result
     * of processing the package it just downloaded.
     */
    public static synchronized boolean downloadNow() throws Exception
    {
        log.debug("Starting check for new updates...");
        String destinationFolder = Globals.getOfficeScanPath().getAbsolutePath() + File.separator + "Download";

        ActiveUpdateUtilities.downloadClientPackage(destinationFolder);

        return processActiveUpdateClientPluginFile(destinationFolder);
    }

    /**
     * Process the active update client plugin zip file, called when it is already downloaded
     * 
     * @param destFolder the destination folder to look for packages
     * @return true if the package contains a newer version that is not currently deployed, false otherwise
     * @throws Exception on failure
     */
    public static boolean processActiveUpdateClientPluginFile(String destFolder) throws Exception
    {
        // The package path is <destFolder>/<AU relative path>/IdfClientPlugin.zip. A missing file
        // is logged and reported as no new version rather than thrown.
        String relativePath = ActiveUpdateUtilities.getAuRelativePath();

        String clientPluginPath = destFolder + File.separator + relativePath + File.separator + PACKAGE_CLIENTPLUGIN_FILENAME;

        File packagedClientPlugin = new File(clientPluginPath);
        if(!packagedClientPlugin.exists())
        {
            log.error("Unable to find client package: " + clientPluginPath);

            return false;
        }

        log.debug("Unzipping " + VERSION_PROPERTIES_FILENAME + " file...");
        // getFileFromZip throws when the entry is missing, so a package without version.properties
        // ends in an exception here.
        byte[] versionPropertiesZipFile = getFileFromZip(packagedClientPlugin, VERSION_PROPERTIES_FILENAME);

        Properties versionProperties = new Properties();
        versionProperties.load(new ByteArrayInputStream(versionPropertiesZipFile));

        String new32Bit = versionProperties.getProperty(VERSION_KEY_32BIT);
        String new64Bit = versionProperties.getProperty(VERSION_KEY_64BIT);
        log.debug("Loaded versions from properties file, 32bit:" + new32Bit + ", 64bit:" + new64Bit);

        String current32Bit = Globals.getContext().getDatabaseProperty(PROPERTY_LAST_32BITVERSION);
        String current64Bit = Globals.getContext().getDatabaseProperty(PROPERTY_LAST_64BITVERSION);
        log.debug("Current versions, 32bit:" + current32Bit + ", 64bit:" + current64Bit);

        boolean haveNewVersion = false;
        try
        {
            // An empty stored 32-bit value counts as new whenever the package has a non-empty
            // 32-bit version. Otherwise, AgentVersion.compareTo must rank the package version
            // higher. A parse failure is only logged and leaves haveNewVersion false for this
            // half.
            if(new32Bit != null && new32Bit.length() > 0)
            {
                if(current32Bit == null || current32Bit.length() == 0)
                {
                    haveNewVersion = true;
                }
                else
                {
                    AgentVersion newVer = new AgentVersion(new32Bit);
                    AgentVersion curVer = new AgentVersion(current32Bit);

                    if(newVer.compareTo(curVer) > 0)
                    {
                        haveNewVersion = true;
                    }
                }
            }
        }
        catch(Throwable t)
        {
            log.warn("Couldn't parse 32 bit version, cannot determine if its newer, current:" + current32Bit + ", new:" + new32Bit);
        }

        try
        {
            // The 64-bit pair is compared only if the 32-bit one did not already mark the package
            // as new, since either half being newer is enough.
            if(!haveNewVersion && new64Bit != null && new64Bit.length() > 0)
            {
                if(current64Bit == null || current64Bit.length() == 0)
                {
                    haveNewVersion = true;
                }
                else
                {
                    AgentVersion newVer = new AgentVersion(new64Bit);
                    AgentVersion curVer = new AgentVersion(current64Bit);

                    if(newVer.compareTo(curVer) > 0)
                    {
                        haveNewVersion = true;
                    }
                }
            }
        }
        catch(Throwable t)
        {
            log.warn("Couldn't parse 64 bit version, cannot determine if its newer, current:" + current64Bit + ", new:" + new64Bit);
        }

        if(!haveNewVersion)
        {
            log.debug("The client plugin version info indicates we do not have a newer version, not updating properties.");
        }
        else
        {
            log.debug("Saving updated agent versions, 32bit:" + new32Bit + ", 64bit:" + new64Bit);

            // Both versions are written together, including the one that was not newer. After an
            // update, both stored values come from the same package.
            Globals.getContext().setDatabaseProperty(PROPERTY_LAST_32BITVERSION, new32Bit);
            Globals.getContext().setDatabaseProperty(PROPERTY_LAST_64BITVERSION, new64Bit);
        }

        return haveNewVersion;
    }

    /**
     * gets a single file from the zip as byte []
     * 
     * @param zipFile the zip to read
     * @param filename the name of the entry to extract
     * @return the contents of the entry
     * @throws Exception if the entry cannot be found or read
     */
    private static byte[] getFileFromZip(File zipFile, String filename) throws Exception
    {
        // Reads the zip twice. The first pass finds the entry's position and its uncompressed
        // size. The second pass skips to that position and copies the bytes into a buffer of that
        // size.
        int foundIndex = -1;
        long size = -1;
        byte[] buf = new byte[1024];
        FileInputStream fis = null;
        try
        {
            // first pass to get the index number
            fis = new FileInputStream(zipFile);
            ZipInputStream zip = new ZipInputStream(fis);
            int i = 0;
            String currentFilename = null;
            ZipEntry entry = null;
            while (null != (entry = zip.getNextEntry()))
            {
                currentFilename = entry.getName();
                if(currentFilename != null && currentFilename.equals(filename))
                {
                    foundIndex = i;

                    // read from stream
                    while(zip.read(buf)>0);

                    // Reading the entry to its end first lets ZipInputStream fill in a size the
                    // local header did not carry. If the size is still zero or negative, the
                    // ZipUtilities default buffer size is used.
                    size = entry.getSize();
                    if(size <= 0)
                    {
                        size = ZipUtilities.DEFAULT_UNCOMPRESSED_BUFFER_SIZE;
                    }
                    break;
                }
                i++;
            }
            // foundIndex stays -1 when no entry name matches exactly, which ends the call with an
            // exception.
            if(foundIndex == -1)
            {
                throw new Exception("Unable to get expected file from zip: " + filename);
            }
        }
        finally
        {
            IOUtils.closeQuietly(fis);
            fis = null;
        }

        // second pass to extract the byte array
        try
        {
            fis = new FileInputStream(zipFile);
            ZipInputStream zip = new ZipInputStream(fis);
            byte[] out = null;
            ZipEntry entry = null;
            // Calling getNextEntry foundIndex + 1 times leaves the stream on the wanted entry. For
            // example, foundIndex 2 takes three calls and lands on the third entry.
            for(int i = 0; i <= foundIndex; i++)
            {
                entry = zip.getNextEntry();
            }
            if(entry != null)
            {
                ByteBuffer extractedContents = ByteBuffer.allocate((int) size);

                int len;
                while ((len = zip.read(buf)) > 0)
                {
                    extractedContents.put(buf, 0, len);
                }

                out = ByteBufferUtilities.splice(extractedContents);
            }

            if(out == null)
            {
                throw new Exception("Unable to get expected file from zip.");
            }
            return out;
        }
        finally
        {
            IOUtils.closeQuietly(fis);
            fis = null;
        }
    }

    /**
     * Get hosts that need updating
     */
    private static List<Host> getDownversionHosts() throws Exception
    {
        // If a stored version fails to parse, its AgentVersion stays null, and hosts of that
        // platform are skipped rather than flagged.
        List<Host> downversionHosts = new ArrayList<Host>();

        String current32BitString = Globals.getContext().getDatabaseProperty(PROPERTY_LAST_32BITVERSION);
        AgentVersion current32Bit = null;
        try
        {
            current32Bit = new AgentVersion(current32BitString);
        }
        catch(Throwable t)
        {
            log.warn("Error parsing 32 bit version, not comparing against it: " + current32BitString);
        }

        String current64BitString = Globals.getContext().getDatabaseProperty(PROPERTY_LAST_64BITVERSION);
        AgentVersion current64Bit = null;
        try
        {
            current64Bit = new AgentVersion(current64BitString);
        }
        catch(Throwable t)
        {
            log.warn("Error parsing 64 bit version, not comparing against it: " + current64BitString);
        }

        // build criteria to add managed hosts that need to be upgraded (or deployed)
        Criteria crit = new Criteria();
        crit.where("Certificate", Where.IS_NOT_NULL);
        crit.where(Where.AND, new Where("AgentReportedVersion", Where.IS_NOT_NULL));
        crit.where(Where.AND, new Where("AgentReportedHostType", Where.IS_NOT_NULL));
        // Only hosts in deployment states 0, 3 or 4 are considered, and only the listed columns
        // are loaded into each Host.
        crit.where(Where.AND, new Where("AgentDeploymentState", Where.IN, Types.INTEGER, new Integer[] {Integer.valueOf(0), Integer.valueOf(3), Integer.valueOf(4)}));
        crit.addPropertyToPopulate("HostID");
        crit.addPropertyToPopulate("Hostname");
        crit.addPropertyToPopulate("ExternalID");
        crit.addPropertyToPopulate("AgentReportedVersion");
        crit.addPropertyToPopulate("AgentReportedHostType");

        log.debug("About to search for hosts to test for downversion.");
        // Hidden hosts are included in the search.
        List<Host> hosts = HostPeer.doSelectWithHidden(crit);
        AgentVersion version;
        for(Host host : hosts)
        {
            String shortHostType = StringUtilities.formatShortPlatformString(host.getAgentReportedHostType());
            AgentVersion currentVersion = (shortHostType.contains("x64") ? current64Bit : current32Bit);

            if(currentVersion != null)
            {
                version = null;
                boolean forceDownversion = false;
                try
                {
                    version = new AgentVersion(StringUtilities.getAgentVersion(host.getAgentReportedVersion()));
                }
                catch(Throwable t)
                {
                    log.warn("Error processing host's agent version, assuming its downversion.", t);
                    forceDownversion = true;
                }

                // A host whose reported version cannot be parsed is treated as out of date.
                // Otherwise, it is added only when the stored version for its platform compares
                // higher than its own.
                if(forceDownversion || currentVersion.compareTo(version) > 0)
                {
                    log.debug("Host '" + host.getHostname() + "' has version " + host.getAgentReportedVersion() + ", will be set to downversion.");

                    downversionHosts.add(host);
                }
            }
        }

        return downversionHosts;
    }

    /**
     * Gets the number of hosts that have been deployed (managed)
     * 
     * @return number of deployed hosts
     * @throws Exception on failure
     */
    public static int getNumberManagedClientPlugins() throws Exception
    {
        Criteria crit = new Criteria();
        crit.where("Certificate", Where.IS_NOT_NULL);
        crit.where(Where.AND, new Where("AgentReportedVersion", Where.IS_NOT_NULL));
        crit.where(Where.AND, new Where("AgentReportedHostType", Where.IS_NOT_NULL));

        // Counts hidden hosts too, with no deployment-state filter, unlike getDownversionHosts.
        int count = HostPeer.doCountWithHidden(crit);
        log.debug("Found " + count + " hosts that are deployed.");

        return count;
    }

    /**
     * Check if client plugin deployments are currently running
     * 
     * @return true if any host is waiting for or in deployment
     */
    public static boolean anyClientPluginsDeploying() throws Exception
    {
        Criteria crit = new Criteria();
        crit.where("AgentDeploymentState", Where.IN, Types.INTEGER, new Integer[] {Integer.valueOf(2), Integer.valueOf(1)});

        // Hidden hosts count as well, and a single match is enough to return true.
        int count = HostPeer.doCountWithHidden(crit);
        log.debug("Found " + count + " hosts that deploying.");

        return count > 0;
    }

    /**
     * Gets the number of hosts that have been deployed (managed) and are up to date
     * 
     * @return number of hosts at or above the given versions
     * @throws Exception on failure
     */
    public static int getCurrentManagedClientPlugins(String version32Bit, String version64Bit) throws Exception
    {
        // Both arguments are parsed outside the loop, so an unparsable argument throws out of the
        // method instead of being skipped per host.
        AgentVersion current32Bit = new AgentVersion(version32Bit);
        AgentVersion current64Bit = new AgentVersion(version64Bit);

        // build criteria for all managed hosts
        Criteria crit = new Criteria();
        crit.where("Certificate", Where.IS_NOT_NULL);
        crit.where(Where.AND, new Where("AgentReportedVersion", Where.IS_NOT_NULL));
        crit.where(Where.AND, new Where("AgentReportedHostType", Where.IS_NOT_NULL));

        List<Host> hosts = HostPeer.doSelectWithHidden(crit);
        int currentClientPlugins = 0;
        AgentVersion version;
        for(Host host : hosts)
        {
            try
            {
                String shortHostType = StringUtilities.formatShortPlatformString(host.getAgentReportedHostType());
                AgentVersion currentVersion = (shortHostType.contains("x64") ? current64Bit : current32Bit);

                version = new AgentVersion(StringUtilities.getAgentVersion(host.getAgentReportedVersion()));

                // A host counts as current when its version is equal to or higher than the version
                // given for its platform.
                if(currentVersion.compareTo(version) <= 0)
                {
                    log.debug("Host '" + host.getHostname() + "' has version " + host.getAgentReportedVersion() + ", which is up to date.");
                    currentClientPlugins++;
                }
                else
                {
                    log.debug("Host '" + host.getHostname() + "' has version " + host.getAgentReportedVersion() + ", which is NOT current: " + currentVersion);
                }
            }
            catch(Exception e)
            {
                // A host whose version or platform cannot be processed is logged and left out of
                // the count. The stack trace is logged only when debug logging is on.
                if (log.isDebugEnabled())
                    log.warn("Error processing host's agent version/platform, version: " + host.getAgentReportedVersion() + ", hosttype: " + host.getAgentReportedHostType(), e);
                else
                    log.warn("Error processing host's agent version/platform, version: " + host.getAgentReportedVersion() + ", hosttype: " + host.getAgentReportedHostType());
            }
        }

        return currentClientPlugins;
    }

    /**
     * Get a list of host IDs for hosts that are not up to current version
     * 
     * @return list of host ids for hosts that are not up to current version
     * @throws Exception on failure
     */
    public static List<Integer> getNonCurrentHostIDs() throws Exception
    {
        // Only the IDs are returned, in the order the query returned the hosts.
        List<Host> downversionHosts = getDownversionHosts();

        List<Integer> ids = new ArrayList<Integer>();
        for(Host host : downversionHosts)
        {
            ids.add(host.getHostID());
        }

        return ids;
    }
}
