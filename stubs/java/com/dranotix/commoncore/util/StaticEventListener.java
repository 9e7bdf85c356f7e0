/* Stand-in for the manager's static event listener. */
package com.dranotix.commoncore.util;

public interface StaticEventListener
{
	void eventFired(StaticEvent e) throws Exception;
}
