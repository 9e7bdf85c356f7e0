/*
 * Rebuilds the plugin's help folders from zip archives packed in the plugin jar and re-indexes
 * them, but only when a start finds the help stale. run() checks the folder, the MD5 of help.zip
 * and two database flags. If any of them shows a change, it deletes the localized folders, unpacks
 * a zip for each listed locale beside the main folder, replaces the main folder from help.zip, and
 * then records the flags. Each zip is copied to a temporary file, extracted by unzip and
 * copyInputStream, then deleted. helpFileChanged leaves the new digest in a field that run()
 * stores only after the rebuild.
 */
package com.dranotix.officescanplugin;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HelpArticle;
import com.dranotix.manager.core.help.HelpIndexer;
import com.dranotix.manager.core.util.FolderUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**  
 * Perform startup operations related to the overriding of resources.
 */
public class OverrideHelpTask extends PluginStartTask
{
	protected static final Log log = LogFactory.getLog(OverrideHelpTask.class);

	/**
	 * Built from the "en_US" locale string. The directory it names is the main help folder, and
	 * that folder's parent holds the help_<locale> folders.
	 */
	private static final String HELP_PATH = HelpArticle.getPath(Locale.US.toString(), "");

	/**
	 * run() fills this with seven locales before either the remove pass or the adjust pass reads
	 * it, and both passes walk it in this order.
	 */
	private static List<Locale> localeList = new ArrayList<Locale>();

	/** help.zip's new digest, seen by helpFileChanged and stored once the help is rebuilt. */
	private String changedHashValue;

	public void run() throws Exception
	{

		File helpDirectory = new File(ManagerGlobals.getRealPath(HELP_PATH));
		
		localeList.add(Locale.GERMANY);
		localeList.add(new Locale("es", "ES"));
		localeList.add(Locale.FRANCE);
		localeList.add(Locale.JAPAN);
		localeList.add(new Locale("ru", "RU"));
		localeList.add(Locale.CHINA);
		localeList.add(Locale.TAIWAN);

		// Order matters here: the short-circuit calls helpFileChanged only when the folder exists,
		// so changedHashValue is set only in that case. The last two tests rebuild when the stored
		// helpVersion is absent or differs from Plugin.VERSION, for example "1.4.0" stored against
		// "1.5.0".
		if (!helpDirectory.exists() || helpFileChanged() || (context.getDatabaseProperty("adjusted.help") == null)
				|| (context.getDatabaseProperty("adjusted.helpVersion") == null)
				|| !context.getDatabaseProperty("adjusted.helpVersion").equals(Plugin.VERSION))
		{
			log.debug("Overriding the help system...");

			// Both folder names of every locale (help_de_DE and help_de, for instance) are cleared
			// first. A folder left from the other naming therefore cannot survive next to the one
			// rebuilt below.
			removeLocalizedHelp(helpDirectory.getParentFile());

			// Failures in the zip lookup, delete and unpack steps are caught per locale, so they
			// do not stop the run. adjustHelp below is the step that lets errors through.
			adjustLocalizedHelp(helpDirectory.getParentFile());

			adjustHelp(helpDirectory);

			log.debug("Re-index the help system...");
			// Indexing runs after the main and localized folders are rebuilt and before the flags
			// are saved. If indexHelp throws, the flags below are not written either.
			HelpIndexer.indexHelp(helpDirectory.getAbsolutePath());

			// If adjustHelp throws, these lines are not reached and the flags and the hash keep
			// their old values, so the next start tries again.
			context.setDatabaseProperty("adjusted.help", "true");
			context.setDatabaseProperty("adjusted.helpVersion", Plugin.VERSION);
			// Null when the folder was missing or the zip could not be read; the stored hash is
			// then left as it was.
			if (changedHashValue != null) context.setDatabaseProperty("adjusted.help.hashValue", changedHashValue);

		}
		else log.debug("No need to override the help system");

	}

	/**
	 * True when the digest of the jar's help.zip differs from the stored adjusted.help.hashValue,
	 * or when none is stored. The new value is kept for run() to store after the rebuild. Any
	 * exception, including a missing zip, gives false.
	 */
	private boolean helpFileChanged()
	{

		String hashValue;

		try
		{
			byte[] zip = getHelpZip();
			// An MD5 digest is 16 bytes, so bytesToHex gives 47 characters: 16 hex pairs and 15
			// colons.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(zip);
			hashValue = bytesToHex(md5.digest());
			log.debug("Hash Value of help.zip: " + hashValue);

			// For equals to match, the stored value must be in the same colon-separated uppercase
			// form that bytesToHex produces.
			boolean result = (context.getDatabaseProperty("adjusted.help.hashValue") == null)
					|| !context.getDatabaseProperty("adjusted.help.hashValue").equals(hashValue);

			if (result)
			{
				log.debug("The help.zip has been changed.");
				changedHashValue = hashValue;
			}

			return result;

		}
		catch (Exception e)
		{
			log.debug("Unable to find ZIP for exact help.zip");

			return false;
		}

	}

	/**
	 * Formats each byte as two uppercase hex digits joined by colons, with no colon after the
	 * last. For example, bytes 0x0A and 0xFF (10 and -1) give "0A:FF", and an empty array gives an
	 * empty string.
	 */
	private String bytesToHex(byte[] b)
	{

		StringBuffer sb = new StringBuffer();
		String hex = "";

		for (int n = 0; n < b.length; n++)
		{
			// Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff" and not
			// "ffffffff".
			hex = (Integer.toHexString(b[n] & 0XFF));

			// Values below 16 give one digit and are padded, so 10 becomes "0a".
			if (hex.length() == 1) sb.append("0").append(hex);
			else sb.append(hex);

			if (n < b.length - 1) sb.append(":");
		}

		return sb.toString().toUpperCase();
	}

	/**
	 * Deletes help_<language>_<country> and help_<language> under the given root for every listed
	 * locale. Missing folders are skipped, and a failed delete is only logged, so later locales
	 * are still processed.
	 */
	private void removeLocalizedHelp(File rootDirectory)
	{
		for (Locale locale : localeList)
		{
			String language = locale.getLanguage();
			String country = locale.getCountry();

			String localeFolderName = language + "_" + country;

			File localizedHelpDirectory = new File(rootDirectory.getAbsolutePath() + File.separator + "help_"
					+ localeFolderName);
			if (localizedHelpDirectory.isDirectory()) {
				log.debug("Deleting Directory..." + localizedHelpDirectory.getName());

				try
				{
					FileUtils.deleteDirectory(localizedHelpDirectory);
				}
				catch (Exception e)
				{
					log.debug("delete directory help_" + localeFolderName + " error: " + e);
				}
			}

			localeFolderName = language;
			localizedHelpDirectory = new File(rootDirectory.getAbsolutePath() + File.separator + "help_"
					+ localeFolderName);
			if (localizedHelpDirectory.isDirectory())
			{
				log.debug("Deleting Directory..." + localizedHelpDirectory.getName());

				try
				{
					FileUtils.deleteDirectory(localizedHelpDirectory);
				}
				catch (Exception e)
				{
					log.debug("delete directory help_" + localeFolderName + " error: " + e);
				}

			}
		}

	}

	/**
	 * For each locale, picks the folder suffix with getLocalizedString and the bytes with
	 * getLocalizedHelpZip. Both try the exact zip before the language-only one, so they agree on
	 * the choice. For example, if only help_de.zip is packed, Locale.GERMANY is unpacked into
	 * help_de. A locale with neither zip is skipped.
	 */
	private void adjustLocalizedHelp(File rootDirectory)
	{
		for (Locale locale : localeList)
		{
			String localizedHelpStr = null;

			try
			{
				localizedHelpStr = this.getLocalizedString(locale);
				log.info("Locale: " + locale.toString() + " , File: " + localizedHelpStr);
			}
			catch (Exception e)
			{
				log.debug("Unable to find ZIP for exact locale: help_" + locale.toString() + ".zip");
				continue;
			}

			if (localizedHelpStr == null) continue;

			File localizedHelpDirectory = new File(rootDirectory.getAbsolutePath() + File.separator + "help_"
					+ localizedHelpStr);
			log.debug("Help Directory: " + localizedHelpDirectory.getAbsolutePath());
			log.debug("Deleting Directory..." + localizedHelpDirectory.getName());
			try
			{
				FileUtils.deleteDirectory(localizedHelpDirectory);
			}
			catch (Exception e)
			{
				log.debug("delete directory help_" + localizedHelpStr + " error: " + e);
			}

			log.debug("Get Help ZIP file out of our jar...");
			try
			{
				byte[] zip;
				zip = this.getLocalizedHelpZip(locale);
				if (zip != null)
				{
					log.trace("Found ZIP for the exact locale: help_" + localizedHelpStr + ".zip");
					log.debug("Make Directory..." + localizedHelpDirectory.getName());
					// Only the top folder is created here; unzip makes any deeper folders from the
					// entry paths.
					localizedHelpDirectory.mkdir();
				}
				else
				{
					log.debug("Unable to find ZIP for language-only locale: help_" + localizedHelpStr + ".zip");
					continue;
				}

				log.debug("Unzip zip file...");

				String tempFolder = FolderUtilities.getTempFolder(true);

				// The same temporary name is reused for every locale and for help.zip. This works
				// because each copy is deleted in the finally block before the next one is
				// written.
				File tempHelpFile = new File(tempFolder + "help_idf_temp.zip");

				try
				{
					FileOutputStream fop = new FileOutputStream(tempHelpFile);
					fop.write(zip);
					fop.close();

					unzip(tempHelpFile, localizedHelpDirectory);
				}
				finally
				{
					tempHelpFile.delete();
				}
			}
			catch (Exception e)
			{
				// Any failure for one locale is logged, and the loop moves on to the next locale.
				log.debug("Unable to exact ZIP for language-only locale: help_" + localizedHelpStr + ".zip. " + e);
				continue;
			}
		}
	}

	/**
	 * Unlike the localized pass, nothing is caught here. An error while deleting, reading the zip
	 * or unpacking propagates to run(), which then skips saving the flags.
	 */
	private void adjustHelp(File helpDirectory) throws Exception
	{
		log.debug("Help Directory: " + helpDirectory.getAbsolutePath());
		log.debug("Deleting Directory..." + helpDirectory.getName());
		// The whole main folder is removed first, so files dropped from help.zip do not linger.
		FileUtils.deleteDirectory(helpDirectory);

		log.debug("Make Directory..." + helpDirectory.getName());
		helpDirectory.mkdir();

		log.debug("Get Help ZIP file out of our jar...");
		byte[] zip = getHelpZip();

		String tempFolder = FolderUtilities.getTempFolder(true);

		File tempHelpFile = new File(tempFolder + "help_idf_temp.zip");

		try
		{
			FileOutputStream fop = new FileOutputStream(tempHelpFile);
			fop.write(zip);
			fop.close();

			unzip(tempHelpFile, helpDirectory);
		}
		finally
		{
			tempHelpFile.delete();
		}
	}

	/**
	 * Get the string used for the help zip file localization
	 *
	 * @param locale
	 *            the specific locale to get the help zip file for
	 * @return Null if the file does not exist or the defined string to be
	 *         appended to the file name if it does
	 */
	private String getLocalizedString(Locale locale) throws Exception
	{

		// A null locale falls through to return null, which adjustLocalizedHelp treats as having
		// no zip.
		if (locale != null)
		{
			String language = locale.getLanguage();
			String country = locale.getCountry();

			String languageZIP = "help_" + language + ".zip"; // ie. de
																			// for
																			// Germany
			String languageAndCountryZIP = "help_" + language + "_" + country + ".zip"; // ie.
																						// fr_ca
																						// for
																						// Canadian
																						// French

			// Detect the correct translations

			byte[] lanaguageAndCountryBytes = Globals.getContext().getBytesFromJar(
					"com/dranotix/officescanplugin/resources/" + languageAndCountryZIP);
			if (lanaguageAndCountryBytes != null)
			{
				// We have a file for the exact locale
				log.trace("Found ZIP for the exact locale: " + languageAndCountryZIP);
				// The returned suffix names the folder, so "fr_FR" gives help_fr_FR.
				return language + "_" + country;
			}

			log.debug("Unable to find ZIP for language-only locale: " + languageAndCountryZIP);

			byte[] languageBytes = Globals.getContext().getBytesFromJar(
					"com/dranotix/officescanplugin/resources/" + languageZIP);
			if (languageBytes != null)
			{
				log.trace("Found ZIP for the language-only locale: " + languageZIP);
				return language;
			}

			log.debug("Unable to find ZIP for language-only locale: " + languageZIP);
		}

		return null;
	}

	/**
	 * Uses the same lookup order as getLocalizedString but returns the zip bytes, so each jar
	 * entry may be read twice per locale.
	 */
	private byte[] getLocalizedHelpZip(Locale locale) throws Exception
	{
		if (locale != null)
		{
			String language = locale.getLanguage();
			String country = locale.getCountry();

			String languageZIP = "help_" + language + ".zip"; // ie. de
																			// for
																			// Germany
			String languageAndCountryZIP = "help_" + language + "_" + country + ".zip"; // ie.
																						// fr_ca
																						// for
																						// Canadian
																						// French

			// Detect the correct translations

			byte[] lanaguageAndCountryBytes = Globals.getContext().getBytesFromJar(
					"com/dranotix/officescanplugin/resources/" + languageAndCountryZIP);
			if (lanaguageAndCountryBytes != null)
			{
				// We have a file for the exact locale
				log.trace("Found ZIP for the exact locale: " + languageAndCountryZIP);
				return lanaguageAndCountryBytes;
			}

			log.debug("Unable to find ZIP for language-only locale: " + languageAndCountryZIP);

			byte[] languageBytes = Globals.getContext().getBytesFromJar(
					"com/dranotix/officescanplugin/resources/" + languageZIP);
			if (languageBytes != null)
			{
				log.trace("Found ZIP for the language-only locale: " + languageZIP);
				return languageBytes;
			}

			log.debug("Unable to find ZIP for language-only locale: " + languageZIP);
		}

		return null;
	}

	private byte[] getHelpZip() throws Exception
	{
		// Returns the packed help.zip bytes. Both the hash check and the rebuild use this.
		return Globals.getContext().getBytesFromJar("com/dranotix/officescanplugin/resources/help.zip");
	}

	/**
	 * Unzip a help zip file into the corresponding folder
	 *
	 * @param toExtract
	 *            the zip file to extract
	 * @param extractDirectory
	 *            the help directory that will we put the extracted files
	 * @throws Exception
	 */
	private void unzip(File toExtract, File extractDirectory) throws Exception
	{
		final ZipFile zipFile;
		// Entry names are appended to the target path as relative paths. Directory entries become
		// folders, and file entries are streamed out.
		zipFile = new ZipFile(toExtract, ZipFile.OPEN_READ);
		final Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements())
		{
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory())
			{
				File f = new File(extractDirectory + File.separator + entry.getName());
				f.mkdir();
			}
			else
			{
				File f = new File(extractDirectory.getAbsolutePath() + File.separator + entry.getName());
				// A file entry can come before its folder entry, or without one, so missing parent
				// folders are created here.
				if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
				copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(f)));
			}

		}

		zipFile.close();

	}

	/**
	 * Copies in 1 KB chunks until read returns -1, then closes both streams, so each call takes
	 * ownership of the streams it is given.
	 */
	private static final void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);

		in.close();
		out.close();
	}
}
