/*
 * Runs as a plugin start task that walks every administrator returned by the selection and brings
 * each one to fixed settings. Each one gets a password that never expires and the theme path
 * theme/tmgrey/, plus the default locale's language and country when those are non-empty. A record
 * is saved only when at least one value actually changed, so rerunning the task leaves
 * already-matching records untouched.
 */
package com.dranotix.officescanplugin;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.persistence1.Criteria;

import java.util.List;
import java.util.Locale;

public class SingleAdministratorTask extends PluginStartTask
{

    @Override
    public void run() throws Exception
    {
        final Locale locale = ManagerGlobals.getDefaultLocale();
        String language = null;
        String country = null;
        
        // With no default locale both values stay null, so the language and country checks below
        // are skipped and only the password and theme rules apply.
        if (locale != null)
        {
            language = locale.getLanguage();
            country = locale.getCountry();
            log.debug("Setting default locale for administrator, language: " + language + ", country: " + country);
        }
        
        final List<Administrator> administrators = AdministratorPeer.doSelect(new Criteria());
        for (Administrator administrator : administrators)
        {
        	boolean shouldSave = false;
            if (!administrator.getPasswordNeverExpires())
            {
                administrator.setPasswordNeverExpires(true);
                shouldSave = true;
            }
            // set language, if new values are not null or empty
            if (language != null && language.length() > 0 && !language.equals(administrator.getLanguage()))
            {
                administrator.setLanguage(language);
                shouldSave = true;
            }
            
            // set country, if new values are not null or empty
            if (country != null && country.length() > 0 && !country.equals(administrator.getCountry()))
            {
            	administrator.setCountry(country);
                shouldSave = true;
            }      
            
            // update theme path for the default Officescan theme
            if (!administrator.getThemePath().equals( "theme/tmgrey/" ))
            {
            	administrator.setThemePath( "theme/tmgrey/" );
                shouldSave = true;
            }

            // Example: an administrator already matching all four values is not saved, while one
            // differing only in country gets a single save covering that change.
            if (shouldSave)
            {
            	administrator.save();
            }
        }
    }

}
