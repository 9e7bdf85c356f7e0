/* Stand-in for the manager's command base class. */
package com.dranotix.manager.core.command;

public abstract class Command
{
	public abstract void execute() throws Exception;
}
