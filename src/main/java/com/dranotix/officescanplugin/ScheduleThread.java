/*
 * Daemon thread that drives every added PluginScheduledTask. It waits for servlet startup and then
 * one more minute. After that it calls doRunIfNeeded on each task in turn and sleeps for the
 * configured resolution, repeating until shutdown.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.threads.WakeableThread;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.webclient.initialization.StartedServlet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScheduleThread extends WakeableThread {
	protected static final Log log = LogFactory.getLog(ScheduleThread.class);
	
	private List<PluginScheduledTask> scheduledTasks = new ArrayList<PluginScheduledTask>();
	private long snooze = 1000;

	public ScheduleThread() {
		super();
		
		setName("OSPScheduleThread");
		setPriority(NORM_PRIORITY);
		setDaemon(true);
		// The 1000 ms default is replaced by officeScanPlugin.scheduleResolutionMS, and no task
		// can be checked more often than this.
		snooze = Globals.getLongSetting("officeScanPlugin.scheduleResolutionMS");
	}
		
	public void run() {

		log.debug("ScheduleThread started, will wait for full startup.");
		//cycle until startup complete
		while( StartedServlet.getStarted() == 0L ) { 
			snooze(snooze);			
			// Shutdown is checked here through ManagerGlobals, while the main loop checks
			// Globals.isShutdown.
			if( ManagerGlobals.isShuttingDown() ) {
				log.info("ScheduleThread noted shutdown before full startup, exiting.");
				return;
			}
		}
		
		//wait another minute to let other processes get started
		log.debug("ScheduleThread noted StartedServlet complete, waiting another minute before starting jobs.");
		snooze(1000 * 60);
		
		log.debug("ScheduleThread about to start jobs.");

		//cycle until system is shutdown
		while( !Globals.isShutdown() ) {
			
			//Cycle through scheduled tasks, running any tasks that are ready to run
			for(PluginScheduledTask t: scheduledTasks) {
				// Tasks run one after another on this thread, so a slow task delays the checks of
				// every later one.
				t.doRunIfNeeded();
			}
						
			snooze(snooze);
			
		}
	}
	
	public void add(PluginScheduledTask t) {
		scheduledTasks.add(t);
	}


}
