/*
 * Holds the plugin's shared static state and settings: named setting keys with built-in defaults,
 * a plugin context, a shutdown flag, and helpers that read Windows registry values and an ini
 * file. Numeric settings go through getLongSetting and getIntSetting, which read the context's
 * system property and fall back to the static default maps, so setContext must run before either
 * is called. String settings go through ManagerGlobals with the matching stringDefaults entry as
 * fallback. Every registry helper calls retrieveRegistryKey and turns any Throwable into a fixed
 * fallback value instead of passing it on.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.util.FolderUtilities;
import com.pelsavio.Registry;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Declared abstract with only static members, so it is used through the class name and cannot be
 * instantiated directly.
 */
public abstract class Globals {
    /**
     * Slash-separated classpath prefix, unlike the dotted bundle name in OUR_STRINGS that
     * getOurDefaultRM passes to ResourceManager.
     */
    public static final String RESOURCE_PATH = "com/dranotix/officescanplugin/resources/";
    public static final String OUR_STRINGS = "com.dranotix.officescanplugin.resources.OurStrings";
    /**
     * System property names; the LONG_ and INT_ prefixes tell which getter and default map serve
     * each key, and each needs an entry in the static block or its getter fails when no property
     * value is used.
     */
    public static final String LONG_SCHEDULE_RESOLUTON_MS = "officeScanPlugin.scheduleResolutionMS";
    public static final String LONG_SYNCHRONIZE_HOSTS_MS = "officeScanPlugin.synchronizeHostsMS";
    public static final String LONG_CHECK_DEPLOY_STATE_MS = "officeScanPlugin.checkDeployStateMS";
    public static final String LONG_CHECK_DEPLOY_STATE_FAST_MODE_MS = "officeScanPlugin.checkInDeployStateFaseModeMS";
    public static final String LONG_SECURITY_UPDATE_DOWNLOAD_MS = "officeScanPlugin.securityUpdateDownloadMS";
    public static final String LONG_SYNCHRONIZE_LICENSE_MS = "officeScanPlugin.synchronizeLicenseMS";
    public static final String LONG_SOCKET_TIMEOUT_MS = "officeScanPlugin.socketTimeoutMS";
    public static final String LONG_SLEEP_BEFORE_TALKING_TO_AGENT_MS = "officeScanPlugin.sleepBeforeTalkingToAgentMS";
    public static final String LONG_MAX_WAIT_TIME_FOR_RETRY_MS = "officeScanPlugin.maxWaitTimeForRetryMS"; 
    public static final String INT_PORT = "officeScanPlugin.port";
    public static final String INT_DENY_ADVANCED_SESSIONS = "officeScanPlugin.denyAdvancedSessions";
    /**
     * These last three keys are read as text through getSetting and hold boolean strings, with
     * defaults set in the static block.
     */
    public static final String PROPERTY_DELETE_REMOVED_HOSTS = "officeScanPlugin.hostSynchronizeTask.deleteRemovedHostsAndGroups";
    public static final String SYNCHRONIZE_ON_LOGIN = "officeScanPlugin.synchronizeOnLogin";
    public static final String AllowWindowsFirewallModification = "officeScanPlugin.AllowWindowsFirewallModification";
    
    public static final String LICENSE_PRODUCT_CODE = "EI";
    public static final String LICENSE_APPLICATION_NAME_1 = "3B";
    public static final String LICENSE_APPLICATION_NAME_2 = "3S";
    public static final String LICENSE_APPLICATION_NAME_3 = "ON";
    public static final String LICENSE_OS_VERISON = "WW";
    public static final String LICENSE_PRODUCT_VERSION = "01.000.0000";

    // Registry locations and key names
    public static final String OFFICESCAN_INI_REGISTRY_PATH = "SOFTWARE\\PelsaVio\\OfficeScan\\service\\Information";
    /**
     * Value under the path above that names the directory returned by getOfficeScanPath.
     */
    public static final String OFFICESCAN_INI_REGISTRY_KEY = "Local_Path";

    /**
     * Registry path shared by the user name, password and install path lookups below.
     */
    public static final String OFFICESCAN_IDF_REGISTRY_PATH = "SOFTWARE\\PelsaVio\\OfficeScan\\Addon\\IDF";
    public static final String OFFICESCAN_IDFUSER_NAME_REGISTRY_KEY = "IDFUSER";
    public static final String OFFICESCAN_IDFUSER_PASSWORD_REGISTRY_KEY = "IDFPASS";
    public static final String OFFICESCAN_IDF_INSTALL_PATH_REGISTRY_KEY = "TARGETDIR";
    /**
     * File name appended directly to the install path by getActiveUpdateLanguageID, which reads
     * the property key on the next line from it.
     */
    public static final String IDF_INSTALL_INI = "idfinstall.ini";
    public static final String IDF_INSTALL_INI_AULANGID = "activeUpdateLanguageId";

    private static final Log log = LogFactory.getLog( Globals.class );

    /**
     * Stays null until setContext is called; getLongSetting and getIntSetting dereference it, so
     * calling them earlier throws NullPointerException.
     */
    private static PluginContext context = null;

    // default values for the above strings
    private static HashMap<String, Long> longDefaults = new HashMap<String, Long>();
    /**
     * A key missing from its map makes the getter fail on unboxing when no property value is used.
     */
    private static HashMap<String, Integer> intDefaults = new HashMap<String, Integer>();
    private static HashMap<String, String> stringDefaults = new HashMap<String, String>();

    /**
     * Only setShutdown changes this flag, and only isShutdown reads it here.
     */
    private static boolean shutdown = false;
 
    static {
        // these defaults are in ms.
        longDefaults.put( LONG_SCHEDULE_RESOLUTON_MS, new Long( 10000L ) ); // 10 seconds
        longDefaults.put( LONG_SYNCHRONIZE_HOSTS_MS, new Long( 86400000L ) ); // 24 hours
        longDefaults.put( LONG_CHECK_DEPLOY_STATE_MS, new Long( 3600000L ) ); // 1 hour
        longDefaults.put( LONG_CHECK_DEPLOY_STATE_FAST_MODE_MS, new Long( 30000L ) ); // 30 seconds
        longDefaults.put( LONG_SECURITY_UPDATE_DOWNLOAD_MS, new Long( 600000L ) ); // 10 minutes
        longDefaults.put( LONG_SYNCHRONIZE_LICENSE_MS, new Long( 86400000L ) ); // 24 hours
        longDefaults.put( LONG_SOCKET_TIMEOUT_MS, new Long( 5000L ) ); // 5 seconds
        longDefaults.put( LONG_SLEEP_BEFORE_TALKING_TO_AGENT_MS, new Long( 10000L ) ); // 10 seconds
        // 1140 * 10000 is evaluated as int arithmetic, giving 11,400,000, which fits in an int
        // before boxing.
        longDefaults.put( LONG_MAX_WAIT_TIME_FOR_RETRY_MS, new Long( 1140 * 10000 ) ); // 190 minutes
        
        // Defaults for getIntSetting; the deny setting is stored as an int rather than as boolean
        // text.
        intDefaults.put( INT_PORT, new Integer( 4121 ) );
        intDefaults.put( INT_DENY_ADVANCED_SESSIONS, new Integer( 0 ) );

        // Boolean defaults are stored as the text String.valueOf produces, "false" or "true", so
        // callers can read them with Boolean.parseBoolean.
        stringDefaults.put(PROPERTY_DELETE_REMOVED_HOSTS, String.valueOf(Boolean.FALSE));
        
        // Synchronize As soon as the user logs in, if set to true.
        stringDefaults.put( SYNCHRONIZE_ON_LOGIN, String.valueOf(Boolean.TRUE) );

        // Allow Windows Firewall Modification
        stringDefaults.put( AllowWindowsFirewallModification, String.valueOf( Boolean.TRUE ) );

    }
    
    /**
     * Returns the context's system property parsed as a long, or the static default when the
     * property is absent or not numeric; for example an unset LONG_SOCKET_TIMEOUT_MS yields 5000,
     * and a value of "5s" logs an error and also yields 5000. The property is fetched twice, once
     * for the null check and once to parse.
     */
    public static long getLongSetting( String key ) {
        if( context.getSystemProperty(key) != null ) {
            try {
                return Long.parseLong( context.getSystemProperty ( key ) );
            } catch ( NumberFormatException e ) {
                log.error("System Property: "+key+" could not be parsed as a long.");
            }
        }
        // The property was not set or failed to parse, so we return the default.
        return longDefaults.get( key ).longValue();
    }

    /**
     * Same lookup as getLongSetting but parsed as an int against intDefaults, so an unset INT_PORT
     * yields 4121; a number beyond the int range also throws NumberFormatException and falls back
     * to the default.
     */
    public static int getIntSetting( String key ) {
        if( context.getSystemProperty(key) != null ) {
            try {
                return Integer.parseInt( context.getSystemProperty( key ) );
            } catch ( NumberFormatException e ) {
                log.error("System Property: "+key+" could not be parsed as a int.");
            }
        }
        // The property was not set or failed to parse, so we return the default.
        return intDefaults.get( key ).intValue();
    }

    /**
     * String settings come from ManagerGlobals rather than from the plugin context; for a key
     * absent from stringDefaults the fallback passed is null.
     */
    public static String getSetting( String key ) {
        return ManagerGlobals.getProperty( key, stringDefaults.get( key ) );
    }

    /**
     * No separator is inserted before "activeupdate", so the path relies on the temp folder string
     * ending in one.
     */
    public static File getPrivateActiveUpdateFolder() {

    	String tempFolder = FolderUtilities.getTempFolder(true);
    	
    	String activeUpdateFolder = tempFolder + "activeupdate";

    	//Make sure the folder exists
    	File activeUpdateFolderFile = new File(activeUpdateFolder);
        if(!activeUpdateFolderFile.exists()) {
        	// mkdir creates only the last level and its result is not checked, so the returned
        	// File may not exist if creation failed.
        	activeUpdateFolderFile.mkdir();
        }

        return activeUpdateFolderFile;
    }
    
    /**
     * Return our installation path.
     * @return full path to our installation directory
     */

    public static File getOurPath() {
        // Uses the same temp folder call as getPrivateActiveUpdateFolder and returns its parent
        // directory.
        return new File( FolderUtilities.getTempFolder( true ) ).getParentFile();
    }

    
    /**
     * Retrieve the install path for OfficeScan from registry.
     */
    public static File getOfficeScanPath() {
        // to get the officscan INI path..
        try {
            String ofcscanIniPath = retrieveRegistryKey(OFFICESCAN_INI_REGISTRY_PATH, OFFICESCAN_INI_REGISTRY_KEY);
            
            // An empty value falls back to C:\temp; a null value would throw at length() and reach
            // the same fallback through the catch below.
            if (ofcscanIniPath.length() > 0) {
                log.debug("Found the path of ofcscan.ini: " + ofcscanIniPath);
                return new File(ofcscanIniPath);
            }
            //If the Local_Path value is empty, default to C:\\temp
            else {
                log.debug("Unable to get OfficeScan path, we are likely running on a computer without OfficeScan, returning c:\\temp");
                return new File("C:\\temp");
            }
            
        }
        catch (Throwable t) {
            //If an exception occurs, the Local_path key may not exist (unlikely)
            //Default to C:\\temp
            log.debug("Unable to get OfficeScan path, we are likely running on a computer without OfficeScan, returning c:\\temp");
            return new File("C:\\temp");
        }
    }

    /**
     * Retrieve the idf user name for the osce server from registry.
     */
    public static String getIDFUserName() {
        // Catching Throwable means any registry failure, not only a missing value, yields an empty
        // string, so callers cannot tell a blank name from a failed lookup.
        try {
            log.debug( "Attempting to lookup IDFUser info...");
            return retrieveRegistryKey(OFFICESCAN_IDF_REGISTRY_PATH, OFFICESCAN_IDFUSER_NAME_REGISTRY_KEY);
        }
        catch (Throwable t) {
            //If an exception occurs, the IDFUSER key may not exist (unlikely)
            //A blank value is returned in that case.
            log.debug("Unable to get OfficeScan's IDFUser name, we are likely running on a computer without OfficeScan, returning a blank name", t);
            return "";
        }
    }
    
    /**
     * Retrieve the idf user password for the osce server from registry.
     */
    public static String getIDFUserPassword() {
        // As with the user name, an empty string comes back both for a blank value and for any
        // failed lookup.
        try {
            log.debug( "Attempting to lookup IDFUser info...");
            return retrieveRegistryKey(OFFICESCAN_IDF_REGISTRY_PATH, OFFICESCAN_IDFUSER_PASSWORD_REGISTRY_KEY);
        }
        catch (Throwable t) {
            //If an exception occurs, the IDFPASS key may not exist (unlikely)
            //A blank value is returned in that case.
            log.debug("Unable to get OfficeScan's IDFUser password, we are likely running on a computer without OfficeScan, returning a blank password", t);
            return "";
        }
    }
    
    /**
     * Retrieve the IDF installation path from registry.
     */
    public static String getIDFInstallPath() {
        // Returns an empty string on failure, in which case getActiveUpdateLanguageID opens the
        // bare ini file name relative to the working directory.
        try {
            log.debug( "Attempting to lookup IDF install path...");
            return retrieveRegistryKey(OFFICESCAN_IDF_REGISTRY_PATH, OFFICESCAN_IDF_INSTALL_PATH_REGISTRY_KEY);
        }
        catch (Throwable t) {
            log.debug("Unable to get IDF install path, we are likely running on a computer without OfficeScan, returning a blank path");
            return "";
        }
    }
    
    /**
     * Starts from 1 and keeps it whenever the file, the key or the number cannot be read; for
     * example a line activeUpdateLanguageId=7 gives 7, while a missing key gives null, which
     * Integer.valueOf rejects, so 1 is returned.
     */
    public static int getActiveUpdateLanguageID() {
        int auLangId = 1;   // default, used if the language ID cannot be read
        // Read the language ID from the IDF installation path:
        try {
            log.debug( "Attempting to lookup IDF Language ID...");
            
            Properties idfinstallProperties = new Properties();
            FileInputStream fis = null;
            try {
                // The install path is joined to the file name with no separator, so it must
                // already end with one.
                fis = new FileInputStream( getIDFInstallPath() + IDF_INSTALL_INI );
                idfinstallProperties.load(fis);
            } finally {
                if( fis != null ) {
                    fis.close();    
                }
            }
            String auLangIdString = idfinstallProperties.getProperty(IDF_INSTALL_INI_AULANGID);
            try {
                auLangId = Integer.valueOf( auLangIdString ).intValue();
            } catch ( Throwable t ) {
                log.warn( "Could not parse AU langID as string: "+auLangIdString);
            }
        }
        catch (Throwable t) {
            // A missing file or any other failure here leaves auLangId at 1.
            log.debug("Unable to get IDF install path, we are likely running on a computer without OfficeScan, returning a blank path");
        }
        if( log.isDebugEnabled() )
        {
            log.debug( "Returning the following active update language ID: "+auLangId );
        }
        return auLangId;
    }
    
    
    /**
     * Retrieve the specified Key from HKEY_LOCAL_MACHINE at the given location in the registry
     */
    public static String retrieveRegistryKey(String registryPath, String registryKey) throws Exception {
        // Declared to throw Exception so each caller above chooses its own fallback value.
        log.debug("Attempting to open the registry: HKEY_LOCAL_MACHINE\\" + registryPath + " and retrieve the string value for key: " + registryKey);
        // -2147483646 is HKEY_LOCAL_MACHINE
        return Registry.getStringValue(-2147483646, registryPath , registryKey);
    }

    public static PluginContext getContext(){
        // Null until setContext has run.
        return context;
    }

    public static boolean isShutdown() {
        return shutdown;
    }

    public static void setShutdown( boolean shutdown ) {
        Globals.shutdown = shutdown;
    }
    
    /**
     * Protected so only subclasses or package code can install the context that the numeric
     * getters read.
     */
    protected static void setContext( PluginContext context ) {
        Globals.context = context;
    }
    
    public static ResourceManager getOurDefaultRM() {
        // Builds the lookup for the manager's default locale from the OUR_STRINGS bundle on each
        // call.
        return ResourceManager.getInstance( ManagerGlobals.getDefaultLocale(), OUR_STRINGS );
    }

    public static boolean isAllowWindowsFirewallModification() {
        // Boolean.parseBoolean is true only for "true" ignoring case, so any other configured
        // text, such as "yes", turns the permission off; with nothing configured the "true"
        // default from the static block applies.
        return Boolean.parseBoolean( getSetting( AllowWindowsFirewallModification ) );
    }
}
