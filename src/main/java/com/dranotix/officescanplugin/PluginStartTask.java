/*
 * Base for one-off startup tasks: doRun stores the plugin context in the context field and then
 * calls run(), logging and swallowing any Throwable so that a failing task never breaks its
 * caller.
 */
package com.dranotix.officescanplugin;

import com.pelsavio.ds.platform.plugin.PluginContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PluginStartTask {
	protected static final Log log = LogFactory.getLog(PluginStartTask.class);

	protected PluginContext context;

	public abstract void run() throws Exception;

	public PluginStartTask() {
		super();
	}

	public void doRun() {
		context = Globals.getContext();

		try {
			log.debug("Starting task: " + this.getClass().getName());
			run();
			log.debug("Task complete: " + this.getClass().getName());
		} catch (Throwable t) {
			log.error("Unable to complete task: " + this.getClass().getName(), t);
		}
	}

}
