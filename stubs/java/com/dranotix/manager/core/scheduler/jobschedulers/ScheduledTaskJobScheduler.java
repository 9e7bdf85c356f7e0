/* Stand-in for the manager's scheduled-task runner: due tasks go to the interceptor listeners, else the manager's own plain work. */
package com.dranotix.manager.core.scheduler.jobschedulers;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.commoncore.util.StaticEventListenerList;
import com.dranotix.commoncore.util.threads.WakeableThread;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.Where;

public class ScheduledTaskJobScheduler
{
	private static final Log log = LogFactory.getLog(ScheduledTaskJobScheduler.class);

	private static final long INTERVAL_MS = 5000;
	private static final StaticEventListenerList interceptors = new StaticEventListenerList();
	private static final Object passLock = new Object();

	private static WakeableThread thread;
	private static volatile boolean running;

	public static void addScheduledTaskInterceptorListener(StaticEventListener l)
	{
		interceptors.add(l);
	}

	public static synchronized void startThread()
	{
		if (thread != null)
		{
			return;
		}
		running = true;
		thread = new WakeableThread()
		{
			@Override
			public void run()
			{
				while (running)
				{
					runDueTasks();
					snooze(INTERVAL_MS);
				}
			}
		};
		thread.setName("ScheduledTaskJobScheduler");
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized void stopThread()
	{
		if (thread == null)
		{
			return;
		}
		running = false;
		thread.wake();
		try
		{
			thread.join(10000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		thread = null;
	}

	/** One pass: runs every enabled task whose NextRunTime has come, then sets its LastRunTime and next run. */
	public static void runDueTasks()
	{
		synchronized (passLock)
		{
			List<ScheduledTask> tasks;
			Connection con = null;
			try
			{
				con = Persistence1.getConnection();
				tasks = ScheduledTaskPeer.doSelect(new Criteria().where("NextRunTime", Where.IS_NOT_NULL), con);
			}
			catch (SQLException e)
			{
				log.error("Unable to read the scheduled tasks", e);
				return;
			}
			finally
			{
				Persistence1.closeConnection(con);
			}
			Date now = new Date();
			for (ScheduledTask task : tasks)
			{
				if (Boolean.FALSE.equals(task.getProperty("Enabled")) || task.getNextRunTime().after(now))
				{
					continue;
				}
				try
				{
					if (interceptors.fire(task, true))
					{
						log.debug("Scheduled task " + task.getName() + " was taken over by a listener");
					}
					else
					{
						runOwnWork(task);
					}
					task.setLastRunTime(now);
					task.setNextRunTime();
					task.save();
				}
				catch (Exception e)
				{
					log.error("Scheduled task " + task.getName() + " failed", e);
				}
			}
		}
	}

	/** Type 1 backs the H2 database (in-memory ones too) up as a zipped SQL script into the task's path; any other type records that it ran. */
	private static void runOwnWork(ScheduledTask task)
	{
		if (task.getType().intValue() != 1)
		{
			SystemEventPeer.saveEventLogOnException(SystemEvent.Type.SCHEDULED_TASK_RUN, ScheduledTask.class, task.getScheduledTaskID(),
					task.getName(), "all.systemEvents.descriptions.scheduledTaskRun", new Object[] { task.getName() });
			return;
		}
		Connection con = null;
		try
		{
			File backupDir = new File(task.getPath());
			backupDir.mkdirs();
			File backupFile = new File(backupDir, "ManagerBackup.zip");
			con = Persistence1.getConnection();
			try (PreparedStatement p = con.prepareStatement("SCRIPT TO ? COMPRESSION ZIP"))
			{
				p.setString(1, backupFile.getAbsolutePath());
				p.execute();
			}
			SystemEventPeer.saveEventLogOnException(SystemEvent.Type.BACKUP_FINISHED, "all.systemEvents.descriptions.databaseBackup",
					new Object[] { backupFile.getAbsolutePath() });
		}
		catch (Exception e)
		{
			log.error("Database backup failed", e);
			SystemEventPeer.saveEventLogOnException(SystemEvent.Type.BACKUP_FAILED, "all.systemEvents.descriptions.databaseBackupFailed",
					new Object[] { task.getPath(), e.getMessage() });
		}
		finally
		{
			Persistence1.closeConnection(con);
		}
	}
}
