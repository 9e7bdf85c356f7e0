/*
 * Once per database, this adds the Windows font files listed in the resource string
 * configuration.fonts.reportFonts to the front of the hidden reportFont system setting. Entries
 * whose file is not in %windir%\Fonts are skipped. The marker property
 * adjusted.addedPreferredFonts is written only after a full pass. An empty resource value or a
 * non-Windows host returns early and leaves the marker unset, so the task checks again on the next
 * start.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.OSUtilities;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.manager.core.db.SystemSettingHidden;

import java.io.File;

public class AddPreferredFontsTask extends PluginStartTask
{
    /**
     * contructor
     */
    public AddPreferredFontsTask()
    {
        super();
    }

    @Override
    public void run() throws Exception
    {
        if(context.getDatabaseProperty("adjusted.addedPreferredFonts") == null)
        {
            ResourceManager rm = Globals.getOurDefaultRM();
            String reportFontsValue = rm.getString("configuration.fonts.reportFonts");
            if(reportFontsValue == null || reportFontsValue.length() == 0)
            {
                return;
            }

            if (!OSUtilities.isWindows())
            {
                return;
            }
            String fontDirectory = System.getenv("windir") + File.separator + "Fonts";

            String fullyQualifiedFontstoAdd = "";
            String fontName;
            String suffix;
            String fontFileName;
            // Example: "a.ttf, x|b.ttf" splits into "a.ttf, x" and "b.ttf". The first gives file
            // name "a.ttf" and suffix ", x", and the suffix keeps its comma. The second has no
            // comma, so it has no suffix and is used untrimmed.
            String[] fontNames = reportFontsValue.split("\\|");
            for (String reportFont : fontNames) {
                fontName = reportFont;
                suffix = null;
                fontFileName = fontName;
                if(fontName.indexOf(',') != -1)
                {
                    fontFileName = fontName.substring(0, fontName.indexOf(',')).trim();
                    suffix = fontName.substring(fontName.indexOf(',')).trim();
                }
                fontFileName = fontDirectory + File.separator + fontFileName;
                // Existence is checked on the bare path before the suffix is appended. Each font
                // that is found adds "|" plus its path, so a non-empty result always starts with
                // "|".
                if(new File(fontFileName).exists())
                {
                    if(suffix != null)
                    {
                        fontFileName += suffix;
                    }
                    fullyQualifiedFontstoAdd += "|" + fontFileName;
                }
            }
            if(fullyQualifiedFontstoAdd != null && fullyQualifiedFontstoAdd.length() > 0)
            {
                String current = Settings.loadSystemSetting(SystemSettingHidden.reportFont).getValueAsString();
                // The leading "|" added to the old value keeps the joined string a single
                // "|"-separated list, e.g. "|<dir>\a.ttf, x" + "|old".
                if(!current.startsWith("|"))
                {
                    current = "|" + current;
                }
                Settings.saveSystemSetting(SystemSettingHidden.reportFont, fullyQualifiedFontstoAdd + current);
            }

            context.setDatabaseProperty("adjusted.addedPreferredFonts", "true");
        }
    }

}
