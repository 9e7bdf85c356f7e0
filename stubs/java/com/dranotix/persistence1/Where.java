/* Stand-in for the manager's persistence layer: a WHERE condition tree rendered as SQL with ? parameters. */
package com.dranotix.persistence1;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Where
{
	public enum Operator
	{
		EQUAL, EQUAL_CASE_INSENSITIVE, LIKE, IN, IS_NOT_NULL
	}

	public enum Conjunction
	{
		AND, OR
	}

	public static final Operator EQUAL = Operator.EQUAL;
	public static final Operator EQUAL_CASE_INSENSITIVE = Operator.EQUAL_CASE_INSENSITIVE;
	public static final Operator LIKE = Operator.LIKE;
	public static final Operator IN = Operator.IN;
	public static final Operator IS_NOT_NULL = Operator.IS_NOT_NULL;
	public static final Conjunction AND = Conjunction.AND;
	public static final Conjunction OR = Conjunction.OR;

	private String table;
	private String column;
	private Operator op;
	private Types.Type type;
	private Object value;
	private Where left;
	private Conjunction conj;
	private Where right;

	public Where(String property, Object value)
	{
		this(null, property, Operator.EQUAL, null, value);
	}

	public Where(String property, Operator unaryOp)
	{
		this(null, property, unaryOp, null, null);
	}

	public Where(String property, Operator op, Types.Type type, Object value)
	{
		this(null, property, op, type, value);
	}

	public Where(String table, String column, Operator op, Types.Type type, Object value)
	{
		this.table = table;
		this.column = column;
		this.op = op;
		this.type = type;
		this.value = value;
	}

	public Where(Where left, Conjunction conj, Where right)
	{
		this.left = left;
		this.conj = conj;
		this.right = right;
	}

	/** Appends this condition to sql, adding its parameter values to params in order. */
	void appendTo(StringBuilder sql, List<Object> params)
	{
		if (left != null)
		{
			sql.append('(');
			left.appendTo(sql, params);
			sql.append(conj == Conjunction.OR ? " OR " : " AND ");
			right.appendTo(sql, params);
			sql.append(')');
			return;
		}
		String col = (table == null ? "" : PersistentPeer.identifier(table) + ".") + PersistentPeer.identifier(column);
		List<Object> values = values();
		if (op == Operator.IS_NOT_NULL)
		{
			sql.append(col).append(" IS NOT NULL");
		}
		else if (op == Operator.IN || (values.size() != 1 && op == Operator.EQUAL))
		{
			if (values.isEmpty())
			{
				sql.append("1 = 0");
				return;
			}
			sql.append(col).append(" IN (");
			for (int i = 0; i < values.size(); i++)
			{
				sql.append(i == 0 ? "?" : ", ?");
				params.add(values.get(i));
			}
			sql.append(')');
		}
		else if (values.get(0) == null)
		{
			sql.append(col).append(" IS NULL");
		}
		else
		{
			if (op == Operator.EQUAL_CASE_INSENSITIVE)
			{
				sql.append("LOWER(").append(col).append(") = LOWER(?)");
			}
			else
			{
				sql.append(col).append(op == Operator.LIKE ? " LIKE ?" : " = ?");
			}
			params.add(values.get(0));
		}
	}

	/** The value (or each element of an array / collection value), converted for binding. */
	private List<Object> values()
	{
		List<Object> raw;
		if (value instanceof Object[])
		{
			raw = Arrays.asList((Object[]) value);
		}
		else if (value instanceof Collection)
		{
			raw = new ArrayList<Object>((Collection<?>) value);
		}
		else
		{
			raw = Arrays.asList(value);
		}
		List<Object> out = new ArrayList<Object>(raw.size());
		for (Object v : raw)
		{
			out.add(bindable(type, v));
		}
		return out;
	}

	static Object bindable(Types.Type type, Object v)
	{
		if (type != null)
		{
			return type.convert(v);
		}
		if (v instanceof Date && !(v instanceof Timestamp))
		{
			return new Timestamp(((Date) v).getTime());
		}
		return (v instanceof Enum) ? v.toString() : v;
	}
}
