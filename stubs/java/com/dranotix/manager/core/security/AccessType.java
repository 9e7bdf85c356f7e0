/* Stand-in for the manager's access types. */
package com.dranotix.manager.core.security;

public enum AccessType
{
	GUI, WEB_SERVICE
}
