/*
 * Claims cancelable scheduled-task events of type 19 by canceling them and starting a background
 * thread. That thread calls OnlineSecurityUpdateUtilities.downloadNow with the task's auto-apply
 * flag as the first argument and false as the second. Other tasks only produce a debug line. On
 * failure the worker logs the exception and saves a COMPONENT_UPDATE_FAILED system event tied to
 * the task's ID and name.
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

public class ScheduledTaskSecurityUpdateHandler implements StaticEventListener
{
    protected static Log log = LogFactory.getLog(ScheduledTaskSecurityUpdateHandler.class);

    public void eventFired (StaticEvent event) throws Exception
    {
        // Non-cancelable events and sources that are not a ScheduledTask are ignored entirely.
        if (event.isCancelable() && (event.getSource() != null) && (event.getSource() instanceof ScheduledTask))
        {
            ScheduledTask task = (ScheduledTask)event.getSource();
            // 19: automatic vulnerability shield update download task
            if (task.getType().intValue() == 19)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("ScheduledTaskSecurityUpdateHandler is processing a ScheduledTask.TYPE_AUTOMATIC_VULNERABILITY_SHIELD_UPDATE_DOWNLOAD task...");
                }
                event.setCanceled(true);
                // The auto-apply value is read at event time and copied into the thread as a
                // primitive, so later changes to the task do not affect this run.
                new WorkThread(task, task.getAutoApplyDSRU()).start();
            }
            else
            {
                if (log.isDebugEnabled())
                {
                    log.debug("ScheduledTaskSecurityUpdateHandler is NOT processing task type: "+task.getType().intValue());
                }
            }
        }
    }

    private class WorkThread extends WakeableThread
    {
        private ScheduledTask task = null;
        /**
         * Passed unchanged as the first argument of downloadNow.
         */
        private boolean applyUpdate = false;

        public WorkThread (ScheduledTask task, boolean applyUpdate)
        {
            this.task = task;
            this.applyUpdate = applyUpdate;
            setName("ScheduledTaskSecurityUpdateHandlerThread");
            setPriority(Thread.NORM_PRIORITY);
            // Daemon, so a running update download does not hold the JVM open at shutdown.
            setDaemon(true);
        }

        public void run ()
        {
            try
            {
                OnlineSecurityUpdateUtilities.downloadNow(applyUpdate, false);
            }
            catch (Throwable t)
            {
            	String message = t.getLocalizedMessage();
                log.error("An exception was thrown when attempting to run a scheduled Download Security Update", t);
            	// A non-empty message becomes the description's only argument; a null or empty one
            	// is replaced by an empty argument array under the same key.
            	if (message != null && message.length() > 0)
            	{
            		// logs event when there's an exception
            		SystemEventPeer.saveEventLogOnException(
	            			(applyUpdate ? SystemEvent.Type.COMPONENT_UPDATE_FAILED : SystemEvent.Type.COMPONENT_UPDATE_FAILED), ScheduledTask.class, task.getScheduledTaskID(), task.getName(),
	            			"all.systemEvents.descriptions.componentUpdateFailed", new Object[]{message});
            	}
            	else
            	{
            		// logs event when there's an exception
            		SystemEventPeer.saveEventLogOnException(
	            			(applyUpdate ? SystemEvent.Type.COMPONENT_UPDATE_FAILED : SystemEvent.Type.COMPONENT_UPDATE_FAILED), ScheduledTask.class, task.getScheduledTaskID(), task.getName(),
	            			"all.systemEvents.descriptions.componentUpdateFailed", new Object[]{});
            	}
            }
        }
    }

}
