/* Stand-in for the manager's resource manager: java.util.ResourceBundle lookups, optionally through a factory's bundle list. */
package com.dranotix.commoncore.resources;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceManager
{
	private static final Map<String, ResourceManager> instances = new ConcurrentHashMap<String, ResourceManager>();
	private static volatile ResourceManagerFactory factory;

	private final Locale locale;
	private final String baseName;

	private ResourceManager(Locale locale, String baseName)
	{
		this.locale = locale;
		this.baseName = baseName;
	}

	public static ResourceManager getInstance(Locale locale, String baseName)
	{
		final Locale l = (locale == null) ? Locale.US : locale;
		return instances.computeIfAbsent(l.toString() + "|" + baseName, k -> new ResourceManager(l, baseName));
	}

	public static void setFactory(ResourceManagerFactory f)
	{
		factory = f;
	}

	/** The value for key, or "" when no bundle has it (callers treat an empty value as not set). */
	public String getString(String key)
	{
		String value = getString(key, false);
		return (value == null) ? "" : value;
	}

	/** The value for key, or null when no bundle has it (the flag is not used). */
	public String getString(String key, boolean b)
	{
		ResourceManagerFactory f = factory;
		List<String> names = (f == null) ? Collections.singletonList(baseName) : f.getBundleNames(baseName);
		for (String name : names)
		{
			ResourceBundle bundle;
			try
			{
				bundle = ResourceBundle.getBundle(name, locale, getLoader(),
						ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			}
			catch (MissingResourceException e)
			{
				continue;
			}
			if (bundle.containsKey(key))
			{
				return bundle.getString(key);
			}
		}
		return null;
	}

	public String format(String key, Object[] args)
	{
		return new MessageFormat(getString(key), locale).format(args);
	}

	private static ClassLoader getLoader()
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return (loader == null) ? ResourceManager.class.getClassLoader() : loader;
	}
}
