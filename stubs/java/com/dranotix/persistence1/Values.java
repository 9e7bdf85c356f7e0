/* Stand-in for the manager's persistence layer: the SET part of an UPDATE, with ? parameters. */
package com.dranotix.persistence1;

import java.util.ArrayList;
import java.util.List;

public class Values
{
	private final List<String> columns = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public Values add(String column, Types.Type type, Object value)
	{
		columns.add(column);
		values.add(Where.bindable(type, value));
		return this;
	}

	void appendTo(StringBuilder sql, List<Object> params)
	{
		for (int i = 0; i < columns.size(); i++)
		{
			sql.append(i == 0 ? "" : ", ").append(PersistentPeer.identifier(columns.get(i))).append(" = ?");
			params.add(values.get(i));
		}
	}
}
