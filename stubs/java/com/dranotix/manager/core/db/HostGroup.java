/* Stand-in for the manager's persistent class HostGroup (table hostgroups). */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.persistence1.PersistentObject;

import java.sql.Connection;
import java.sql.SQLException;

public class HostGroup extends PersistentObject
{
	public HostGroup()
	{
		super("hostgroups", "HostGroupID");
	}

	public Integer getHostGroupID()
	{
		return getInteger("HostGroupID");
	}

	public String getName()
	{
		return getPropertyAsString("Name");
	}

	public void setName(String name)
	{
		setProperty("Name", name);
	}

	public void setExternal(boolean b)
	{
		setProperty("Externally", b);
	}

	public String getExternalID()
	{
		return getPropertyAsString("ExternalID");
	}

	public void setExternalID(String id)
	{
		setProperty("ExternalID", id);
	}

	public void setParentHostGroupID(Integer id)
	{
		setProperty("ParentHostGroupID", id);
	}

	/** A group needs a name, and cannot be its own parent. */
	public void validate(Connection c) throws SQLException, ValidationException
	{
		String name = getName();
		if (name == null || name.trim().isEmpty())
		{
			throw new ValidationException("hostGroup.validation.nameRequired");
		}
		Integer parent = getInteger("ParentHostGroupID");
		if (parent != null && parent.equals(getHostGroupID()))
		{
			throw new ValidationException("hostGroup.validation.parentIsSelf");
		}
	}
}
