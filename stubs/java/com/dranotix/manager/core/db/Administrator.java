/* Stand-in for the manager's persistent class Administrator (table administrators). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

import java.util.Date;

public class Administrator extends PersistentObject
{
	/** Theme path used when no administrator is signed in. */
	public static String THEME_PATH_NO_USER = "theme/default/";

	public Administrator()
	{
		super("administrators", "AdministratorID");
	}

	public void setUsername(String username)
	{
		setProperty("Username", username);
	}

	public void setName(String name)
	{
		setProperty("Name", name);
	}

	public void setDescription(String description)
	{
		setProperty("Description", description);
	}

	/** The MD5-crypt string of the password. */
	public void setPassword(String crypt)
	{
		setProperty("Password", crypt);
	}

	public void setLastPasswordChange(Date d)
	{
		setProperty("LastPasswordChange", d);
	}

	public boolean getPasswordNeverExpires()
	{
		return getBoolean("PasswordNeverExpires");
	}

	public void setPasswordNeverExpires(boolean b)
	{
		setProperty("PasswordNeverExpires", b);
	}

	public String getLanguage()
	{
		return getPropertyAsString("Language");
	}

	public void setLanguage(String language)
	{
		setProperty("Language", language);
	}

	public String getCountry()
	{
		return getPropertyAsString("Country");
	}

	public void setCountry(String country)
	{
		setProperty("Country", country);
	}

	public String getThemePath()
	{
		return getPropertyAsString("ThemePath");
	}

	public void setThemePath(String path)
	{
		setProperty("ThemePath", path);
	}

	public void setAdministratorRoleID(Integer id)
	{
		setProperty("AdministratorRoleID", id);
	}

	public void setActive(boolean b)
	{
		setProperty("Active", b);
	}
}
