/* Stand-in for the manager's persistent class PacketFilter (table packetfilters: firewall rules). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class PacketFilter extends PersistentObject
{
	public PacketFilter()
	{
		super("packetfilters", "PacketFilterID");
	}

	public Integer getPacketFilterID()
	{
		return getInteger("PacketFilterID");
	}

	public String getTBUID()
	{
		return getPropertyAsString("TBUID");
	}

	public void setTBUID(String tbuid)
	{
		setProperty("TBUID", tbuid);
	}

	public String getName()
	{
		return getPropertyAsString("Name");
	}

	public void setName(String name)
	{
		setProperty("Name", name);
	}

	public void setFilterAction(int v)
	{
		setProperty("FilterAction", v);
	}

	public void setPriority(int v)
	{
		setProperty("Priority", v);
	}

	public void setPacketDirection(int v)
	{
		setProperty("PacketDirection", v);
	}

	public void setFrameType(int v)
	{
		setProperty("FrameType", v);
	}

	public void setFrame(int v)
	{
		setProperty("Frame", v);
	}

	public void setProtocol(int v)
	{
		setProperty("Protocol", v);
	}

	public void setProtocolType(int v)
	{
		setProperty("ProtocolType", v);
	}

	public void setSourceIPType(int v)
	{
		setProperty("SourceIPType", v);
	}

	public void setSourceMACType(int v)
	{
		setProperty("SourceMACType", v);
	}

	public void setSourcePortType(int v)
	{
		setProperty("SourcePortType", v);
	}

	public void setSourcePorts(String ports)
	{
		setProperty("SourcePorts", ports);
	}

	public void setDestinationIPType(int v)
	{
		setProperty("DestinationIPType", v);
	}

	public void setDestinationMACType(int v)
	{
		setProperty("DestinationMACType", v);
	}

	public void setDestinationPortType(int v)
	{
		setProperty("DestinationPortType", v);
	}

	public void setDestinationPorts(String ports)
	{
		setProperty("DestinationPorts", ports);
	}

	public void setAnyFlags(boolean b)
	{
		setProperty("AnyFlags", b);
	}
}
