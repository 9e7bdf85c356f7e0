package com.dranotix.officescanplugin;

import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.general.AgentState;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.dranotix.persistence1.Transaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Host utility methods that may be of use to several classes, mostly around the ini status
 * reports written for deployment and undeployment.
 */
public class HostUtilities
{
   protected static final Log log = LogFactory.getLog(HostUtilities.class);
   
   // Status codes found in the ini status reports.
   public static final int IDFSTATUS_NOT_INSTALLED = 0;
   public static final int IDFSTATUS_STARTITEM_FAILED = 1;
   public static final int IDFSTATUS_PREREQCHECK_FAILED = 2;
   public static final int IDFSTATUS_COPYFILES_FAILED = 3;
   public static final int IDFSTATUS_OPENPACKAGE_FAILED = 4;
   public static final int IDFSTATUS_PRODUCTCODE_FAILED = 5;
   public static final int IDFSTATUS_PATCHEXE_FAILED = 6;
   public static final int IDFSTATUS_INSTALL_FAILED = 7;
   public static final int IDFSTATUS_AOSREGISTRATION_FAILED = 8;
   public static final int IDFSTATUS_UNSUPPORTED_PLATFORM = 9;
   public static final int IDFSTATUS_AOSUNREGISTRATION_FAILED = 10;
   public static final int IDFSTATUS_UNINSTALL_FAILED = 11;
   public static final int IDFSTATUS_PLSCNT_PATCHAGENT_FAILED = 12;
   public static final int IDFSTATUS_REGISTER_FAILED = 13;
   public static final int IDFSTATUS_INSTALL_DSA_MSI_FAIL = 14;

   // the above are error codes.  Below are success codes.
   public static final int IDFSTATUS_SUCCESS = 1000; // indicates the script finished successfully
   public static final int IDFSTATUS_NOOP = 1001; // indicates a noop (nothing needed to be done)
   public static final int IDFSTATUS_AOS_REG_SUCCESS = 1002; // AOS registration succeeded
   public static final int IDFSTATUS_AOS_UNREG_SUCCESS = 1003; // AOS un-registration succeeded
   public static final int IDFSTATUS_MSI_INSTALL_SUCCESS = 1004; // MSI install succeeded

   //-------------------------------------------------------------------------------------------------

   public static final String KEY_STATE = "State";
   /**
    * LastErrorNum is optional and is read as 0 when missing; State has no default.
    */
   public static final String KEY_LASTERRORNUM = "LastErrorNum";

   //-------------------------------------------------------------------------------------------------

   // A class for slightly differing parts of the deployment & undeployment tasks
   public static enum Action
   {
      /**
       * The prefix is joined with a suffix to form resource keys, e.g. "deploy.error." + "general"
       * gives "deploy.error.general" in validateReport.
       */
      DEPLOY(2, "deploy.error.",
            ActiveHostError.Type.AGENT_SOFTWARE_DEPLOYMENT,
            "all.systemEvents.descriptions.hostErrors.AgentSoftwareDeploymentError"),
      UNDEPLOY(6, "undeploy.error.",
            ActiveHostError.Type.AGENT_SOFTWARE_UNDEPLOYMENT,
            "all.systemEvents.descriptions.hostErrors.AgentSoftwareUndeploymentError");

      /**
       * These are set once per constant by the constructor and never reassigned in this class.
       */
      protected int inProgressState;
      protected String errorPrefix;
      protected ActiveHostError.Type activeHostErrorType;
      protected String failureEventDescription;

      Action(final int inProgressState, final String errorPrefix, final ActiveHostError.Type activeHostErrorType,
            final String failureEventDescription)
      {
         this.inProgressState = inProgressState;
         this.errorPrefix = errorPrefix;
         this.activeHostErrorType = activeHostErrorType;
         this.failureEventDescription = failureEventDescription;
      }

      public int getInProgressState()
      {
         return inProgressState;
      }

      public ActiveHostError.Type getActiveHostErrorType()
      {
         return activeHostErrorType;
      }

      public String getFailureEventDescription()
      {
         return failureEventDescription;
      }

      public String getErrorPrefix()
      {
         return errorPrefix;
      }
   }

   //-------------------------------------------------------------------------------------------------

   /**
    * Read an IDF status report in ini format and parse it into a Report.
    * @param ini the file to read
    * @return null if the file doesn't exist or can't be read, otherwise a Report
    */
   public static Report getReport(final File ini)
   {
      // This stays null when the file is absent, cannot be loaded, or cannot be parsed, so callers
      // must handle null.
      Report report = null;
      try
      {
         // A missing file is not an error: nothing is logged and null is returned.
         if (ini.exists())
         {
            log.debug("Found a status report ini file: " + ini.getAbsolutePath());

            Properties props = new Properties();
            try
            {
               FileInputStream fis = new FileInputStream(ini);
               try
               {
                  props.load(fis);
               } finally
               {
                  fis.close();
               }
            } catch (Exception ex)
            {
               props = null;
            }

            if (props != null)
            {
               String state = props.getProperty(HostUtilities.KEY_STATE);
               String lastErrorNum = props.getProperty(HostUtilities.KEY_LASTERRORNUM);
               if (lastErrorNum == null)
               {
                  // default to zero when missing
                  lastErrorNum = "0";
               }

               // A missing or non-numeric State makes parseInt throw, and so does a non-numeric
               // LastErrorNum; the outer catch logs it and null is returned.
               report = new Report(Integer.parseInt(state), Integer.parseInt(lastErrorNum));

               if (log.isDebugEnabled())
               {
                  // Every key is logged, not just the two that are parsed, so extra fields in the
                  // report show up in debug output.
                  for (Object k: props.keySet())
                  {
                     log.debug(k + "=" + props.get(k));
                  }
               }
            }
            else
            {
               log.warn("Unable to read or parse the properties file: " + ini.getAbsolutePath());
            }
         }
      } catch (Throwable t)
      {
         // Catching Throwable keeps a malformed report from reaching the caller; it only costs a
         // warning.
         log.warn("Error reading or deleting the ini status report: " + ini.getAbsolutePath(), t);
      }

      return report;
   }

   //-------------------------------------------------------------------------------------------------

   public static File getDeploymentIniFile(final String externalID)
   {
      // Example: external ID "ABC" gives <our path>/Client/status/abc_deploy.ini. The ID is
      // lowercased, and a null ID throws NullPointerException.
      return new File(Globals.getOurPath().getAbsolutePath() + File.separator + "Client" + File.separator + "status" +
            File.separator + externalID.toLowerCase() + "_deploy.ini");
   }

   //-------------------------------------------------------------------------------------------------

   public static File getUndeploymentIniFile(final String externalID)
   {
      // This uses the same directory and lowercasing as the deployment file, with the suffix
      // "_undeploy.ini".
      return new File(Globals.getOurPath().getAbsolutePath() + File.separator + "Client" + File.separator + "status" +
            File.separator + externalID.toLowerCase() + "_undeploy.ini");
   }

   //-------------------------------------------------------------------------------------------------

   /**
    * Finds undeploy ini files in Client/status that don't belong to any of the expected hosts.
    * @param expectedHosts the hosts we still expect, so don't return their ini files
    * @return a map of IDs -> files of ini files; the caller is responsible for removing/recording the files if desired
    */
   public static Map<String, File> getUnexpectedUndeployIniFiles(final List<Host> expectedHosts)
   {
      return getUnexpectedIniFiles(expectedHosts, "_undeploy.ini");
   }

   //-------------------------------------------------------------------------------------------------

   /**
    * See #getUnexpectedUndeployIniFiles(List).  This does the work.
    */
   private static Map<String, File> getUnexpectedIniFiles(final List<Host> expectedHosts, final String fileSuffix)
   {
      // The result is empty, never null, when the directory is missing or unreadable or holds no
      // matching files.
      Map<String, File> idToFileMap = new HashMap<String, File>();

      // read status directory
      File statusDir = new File(Globals.getOurPath().getAbsolutePath() +
            File.separator + "Client" + File.separator + "status");
      FilenameFilter fileFilter = new FilenameFilter()
      {
         public boolean accept(final File dir, final String name)
         {
            return (name != null) && name.endsWith(fileSuffix);
         }
      };
      // listFiles gives null if the directory does not exist or cannot be read; the check below
      // covers that.
      File[] files = statusDir.listFiles(fileFilter);
      if ((files != null) && (files.length > 0))
      {
         // Hosts without an external ID cannot match any file, so they are left out. With an empty
         // host list, every matching file is returned.
         Set<String> expectedIDs = new HashSet<String>();
         for (Host h : expectedHosts)
         {
            if (h.getExternalID() != null)
            {
               expectedIDs.add(h.getExternalID().toLowerCase());
            }
         }

         for (File f : files)
         {
            // The i > 0 check skips a file named just the suffix, which would yield an empty ID.
            // Report files are named with the lower-cased ID, so the IDs are compared lower-cased.
            int i = f.getName().indexOf(fileSuffix);
            if (i > 0)
            {
               String id = f.getName().substring(0, i);
               if ((id.length() > 0) && !expectedIDs.contains(id))
               {
                  idToFileMap.put(id, f);
               }
            }
         }
      }

      return idToFileMap;
   }

   //-------------------------------------------------------------------------------------------------

   /**
    * Encapsulates the processing of a status report in event of a deploy/undeploy failure.
    * @param action the action associated with this host
    * @param hostID ID
    * @param hostname hostname
    * @param externalID external ID
    * @param reason user-friendly reason for failure
    */
   public static void deployStateFailure(final Action action, final Integer hostID,
         final String hostname, final String externalID, final String reason)
   {
      // set the host to failed.  Place the reason in the array.
      Connection connection = null;
      // The commit happens only after the error record and the deployment state reset are both
      // written. An SQLException rolls back both and is logged, not thrown, so callers carry on.
      try
      {
         connection = Transaction.begin();
         Host host = HostPeer.retrieveByPK(hostID, connection);
         ActiveHostErrorUtilityObject aheUtilityObject =
               new ActiveHostErrorUtilityObject(host, connection);
         ArrayList<String> args = new ArrayList<String>(1);
         args.add(reason);

         // The reason is passed as the single argument for the failure event description.
         aheUtilityObject.updateActiveHostErrorsOnErrorAndUpdateHost(action.getActiveHostErrorType(), null,
               action.getFailureEventDescription(), args, true, null);

         // Failure clears the deployment state to 0, the same as success does.
         host.setAgentDeploymentState(0);
         host.save(connection);
         Transaction.commit(connection);
         connection = null;
      } catch (SQLException e)
      {
         log.error(hostname + " (" + externalID + "): Unable to record a deploy/undeploy failure", e);
         Transaction.safeRollback(connection);
         connection = null;
      }
   }

   //-------------------------------------------------------------------------------------------------

   /**
    * Encapsulates the processing of a status report in event of a deploy/undeploy success.
    * Updates errors and other host state, for success.
    * @param action the action associated with this host
    * @param hostID ID
    * @param hostname hostname
    * @param externalID external ID
    * @throws Exception - but only if something with the database failed
    */
   public static void deployStateSuccess(final Action action, final Integer hostID,
         final String hostname, final String externalID, final Report report) throws Exception
   {
      // wait before talking to the agent
      try
      {
         // The wait length comes from the setting; an interrupt only cuts it short, and processing
         // continues.
         Thread.sleep(Globals.getLongSetting("officeScanPlugin.sleepBeforeTalkingToAgentMS"));
      } catch (InterruptedException ex)
      {
      }

      Connection connection = null;
      try
      {
         connection = Transaction.begin();
         Host host = HostPeer.retrieveByPK(hostID, connection);
         // Set the error event accordingly, even if it's a noop, so it gets removed
         ActiveHostErrorUtilityObject aheUtilityObject =
               new ActiveHostErrorUtilityObject(host, connection);
         // This runs for every success code, including a no-op, so an earlier deployment or
         // undeployment error is cleared.
         aheUtilityObject.updateActiveHostErrorsOnSuccessAndUpdateHost(action.getActiveHostErrorType(),
               action.getActiveHostErrorType().getSuccessEvent(), null, null, null, false, false);

         // For undeploy, reset the host's properties and agent state code
         if (action.equals(Action.UNDEPLOY))
         {
            // After an undeploy there is no agent, so the host returns to its new-host properties
            // and NO_AGENT state, and any pending deactivation is dropped.
            host.setPropertiesToNew();
            host.setAgentStateCode(AgentState.NO_AGENT.getState());
            host.setDeactivateAgent(false);
         }

         if (action.equals(Action.DEPLOY))
         {
            // report must be non-null for DEPLOY; UNDEPLOY never reads it.
            if (report.getIState() != HostUtilities.IDFSTATUS_NOOP)
            {
               // Set the activate_agent flag
               host.setActivateAgent(true);
            }
            else
            {
               // On a noop, only set activate_agent if the agent on the host is still
               // initializing, installing or activating.
               AgentState agentState = AgentState.UNKNOWN;
               try
               {
                  // This queries the agent directly, which is why the wait above happens first.
                  agentState = CommandProtocolSession.getAgentStateOnHost(host.getHostname());
                  log.debug(hostname + " (" + externalID + "): got no-op for deploy, setting agent state if not null: " +
                        (agentState != null ? agentState.getState() : null));
                  if (agentState != null)
                  {
                     host.setAgentStateCode(agentState.getState());
                  }
               } catch (Exception e)
               {
                  log.warn(hostname + " (" + externalID + "): Error caught getting agent state on host.");
               } finally
               {
                  // The check sits in finally so it runs even when the query throws; agentState
                  // then stays UNKNOWN and is checked as such. A null result never sets the flag.
                  if (agentState != null
                        && (AgentState.isInInitialzationRange(agentState.getState())
                        || AgentState.isInInstallationRange(agentState.getState())
                        || AgentState.isInActivationRange(agentState.getState())))
                  {
                     host.setActivateAgent(true);
                  }
               }
            }
         }

         // The deployment state is reset to 0 in the same transaction as the error update.
         host.setAgentDeploymentState(0);
         host.save(connection);
         Transaction.commit(connection);
         connection = null;

         // The scheduler is poked only after the commit, so the host job sees the saved state; a
         // failed commit skips the poke.
         Scheduler.poke(JobScheduler.Type.HOST, null);
      } catch (SQLException e)
      {
         log.error(hostname + " (" + externalID + "): Unable to record a deploy/undeploy success", e);
         Transaction.safeRollback(connection);
         connection = null;
         // Unlike the failure path, the SQLException is rethrown after rollback, so callers learn
         // that the success was not recorded.
         throw e;
      }
   }

   //-------------------------------------------------------------------------------------------------

   /**
    * Indicates that a deployment requires a reboot
    * @param hostID ID
    * @param hostname hostname
    * @param externalID external ID
    */
   public static void rebootRequired(final Integer hostID, final String hostname, final String externalID)
   {
      Connection connection = null;
      try
      {
         // Only the error record is written here; the host's deployment state and flags are left
         // as they are.
         connection = Transaction.begin();
         Host host = HostPeer.retrieveByPK(hostID, connection);
         ActiveHostErrorUtilityObject aheUtilityObject =
               new ActiveHostErrorUtilityObject(host, connection);

         // Record the reboot required error for this host
         aheUtilityObject.updateActiveHostErrorsOnErrorAndUpdateHost(
               ActiveHostError.Type.HOST_REBOOT_REQUIRED, null, null, null, false, "");

         Transaction.commit(connection);
         connection = null;
      } catch (SQLException e)
      {
         log.error(hostname + " (" + externalID + "): Unable to set reboot required", e);
         Transaction.safeRollback(connection);
         connection = null;
      }
   }
   
   //-------------------------------------------------------------------------------------------------

   /**
    * Marks a host as requiring an agent version upgrade
    * @param hostID ID
    * @param hostname hostname
    * @param externalID external ID
    */
   public static void markHostAsUpgradeRequired(final Integer hostID, final String hostname, final String externalID)
   {
      Connection connection = null;
      try
      {
         // This follows the same pattern as rebootRequired, with the upgrade-required error type.
         connection = Transaction.begin();
         Host host = HostPeer.retrieveByPK(hostID, connection);
         ActiveHostErrorUtilityObject aheUtilityObject =
               new ActiveHostErrorUtilityObject(host, connection);

         // Record the upgrade required error for this host
         aheUtilityObject.updateActiveHostErrorsOnErrorAndUpdateHost(
               ActiveHostError.Type.AGENT_VERSION_UPGRADE_REQUIRED, null, null, null, false, "");

         Transaction.commit(connection);
         connection = null;
      } catch (SQLException e)
      {
         log.error(hostname + " (" + externalID + "): Unable to set upgrade required", e);
         Transaction.safeRollback(connection);
         connection = null;
      }
   }
   
   //-------------------------------------------------------------------------------------------------
   
   public final static class Report
   {
      /**
       * These values are set only by the constructor; there are no setters.
       */
      private int iState;
      private int iLastErrorNum;

      public Report(final int iState, final int iLastErrorNum)
      {
         this.iState = iState;
         this.iLastErrorNum = iLastErrorNum;
      }

      public int getIState()
      {
         return iState;
      }

      public int getILastErrorNum()
      {
         return iLastErrorNum;
      }
   }
   
   //-------------------------------------------------------------------------------------------------
   
   /**
    * Examines a status report and throws an exception if it indicates suspicious things.
    * @param report the report to validate
    * @param action the action associated with the report
    * @param hostname hostname of host whose report it is
    * @param externalID external ID of host whose report it is
    * @throws Exception with a user-friendly description if the report is not OK
    */
   public static void validateReport(final Action action, final Integer hostID, final String hostname,
         final String externalID, final Report report) throws Exception
   {
      // Every status ends either in an exception or in a normal return, and a normal return means
      // the report is acceptable.
      int iState = report.getIState();
      int iLastErrorNum = report.getILastErrorNum();

      // Java matches explicit case labels before default regardless of position, so the success
      // and prerequisite cases below are still reached. Any other value, including NOT_INSTALLED
      // (0) and unlisted codes, goes to default.
      switch (iState)
      {
         case HostUtilities.IDFSTATUS_INSTALL_FAILED:
         case HostUtilities.IDFSTATUS_PATCHEXE_FAILED:
         case HostUtilities.IDFSTATUS_COPYFILES_FAILED:
         case HostUtilities.IDFSTATUS_PLSCNT_PATCHAGENT_FAILED:
         case HostUtilities.IDFSTATUS_STARTITEM_FAILED:
         case HostUtilities.IDFSTATUS_OPENPACKAGE_FAILED:
         case HostUtilities.IDFSTATUS_PRODUCTCODE_FAILED:
         case HostUtilities.IDFSTATUS_UNSUPPORTED_PLATFORM:
         case HostUtilities.IDFSTATUS_UNINSTALL_FAILED:
         case HostUtilities.IDFSTATUS_AOSREGISTRATION_FAILED:
         case HostUtilities.IDFSTATUS_AOSUNREGISTRATION_FAILED:
         case HostUtilities.IDFSTATUS_REGISTER_FAILED:
         case HostUtilities.IDFSTATUS_INSTALL_DSA_MSI_FAIL:
         // The listed failure codes and default share this branch, and it always throws, so
         // nothing falls through into NOOP.
         default:
            
            // The reason text is keyed by state, e.g. state 7 reads "reportIni.state.7"; an empty
            // result selects the message without a reason.
            String reason = Globals.getOurDefaultRM().getString(
                  "reportIni.state." + iState);
            if (reason.length() > 0)
            {
               throw new Exception(Globals.getOurDefaultRM().format(
                     action.getErrorPrefix() + "general",
                     new Object[] { reason, String.valueOf(iState), String.valueOf(iLastErrorNum) }));
            }
            else
            {
               throw new Exception(Globals.getOurDefaultRM().format(
                     action.getErrorPrefix() + "generalNoReason",
                     new Object[] { String.valueOf(iState), String.valueOf(iLastErrorNum) }));
            }
         case HostUtilities.IDFSTATUS_NOOP:
            // nothing to do; it is valid to continue
            break;
         case HostUtilities.IDFSTATUS_SUCCESS:
            // a last error number of 1 means the host needs to be rebooted
            if (iLastErrorNum == 1)
            {
               rebootRequired(hostID, hostname, externalID);
            }
            
            break;
         case HostUtilities.IDFSTATUS_AOS_REG_SUCCESS:
            log.debug("Host:"+externalID+" report IDFSTATUS_AOS_REG_SUCCESS");
            break;
         case HostUtilities.IDFSTATUS_AOS_UNREG_SUCCESS:
            log.debug("Host:"+externalID+" report IDFSTATUS_AOS_UNREG_SUCCESS");
            break;
         case HostUtilities.IDFSTATUS_MSI_INSTALL_SUCCESS:
            log.debug("Host:"+externalID+" report IDFSTATUS_MSI_INSTALL_SUCCESS");
            break;
         case HostUtilities.IDFSTATUS_PREREQCHECK_FAILED:
            // This message is keyed by the last error number, e.g. "reportIni.prereq.3"; an empty
            // lookup falls back to the general message with the state text.
            String exceptionString = Globals.getOurDefaultRM().getString(
                            "reportIni.prereq." + iLastErrorNum);
            if (exceptionString.length() == 0)
            {
               exceptionString = Globals.getOurDefaultRM().format(
                  action.getErrorPrefix() + "general",
                        new Object[] { Globals.getOurDefaultRM().getString("reportIni.state." + iState),
                        String.valueOf(iState), String.valueOf(iLastErrorNum) });
            }

            throw new Exception(exceptionString);
      }
   }

   //-------------------------------------------------------------------------------------------------

   static String getStatusErrorString(int status)
   {
      // Names exist only for failure codes 0–14 and must be kept in step with the IDFSTATUS
      // constants; success codes and any other value give "Unknown error...".
      switch(status)
      {
         case HostUtilities.IDFSTATUS_NOT_INSTALLED:
            return "NOT_INSTALLED";
         case HostUtilities.IDFSTATUS_STARTITEM_FAILED:
            return "STARTITEM_FAILED";
         case HostUtilities.IDFSTATUS_PREREQCHECK_FAILED:
            return "PREREQCHECK_FAILED";
         case HostUtilities.IDFSTATUS_COPYFILES_FAILED:
            return "COPYFILES_FAILED";
         case HostUtilities.IDFSTATUS_OPENPACKAGE_FAILED:
            return "OPENPACKAGE_FAILED";
         case HostUtilities.IDFSTATUS_PRODUCTCODE_FAILED:
            return "PRODUCTCODE_FAILED";
         case HostUtilities.IDFSTATUS_PATCHEXE_FAILED:
            return "PATCHEXE_FAILED";
         case HostUtilities.IDFSTATUS_INSTALL_FAILED:
            return "INSTALL_FAILED";
         case HostUtilities.IDFSTATUS_AOSREGISTRATION_FAILED:
            return "AOSREGISTRATION_FAILED";
         case HostUtilities.IDFSTATUS_UNSUPPORTED_PLATFORM:
            return "UNSUPPORTED_PLATFORM";
         case HostUtilities.IDFSTATUS_AOSUNREGISTRATION_FAILED:
            return "AOSUNREGISTRATION_FAILED";
         case HostUtilities.IDFSTATUS_UNINSTALL_FAILED:
            return "UNINSTALL_FAILED";
         case HostUtilities.IDFSTATUS_PLSCNT_PATCHAGENT_FAILED:
            return "PLSCNT_PATCHAGENT_FAILED";
         case HostUtilities.IDFSTATUS_REGISTER_FAILED:
            return "REGISTER_FAILED";
       case HostUtilities.IDFSTATUS_INSTALL_DSA_MSI_FAIL:
          return "INSTALL_DSA_MSI_FAIL";
      }
      return "Unknown error...";
   }

   //-------------------------------------------------------------------------------------------------

}
