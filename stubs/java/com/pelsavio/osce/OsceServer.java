/* Stand-in for the OSCE server behind the SrvSDK natives: answers from a data file, logs the commands it would send. */
package com.pelsavio.osce;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.SrvSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static methods named like the SrvSDK natives; trendIdfJava.c forwards each native here.
 * The data file (manager property osce.dataFile) is a java.util.Properties file, re-read when it changes:
 * <pre>
 * setting.&lt;type&gt;    = text getOSCESetting(type) returns (missing: exception)
 * httpHeader.&lt;type&gt; = text getHTTPHeader(type) returns, lines separated by \r\n (missing: null)
 * login.&lt;loginID&gt;   = the active session ID of that login (hasLoginSessionExpired: 0 when it matches, else 1)
 * domain.&lt;n&gt;        = guid | name | parent guid (root: 00000000-0000-0000-0000-000000000000)
 * client.&lt;n&gt;        = guid | domain guid | name | ip:port | ipv6 (may be empty) | connectivity 1/2/3 | platform 0 (x86) / 1 (x64)
 * </pre>
 * Entries are enumerated in the numeric order of n. Closing a session appends one line to
 * &lt;datafile&gt;.commands.log beside the data file: kind platform=.. auid=.. clients=.. payload=(hex).
 */
public class OsceServer
{
	private static final Log log = LogFactory.getLog(OsceServer.class);

	/** Result codes besides SrvSDK.SRVSDK_SUCCESS */
	private static final int ERROR_NOT_FOUND = 2;
	private static final int ERROR_INVALID_HANDLE = 3;

	private static final AtomicLong lastHandle = new AtomicLong();
	private static final Map<Long, Session> sessions = new HashMap<Long, Session>();
	private static boolean updateLockHeld = false;

	private static File dataFile;
	private static long dataModified;
	private static long dataLength;
	private static Data data;

	private record Client(String guid, String domain, String name, String ipv4, String ipv6, int connectivity, int platform)
	{
	}

	private record Domain(String guid, String name, String parent)
	{
	}

	private static final class Data
	{
		final Properties props = new Properties();
		final List<Domain> domains = new ArrayList<Domain>();
		final List<Client> clients = new ArrayList<Client>();
		final Map<String, Client> clientsByGuid = new HashMap<String, Client>();
	}

	private static final class Session
	{
		final String kind;
		final byte[] payload;
		final Set<String> clients = new LinkedHashSet<String>();
		Integer auid;

		Session(String kind, byte[] payload)
		{
			this.kind = kind;
			this.payload = payload;
		}
	}

	private static synchronized File getDataFile()
	{
		String name = ManagerGlobals.getProperty("osce.dataFile", null);
		if (name == null || name.length() == 0)
		{
			throw new IllegalStateException("Manager property osce.dataFile is not set");
		}
		return new File(name);
	}

	/**
	 * The current data, read again when the file's modification time or length has changed.
	 */
	private static synchronized Data data()
	{
		File f = getDataFile();
		if (!f.isFile())
		{
			throw new IllegalStateException("OSCE data file not found: " + f.getAbsolutePath());
		}
		if (data == null || !f.equals(dataFile) || f.lastModified() != dataModified || f.length() != dataLength)
		{
			dataModified = f.lastModified();
			dataLength = f.length();
			data = load(f);
			dataFile = f;
			log.info("Loaded OSCE data file " + f.getPath() + ": " + data.domains.size() + " domains, " + data.clients.size() + " clients");
		}
		return data;
	}

	private static Data load(File f)
	{
		Data d = new Data();
		try (InputStream in = new FileInputStream(f))
		{
			d.props.load(in);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Unable to read OSCE data file " + f.getPath(), e);
		}
		for (Map.Entry<Integer, String> e : numbered(d.props, "domain.").entrySet())
		{
			String[] v = fields(e.getValue(), 3, "domain." + e.getKey());
			d.domains.add(new Domain(v[0], v[1], v[2]));
		}
		for (Map.Entry<Integer, String> e : numbered(d.props, "client.").entrySet())
		{
			String key = "client." + e.getKey();
			String[] v = fields(e.getValue(), 7, key);
			Client c;
			try
			{
				c = new Client(v[0], v[1], v[2], v[3], v[4].length() == 0 ? null : v[4], Integer.parseInt(v[5]), Integer.parseInt(v[6]));
			}
			catch (NumberFormatException ex)
			{
				throw new IllegalStateException("Bad connectivity or platform in " + key + ": " + e.getValue());
			}
			d.clients.add(c);
			d.clientsByGuid.put(c.guid(), c);
		}
		return d;
	}

	private static TreeMap<Integer, String> numbered(Properties p, String prefix)
	{
		TreeMap<Integer, String> m = new TreeMap<Integer, String>();
		for (String k : p.stringPropertyNames())
		{
			if (k.startsWith(prefix))
			{
				try
				{
					m.put(Integer.valueOf(k.substring(prefix.length())), p.getProperty(k));
				}
				catch (NumberFormatException e)
				{
					throw new IllegalStateException("Bad key in OSCE data file: " + k);
				}
			}
		}
		return m;
	}

	private static String[] fields(String value, int count, String key)
	{
		String[] v = value.split("\\|", -1);
		if (v.length != count)
		{
			throw new IllegalStateException(key + " needs " + count + " fields separated by '|': " + value);
		}
		for (int i = 0; i < v.length; i++)
		{
			v[i] = v[i].trim();
		}
		return v;
	}

	public static String getOSCESetting(int type) throws Exception
	{
		String s = data().props.getProperty("setting." + type);
		if (s == null)
		{
			throw new Exception("OSCE setting " + type + " is not available");
		}
		return s;
	}

	public static int hasLoginSessionExpired(String loginID, String sessionID, boolean force) throws Exception
	{
		String active = data().props.getProperty("login." + loginID);
		return active != null && active.equals(sessionID) ? 0 : 1;
	}

	public static int getOSCEDomains(SrvSDK.DomainDataCallBack callback) throws Exception
	{
		for (Domain d : data().domains)
		{
			if (!callback.add(d.guid(), d.name()))
			{
				break;
			}
		}
		return SrvSDK.SRVSDK_SUCCESS;
	}

	public static int getOSCEDomainsM(SrvSDK.DomainMDataCallBack callback) throws Exception
	{
		for (Domain d : data().domains)
		{
			if (!callback.add(d.guid(), d.name(), d.parent()))
			{
				break;
			}
		}
		return SrvSDK.SRVSDK_SUCCESS;
	}

	public static int getOSCEClients(SrvSDK.ClientDataCallBack callback, String domainID) throws Exception
	{
		Data d = data();
		boolean known = false;
		for (Domain domain : d.domains)
		{
			known |= domain.guid().equals(domainID);
		}
		if (!known)
		{
			return ERROR_NOT_FOUND;
		}
		for (Client c : d.clients)
		{
			if (c.domain().equals(domainID) && !callback.add(c.guid(), c.name(), c.ipv4(), c.ipv6(), c.connectivity()))
			{
				break;
			}
		}
		return SrvSDK.SRVSDK_SUCCESS;
	}

	public static String getHTTPHeader(int headerType)
	{
		return data().props.getProperty("httpHeader." + headerType);
	}

	public static long createDeployingSession(String AoSID)
	{
		return AoSID == null || AoSID.length() == 0 ? 0L : open(new Session("deploy", new byte[0]));
	}

	public static int addClientInDeployingSession(long deployingSessionHandle, String ClientGUID)
	{
		return addClient(deployingSessionHandle, "deploy", ClientGUID);
	}

	public static int replaceClientAUIDForDeployingSession(long deployingSessionHandle, int auid) throws Exception
	{
		synchronized (sessions)
		{
			Session s = sessions.get(deployingSessionHandle);
			if (s == null || !s.kind.equals("deploy"))
			{
				return ERROR_INVALID_HANDLE;
			}
			s.auid = auid;
			return SrvSDK.SRVSDK_SUCCESS;
		}
	}

	public static int closeDeployingSessionAndSendCommand(long deployingSessionHandle)
	{
		return close(deployingSessionHandle, "deploy", "all");
	}

	public static int closeDeployingSessionAndSendCommandByPlatform(long deployingSessionHandle, int platform)
	{
		return close(deployingSessionHandle, "deploy", String.valueOf(platform));
	}

	public static Map<Integer, String[]> separateClientGroupsByPlatform(String[] clientGUIDs) throws Exception
	{
		Data d = data();
		TreeMap<Integer, List<String>> groups = new TreeMap<Integer, List<String>>();
		for (String guid : clientGUIDs)
		{
			Client c = d.clientsByGuid.get(guid);
			if (c != null)
			{
				groups.computeIfAbsent(c.platform(), k -> new ArrayList<String>()).add(guid);
			}
		}
		Map<Integer, String[]> result = new TreeMap<Integer, String[]>();
		for (Map.Entry<Integer, List<String>> e : groups.entrySet())
		{
			result.put(e.getKey(), e.getValue().toArray(new String[0]));
		}
		return result;
	}

	public static long createNotificationSession(String AoSID, byte[] UserData, long DownloadByteCount) throws Exception
	{
		return AoSID == null || AoSID.length() == 0 ? 0L : open(new Session("notify", UserData == null ? new byte[0] : UserData.clone()));
	}

	public static int addClientInNotificationSession(long notificationSessionHandle, String ClientGUID)
	{
		return addClient(notificationSessionHandle, "notify", ClientGUID);
	}

	public static int closeNotificationSessionAndSendCommand(long notificationSessionHandle)
	{
		return close(notificationSessionHandle, "notify", "all");
	}

	public static synchronized int acquireOSCEUpdateLock() throws Exception
	{
		if (updateLockHeld)
		{
			return 1;
		}
		updateLockHeld = true;
		return 0;
	}

	public static synchronized int releaseOSCEUpdateLock() throws Exception
	{
		if (!updateLockHeld)
		{
			return 1;
		}
		updateLockHeld = false;
		return 0;
	}

	private static long open(Session s)
	{
		long h = lastHandle.incrementAndGet();
		synchronized (sessions)
		{
			sessions.put(h, s);
		}
		return h;
	}

	private static int addClient(long handle, String kind, String guid)
	{
		boolean known = data().clientsByGuid.containsKey(guid);
		synchronized (sessions)
		{
			Session s = sessions.get(handle);
			if (s == null || !s.kind.equals(kind))
			{
				return ERROR_INVALID_HANDLE;
			}
			if (!known)
			{
				return ERROR_NOT_FOUND;
			}
			s.clients.add(guid);
			return SrvSDK.SRVSDK_SUCCESS;
		}
	}

	private static int close(long handle, String kind, String platform)
	{
		Session s;
		synchronized (sessions)
		{
			s = sessions.get(handle);
			if (s == null || !s.kind.equals(kind))
			{
				return ERROR_INVALID_HANDLE;
			}
			sessions.remove(handle);
		}
		StringBuilder line = new StringBuilder(kind);
		line.append(" platform=").append(platform);
		line.append(" auid=").append(s.auid == null ? "-" : s.auid.toString());
		line.append(" clients=").append(String.join(",", s.clients));
		line.append(" payload=");
		for (byte b : s.payload)
		{
			line.append(String.format("%02x", b & 0xff));
		}
		appendCommand(line.toString());
		return SrvSDK.SRVSDK_SUCCESS;
	}

	private static synchronized void appendCommand(String line)
	{
		File f = getDataFile().getAbsoluteFile();
		File logFile = new File(f.getParentFile(), f.getName() + ".commands.log");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8))
		{
			w.write(line + "\n");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Unable to write " + logFile.getPath(), e);
		}
		log.info("OSCE command sent: " + line);
	}
}
