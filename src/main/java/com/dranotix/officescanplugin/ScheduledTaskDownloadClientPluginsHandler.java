/*
 * Intercepts cancelable scheduled-task events and takes over two task types. It marks the event
 * canceled and starts a background thread that calls ClientPluginDownloadUtilities.downloadNow.
 * eventFired returns right away on the caller's thread, while the download and any failure
 * reporting happen on the WorkThread. When the download throws, the thread logs the error and
 * records a system event. The event type depends on the task type, and the description key depends
 * on whether the exception carries a non-empty message.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.StaticEvent;
import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.commoncore.util.threads.WakeableThread;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScheduledTaskDownloadClientPluginsHandler implements StaticEventListener
{
    /**
     * Shared by the listener and every WorkThread it starts, so debug lines from eventFired and
     * error lines from the threads go through this one logger.
     */
    protected static Log log = LogFactory.getLog(ScheduledTaskSecurityUpdateHandler.class);

    public void eventFired (StaticEvent event) throws Exception
    {
        // Only cancelable events whose source is a ScheduledTask are examined; any other event
        // returns without being touched or canceled.
        if (event.isCancelable() && (event.getSource() != null) && (event.getSource() instanceof ScheduledTask))
        {
            ScheduledTask task = (ScheduledTask)event.getSource();
            // 20: check new software task
            if (task.getType().intValue() == 20)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("ScheduledTaskDownloadClientPluginsHandler is processing a ScheduledTask.TYPE_CHECK_NEW_SOFTWARE task...");
                }
                // The event is canceled before the thread starts and regardless of the download's
                // outcome, because failures surface only inside the worker thread after eventFired
                // has returned.
                event.setCanceled(true);
                new WorkThread(task, false).start();
            }
            // 7: automatic agents download task
            else if (task.getType().intValue() == 7)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("ScheduledTaskDownloadClientPluginsHandler is processing a ScheduledTask.TYPE_AUTOMATIC_AGENTS_DOWNLOAD task...");
                }
                event.setCanceled(true);
                new WorkThread(task, false).start();
            }
            else
            {
                // Task types other than 20 and 7 stay uncanceled and produce only a debug line.
                if (log.isDebugEnabled())
                {
                    log.debug("ScheduledTaskDownloadClientPluginsHandler is NOT processing task type: "+task.getType().intValue());
                }
            }
        }
    }

    /**
     * Each instance performs a single download; it keeps the task only so a failure can be
     * reported against the task's ID and name.
     */
    private class WorkThread extends WakeableThread
    {
        private ScheduledTask task = null;

        public WorkThread (ScheduledTask task, boolean applyUpdate)
        {
            this.task = task;
            setName("ScheduledTaskDownloadClientPluginsHandler");
            setPriority(Thread.NORM_PRIORITY);
            // Daemon, so a download still in progress does not keep the JVM running at shutdown.
            setDaemon(true);
        }

        public void run ()
        {
            try
            {
                ClientPluginDownloadUtilities.downloadNow();
            }
            catch (Throwable t)
            {
            	// Catching Throwable keeps any failure, including Errors, from escaping the
            	// thread; it is instead logged and stored as a system event.
            	String message = t.getLocalizedMessage();
                log.error("An exception was thrown when attempting to run a scheduled Download Client Plugins.", t);
                // Type 20 maps to CHECK_NEW_SOFTWARE_FAILED, and every other type, which from
                // eventFired can only be 7, maps to AUTOMATIC_AGENTS_DOWNLOAD_FAILED; both
                // branches use the same pair of description keys.
                if (task.getType().intValue() == 20)
                {
	            	// A null or empty message selects the key without a placeholder and passes an
	            	// empty argument array; otherwise the message becomes the single argument.
	            	if (message != null && message.length() > 0)
	            	{
	            		// logs event when there's an exception
	            		SystemEventPeer.saveEventLogOnException(
		            			SystemEvent.Type.CHECK_NEW_SOFTWARE_FAILED, ScheduledTask.class, task.getScheduledTaskID(), task.getName(),
		            			"all.systemEvents.descriptions.automaticAgentsDownloadConnectingErrorWithMessage", new Object[]{message});
	            	}
	            	else
	            	{
	            		// logs event when there's an exception
	            		SystemEventPeer.saveEventLogOnException(
		            			SystemEvent.Type.CHECK_NEW_SOFTWARE_FAILED, ScheduledTask.class, task.getScheduledTaskID(), task.getName(),
		            			"all.systemEvents.descriptions.automaticAgentsDownloadConnectingError", new Object[]{});
	            	}
                }
                else
                {
	            	if (message != null && message.length() > 0)
	            	{
	            		// logs event when there's an exception
	            		SystemEventPeer.saveEventLogOnException(
		            			SystemEvent.Type.AUTOMATIC_AGENTS_DOWNLOAD_FAILED, ScheduledTask.class, task.getScheduledTaskID(), task.getName(),
		            			"all.systemEvents.descriptions.automaticAgentsDownloadConnectingErrorWithMessage", new Object[]{message});
	            	}
	            	else
	            	{
	            		// logs event when there's an exception
	            		SystemEventPeer.saveEventLogOnException(
		            			SystemEvent.Type.AUTOMATIC_AGENTS_DOWNLOAD_FAILED, ScheduledTask.class, task.getScheduledTaskID(), task.getName(),
		            			"all.systemEvents.descriptions.automaticAgentsDownloadConnectingError", new Object[]{});
	            	}
                }
            }
        }
    }

}
