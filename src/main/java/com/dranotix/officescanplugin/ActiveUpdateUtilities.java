package com.dranotix.officescanplugin;

import com.pelsavio.AU;
import com.pelsavio.SrvSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each duplicate or updatePathInfo call starts the AU loader and one context, and tears both down
 * before it returns. The loader is never shared between calls.
 */
public class ActiveUpdateUtilities {
	protected static Log log = LogFactory.getLog(ActiveUpdateUtilities.class);

	/**
	 * ActiveUpdate language id to client package folder name
	 */
	private static final Map<Integer, String>  mapLang2ClientPackagePath = new HashMap<Integer, String>();
	static{
		// Keys are the ActiveUpdate language ids. An id not listed here makes getAuRelativePath
		// build "product" + separator + "null", because HashMap.get returns null and string
		// concatenation prints it.
		mapLang2ClientPackagePath.put(1, "enu");
		mapLang2ClientPackagePath.put(8, "chs");
		mapLang2ClientPackagePath.put(64, "fra");
		mapLang2ClientPackagePath.put(32, "deu");
		mapLang2ClientPackagePath.put(128, "esp");
		mapLang2ClientPackagePath.put(4096, "pol");
		mapLang2ClientPackagePath.put(8192, "rus");
		mapLang2ClientPackagePath.put(2, "cht");
		mapLang2ClientPackagePath.put(16, "kor");
		mapLang2ClientPackagePath.put(4, "jpn");
	}
	
	/**
	 * The lock is tried at most this many times, with a 1000 ms sleep after each try. That is
	 * about 10 s of sleeping in the worst case.
	 */
	private static int MAX_RETRY_COUNT_ACQUIRE_OSCE_UPDATE_LOCK = 10;
	private static int MAX_SLEEP_TIME_BETWEEN_RETRY = 1000;

    /** 
     * Number of version strings compared when filtering for max and min versions
     */
    private static int VERSION_NUMBER_COMPARED = 2;
	
    /**
     * For language id 1 this gives "product" + File.separator + "enu".
     */
    public static String getAuRelativePath(){
    	return "product" + File.separator + mapLang2ClientPackagePath.get(Globals.getActiveUpdateLanguageID());
    }
	/**
	 * Class to handle version filters for downloading components
	 */
	private abstract static class VersionFilter{

		/**
		 * Array of max-version-strings converted
		 */
		private int[] m_maxVersionConverted= null;
		
		/**
		 * Array of min-version-strings coverted
		 */
		private int[] m_minVersionConverted= null;
		
		/**
		 * item info to check version
		 */
		private AU.TmuItemInfo m_item = null;
		
		/**
		 * item info to check version.
		 */
		private AU.TmuItemInfo[] m_items = null;
		
		/**
		 * flag to determine to check this version
		 */
		private boolean m_acceptThisVersion = false;
		
		/**
		 * constructor
		 * @param maxVersion
		 * @param minVersion
		 */
		VersionFilter(final String maxVersion, final String minVersion){
			// Both bounds must be dot-separated integers. For example "1.5" becomes {1, 5}. A
			// non-numeric part makes the constructor throw NumberFormatException.
			m_maxVersionConverted = convertNumArray(maxVersion);
			m_minVersionConverted = convertNumArray(minVersion);
		}

		/**
		 * convert from version-string to int-array
		 */
		private int[] convertNumArray(final String version){
			// String.split drops trailing empty parts, so "1.5." gives {1, 5}. An empty string
			// gives one empty part, which fails parseInt.
			String[] versionStrings = version.split("\\.");
			int[] versionConverted = new int[versionStrings.length];
			log.debug("version string: " +version);

			for (int index = 0; index< versionConverted.length; index++){
				versionConverted[index] = Integer.parseInt(versionStrings[index]);
			}		
			return versionConverted;
		}
		

		/**
		 * get version-info stored  
		 */
		public AU.TmuItemInfo[] getItems(){
			return m_items;
		}
		
		/**
		 * check if operand object is correctly initialized
		 * @return result of initialization
		 */
		public boolean isValid(){
			// A filter is usable only after initItem. Until then filter() logs an error and
			// rejects every source.
			return (m_items != null);
		}
		
		/**
		 * init TmuItemInfo with the same parameters as the item being duplicated.
		 * @param klass 
		 * @param id    
		 * @param platformId
		 * @param langID 
		 */
		public void initItem(final int klass, final int id, final int platformId, final int langID){
			// This item only drives the version query in filter(), so it gets no action, origin,
			// result or destination.
			m_item = new AU.TmuItemInfo();
			m_item.setKlass(klass);
			m_item.setType(id);
			m_item.setPlatform(platformId);
			m_item.setLanguage(langID);
			m_items = new AU.TmuItemInfo[]{ m_item };
		}
		
		/**
		 * Determine filtered strategy for caller regarding a given source info.<br> 
		 * {@code return true} in case caller can TmuDuplicateEx on an object with tmu-as-url which has such properties, <br>
		 * otherwise, {@code false} will be returned. 
		 * @param srcInfo  
		 * @param updateContext 
		 * @return true in case it needs to caller to go on.
		 * @throws Exception thrown by error.
		 */
		public boolean filter(final AU.SourceInfo srcInfo, final long updateContext) throws Exception{
			if (!isValid()){
				log.error("VersionFilter object is not correctly initialized.");
				return false;
			}
			
			if (updateContext == 0){
				log.error("AU context is not correctly initialized.");
				return false;
			}
			
			// Reset for each source. A source whose callback never delivers a version result is
			// rejected, instead of inheriting the previous source's answer.
			m_acceptThisVersion = false;
			// m_acceptThisVersion is read right after this call returns, so the match has to
			// happen within the call.
			AU.TmuGetUpdateInfo(getItems(), srcInfo, 0,
					new AU.TmuCallback() {
						public boolean callback(int cmd, long lParam, Object oParam){
							// Returning false ends the callback sequence after the first version
							// result. Returning true keeps it going, including after a null
							// result.
							if(cmd == 13) {
								if (oParam == null){
									log.error("Tmu_GET_UPDATE_INFO returns null-pointer!"); 
									return true;
								}
								// match each version string in items.
								matchVersion(AU.TmuMakeVersionString(((AU.TmuItemInfo) oParam).getResult().version));
								return false; //stop callback
							}
							return true;
						}
					}, updateContext);
			
			return m_acceptThisVersion;
		}

		/**
		 * match current version strings through AU.<br>
		 * Call accept method for caller who inherit this class.
		 * parameters of accept method is: <br>
		 * maxversion, minversion, version  
		 * @param version
		 */
		private void matchVersion(final String version){
			// A version that does not parse falls back to {0}. That has one part, so a two-part
			// comparison throws, and the accept in downloadClientPackage turns that into
			// rejection.
			String[] versionString = version.split("\\.");
			log.debug("version from au: " +version);
			int[] versionNum; 
			try {
				versionNum = new int[versionString.length];
				int index = 0;
				for(String s: versionString){
					versionNum[index] = Integer.parseInt(s);
					index++;
				}
			}
			catch(Exception ex){
				log.error("unable to parse integer from version-string: " +version);
				versionNum = new int[1];
				versionNum[0] = 0;
			}
			// This overwrites the flag, so only the last version matched counts.
			m_acceptThisVersion = this.accept(m_maxVersionConverted, m_minVersionConverted, versionNum);
			log.debug("match-result: " +m_acceptThisVersion);
		}
		
		/**
		 * Compares the first minLength parts of two versions.
		 * @param lr
		 * @param rr
		 * @param minLength
		 * @return true if lr is greater than or equal to rr
		 * @throws Exception if either version has fewer than minLength parts
		 */
		private static boolean isGreaterOrEqualTo(final int[] lr, final int[] rr, final int minLength) throws Exception{
			// Parts past minLength are ignored. With lr {1, 5}, rr {1, 4, 9} and minLength 2,
			// index 1 decides: 5 > 4, so the result is true.
			if ((lr.length<minLength) || (rr.length < minLength)){
				throw new Exception("insufficient digit to compare.");
			}
			
			for (int index=0; index<minLength; index++){
				if (lr[index] != rr[index]){
					return lr[index] > rr[index];
				}
			}
			// Versions that agree on the first minLength parts count as equal, which makes both
			// bounds inclusive.
			return true; // equal
		}
		
		/**
		 * check version of current instance to specified range<br>
		 * caller should extend this function by its version-strategy.<br>
		 * This function will be called after the given version is obtained from AU.
		 * @param maxV
		 * @param minV  
		 * @param current 
		 * @return accept this current version or not. 
		 */
		protected abstract boolean accept(int[] maxV, int[] minV, int[] current);
	}

    /**
	 * This class indicate that all source are filtered and none of them can be used to download a plugin component.
	 */
	public static final class ActiveUpdateAllSourceFilteredException extends Exception{
		private static final long serialVersionUID = 1L;
		
		/**
		 * constructor with a given message.
		 * @param msg additional message to send to caller.
		 */
		ActiveUpdateAllSourceFilteredException(final String msg){
			super(msg);
		}
	}
        
    /**
     * Duplicate a file with item info and disinfo, without version filtering.
     * 
     * @param klass ActiveUpdate klass to duplicate
     * @param id ActiveUpdate id to duplicate
     * @param platformID ActiveUpdate platformID to duplicate
     * @param defaultSource default path to look for this file
     * @param destinationFolder path to put file
     * @param activeUpdateLibraryPath path to the ActiveUpdate library
     * @param languageID ActiveUpdate languageID to duplicate
     * @throws Exception thrown by error. ActiveUpdateAllSourceFilteredException should be catched.
     */
    public static void duplicate(int klass, int id, int platformID, String defaultSource, String destinationFolder, String activeUpdateLibraryPath, int languageID)  
    	throws Exception{
    	
    	// call duplicate with version-filter (min and max version) as null in order to duplicate as normal.
    	duplicate(klass, id, platformID, defaultSource, destinationFolder, activeUpdateLibraryPath, languageID, null);
    }
    
	/**
	 * Duplicate a file with item info and disinfo, trying each configured update source in turn.
	 * 
	 * @param klass ActiveUpdate klass to duplicate
	 * @param id ActiveUpdate id to duplicate
	 * @param platformID ActiveUpdate platformID to duplicate
	 * @param defaultSource default path to look for this file
	 * @param destinationFolder path to put file
	 * @param activeUpdateLibraryPath path to the ActiveUpdate library
	 * @param languageID ActiveUpdate languageID to duplicate
	 * @param filterObj caller of this function can provides strategy about how to download components.<br>
	 * by not giving filterObj, the function will download component as is, by giving a specified object, the download strategy is applied to determine to accept the item.<br>
	 * {@code null} might be given to {@code filterObj} in order to filter nothing.
	 * @throws Exception Throws the exception
	 */
	private static void duplicate(final int klass, final int id, final int platformID, final String defaultSource, 
			final String destinationFolder, final String activeUpdateLibraryPath, final int languageID, VersionFilter filterObj)
	throws Exception {
		log.debug("Init the TmuLoader with: " + activeUpdateLibraryPath);
		
		// TmuLoaderInit signals success with 1. A failure throws before the try, so TmuLoaderFinal
		// is not called for a loader that never started.
		if (1 != AU.TmuLoaderInit(activeUpdateLibraryPath)) {
			throw new Exception("TmuLoaderInit failed");
		}
		
		log.debug("Create a context...");
		long updateContext = 0;
		try {  
			// Context creation sits inside the try, so TmuLoaderFinal runs even if creation fails.
			updateContext = AU.TmuCreateContext(0);
			
			if (updateContext == 0) {
				throw new Exception("Context returned was NULL");
			}
			
			log.debug("Create an item...");
			AU.TmuItemInfo item = new AU.TmuItemInfo();
			item.setKlass(klass);
			item.setType(id);    
			item.setAction(0);
			item.setLanguage(languageID);
			
			item.setPlatform(platformID);
			item.setOrigin(new AU.TmuVersion(0,0));
			item.setResult(new AU.TmuVersion(2, 0));
			
			// The filter's item mirrors klass, id, platform and language, so the version query
			// concerns the same component that is duplicated below.
			if (filterObj != null){
				filterObj.initItem(klass, id, platformID, languageID);
			}
			
			AU.DestInfo destInfo = new AU.DestInfo(destinationFolder);
			item.setDestInfo(destInfo);
			log.debug("Destination: " + destInfo.getDestination());
	
            // The list always has at least one entry. It falls back to the default source when no
            // setting can be read.
            List<AU.SourceInfo> srcInfos = getAUSources(defaultSource);
            int returnValue = -1;
            int filteredCount = 0;
            boolean continueProcessing = false;
            // Sources are tried in order, and the loop stops at the first success. Status 6 counts
            // as usable but still moves on to the next source. Any other status is treated as an
            // error for that source only.
            for (AU.SourceInfo srcInfo : srcInfos) {

                log.debug("About to duplicate via source: " + srcInfo.getSource());

                if (filterObj != null){
                	// filter instance is given, call filter to get filter-strategy result
                	if (!filterObj.filter(srcInfo, updateContext)){
                		log.error("AU-Source: "+ srcInfo.getSource()+ " is blocked by VersionFilter.");
                		filteredCount ++;
                		continue;
                	}
                }
                AU.TmuItemInfo[] items = { item };
                
 		        log.debug("Calling Duplicate...");
                // Command 12 hands the destination path of each fetched file to UpdatePackagePath.
                // Returning true lets the duplicate continue.
                returnValue = AU.TmuDuplicateEx(items, srcInfo, 0, new AU.TmuCallback() {
                    public boolean callback(int cmd, long lParam, Object oParam) {
                        if (cmd == 12) {
                            if (oParam != null){
                            	UpdatePackagePath(((AU.TmuCallback.GetFileInfo) oParam).getTo());
                            }
                        }
                        return true;
                    }
                }, updateContext);
 		        log.debug("Return value from TmuDuplicateEx: " + returnValue);
                if (returnValue == 0) { // success!
                    log.debug("Returned: TmuStatus_SUCCESS");
                    continueProcessing = true;
                    break;
                } else if (returnValue == 6) { // update not required
                    log.debug("Returned: TmuStatus_NO_DUPLICATE_NEEDED");
                    continueProcessing = true;
                } else {
                    log.debug("TmuDuplicateEx returned error code: " + returnValue + " - will continue with next source.");
                    continue;
                }
            }
            
            // The dedicated exception is thrown only when every source was blocked by the filter.
            // A mix of blocked and failed sources ends in the generic exception below.
            if (filteredCount == srcInfos.size()){
            	log.error("You cannot download new client plug-ins at this time. You first need to upgrade your Intrusion Defence Firewall server plug-in before you can upgrade any client plug-ins.");
            	throw new ActiveUpdateAllSourceFilteredException("All update-sources are filtered by VersionFilter.");
            }else if (!continueProcessing) {
                // returnValue holds the code of the last source actually tried.
                throw new Exception("TmuDuplicateEx returned error code: " + returnValue);
            }
            
        } finally {
        	log.debug("Releasing the context...");
            // The context is released only if it was created. The loader is always finalised,
            // since init succeeded before the try.
            if (updateContext != 0) { AU.TmuReleaseContext(updateContext); }
            
            log.debug("Calling final...");
            AU.TmuLoaderFinal();
        }
	}
	
    /**
     * Get the Source info objects.  If it is installed, it will reflect the multiple update source settings, otherwise, it will use the defaultSource as the single update source.
     * 
     * @param defaultSource string that contains the default / attempt to load source.
     * @return List of SourceInfo objects to be used to do AU.
     */
    private static List<AU.SourceInfo> getAUSources(String defaultSource) {
        List<AU.SourceInfo> sourceInfos = new ArrayList<AU.SourceInfo>();
        String source;
        String allSourcesString;
    	List<String> sourcesStrings = new ArrayList<String>();
    	
        try {
            // The setting is a comma-separated list. The -1 limit keeps empty entries, so "a,,b"
            // yields three sources, one of them empty.
            allSourcesString = SrvSDK.getOSCESetting(SrvSDK.OSST_AUSERVER_CONNECTION_ALL);
            log.debug("All sources loaded.");
            String[] allSources = allSourcesString.split("[,]", -1);
            for (String loopSourceString : allSources) {
            	sourcesStrings.add(loopSourceString);
            }
        } catch (Exception e) {
            log.debug("Caught exception attempting to get OSST_AUSERVER_CONNECTION_ALL, this is expected on unsupported platforms.", e);
        }
        
        // The single-source setting is consulted only when the list setting could not be read,
        // because a successful split always yields at least one entry.
        if (sourcesStrings.size() == 0) {
	        try {
	            source = SrvSDK.getOSCESetting(SrvSDK.OSST_AUSERVER_CONNECTION);
	            log.debug("Single source loaded.");
	            sourcesStrings.add(source);
	        } catch (Exception e) {
	            log.debug("Caught exception attempting to get OSST_AUSERVER_CONNECTION sources.", e);
	        }
        }
        
        if (sourcesStrings.size() == 0) {
            log.debug("Couldn't load any sources, using default source: " + defaultSource);
            sourceInfos.add(new AU.SourceInfo(defaultSource));
            return sourceInfos;
        }
        
        String proxyInfo = null;
        
        try {
            proxyInfo = SrvSDK.getOSCESetting(SrvSDK.OSST_PROXY_SETTING);
            log.debug("Loaded proxyInfo.");
        } catch (Exception e) {
            log.debug("Could not load proxy info.", e);
        }
        
        boolean first = true;
        
        for (String loopSourceString : sourcesStrings) {
            // Each SourceInfo starts from defaultSource, then gets its source overwritten.
            AU.SourceInfo srcInfo = new AU.SourceInfo(defaultSource);
            
            log.debug("Parsing auInfo.");
            String[] auParts = loopSourceString.split("[;]", -1);
            
            // the first entry carries a leading field before the source
            int indexModifier = (first == true) ? 1 : 0;
            first = false;
            
            srcInfo.setSource(auParts[indexModifier + 0]);
            if (auParts.length >= (indexModifier + 4)) {
                srcInfo.setUsername(auParts[indexModifier + 2]);
                srcInfo.setPassword(auParts[indexModifier + 3]);
            }

           if (proxyInfo != null) {
                log.debug("Applying proxyInfo.");
                // Proxy fields: [0] holds a flag at character 2 ('1' enables the proxy), [2] is
                // the host, [3] the port (empty means 0), [4] the username and [5] the password.
                // The port is parsed before the flag is checked.
                String[] proxyValues = proxyInfo.split("[;]", -1);
                int proxyPort = proxyValues[3].length() > 0 ? Integer.parseInt(proxyValues[3]) : 0;
                boolean useProxy = proxyValues[0].charAt(2) == '1';
                
                if (useProxy) {
                    srcInfo.setUseProxy(true);
                    srcInfo.setProxy(proxyValues[2]);
                    srcInfo.setProxy_username(proxyValues[4]);
                    srcInfo.setProxy_password(proxyValues[5]);
                    srcInfo.setProxy_port(proxyPort);
                }
            }    
            
            sourceInfos.add(srcInfo);
        }
        
        return sourceInfos;
    }
    
    
    /**
     * Acquire a lock (with a maximum number of retries and a time out period).
     * Execute an active update job to mirror and download the client package files into our directory.
     * 
     * Release the lock when done.
     * @throws Exception Thrown if there is an error communicating with AU.
     */
    public static void downloadClientPackage(final String destinationFolder) throws Exception {
    	
        // The license check comes first, so an expired license records no check time and never
        // touches the lock.
        if (PluginLicenseUtilities.isPastExpiryAndGrace()) {
            log.warn("Unable to continue license is expired and past grace");
            throw new Exception("ActiveUpdateUtilities.downloadClientPackage cannot execute - Product license has expired (both the expiry date and the grace period have passed.");
        }
    	log.debug("download client package to: " + destinationFolder);
    	// The check time is stored in epoch milliseconds before the lock is tried, so it is
    	// recorded even when the download then fails.
    	Globals.getContext().setDatabaseProperty("clientPlugin.lastTimeCheckedForClientPlugin", String.valueOf(new Date().getTime()));

    	String defaultSource = "http://activeupdate.example/activeupdate";
    	String activeUpdateLibraryPath = Globals.getOfficeScanPath().getAbsolutePath() + File.separator + "Admin";
    	int languageID = Globals.getActiveUpdateLanguageID();
    	
    	try {
        	// 0 = lock acquired, 1 = time-out, 2 = failed
        	int ret = 2;
        	int retryCount = 0;
        	
        	// The post-increment allows exactly MAX_RETRY_COUNT tries. The loop ends as soon as a
        	// try returns 0, and the 1 s sleep follows every try, including the successful one.
        	while (ret != 0 && retryCount++ < ActiveUpdateUtilities.MAX_RETRY_COUNT_ACQUIRE_OSCE_UPDATE_LOCK) {      		
            	ret = SrvSDK.acquireOSCEUpdateLock();
            	Thread.sleep(ActiveUpdateUtilities.MAX_SLEEP_TIME_BETWEEN_RETRY);
            	if (ret == 1) {
            		log.warn("Time-out to get OSCE update Lock");
            		//continue to retry
            	}
            	else if (ret == 2) {
            		// Status 2 aborts without retrying. Only time-outs are retried.
            		throw new Exception("ActiveUpdateUtilities.downloadClientPackage cannot execute - Failed to acquire lock.");
            	}
        	}
        	
        	// A nonzero status here means every try timed out.
        	if (ret != 0) {
        		log.error("Unable to get OSCE update lock. " + ret);
            	throw new Exception("ActiveUpdateUtilities.downloadClientPackage cannot execute - can't acquire lock after retry.");
        	}
        	
        	// do min and max version check to client components.
        	VersionFilter filterObj = new VersionFilter("1.5", "1.3") {
        		@Override 
        		public boolean accept(int[] maxV, int[] minV, int[] current){
    				boolean bAccepted = false;
    				try{
    					bAccepted = VersionFilter.isGreaterOrEqualTo(maxV, current, VERSION_NUMBER_COMPARED);
    					// if we accept this, make sure that it is >= min.
    					bAccepted = bAccepted && VersionFilter.isGreaterOrEqualTo(current, minV, VERSION_NUMBER_COMPARED);
    				}catch (Exception ex){
    					// Reached when either version has fewer than VERSION_NUMBER_COMPARED
    					// parts. Such a version is rejected.
    					log.error("unable to compare version.");
    					bAccepted = false;
					}
    				return bAccepted;
    			}
    		};
    		
    		try{
    		// These try blocks have no catch, so an exception from one duplicate skips the
    		// remaining ones and leaves through the outer finally.
    		duplicate(1, 527, 1,
	                defaultSource, destinationFolder, activeUpdateLibraryPath,
	                languageID, filterObj);
    		}finally{
    			log.warn("Failed to duplicate 32bit client-plugin");
    		}
    		
    		try{
            duplicate(1, 528, 5889,
                    defaultSource, destinationFolder, activeUpdateLibraryPath,
                    languageID, filterObj);
    		}finally{
    			log.warn("Failed to duplicate 64bit client-plugin");
    		}
    		
    		try{
            duplicate(1, 190, 1,
                    defaultSource, destinationFolder, activeUpdateLibraryPath,
                    languageID, filterObj);
    		}finally{
    			log.warn("Failed to duplicate 32/64bit client-plugin");
    		}
    		
    		// note: don't catch exception here- let them propagate out so they can be recorded
        	
    	}
    	finally {
    		// The lock is released on every exit from the outer try.
    		SrvSDK.releaseOSCEUpdateLock();        	
		}
    }
    
    /**
     * Null method.
     * @param path to set.
     */
    private static void UpdatePackagePath(String path){
    }
    
    /**
     * Runs a duplicate from the default source, passing each fetched file path to UpdatePackagePath.
     * 
     * @param klass
     * @param id
     * @param platformID
     * @param defaultSource
     * @param destinationFolder
     * @param activeUpdateLibraryPath
     * @param languageID
     */
    public static void updatePathInfo(final int klass, final int id, final int platformID, final String defaultSource, 
            final String destinationFolder, final String activeUpdateLibraryPath, final int languageID){
    	
    	long updateContext = 0;
    	// Unlike duplicate, this method logs and swallows all errors, and it uses only
    	// defaultSource, with no proxy, credentials or version filter. Init is inside the try, so
    	// TmuLoaderFinal runs even when init fails.
    	try {
            log.debug("Init the TmuLoader with: " + activeUpdateLibraryPath);
            
            if (1 != AU.TmuLoaderInit(activeUpdateLibraryPath)) {
            	log.error("unable to load AU: " + activeUpdateLibraryPath);
                return;
            }
            
            log.debug("Create a context...");
            updateContext = AU.TmuCreateContext(0);
            
            if (updateContext == 0) {
                log.error("Context returned was NULL");
                return;
            }
            
            log.debug("Create an item...");
            AU.TmuItemInfo item = new AU.TmuItemInfo();
            item.setKlass(klass);
            item.setType(id);    
            item.setAction(0);
            item.setLanguage(languageID);
            item.setPlatform(platformID);
            item.setOrigin(new AU.TmuVersion(0,0));
            item.setResult(new AU.TmuVersion(2, 0));
            			
            AU.DestInfo destInfo = new AU.DestInfo(destinationFolder);
            item.setDestInfo(destInfo);
            
            log.debug("Destination: " + destInfo.getDestination());
            AU.TmuItemInfo[] items = { item };
            AU.SourceInfo srcInfo = new AU.SourceInfo(defaultSource);
            log.debug("Calling Update...");
    		// The status is only logged. Nothing is decided from it.
    		int returnValue = AU.TmuDuplicateEx(items, srcInfo, 0, new AU.TmuCallback() {
                public boolean callback(int cmd, long lParam, Object oParam) {
                    if (cmd == 12) {
                        if (oParam != null){
                        	// This passes the source path (getFrom), while duplicate passes the
                        	// destination path (getTo).
                        	String fullPath = ((AU.TmuCallback.GetFileInfo) oParam).getFrom();
                        	UpdatePackagePath(fullPath);
                        	
                        	// stop once a file other than server.ini is fetched
                        	if (fullPath.lastIndexOf("server.ini")==-1){
                        		return false;
                        	}
                        }
                    }
                    return true;
                }
            }, updateContext);
            
            log.debug("result from AU: " +returnValue);
    	}catch(Exception e){
    		log.error("failed on AU-side:" + activeUpdateLibraryPath + " " + destinationFolder + " " + defaultSource);
    		return;
    	}finally{
    		log.debug("Releasing the context...");
            if (updateContext != 0) { 
            	AU.TmuReleaseContext(updateContext); 
            }
            
            log.debug("Calling final...");
            AU.TmuLoaderFinal();
    	}
    }
   
}
