/* Stand-in for the ActiveUpdate library: duplicates components from a local source folder described by its server.ini. */
package com.pelsavio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A source is a {@code file:} URL (relative ones resolve against the working directory) or a folder path
 * holding a {@code server.ini} (java.util.Properties). For each component:
 * <pre>
 * &lt;klass&gt;.&lt;type&gt;.&lt;platform&gt;.&lt;language&gt;.files   = relative/path/a.zip, relative/path/b.zip
 * &lt;klass&gt;.&lt;type&gt;.&lt;platform&gt;.&lt;language&gt;.version = 1.5.0.1200
 * </pre>
 * (decimal numbers; {@code <klass>.<type>.<platform>.files/.version} is the fallback for any language).
 * Other source kinds (http: etc.) are unreachable from this machine.
 */
public class AU
{
	private static final Log log = LogFactory.getLog(AU.class);

	private static final int TmuStatus_SUCCESS = 0;
	private static final int TmuStatus_INVALID_ARGUMENT = 2;
	private static final int TmuStatus_SOURCE_UNREACHABLE = 3;
	private static final int TmuStatus_COMPONENT_NOT_FOUND = 4;
	private static final int TmuStatus_CANCELLED = 5;
	private static final int TmuStatus_NO_DUPLICATE_NEEDED = 6;

	private static final int CMD_FILE_DUPLICATED = 12;
	private static final int CMD_UPDATE_INFO = 13;
	private static final String SERVER_INI = "server.ini";

	private static final AtomicLong lastContext = new AtomicLong();

	public abstract static class TmuCallback
	{
		public abstract boolean callback(int cmd, long lParam, Object oParam);

		public static class GetFileInfo
		{
			private final String from;
			private final String to;

			public GetFileInfo(String from, String to)
			{
				this.from = from;
				this.to = to;
			}

			public String getFrom()
			{
				return from;
			}

			public String getTo()
			{
				return to;
			}
		}
	}

	public static class TmuVersion
	{
		/** the version's numbers, most significant first */
		public int[] version;

		public TmuVersion(int major, int minor)
		{
			version = new int[] { major, minor };
		}
	}

	public static class DestInfo
	{
		private final String destination;

		public DestInfo(String destination)
		{
			this.destination = destination;
		}

		public String getDestination()
		{
			return destination;
		}
	}

	/** A source is a folder on this machine, so its credentials and proxy settings are not used. */
	public static class SourceInfo
	{
		private String source;

		public SourceInfo(String defaultSource)
		{
			source = defaultSource;
		}

		public String getSource()
		{
			return source;
		}

		public void setSource(String source)
		{
			this.source = source;
		}

		public void setUsername(String username)
		{
		}

		public void setPassword(String password)
		{
		}

		public void setUseProxy(boolean useProxy)
		{
		}

		public void setProxy(String proxy)
		{
		}

		public void setProxy_username(String proxyUsername)
		{
		}

		public void setProxy_password(String proxyPassword)
		{
		}

		public void setProxy_port(int proxyPort)
		{
		}
	}

	public static class TmuItemInfo
	{
		private int klass;
		private int type;
		private int platform;
		private int language;
		private TmuVersion result;
		private DestInfo destInfo;

		public void setKlass(int klass)
		{
			this.klass = klass;
		}

		public void setType(int type)
		{
			this.type = type;
		}

		public void setPlatform(int platform)
		{
			this.platform = platform;
		}

		public void setLanguage(int language)
		{
			this.language = language;
		}

		public void setAction(int action)
		{
		}

		public void setOrigin(TmuVersion origin)
		{
		}

		public void setResult(TmuVersion result)
		{
			this.result = result;
		}

		public void setDestInfo(DestInfo destInfo)
		{
			this.destInfo = destInfo;
		}

		public TmuVersion getResult()
		{
			return result;
		}
	}

	/** A component as a server.ini describes it */
	private record Component(List<String> files, int[] version)
	{
	}

	public static int TmuLoaderInit(String activeUpdateLibraryPath)
	{
		return 1;
	}

	public static void TmuLoaderFinal()
	{
	}

	public static long TmuCreateContext(int flags)
	{
		return lastContext.incrementAndGet();
	}

	public static void TmuReleaseContext(long context)
	{
	}

	public static String TmuMakeVersionString(int[] version)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < version.length; i++)
		{
			sb.append(i == 0 ? "" : ".").append(version[i]);
		}
		return sb.toString();
	}

	/**
	 * Calls back command 13 with each item, its result version set to the source's version of the component.
	 */
	public static int TmuGetUpdateInfo(TmuItemInfo[] items, SourceInfo src, int flags, TmuCallback cb, long context) throws IOException
	{
		if (items == null || src == null || context == 0)
		{
			return TmuStatus_INVALID_ARGUMENT;
		}
		File source = sourceFolder(src.getSource());
		if (source == null)
		{
			return TmuStatus_SOURCE_UNREACHABLE;
		}
		Properties ini = load(new File(source, SERVER_INI));
		for (TmuItemInfo item : items)
		{
			Component c = component(ini, item);
			if (c == null)
			{
				return TmuStatus_COMPONENT_NOT_FOUND;
			}
			if (item.result == null)
			{
				item.result = new TmuVersion(0, 0);
			}
			item.result.version = c.version();
			if (cb != null && !cb.callback(CMD_UPDATE_INFO, 0, item))
			{
				break;
			}
		}
		return TmuStatus_SUCCESS;
	}

	/**
	 * Copies server.ini and then each item's files into the item's destination, calling back command 12 for
	 * each file copied. 6 when every destination already holds the source's version of its item.
	 */
	public static int TmuDuplicateEx(TmuItemInfo[] items, SourceInfo src, int flags, TmuCallback cb, long context) throws IOException
	{
		if (items == null || src == null || context == 0)
		{
			return TmuStatus_INVALID_ARGUMENT;
		}
		File source = sourceFolder(src.getSource());
		if (source == null)
		{
			log.debug("ActiveUpdate source unreachable: " + src.getSource());
			return TmuStatus_SOURCE_UNREACHABLE;
		}
		File sourceIni = new File(source, SERVER_INI);
		Properties ini = load(sourceIni);

		// destination folder -> the files to copy into it, server.ini first
		Map<File, List<String>> copies = new LinkedHashMap<File, List<String>>();
		boolean upToDate = true;
		for (TmuItemInfo item : items)
		{
			if (item.destInfo == null || item.destInfo.getDestination() == null)
			{
				return TmuStatus_INVALID_ARGUMENT;
			}
			Component c = component(ini, item);
			if (c == null)
			{
				log.debug("ActiveUpdate component not in " + sourceIni.getPath() + ": " + key(item, true));
				return TmuStatus_COMPONENT_NOT_FOUND;
			}
			for (String f : c.files())
			{
				if (!new File(source, f).isFile())
				{
					log.debug("ActiveUpdate file missing from the source: " + f);
					return TmuStatus_COMPONENT_NOT_FOUND;
				}
			}
			File dest = new File(item.destInfo.getDestination());
			upToDate &= isInstalled(source, dest, item, c);
			List<String> files = copies.computeIfAbsent(dest, k -> new ArrayList<String>(List.of(SERVER_INI)));
			files.addAll(c.files());
		}
		if (upToDate)
		{
			return TmuStatus_NO_DUPLICATE_NEEDED;
		}
		for (Map.Entry<File, List<String>> e : copies.entrySet())
		{
			for (String f : e.getValue())
			{
				File from = new File(source, f);
				File to = new File(e.getKey(), f);
				to.getAbsoluteFile().getParentFile().mkdirs();
				Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (cb != null && !cb.callback(CMD_FILE_DUPLICATED, to.length(), new TmuCallback.GetFileInfo(from.getPath(), to.getPath())))
				{
					return TmuStatus_CANCELLED;
				}
			}
		}
		return TmuStatus_SUCCESS;
	}

	/**
	 * The local folder a source names, or null when it is not a folder on this machine holding a server.ini.
	 */
	private static File sourceFolder(String source)
	{
		if (source == null)
		{
			return null;
		}
		File folder;
		if (source.regionMatches(true, 0, "file:", 0, 5))
		{
			folder = new File(URI.create(source.replace(" ", "%20")).getSchemeSpecificPart());
		}
		else if (source.matches("^[A-Za-z][A-Za-z0-9+.-]+:.*"))
		{
			return null;
		}
		else
		{
			folder = new File(source);
		}
		return new File(folder, SERVER_INI).isFile() ? folder : null;
	}

	private static Properties load(File ini) throws IOException
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(ini))
		{
			p.load(in);
		}
		return p;
	}

	private static String key(TmuItemInfo item, boolean withLanguage)
	{
		return item.klass + "." + item.type + "." + item.platform + (withLanguage ? "." + item.language : "");
	}

	private static Component component(Properties ini, TmuItemInfo item)
	{
		String k = key(item, true);
		if (ini.getProperty(k + ".files") == null)
		{
			k = key(item, false);
		}
		String files = ini.getProperty(k + ".files");
		String version = ini.getProperty(k + ".version");
		if (files == null || version == null)
		{
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (String f : files.split(","))
		{
			if (f.trim().length() > 0)
			{
				list.add(f.trim());
			}
		}
		String[] parts = version.trim().split("\\.");
		int[] v = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			v[i] = Integer.parseInt(parts[i]);
		}
		return new Component(list, v);
	}

	/**
	 * true when the destination's server.ini names the same version of the component and its files are the source's.
	 */
	private static boolean isInstalled(File source, File dest, TmuItemInfo item, Component c) throws IOException
	{
		File ini = new File(dest, SERVER_INI);
		if (!ini.isFile())
		{
			return false;
		}
		Component installed = component(load(ini), item);
		if (installed == null || !Arrays.equals(installed.version(), c.version()))
		{
			return false;
		}
		for (String f : c.files())
		{
			if (!new File(dest, f).isFile() || Files.mismatch(new File(dest, f).toPath(), new File(source, f).toPath()) != -1)
			{
				return false;
			}
		}
		return true;
	}
}
