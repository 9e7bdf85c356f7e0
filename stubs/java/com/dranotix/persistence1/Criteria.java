/* Stand-in for the manager's persistence layer: a select's WHERE tree, ORDER BY and column list. */
package com.dranotix.persistence1;

import java.util.ArrayList;
import java.util.List;

public class Criteria
{
	private Where where;
	private final List<String> orderBy = new ArrayList<String>();
	private final List<String> populate = new ArrayList<String>();

	public Criteria()
	{
	}

	public Criteria(Where where)
	{
		this.where = where;
	}

	/** Adds the condition with AND (the first condition becomes the whole WHERE). */
	private Criteria where(Where w)
	{
		where = (where == null) ? w : new Where(where, Where.AND, w);
		return this;
	}

	public Criteria where(String property, Object value)
	{
		return where(new Where(property, value));
	}

	public Criteria where(String property, Where.Operator unaryOp)
	{
		return where(new Where(property, unaryOp));
	}

	public Criteria where(String property, Where.Operator op, Types.Type type, Object value)
	{
		return where(new Where(property, op, type, value));
	}

	public Criteria where(String table, String column, Where.Operator op, Types.Type type, Object value)
	{
		return where(new Where(table, column, op, type, value));
	}

	/** Joins the conditions so far and w with conj. */
	public Criteria where(Where.Conjunction conj, Where w)
	{
		where = (where == null) ? w : new Where(where, conj, w);
		return this;
	}

	public Criteria where(Where left, Where.Conjunction conj, Where right)
	{
		return where(new Where(left, conj, right));
	}

	public void setWhere(Where w)
	{
		where = w;
	}

	public Criteria orderBy(String property, Types.Type type, boolean descending)
	{
		orderBy.add(PersistentPeer.identifier(property) + (descending ? " DESC" : " ASC"));
		return this;
	}

	public Criteria addPropertyToPopulate(String property)
	{
		populate.add(property);
		return this;
	}

	/** A copy of this criteria with the extra condition added with AND; this one is unchanged. */
	public Criteria withWhere(Where extra)
	{
		Criteria c = new Criteria(where);
		c.orderBy.addAll(orderBy);
		c.populate.addAll(populate);
		return c.where(extra);
	}

	List<String> getPropertiesToPopulate()
	{
		return populate;
	}

	void appendWhere(StringBuilder sql, List<Object> params)
	{
		if (where != null)
		{
			sql.append(" WHERE ");
			where.appendTo(sql, params);
		}
	}

	void appendOrderBy(StringBuilder sql)
	{
		for (int i = 0; i < orderBy.size(); i++)
		{
			sql.append(i == 0 ? " ORDER BY " : ", ").append(orderBy.get(i));
		}
	}
}
