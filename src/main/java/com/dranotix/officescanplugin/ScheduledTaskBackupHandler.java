/*
 * Scheduled-task interceptor that takes over database backups on SQL Server. For a cancelable
 * event whose source is a type-1 ScheduledTask, it cancels the event and runs a BACKUP DATABASE
 * statement on a separate daemon thread; on other databases it leaves the event alone. The thread
 * records the outcome as a BACKUP_FINISHED or BACKUP_FAILED system event.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.StaticEvent;
import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.commoncore.util.threads.WakeableThread;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.db.SqlServerInstance;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles backups of the IDF database
 */
public class ScheduledTaskBackupHandler implements StaticEventListener {
	protected static final Log log = LogFactory.getLog(ScheduledTaskBackupHandler.class);
	
	/**
	 * Handles database backups
	 */
	public void eventFired(StaticEvent e) throws Exception {
		if( e.isCancelable() && e.getSource() != null && e.getSource() instanceof ScheduledTask ) {
			ScheduledTask task = (ScheduledTask)e.getSource();
			
			// type 1 is the backup task type
			if( task.getType().intValue() == 1 ) {

				if( log.isDebugEnabled() ) {
					log.debug("ScheduledTaskBackupHandler is processing a ScheduledTask.TYPE_BACKUP task...");
				}
				
				//Check if this is a SQL server database
				Object dbInstance = Persistence1.getDBInstance();
				if( dbInstance instanceof SqlServerInstance ) {
					// On other databases the event stays uncanceled, so, as the warning says, the
					// regular task runs.
					e.setCanceled(true);
					// The backup runs asynchronously, so eventFired returns before it finishes,
					// and its result appears only in the system event log.
					new WorkThread(task).start();
				} else {
					log.warn("ScheduledTaskBackupHandler is processing a ScheduledTask.TYPE_BACKUP task on an unsupported database " +
							"- falling through to the regular ScheduledTask.");
				}
				
			} else {
				if( log.isDebugEnabled() ) {
					log.debug("ScheduledTaskBackupHandler is NOT processing task type: " + task.getType().intValue());
				}
			}
		}
	}
	
	private class WorkThread extends WakeableThread {
		private ScheduledTask task = null;
		
		public WorkThread(ScheduledTask task) {
			this.task = task;
			
			setName("ScheduledTaskBackupHandler");
			setPriority(NORM_PRIORITY);
			setDaemon(true);
		}
		
		public void run() {
			Connection con = null;
			try {
				
				//Ensure the directory exists and construct a file object for it
				File backupDir = new File(task.getPath());
				backupDir.mkdirs();
				// The file name is fixed, so every backup for a given path targets the same file.
				File backupFile = new File(backupDir, "IDFBackup.bak");
				
				con = Persistence1.getConnection();
				// The database name is concatenated because identifiers cannot be bound as JDBC
				// parameters; only the file path is bound.
				PreparedStatement p = con.prepareStatement("BACKUP DATABASE " + Persistence1.getDatabaseName() + " TO DISK = ? WITH RETAINDAYS = 15");
				p.setString(1, backupFile.getAbsolutePath());
				p.execute();
				p.close();
				Persistence1.closeConnection(con);
				// Nulling con after closing it stops the catch block from closing it a second
				// time.
				con = null;
				
				SystemEventPeer.saveEventLogOnException(SystemEvent.Type.BACKUP_FINISHED, "all.systemEvents.descriptions.databaseBackup", new Object[]{backupFile.getAbsolutePath()});
				
			} catch(Throwable t) {
				if( con != null ) {
					//Close the connection if it is still open
					Persistence1.closeConnection(con);
				}
				
				log.error("IDF Database Backup ScheduledTask failed: " + t.getMessage(), t);
				
				// The failure event records the configured path and the exception message.
				SystemEventPeer.saveEventLogOnException(SystemEvent.Type.BACKUP_FAILED, "all.systemEvents.descriptions.databaseBackupFailed", new Object[]{task.getPath(),t.getMessage()});
			}
		}
	}
	
}
