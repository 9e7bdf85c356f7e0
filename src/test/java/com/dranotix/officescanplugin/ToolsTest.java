/*
 * Runs each command-line tool's main in a separate java process, in a temporary working directory
 * holding the input files the tool reads. Each test then checks the exit code, standard output and
 * the files the tool wrote. run() is the only launcher and stores the child's exit code in the
 * exit field, so each check of exit refers to the latest run call. The other helpers write text,
 * bytes and one-entry zip archives, and build encrypted security-update containers in a chosen
 * format.
 */
package com.dranotix.officescanplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dranotix.commoncore.util.SecurityUpdateUtilities;
import com.dranotix.officescanplugin.util.CompareStringFiles;
import com.dranotix.officescanplugin.util.ConvertBootstrap;
import com.dranotix.officescanplugin.util.ExampleProfileStringBuilder;
import com.dranotix.officescanplugin.util.RenameJar;
import com.dranotix.officescanplugin.util.test.RemoveLeadingUnicodeFromPropertiesFiles;
import com.dranotix.officescanplugin.util.test.TestLocalizedStrings;

import idf.localization.ApplyOtherStrings;
import idf.localization.RemoveLengthChecksFromSpecialStrings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;

/** The command-line tools run as users run them, each main in a child JVM in its working directory. */
public class ToolsTest
{
	/**
	 * Resource folder, relative to the working directory, where the string tools find their
	 * properties files.
	 */
	private static final String RES = "com/dranotix/officescanplugin/resources/";
	/**
	 * Expected output and rewritten files end their lines with the platform separator.
	 */
	private static final String NL = System.lineSeparator();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Exit code of the most recent run call; it holds a value only after run has returned.
	 */
	private int exit;

	/** Runs java with the test classpath in dir; returns standard output, the exit code in exit. */
	private String run(File dir, String... args) throws Exception
	{
		// Uses the running JVM's java binary and classpath, so the child loads the same classes,
		// tools and JUnit included.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		// Standard error goes to the test's own console, so only standard output is captured and
		// compared.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// All output is read before waitFor, because a child that fills the pipe buffer would
		// block if the test waited first.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exit = p.waitFor();
		return out;
	}

	private static File write(File f, byte[] b) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	private static File write(File f, String s) throws Exception
	{
		return write(f, s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Writes an archive with a single entry, update.bin, holding the given bytes.
	 */
	private static void zip(File f, byte[] content) throws Exception
	{
		f.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f)))
		{
			z.putNextEntry(new ZipEntry("update.bin"));
			z.write(content);
			z.closeEntry();
		}
	}

	/**
	 * Wraps the payload with the comment "c" and encrypts it in the given container format, 1 or 2
	 * in these tests.
	 */
	private static byte[] container(String payload, int format)
	{
		return SecurityUpdateUtilities.encrypt(new SecurityUpdateUtilities.SecurityUpdateWrapper(payload.getBytes(StandardCharsets.UTF_8), "c"), format);
	}

	@Test
	public void convertBootstrapRewrapsBothUpdatesFromFormatOneToTwo() throws Exception
	{
		File dir = tmp.newFolder();
		// Both inputs are in format 1. The tool must write each payload unchanged into a format-2
		// .3bsu file whose comment becomes "v2;7".
		zip(new File(dir, "idf/IdfSecurityUpdate.zip"), container("<Update>desktop</Update>", 1));
		zip(new File(dir, "idf/IdfForServersSecurityUpdate.zip"), container("<Update>servers</Update>", 1));
		run(dir, ConvertBootstrap.class.getName());
		assertEquals(0, exit);
		SecurityUpdateUtilities.SecurityUpdateWrapper desktop = SecurityUpdateUtilities.decrypt(Files.readAllBytes(new File(dir, "idf/latestDesktop.3bsu").toPath()), 2);
		assertArrayEquals("<Update>desktop</Update>".getBytes(StandardCharsets.UTF_8), desktop.getBytes());
		assertEquals("v2;7", desktop.getComment());
		SecurityUpdateUtilities.SecurityUpdateWrapper servers = SecurityUpdateUtilities.decrypt(Files.readAllBytes(new File(dir, "idf/latestForServers.3bsu").toPath()), 2);
		assertArrayEquals("<Update>servers</Update>".getBytes(StandardCharsets.UTF_8), servers.getBytes());
		assertEquals("v2;7", servers.getComment());

		// an input that is not in the first format is refused
		new File(dir, "idf/latestDesktop.3bsu").delete();
		// With the desktop output deleted and its input now in format 2, the tool must exit
		// non-zero and write no new desktop file.
		zip(new File(dir, "idf/IdfSecurityUpdate.zip"), container("<Update>desktop</Update>", 2));
		run(dir, ConvertBootstrap.class.getName());
		assertNotEquals(0, exit);
		assertFalse(new File(dir, "idf/latestDesktop.3bsu").exists());
	}

	@Test
	public void renameJarUsesTheLastPluginVersionOfTheManifest() throws Exception
	{
		File dir = tmp.newFolder();
		write(new File(dir, "plugin-officescanplugin.jar"), "new jar");
		write(new File(dir, "plugin-officescanplugin-2.5.jar"), "old jar");
		// The manifest lists PluginVersion twice and the tool takes the last, 2.5. The unversioned
		// jar's content then replaces the existing file of that name.
		File manifest = write(new File(dir, "MANIFEST.MF"), "Manifest-Version: 1.0\r\nPluginVersion: 2.4\r\nPluginVersion: 2.5\r\n");
		String out = run(dir, RenameJar.class.getName(), dir.getAbsolutePath(), manifest.getAbsolutePath());
		assertEquals(0, exit);
		assertEquals("Renamed plugin-officescanplugin.jar to plugin-officescanplugin-2.5.jar based on Manifest PluginVersion" + NL, out);
		assertFalse(new File(dir, "plugin-officescanplugin.jar").exists());
		assertEquals("new jar", read(new File(dir, "plugin-officescanplugin-2.5.jar")));
	}

	@Test
	public void compareStringFilesPrintsCounts() throws Exception
	{
		File dir = tmp.newFolder();
		// Against the base file, same is identical, changed is updated, added1 and added2 are new,
		// and gone1 and gone2 are removed. Percentages are over the four keys of the new file: 2/4
		// = 50.0% and 1/4 = 25.0%.
		write(new File(dir, RES + "Strings.properties"), "same=A\nchanged=B\ngone1=C\ngone2=D\n");
		write(new File(dir, RES + "Strings_new.properties"), "same=A\nchanged=B2\nadded1=E\nadded2=F\n");
		String out = run(dir, CompareStringFiles.class.getName());
		assertEquals(0, exit);
		assertEquals("New:       2 50.0%" + NL + "Updated:   1 25.0%" + NL + "Identical: 1 25.0%" + NL + "Removed:   2" + NL, out);
	}

	@Test
	public void exampleProfileStringBuilderPrintsLinesPerExampleObject() throws Exception
	{
		File dir = tmp.newFolder();
		// Only security profiles and interface types produce lines, and profiles come first
		// although the XML lists interface types first. The empty Description prints nothing, and
		// the port list prints nothing at all.
		write(new File(dir, "idf/Security_Objects.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SecurityObjects>"
			+ "<InterfaceTypes><InterfaceType><TBUID>IT-1</TBUID><Name>Wireless</Name><Description></Description><Matches>Wi*</Matches></InterfaceType></InterfaceTypes>"
			+ "<SecurityProfiles><SecurityProfile><TBUID>SP-1</TBUID><Name>Server</Name><Description>For servers</Description></SecurityProfile></SecurityProfiles>"
			+ "<PortLists><PortList><TBUID>PL-1</TBUID><Name>Ports</Name><Description>Not localized</Description></PortList></PortLists>"
			+ "</SecurityObjects>");
		String out = run(dir, ExampleProfileStringBuilder.class.getName());
		assertEquals(0, exit);
		assertEquals("example.SecurityProfile.SP-1.Name=Server" + NL + "example.SecurityProfile.SP-1.Description=For servers" + NL
			+ "example.InterfaceType.IT-1.Name=Wireless" + NL + "example.InterfaceType.IT-1.Matches=Wi*" + NL, out);
	}

	@Test
	public void removeLeadingUnicodeStripsBytesBeforeTheFirstHashOfTranslations() throws Exception
	{
		File dir = tmp.newFolder();
		// The three bytes of a UTF-8 byte order mark.
		byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
		String body = "#comment\na=1\n";
		// ISO-8859-1 maps each byte to one char and back, so the mark bytes pass through the
		// string unchanged.
		byte[] withBom = (new String(bom, StandardCharsets.ISO_8859_1) + body).getBytes(StandardCharsets.ISO_8859_1);
		// The base Strings.properties keeps its mark. The translations with bytes before the first
		// '#', de and fr in a subfolder, lose them. ja, with no '#', and es, already starting with
		// '#', stay as they are and are not reported.
		File base = write(new File(dir, RES + "Strings.properties"), withBom);
		File de = write(new File(dir, RES + "Strings_de.properties"), withBom);
		File fr = write(new File(dir, RES + "sub/Other_fr.properties"), "xx" + body);
		write(new File(dir, RES + "sub/Other.properties"), body);
		File ja = write(new File(dir, RES + "Strings_ja.properties"), "a=1\n");
		File es = write(new File(dir, RES + "Strings_es.properties"), body);
		String out = run(dir, RemoveLeadingUnicodeFromPropertiesFiles.class.getName());
		assertEquals(0, exit);
		assertEquals(body, read(de));
		assertEquals(body, read(fr));
		assertArrayEquals(withBom, Files.readAllBytes(base.toPath()));
		assertEquals("a=1\n", read(ja));
		assertEquals(body, read(es));
		assertTrue(out.contains("Converting file: " + RES + "Strings_de.properties"));
		assertFalse(out.contains("Converting file: " + RES + "Strings_es"));
		assertFalse(out.contains("Converting file: " + RES + "Strings_ja"));
	}

	@Test
	public void testLocalizedStringsFailsOnAMissingKeyOrPlaceholderAndPassesWhenComplete() throws Exception
	{
		File dir = tmp.newFolder();
		// The base file uses {0} in greeting and {0} and {1} in count. Each step below rewrites
		// the German file and runs the test class through JUnitCore in a child process.
		write(new File(dir, RES + "Strings.properties"), "greeting=Hello {0}\ncount={1,number,integer} of {0}\nplain=Plain\n");
		File de = new File(dir, RES + "Strings_de.properties");
		String[] runner = { JUnitCore.class.getName(), TestLocalizedStrings.class.getName() };

		write(de, "greeting=Hallo {0}\ncount={1,number,integer} von {0}\nplain=Schlicht\n");
		String out = run(dir, runner);
		// The captured output is the assertion message, so the child's report shows if the
		// complete case fails.
		assertEquals(out, 0, exit);
		assertTrue(out.contains("Complete"));

		// Dropping the key plain gives one error, and JUnitCore exits with 1.
		write(de, "greeting=Hallo {0}\ncount={1,number,integer} von {0}\n");
		out = run(dir, runner);
		assertEquals(1, exit);
		assertTrue(out.contains("Strings_de.properties is missing key plain"));
		assertTrue(out.contains("Failed with 1 error(s)"));

		// Every key is present but greeting lacks {0}, so the report names the key and placeholder
		// index 0.
		write(de, "greeting=Hallo\ncount={1,number,integer} von {0}\nplain=Schlicht\n");
		out = run(dir, runner);
		assertEquals(1, exit);
		assertTrue(out.contains("Strings_de.properties is missing placeholder string: greeting placeholder #: 0"));
		assertTrue(out.contains("Failed with 1 error(s)"));
	}

	@Test
	public void applyOtherStringsSubstitutesTokensIntoTheTemplatesOutputFile() throws Exception
	{
		// The tool runs from the build folder, with loc and po beside it under the same root.
		File root = new File(tmp.newFolder(), "OfficeScanPlugin");
		File build = new File(root, "build");
		build.mkdirs();
		write(new File(root, "loc/OtherStrings_de.properties"), "greet=Hallo {0} und {1}\nlines=Zeile1\\nZeile2\n");
		// A token whose key is absent from the locale file stays verbatim in the output.
		String missing = "msgstr \"[[OTHERSTRING|nope|de|po||OTHERSTRING]]\"";
		// In po mode the comma-separated arguments fill {0} and {1}. In mcfile mode the escaped
		// newline becomes %n.
		File template = write(new File(root, "po/msgs_otherstringstemplate.po"), "msgid \"greet\"\n"
			+ "msgstr \"[[OTHERSTRING|greet|de|po|Bob,Alice|OTHERSTRING]]\"\n"
			+ "msgstr \"[[OTHERSTRING|lines|de|mcfile||OTHERSTRING]]\"\n" + missing + "\n");
		String before = read(template);
		String out = run(build, ApplyOtherStrings.class.getName());
		assertEquals(0, exit);
		assertEquals("msgid \"greet\"" + NL + "msgstr \"Hallo Bob und Alice\"" + NL + "msgstr \"Zeile1%nZeile2\"" + NL + missing + NL,
			read(new File(root, "po/msgs.po")));
		// The template is only read; the result goes to po/msgs.po.
		assertEquals(before, read(template));
		// msgfmt.exe is a Windows path: the .po output makes no .mo file here
		assertTrue(out.contains("WARN: No msgfmt executable found"));
		assertFalse(new File(root, "po/msgs.mo").exists());
		// The count is two because the token with the absent key is not counted.
		assertTrue(out.contains("locales processed: 1, totalSubstitutions: 2"));
	}

	@Test
	public void removeLengthChecksUnwrapsOnlyTheListedKeys() throws Exception
	{
		File root = new File(tmp.newFolder(), "OfficeScanPlugin");
		// Values wrapped in $...$ are unwrapped only for keys listed in the strings file, whose "
		// a " is trimmed to a. Here that is a in the res and loc translations, while b keeps its
		// wrapping.
		File de = write(new File(root, "res/Strings_de.properties"), "a=$Hallo$\nb=$Welt$\nc=plain\n");
		File fr = write(new File(root, "loc/OurStrings_fr.properties"), "a=$Bonjour$\n");
		File base = write(new File(root, "res/Strings.properties"), "a=$base$\n");
		// the code reads srcDir + "\idf\localization\removeLengthCheck.strings" (on Linux a file beside the tree)
		write(new File(root, "idf/localization/removeLengthCheck.strings"), " a \n");
		// The same list under a literal backslash name, so the file is found whichever separator
		// the platform uses.
		write(new File(root.getPath() + "\\idf\\localization\\removeLengthCheck.strings"), " a \n");
		String out = run(root, RemoveLengthChecksFromSpecialStrings.class.getName());
		assertEquals(0, exit);
		assertFalse(out, out.contains("WARN"));
		assertEquals("a=Hallo" + NL + "b=$Welt$" + NL + "c=plain" + NL, read(de));
		assertEquals("a=Bonjour" + NL, read(fr));
		// The base Strings.properties is left byte for byte as written, its line ending included,
		// although it also has key a.
		assertEquals("a=$base$\n", read(base));
		// Two files were processed, de and fr, each with one substitution.
		assertTrue(out.contains("files processed: 2, totalSubstitutions: 2"));
	}
}
