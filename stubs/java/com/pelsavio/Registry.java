/* Stand-in for the Windows registry bridge: string values from the properties file named by manager property registry.file. */
package com.pelsavio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import com.dranotix.manager.core.ManagerGlobals;

/**
 * The file is a UTF-8 properties file whose keys are {@code HKLM\<subkey>\<name>} or {@code HKCU\<subkey>\<name>}
 * (backslashes written as {@code \\} in the file, an empty name is the key's default value). A value written as
 * {@code dword:<n>} is a non-string value. Names are matched ignoring case, as Windows does.
 */
public class Registry
{
	private static final int HKEY_CURRENT_USER = 0x80000001;
	private static final int HKEY_LOCAL_MACHINE = 0x80000002;

	public static String getStringValue(int hKey, String subKey, String valueName)
	{
		if (subKey == null)
		{
			throw new IllegalArgumentException("subkey must not be null");
		}
		String hive;
		if (hKey == HKEY_LOCAL_MACHINE)
		{
			hive = "HKLM";
		}
		else if (hKey == HKEY_CURRENT_USER)
		{
			hive = "HKCU";
		}
		else
		{
			throw new RuntimeException("Windows error 6 (invalid handle) opening key " + hKey);
		}
		String path = subKey.isEmpty() ? hive : hive + "\\" + subKey;
		String keyPrefix = path.toLowerCase(Locale.ROOT) + "\\";
		String valueKey = keyPrefix + (valueName == null ? "" : valueName.toLowerCase(Locale.ROOT));

		boolean keyExists = subKey.isEmpty();
		String value = null;
		Properties values = load();
		for (String name : values.stringPropertyNames())
		{
			String lower = name.toLowerCase(Locale.ROOT);
			if (lower.startsWith(keyPrefix))
			{
				keyExists = true;
			}
			if (lower.equals(valueKey))
			{
				value = values.getProperty(name);
			}
		}
		if (!keyExists)
		{
			throw new RuntimeException("Windows error 2 (file not found) opening key " + path);
		}
		if (value == null)
		{
			throw new RuntimeException("Windows error 2 (file not found) reading value '" + valueName + "' of " + path);
		}
		if (value.startsWith("dword:"))
		{
			throw new RuntimeException("Windows error 1630 (unsupported type) reading value '" + valueName + "' of " + path
					+ ": not a string");
		}
		return value;
	}

	private static Properties load()
	{
		Properties p = new Properties();
		String fileName = ManagerGlobals.getProperty("registry.file", null);
		if (fileName == null || !new File(fileName).isFile())
		{
			return p;
		}
		try (Reader r = new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))
		{
			p.load(r);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return p;
	}
}
