/* Stand-in for the manager's persistent class Host (table hosts). */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.general.HostState;
import com.dranotix.persistence1.PersistentObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

public class Host extends PersistentObject
{
	public Host()
	{
		super("hosts", "HostID");
	}

	public Integer getHostID()
	{
		return getInteger("HostID");
	}

	public String getHostname()
	{
		return getPropertyAsString("Hostname");
	}

	public void setHostname(String hostname)
	{
		setProperty("Hostname", hostname);
	}

	public String getDisplayname()
	{
		return getPropertyAsString("Displayname");
	}

	public void setDisplayname(String name)
	{
		setProperty("Displayname", name);
	}

	public String getExternalID()
	{
		return getPropertyAsString("ExternalID");
	}

	public void setExternalID(String id)
	{
		setProperty("ExternalID", id);
	}

	public void setExternal(boolean b)
	{
		setProperty("Externally", b);
	}

	public Integer getHostGroupID()
	{
		return getInteger("HostGroupID");
	}

	public void setHostGroupID(Integer id)
	{
		setProperty("HostGroupID", id);
	}

	public void setSecurityProfileID(Integer id)
	{
		setProperty("SecurityProfileID", id);
	}

	public void setCreated(Date d)
	{
		setProperty("Created", d);
	}

	public void setLastModified(Date d)
	{
		setProperty("LastModified", d);
	}

	public void setAgentGUID(String guid)
	{
		setProperty("AgentGUID", guid);
	}

	public void setStateCode(int state)
	{
		setProperty("StateCode", state);
	}

	public void setAgentStateCode(int state)
	{
		setProperty("AgentStateCode", state);
	}

	public void setActivateAgent(boolean b)
	{
		setProperty("ActivateAgent", b);
	}

	public void setDeactivateAgent(boolean b)
	{
		setProperty("DeactivateAgent", b);
	}

	public void setRequiresUpdate(boolean b)
	{
		setProperty("RequiresUpdate", b);
	}

	public void setHostLevelConfiguration(boolean b)
	{
		setProperty("HostLevelConfiguration", b);
	}

	/** 0 when unset. */
	public int getAgentDeploymentState()
	{
		return getInt("AgentDeploymentState");
	}

	public void setAgentDeploymentState(int state)
	{
		setProperty("AgentDeploymentState", state);
	}

	/** 0 (ActiveHostError.Type.NEUTRAL) when unset. */
	public int getActiveErrorState()
	{
		return getInt("ActiveErrorState");
	}

	public byte[] getCertificate()
	{
		return getBytes("Certificate");
	}

	public String getAgentReportedHostType()
	{
		return getPropertyAsString("AgentReportedHostType");
	}

	public String getAgentReportedVersion()
	{
		return getPropertyAsString("AgentReportedVersion");
	}

	/** Back to the state of a host without an agent: no certificate or agent report, unmanaged. */
	public void setPropertiesToNew()
	{
		setProperty("Certificate", null);
		setProperty("AgentReportedVersion", null);
		setProperty("AgentReportedHostType", null);
		setStateCode(HostState.UNMANAGED.getState());
		setActivateAgent(false);
		setRequiresUpdate(false);
	}

	/** A host needs a hostname and a group. */
	public void validate(Connection c) throws SQLException, ValidationException
	{
		String hostname = getHostname();
		if (hostname == null || hostname.trim().isEmpty())
		{
			throw new ValidationException("host.validation.hostnameRequired");
		}
		if (getHostGroupID() == null)
		{
			throw new ValidationException("host.validation.hostGroupRequired");
		}
	}
}
