/*
 * Manual JUnit 3 checks that drive the native SDK and registry bindings against a live local
 * server, after loading the native library from a path under the working directory. Several tests
 * nest local callback classes: a domain callback asks for each domain's clients, and a client
 * callback prints the client or adds it to a session. The session tests follow the create, add
 * clients, close-and-send order. Several tests only print results, so they fail only if a call
 * throws.
 */
package com.pelsavio.test;

import com.pelsavio.IDF;
import com.pelsavio.Registry;
import com.pelsavio.SrvSDK;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * These unit tests are designed to be run manually on a local OfficeScan installation.
 * Each test has very specific data it expects for the OfficeScan server and is not designed to be run in
 * an automated fashion.
 * 
 */
public class TestAPIs extends TestCase {
	
	static {
		// System.load needs an absolute path, so user.dir is prepended. On Windows this yields
		// <user.dir>/com/pelsavio/Release/trendJava.dll, so tests must start from the directory
		// above com.
		System.load(System.mapLibraryName(System.getProperty("user.dir") +
				"/com/pelsavio/Release/trendJava")); 
	}

	/**
	 * JUnit 3 passes the test method name here.
	 */
	public TestAPIs(String arg0) {
		super(arg0);	
	}
	
	/**
	 * Lists every domain and, from inside each domain callback, every client in that domain; only
	 * the domain listing's result code is asserted, and the per-domain client result is ignored.
	 */
	public void testGetOSCEDomains() throws Exception {
		class MyDomainCallback implements SrvSDK.DomainDataCallBack {
			class MyClientCallback implements SrvSDK.ClientDataCallBack {
				public boolean add(String client_guid, String client_name, String client_ip_v4, String client_ip_v6,
						int client_connectivity) throws Exception {
					System.out.println("Client name is '" + client_name + "' with GUID '" + client_guid + "'" +
							", IP '" + client_ip_v4 + "'" +
							", connectivity '" + client_connectivity + "'");
					if( client_ip_v6==null ) {
						System.out.println("IPV6 is null");
					}
					return true;
				}
			}
			public boolean add(String guid, String name) throws Exception {
				System.out.println("Getting clients for domain '" + name + "' with GUID " + guid + "'");
				SrvSDK.getOSCEClients(new MyClientCallback(), guid);
				return true;
			}
		}
		
		assertEquals(SrvSDK.SRVSDK_SUCCESS, SrvSDK.getOSCEDomains(new MyDomainCallback()));
	}

	public void testDeployToAllClients() throws Exception {
		// Declared final so the local callback classes below can capture it.
		final long deployingSessionHandle = SrvSDK.createDeployingSession(IDF.AoSID);
		assertTrue(deployingSessionHandle != 0);
		
		class DomainCallback implements SrvSDK.DomainDataCallBack {
			public boolean add(String guid, String name) throws Exception {
				class ClientCallback implements SrvSDK.ClientDataCallBack {
					public boolean add(String guid, String name, String ipv4, String ipv6,
							int connectivity) throws Exception {
						// An assertion failure here is thrown out of add, which declares throws
						// Exception.
						Assert.assertEquals(SrvSDK.SRVSDK_SUCCESS, SrvSDK.addClientInDeployingSession(deployingSessionHandle, guid));
						return true;
					}
				}
				
				SrvSDK.getOSCEClients(new ClientCallback(), guid);
				return true;
			}
		}
		
		// This result code is not checked; only the closing call below is asserted.
		SrvSDK.getOSCEDomains(new DomainCallback());
		
		// Closing the session sends the deploy command to every client added above.
		assertEquals(SrvSDK.SRVSDK_SUCCESS, SrvSDK.closeDeployingSessionAndSendCommand(deployingSessionHandle));
	}
	
	public void testUndeployToAllClients() throws Exception {
		// One-byte payload holding the undeploy command code; the download byte count passed below
		// is 0.
		byte[] payload = new byte[1];
		payload[0] = IDF.IDF_CLIENT_CMD_UNDEPLOY;
		
		final long notificationSessionHandle = SrvSDK.createNotificationSession(IDF.AoSID,	payload, 0);
		assertTrue(notificationSessionHandle != 0);
		
		class DomainCallback implements SrvSDK.DomainDataCallBack {
			public boolean add(String guid, String name) throws Exception {
				class ClientCallback implements SrvSDK.ClientDataCallBack {
					public boolean add(String guid, String name, String ipv4, String ipv6,
							int connectivity) throws Exception {
						Assert.assertEquals(SrvSDK.SRVSDK_SUCCESS, SrvSDK.addClientInNotificationSession(notificationSessionHandle, guid));
						return true;
					}
				}
				
				SrvSDK.getOSCEClients(new ClientCallback(), guid);
				return true;
			}
		}
		
		SrvSDK.getOSCEDomains(new DomainCallback());
		
		assertEquals(SrvSDK.SRVSDK_SUCCESS, SrvSDK.closeNotificationSessionAndSendCommand(notificationSessionHandle));
	}
	
	/**
	 * Passes whether or not cookies are present; output is printed only when non-null.
	 */
	public void testGetHTTPCookies() throws Exception {
		String sCookies = SrvSDK.getHTTPCookies();
		if (sCookies != null) {
			System.out.println(sCookies);		
		}
	}
	
	public void testHasLoginSessionExpired() throws Exception {
		// Fixed login and session IDs; the result is only printed, never asserted.
		int nRet = SrvSDK.hasLoginSessionExpired("14580", "213603006623532", false);
		System.out.println("hasLoginSessionExpired() returns " + nRet);
	}

	/**
	 * Each case calls fail inside its try; AssertionFailedError is not a RuntimeException, so none
	 * of the catch blocks swallow a fail.
	 */
	public void testRegistryErrorHandling() throws Exception {
		try {
			// HKEY_LOCAL_MACHINE = -2147483646
			Registry.getStringValue(-2147483646, null, null);
			fail("Registry.getStringValue should have thrown an IllegalArgumentException exception.");
		} catch (IllegalArgumentException e) {
			// A null subkey must be rejected with a message starting with "subkey".
			assertTrue("Exception should mention subkey", e.getMessage().startsWith("subkey"));
		}
		
		// ERROR_INVALID_HANDLE (6)
		try {
			// -1 is a bad key handle
			Registry.getStringValue(-1, "", null);
			fail("Registry.getStringValue should have thrown a RuntimeException exception.");
		} catch (RuntimeException e) {
			assertTrue("Exception should mention Windows error 6", e.getMessage().startsWith("Windows error 6"));
		}
		
		// ERROR_FILE_NOT_FOUND (2)
		try {
			// HKEY_CURRENT_USER = -2147483647
			Registry.getStringValue(-2147483647, "Key that is not there", null);
			fail("Registry.getStringValue should have thrown a RuntimeException exception.");
		} catch (RuntimeException e) {
			assertTrue("Exception should mention Windows error 2", e.getMessage().startsWith("Windows error 2"));
		}
		
		// ERROR_UNSUPPORTED_TYPE (1630)
		try {
			// HKEY_LOCAL_MACHINE = -2147483646
			Registry.getStringValue(-2147483646, "SYSTEM\\CurrentControlSet\\Services\\Tcpip", "Start");
			fail("Registry.getStringValue should have thrown a RuntimeException exception.");
		} catch (RuntimeException e) {
			// Trace is printed before the message check so the actual error is visible if the
			// assertion fails.
			e.printStackTrace(System.out);
			assertTrue("Exception should mention Windows error 1630", e.getMessage().startsWith("Windows error 1630"));
		}
	}
	
	/**
	 * No assertions: passes as long as both lookups return without throwing.
	 */
	public void testRegistrySuccess() throws Exception {
		// HKEY_LOCAL_MACHINE = -2147483646
		System.out.println("ProgramFiles is " + Registry.getStringValue(-2147483646, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion", "ProgramFilesDir"));
		System.out.println("Installation Sources is " + Registry.getStringValue(-2147483646, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Setup", "Installation Sources"));
	}
}
