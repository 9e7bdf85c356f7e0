package com.dranotix.officescanplugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Transaction;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This class will convert an old-style IDF Security Update Task to a new-style Scheduled Task.
 */
public class ConvertSecurityUpdateTaskToScheduledTask extends PluginStartTask {

    private static final String PROPERTY_CHECK_FOR_UPDATES = "securityUpdateDownloadTask.enabled";
    private static final String PROPERTY_CHECK_FOR_UPDATES_HOUR = "securityUpdateDownloadTask.hour";
    private static final String PROPERTY_CHECK_FOR_UPDATES_APPLY = "securityUpdateDownloadTask.apply";

    protected static Log log = LogFactory.getLog(ConvertSecurityUpdateTaskToScheduledTask.class);

    @Override
    public void run() throws Exception {
        // get properties of the old security update task to establish if it was enabled
        String enabled = context.getDatabaseProperty(PROPERTY_CHECK_FOR_UPDATES);
        // Boolean.valueOf accepts "true" in any letter case. Anything else, including a missing
        // property, skips the conversion.
        if (enabled != null && Boolean.valueOf(enabled)) {
            // set the enabled property to false so we don't execute this task again.
            context.setDatabaseProperty(PROPERTY_CHECK_FOR_UPDATES,"false");
            // commence trying to create new-style scheduled task
            int hour = 0;
            if (context.getDatabaseProperty(PROPERTY_CHECK_FOR_UPDATES_HOUR) == null) {
                log.error("Aborting conversion of IDF Security Update Task to a standard Scheduled Task because the Time value is not valid. The conversion"
                + " will not be attempted again.");
                return;
            } else {
                try {
                    // The hour is not range-checked. Because GregorianCalendar is lenient by
                    // default, a stored value of 25 becomes 01:00 on the next day.
                    hour = Integer.parseInt(context.getDatabaseProperty(PROPERTY_CHECK_FOR_UPDATES_HOUR));
                } catch (NumberFormatException e) {
                    log.error("Aborting conversion of IDF Security Update Task to a standard Scheduled Task because the Time value is not valid. The conversion"
                    + " will not be attempted again.");
                    return;
                }
            }
            // determine whether to create an 'apply updates' task or a plain update task.
            boolean createApplyTask = context.getDatabaseProperty(PROPERTY_CHECK_FOR_UPDATES_APPLY) != null &&
                    Boolean.valueOf(context.getDatabaseProperty(PROPERTY_CHECK_FOR_UPDATES_APPLY));
            // setup txn/connection
            Connection connection = null;
            try {
                connection = Transaction.begin();

                // determine if a corresponding scheduled task of this type already exists, if so, skip creation.
                List<ScheduledTask> updateTasks = ScheduledTaskPeer.doSelect(new Criteria().where(
                        "scheduledtasks", "Type",
                        Where.IN, Types.INTEGER, new Integer[] {11, 6}), connection);
                if (updateTasks.size() == 0) {
                    // create a new scheduled task that will handle the new schedule.
                    ResourceManager rm = ManagerGlobals.getDefaultRM();
                    // This is today's date in the default time zone, truncated to the whole hour.
                    // For example, hour 3 gives 03:00:00.000.
                    Calendar calendar = new GregorianCalendar();
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);

                    ScheduledTask updateTask = new ScheduledTask();
                    updateTask.setFrequency(2);
                    updateTask.setTime(calendar.getTime());
                    updateTask.setSchedule("1");
                    if (createApplyTask) {
                        updateTask.setType(6);
                    } else {
                        updateTask.setType(11);
                    }

                    // The name is built from two resource strings. The second one is keyed by the
                    // type chosen above, 6 or 11.
                    updateTask.setName(rm.getString("all.scheduledTasks.2") +
                            " " + rm.getString("all.scheduledTasks.type.short."+updateTask.getType()));
                    updateTask.setNextRunTime();
                    updateTask.save(connection);
                    updateTask.auditCreated(connection,null);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Aborting conversion of IDF Security Update Task to a standard Scheduled Task because a standard Security Update"
                        + " Scheduled Task already exists. The conversion will not be attempted again.");
                    }
                }

                // commit newly added scheduled task
                Transaction.commit(connection);
                // Commit is reached on both branches. The connection is then set to null, so the
                // rollback in finally acts only when an exception came before the commit.
                connection = null;
            } finally {
                Transaction.safeRollback(connection);
            }
        }
    }


}
