/*
 * Base for periodic tasks that ScheduleThread polls through doRunIfNeeded; runSoon and runNow
 * force an early run. doRun is synchronized and logs any Throwable, so runs never overlap and
 * failures never reach the scheduler.
 */
package com.dranotix.officescanplugin;

import com.pelsavio.ds.platform.plugin.PluginContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PluginScheduledTask {
	protected static final Log log = LogFactory.getLog(PluginScheduledTask.class);
	
	protected PluginContext context;
	protected long lastRun = 0; //last run time
	protected volatile boolean running = false;
	protected volatile boolean runSoon = false;
	
	public abstract long getMSBetweenRuns();
	public abstract void run() throws Exception;
	
	public PluginScheduledTask() {
		super();
	}
	
	public synchronized void doRun() {
		// Cleared first, so a runSoon request made during this run causes another run on a later
		// pass.
		runSoon = false;
		
		context = Globals.getContext();

		try {				

			log.debug("Starting task: " + this.getClass().getName());
			running = true;

			run();

			log.debug("Task complete: " + this.getClass().getName());

		}
		catch(Throwable t) {
			log.error("Unable to complete task: " + this.getClass().getName(), t);
		} finally {
			running = false;
		}
		
	}

    public void doRunIfNeeded() {
    	if( running ) {
    		return;
    	}
    	
		long now = System.currentTimeMillis();
		// Example: with 60,000 ms between runs and 30,000 ms elapsed, there is no run unless
		// runSoon is set; a lastRun of 0 always runs.
		if( !runSoon && lastRun != 0 && (now - lastRun) < getMSBetweenRuns() ) {
			return;
		}
		
		doRun();
		// Records the time of the check, not the finish time; runNow leaves it unchanged.
		lastRun = now;

    }
    
    public void runNow() {
    	doRun();
    }
    
    public void runSoon() {
    	runSoon = true;
    }
	
}
