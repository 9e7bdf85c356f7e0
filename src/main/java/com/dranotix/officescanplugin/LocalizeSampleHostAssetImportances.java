/*
 * Renames the host asset importances still stored under the four English names Critical, High,
 * Medium and Low to their translated names from the plugin's resource manager, once per database.
 * All importance rows are loaded, and each exact name match is renamed and saved on its own. A
 * marker property stops later starts from repeating the pass.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.HostAssetImportance;
import com.dranotix.manager.core.db.HostAssetImportancePeer;
import com.dranotix.persistence1.Criteria;

import java.util.List;

/**
 * Looks for the four original host asset importances, stored with English names,
 * and localizes their names using the resource manager when the plugin starts.
 */
public class LocalizeSampleHostAssetImportances extends PluginStartTask
{
   /**
    * Matched with a case-sensitive equals against stored names, so a row a user has renamed, even
    * just by case, keeps its name.
    */
   public static String HAI_CRITICAL = "Critical";
   public static String HAI_HIGH = "High";
   public static String HAI_MEDIUM = "Medium";
   public static String HAI_LOW = "Low";

   @Override
   public void run() throws Exception
   {
      // Any stored value for this property, not just true, skips the pass.
      if (context.getDatabaseProperty("adjusted.localizeSampleHostAssetImportances") == null)
      {
         ResourceManager rm = Globals.getOurDefaultRM();

         // get proper names from the resource manager
         String hai_critical = rm.getString("assetValues.critical");
         String hai_high = rm.getString("assetValues.high");
         String hai_medium = rm.getString("assetValues.medium");
         String hai_low = rm.getString("assetValues.low");

         // rename the original English-named asset importances to their localized names
         List<HostAssetImportance> hais =
               HostAssetImportancePeer.doSelect(new Criteria());
         for (HostAssetImportance hai: hais)
         {
            String haiName = hai.getName();

            // Rows with a null or empty name, or with a name outside the four, are left unchanged.
            if ((haiName != null) && (haiName.length() != 0))
            {
               if (haiName.equals(HAI_CRITICAL))
               {
                  hai.setName(hai_critical);
                  hai.save();
               }
               else if (haiName.equals(HAI_HIGH))
               {
                  hai.setName(hai_high);
                  hai.save();
               }
               else if (haiName.equals(HAI_MEDIUM))
               {
                  hai.setName(hai_medium);
                  hai.save();
               }
               else if (haiName.equals(HAI_LOW))
               {
                  hai.setName(hai_low);
                  hai.save();
               }
            }
         }

         // Written after the loop; if a save throws first, the marker stays unset and the next
         // start retries, matching only rows that still hold an English name.
         context.setDatabaseProperty(
               "adjusted.localizeSampleHostAssetImportances", "true");
      }
   }

}
