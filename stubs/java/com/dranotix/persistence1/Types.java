/* Stand-in for the manager's persistence layer: SQL types of where/values parameters. */
package com.dranotix.persistence1;

import java.sql.Timestamp;
import java.util.Date;

public class Types
{
	public enum Type
	{
		VARCHAR, INTEGER, TIMESTAMP;

		/** The value as JDBC should bind it for this type. */
		Object convert(Object v)
		{
			if (v == null)
			{
				return null;
			}
			switch (this)
			{
				case VARCHAR:
					return v.toString();
				case INTEGER:
					return (v instanceof Number) ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
				default:
					return (v instanceof Date) ? new Timestamp(((Date) v).getTime()) : v;
			}
		}
	}

	public static final Type VARCHAR = Type.VARCHAR;
	public static final Type INTEGER = Type.INTEGER;
}
