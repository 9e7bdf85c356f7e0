/* Stand-in for the security manager's plug-in API: an event the manager passes to a plug-in. */
package com.pelsavio.ds.platform.plugin;

public class PluginEvent
{
}
