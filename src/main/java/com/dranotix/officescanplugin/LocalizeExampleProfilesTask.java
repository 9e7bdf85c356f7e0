/*
 * Rewrites the names, descriptions and, for interface types, match strings of shipped example
 * objects in the database with translated text from the plugin's resource manager, once per
 * adjustment version. The run walks each listed persistent class and loads all of its rows on one
 * connection. It looks up resource keys built from the class's simple name and each row's TBUID,
 * and saves only the rows whose values changed. The version marker is written last.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.PacketFilter;
import com.dranotix.manager.core.db.RuleContext;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.StatefulFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.Connection;
import java.util.List;

/**
 * Localizes sample profiles in the database when the plugin starts.
 * Uses translated descriptions from the default resource manager.
 */
public class LocalizeExampleProfilesTask extends PluginStartTask
{
   /**
    * Classes are processed in this order, and each class's simple name becomes the middle part of
    * its resource keys, so renaming a class changes the keys it looks up.
    */
   public static final Class[] CLASSES_TO_LOCALIZE =
      new Class[] { SecurityProfile.class, PacketFilter.class,
                  StatefulFilter.class, IPList.class, Schedule.class,
                  InterfaceType.class, RuleContext.class };

   /**
    * These four strings serve both as the persistent property names read and written on each row
    * and as the last part of each resource key.
    */
   public static final String TBUID = "TBUID";
   public static final String NAME = "Name";
   public static final String DESCRIPTION = "Description";
   public static final String MATCHES = "Matches";
   
   public void run() throws Exception
   {
      // runs unless the database records that version 1.5 of this adjustment was already applied
      if ((context.getDatabaseProperty("adjusted.localizeExampleObjects") == null) ||
            !context.getDatabaseProperty("adjusted.localizeExampleObjects").equals("1.5"))
      {
         ResourceManager rm = Globals.getOurDefaultRM();

         // If any step throws, the connection is still closed but the marker below is not written,
         // so the whole pass runs again on the next start; rows already saved then compare equal
         // and are not saved again.
         Connection con = null;
         try
         {
            con = Persistence1.getConnection();

            for (Class c: CLASSES_TO_LOCALIZE)
            {
               List<PersistentObject> objects = PersistentPeer.doSelect(c,
                     new Criteria(), con);
               for (PersistentObject o: objects)
               {
                  String tbuid = o.getPropertyAsString(TBUID);
                  // Rows with no TBUID, or with one starting with IDF-, are left alone. For
                  // example, a SecurityProfile row with TBUID P1 looks up
                  // example.SecurityProfile.P1.Name, then .Description and .Matches.
                  if ((tbuid != null) && (tbuid.length() > 0) &&
                        !tbuid.startsWith("IDF-"))
                  {
                     String n = rm.getString("example." + c.getSimpleName() +
                           "." + tbuid + "." + NAME);
                     String d = rm.getString("example." + c.getSimpleName() +
                           "." + tbuid + "." + DESCRIPTION, false);

                     // unique-name lookup on the current name; the result is not used
                     PersistentPeer.getUniqueNameForObject(o, NAME, true, con);
                     String cn = o.getPropertyAsString(NAME);
                     String cd = o.getPropertyAsString(DESCRIPTION);

                     boolean modified = false;

                     // A missing or empty translated name keeps the current name, so a row's name
                     // is never blanked.
                     if ((n != null) && (n.length() > 0) &&
                           !n.equals(cn))
                     {
                        log.debug("Changing: " + c.getSimpleName() + " (" +
                              tbuid + ") name to: " + n);
                        o.setProperty(NAME, n);

                        // make sure new name doesn't cause constraint violation
                        String uniqueName =
                           PersistentPeer.getUniqueNameForObject(o, NAME, true, con);
                        // If another row already holds the translated name, the lookup returns a
                        // different unique name, and that one is stored instead of the plain
                        // translation.
                        if (!n.equals(uniqueName))
                        {
                           log.debug("After updating for uniqueness: " +
                                 c.getSimpleName() + " (" + tbuid +
                                 ") has name: " + uniqueName);
                           o.setProperty(NAME, uniqueName);
                        }

                        modified = true;
                     }

                     // Unlike the name, the description is skipped only when the lookup returns
                     // null, so an empty string replaces the current description.
                     if ((d != null) && !d.equals(cd))
                     {
                        log.debug("Changing: " + c.getSimpleName() + " (" +
                              tbuid + ") description to: " + d);
                        o.setProperty(DESCRIPTION, d);
                        modified = true;
                     }

                     // also change matches, for interface types only
                     String m = rm.getString("example." + c.getSimpleName() +
                           "." + tbuid + "." + MATCHES, false);
                     String cm = o.getPropertyAsString(MATCHES);

                     // The matches key is looked up for every class, but only InterfaceType rows
                     // take the value.
                     if ((o instanceof InterfaceType) && (m != null) &&
                           !m.equals(cm))
                     {
                        log.debug("Changing: " + c.getSimpleName() + " (" +
                              tbuid + ") matches to: " + m);
                        o.setProperty(MATCHES, m);
                        modified = true;
                     }

                     // Rows whose values already equal the translations are not written, so a
                     // rerun saves nothing new.
                     if (modified)
                     {
                        o.save(con);
                     }
                  }
               }
            }
         }

         finally
         {
            Persistence1.closeConnection(con);
         }

         // Written only after every class is processed; the start check compares against exactly
         // 1.5, so changing this string makes the whole pass run again.
         context.setDatabaseProperty("adjusted.localizeExampleObjects", "1.5");
      }
   }

}
