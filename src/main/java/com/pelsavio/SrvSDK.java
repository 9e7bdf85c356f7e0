/*
 * Declares Java bindings to a native server library: reading settings and paths, checking login
 * sessions, listing domains and clients, sending commands to clients, and taking an update lock.
 * The listing methods push each record into a caller's callback object rather than returning a
 * collection. Command sending uses a handle: create a deploying or notification session, add
 * client GUIDs to it, then close it to send the command. The int constants select which setting,
 * path or client platform a call works on.
 */
package com.pelsavio;

import java.util.Map;

public class SrvSDK {
	/**
	 * Values for the type argument of getOSCESetting.
	 */
	public static final int OSST_PROXY_SETTING = 0;
	public static final int OSST_AC_AND_PROFILE = 1;
	public static final int OSST_SERVER_CONNECTION = 2;
	public static final int OSST_PROLUSERVER_URL = 3;
	public static final int OSST_AUSERVER_CONNECTION = 4;
	public static final int OSST_CLIENT_INFORMATION = 5;
	public static final int OSST_SESSION_SETTING = 6;
	public static final int OSST_AUSERVER_CONNECTION_ALL = 7;
	public static final int OSST_SMARTSCAN_SERVER_INFORMATION = 8;

	/**
	 * Values for the type argument of getPathInfo.
	 */
	public static final int AOS_SERVER_PACKAGE_SOURCE_PATH = 0;
	public static final int AOS_SERVER_PACKAGE_DEST_PATH = 1;
	public static final int AOS_CLIENT_PACKAGE_SOURCE_PATH = 2;
	public static final int AOS_OSCE_SERVER_INSTALLATION_PATH = 3;

	/**
	 * Values for the platform argument of closeDeployingSessionAndSendCommandByPlatform.
	 */
	public static final int AOS_CLIENT_PLATFORM_X86 = 0;
	public static final int AOS_CLIENT_PLATFORM_X64 = 1;

	/**
	 * The int-returning natives are compared against this value by the tests and DomainUtilities;
	 * any other result is treated as failure.
	 */
	public static final int SRVSDK_SUCCESS = 0;

	public static final String SRVSDK_utf8 = "UTF-8";

	/**
	 * Each constant carries a fixed code from 1 to 3, read back through getCode.
	 */
	public enum Connectivity {
		OSCEClient_ONLINE(1),
		OSCEClient_OFFLINE(2),
		OSCEClient_ROAMING(3);

	    private int code;

		private Connectivity(int c) {
	        code = c;
	    }

	    public int getCode() {
	        return code;
	    }
	}

	/**
	 * The listing natives call add once per client found; every implementation in this code
	 * returns true.
	 */
	public interface ClientDataCallBack {
		public boolean add(String guid, String name, String ipv4, String ipv6, int connectivity) throws Exception;
	}

	public interface DomainDataCallBack {
		public boolean add(String guid, String name) throws Exception;
	}

	/**
	 * Same as DomainDataCallBack but also passes the parent domain's GUID, which DomainUtilities
	 * uses to drop domains whose parent is absent.
	 */
	public interface DomainMDataCallBack {
		public boolean add(String guid, String name, String parent_guid) throws Exception;
	}
	public static native String getOSCESetting(int type) throws Exception;

	public static native String getPathInfo(int type, String pathSuffix) throws Exception;

	public static native int hasLoginSessionExpired(String loginID, String sessionID, boolean force) throws Exception;

	public static native int getOSCEDomains(SrvSDK.DomainDataCallBack callback) throws Exception;

	public static native int getOSCEDomainsM(SrvSDK.DomainMDataCallBack callback) throws Exception;

	public static native int getOSCEClients (SrvSDK.ClientDataCallBack callback, String domainID) throws Exception;

	private static native String getHTTPHeader(int headerType);

	/**
	 * Delegates to the private native header lookup; callers must handle a null result, as the
	 * test does.
	 */
	public static String getHTTPCookies() {
		return getHTTPHeader(OSST_PROXY_SETTING);
	}

	/**
	 * Returns a handle that addClientInDeployingSession and the close methods take; the tests
	 * treat 0 as failure to create a session.
	 */
	public static native long createDeployingSession(String AoSID);

	public static native int addClientInDeployingSession(long deployingSessionHandle, String ClientGUID);

	public static native int replaceClientAUIDForDeployingSession(long deployingSessionHandle, int AUID) throws Exception;

	public static native int closeDeployingSessionAndSendCommand(long deployingSessionHandle);

	public static native int closeDeployingSessionAndSendCommandByPlatform(long deployingSessionHandle, int platform);

	public static native Map<Integer, String[]> separateClientGroupsByPlatform(String[] clientGUIDs) throws Exception;

	public static native long createNotificationSession(String AoSID, byte[] UserData, long DownloadByteCount) throws Exception;

	/**
	 * Encodes the text as UTF-8 and calls the byte-array overload; a null userData throws
	 * NullPointerException before the native call.
	 */
	public static long createNotificationSession(String AoSID, String userData, long DownloadByteCount) throws Exception {
		byte[] userDataBytes = userData.getBytes(SRVSDK_utf8);
		return createNotificationSession(AoSID, userDataBytes, DownloadByteCount);
	}

	public static native int addClientInNotificationSession(long notificationSessionHandle, String ClientGUID);

	public static native int closeNotificationSessionAndSendCommand(long  notificationSessionHandle);

	public static native int acquireOSCEUpdateLock() throws Exception;

	public static native int releaseOSCEUpdateLock() throws Exception;

}
