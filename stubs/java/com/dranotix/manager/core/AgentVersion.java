/* Stand-in for the manager's agent version: a dotted version, compared part by part (missing parts count as 0). */
package com.dranotix.manager.core;

public class AgentVersion implements Comparable<AgentVersion>
{
	private final int[] parts;

	/** Throws IllegalArgumentException for null or anything but digits separated by dots. */
	public AgentVersion(String version)
	{
		if (version == null || !version.trim().matches("\\d+(\\.\\d+)*"))
		{
			throw new IllegalArgumentException("Not a version: " + version);
		}
		String[] s = version.trim().split("\\.");
		parts = new int[s.length];
		for (int i = 0; i < s.length; i++)
		{
			parts[i] = Integer.parseInt(s[i]);
		}
	}

	public int compareTo(AgentVersion other)
	{
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++)
		{
			int a = (i < parts.length) ? parts[i] : 0;
			int b = (i < other.parts.length) ? other.parts[i] : 0;
			if (a != b)
			{
				return Integer.compare(a, b);
			}
		}
		return 0;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.length; i++)
		{
			b.append(i == 0 ? "" : ".").append(parts[i]);
		}
		return b.toString();
	}
}
