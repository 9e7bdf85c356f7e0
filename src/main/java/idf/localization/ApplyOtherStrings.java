/*
 * Fills in template files with translated strings taken from per-locale properties files found
 * anywhere under a source tree. findNecessaryFiles has to run first. It loads each
 * OtherStrings_<locale>.properties file into otherStringsProperties and records each template path
 * in templateInfos, and applyOtherStrings then walks those paths. For each template line,
 * processTemplate replaces one [[OTHERSTRING|id|locale|type|args|OTHERSTRING]] token with the
 * looked-up string, after formatForType has filled its numbered placeholders. Every output that
 * ends in .po is then passed to msgfmt to build the matching .mo file, and totalSubstitutions
 * counts the replacements across the whole run.
 */
package idf.localization;

import com.dranotix.commoncore.test.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This is the main application for applying other strings to our strings files and our files in general.
 * It walks the file tree under the source folder and picks up _otherstringstemplate files and
 * OtherStrings_<locale>.properties files anywhere they are.
 *
 * Each template is written out without the _otherstringstemplate part of its name, with the
 * [[OTHERSTRING|...|OTHERSTRING]] tokens substituted. Whenever the written file is a .po file,
 * msgfmt.exe is run to make the matching .mo file.
 */
public class ApplyOtherStrings {
    /**
     * Every occurrence of this marker in a template's absolute path is removed to form the output
     * path, directory names included; for example messages_otherstringstemplate.po becomes
     * messages.po beside it.
     */
    static final String OTHERSTRINGS_TEMPLATE_IDENTIFIER = "_otherstringstemplate";
    static final String OTHERSTRINGS_PREFIX = "OtherStrings_";
    static final String OTHERSTRINGS_SUFFIX = ".properties";
    static final String TOKEN_BEGINS = "[[OTHERSTRING|";
    static final String TOKEN_ENDS = "|OTHERSTRING]]";
    /**
     * String.split takes a regular expression, so the pipe is escaped to match a literal bar
     * rather than acting as alternation.
     */
    static final String TOKEN_DELIM = "\\|";
    static final String TEMPLATE_ARG_DELIM = ",";
    /**
     * Existence of this executable is checked before each .po file; when it is absent, no .mo file
     * is made and only a warning is printed.
     */
    static final String MSGFMT_PATH = "C:\\Program Files\\gettext\\bin\\msgfmt.exe";



    /**
     * Running total over all templates, reported once at the end of applyOtherStrings.
     */
    int totalSubstitutions = 0;
    /**
     * Keyed by the locale text between the OtherStrings_ prefix and the .properties suffix; filled
     * by loadOtherStringsFile and read by lookupOtherString.
     */
    final Map<String,Properties> otherStringsProperties = new HashMap<String, Properties>();
    /**
     * A set, so a path found twice is processed once, and the order in which templates are
     * processed is not defined.
     */
    final Set<String> templateInfos = new HashSet<String>();

    public static void main(String args[]) {
        // The root is the working directory cut off just after the first occurrence of this folder
        // name, so running from any subfolder of it resolves to the same tree.
        final String dirToFind = "OfficeScanPlugin";
        String dir = System.getProperty("user.dir");
        if(dir.indexOf(dirToFind)<0) { warn("Couldn't find "+dirToFind+" in working directory: "+dir); return ; }

        try {
            new ApplyOtherStrings().applyOtherStrings(dir.substring(0, dir.indexOf(dirToFind) + dirToFind.length()));
        }
        catch(Exception e) {
            warn("Exception failure caught: " +e.getMessage());
            e.printStackTrace();
        }
    }

    public ApplyOtherStrings() {
    }

    public void applyOtherStrings(String srcDirName) throws Exception {
        File srcDir = new File(srcDirName);
        if(srcDir.isDirectory() && srcDir.exists()) {
            findNecessaryFiles(srcDir);
            // Templates are processed only after the whole tree has been scanned, so every locale
            // is already loaded no matter where its properties file sits relative to the template.
            for (String templateInfo : templateInfos) {
                File updatedFile = processTemplate(templateInfo);
                if(updatedFile.getName().endsWith(".po")) {
                    updateMoFile(updatedFile);
                }
            }
            // The locale count is the number of distinct locale keys loaded, not the number of
            // properties files seen.
            info("Completed applying other strings, locales processed: "+otherStringsProperties.keySet().size()
                +", totalSubstitutions: "+totalSubstitutions);
        }
        else {
            throw new Exception("Cannot find or is not directory: "+srcDirName);
        }
    }

    void updateMoFile(File poFile) throws Exception {
        if(!(new File(MSGFMT_PATH).exists())) {
            warn("No msgfmt executable found, not making mo files, path: "+MSGFMT_PATH);
            return ;
        }
        // msgfmt runs with the .po file's folder as its working directory, so the bare file names
        // in the command line resolve there; for app.po the stem is app and the arguments are -o
        // app.mo app.po.
        File dir = new File(poFile.getParent());
        String fileStem = poFile.getName().replace(".po", "");
        String cmdline[] = new String[]{MSGFMT_PATH,"-o",fileStem+".mo",fileStem+".po"};
        Process p = Runtime.getRuntime().exec(cmdline,null,dir);
        // Blocks until msgfmt exits, which exitValue needs in order to return instead of throwing.
        p.waitFor();
        if(p.exitValue()!=0) {
            warn("Ran cmd line to make po file, got exit code "+p.exitValue()+", args: "+ Arrays.toString(cmdline));
        }
        else {
            info("Made .mo file from po file successfully: "+poFile.getPath());
        }
    }

    public void findNecessaryFiles(File srcDir) throws Exception {
        final List<String> fileNames = FileUtilities.getFilesListForDirectory(srcDir, new String[]{});
        for (String fileName : fileNames) {
            // Any path containing svn is skipped, which keeps version-control metadata copies out
            // of both lists.
            if(fileName.contains("svn")) continue;

            // The properties test comes first, so a name that matches both patterns is loaded as a
            // strings file and not as a template.
            if(fileName.contains(OTHERSTRINGS_PREFIX) && fileName.endsWith(OTHERSTRINGS_SUFFIX)) {
                loadOtherStringsFile(fileName);
            }
            else {
                if(fileName.contains(OTHERSTRINGS_TEMPLATE_IDENTIFIER)) {
                    loadTemplateInfo(fileName);
                }
            }
        }
    }

    public void loadOtherStringsFile(String fileName) throws Exception {
        // The locale is the text between the prefix and the first .properties; for
        // .../OtherStrings_fr.properties this gives fr.
        int begin = fileName.indexOf(OTHERSTRINGS_PREFIX);
        if(begin<0) { warn("Couldn't find "+OTHERSTRINGS_PREFIX+" in filename: "+fileName); return ; }
        int end = fileName.indexOf(OTHERSTRINGS_SUFFIX);
        if(end<begin) { warn("Couldn't find "+OTHERSTRINGS_SUFFIX+" in filename: "+fileName); return ; }
        String locale = fileName.substring(begin+OTHERSTRINGS_PREFIX.length(), end);
        // The first file seen for a locale wins, and later files for the same locale are ignored
        // with a warning, so which one is used depends on the listing order.
        if(otherStringsProperties.containsKey(locale)) { warn("Already added properties for locale: "+locale); return ; }
        Properties properties = new Properties();
        // The file is read through a UTF-8 reader, so non-ASCII text in it is taken literally.
        InputStreamReader fis = new InputStreamReader(new FileInputStream(fileName),"UTF-8");
        try {
            properties.load(fis);
        }
        finally {
            fis.close();
        }
        otherStringsProperties.put(locale, properties);
        info("Found other strings file: "+fileName+", properties within: "+properties.size());
    }

    public void loadTemplateInfo(String fileName) {
        templateInfos.add(fileName);
        info("Found template file: "+fileName);
    }

    public File processTemplate(String fileName) throws Exception {
        File templateFile = new File(fileName);
        String encoding = "UTF-8";
        // .mc and .rc templates are read and written as UTF-16 little-endian with a byte-order
        // mark, and all other templates as UTF-8; the output always uses the same encoding as its
        // template.
        if(fileName.endsWith(".mc")) {
            encoding = "UnicodeLittle";
        }
        else if(fileName.endsWith(".rc")) {
            encoding = "UnicodeLittle";
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(templateFile), encoding));
        try {
            String outputFileName =
                templateFile.getAbsolutePath().replace(OTHERSTRINGS_TEMPLATE_IDENTIFIER, "");
            File outputFile = new File(outputFileName);
            // Any earlier output is replaced outright, so rerunning the tool regenerates each file
            // from its template.
            if(outputFile.exists()) {
                outputFile.delete();
            }
            outputFile.createNewFile();
            Writer pr = new OutputStreamWriter(new FileOutputStream(outputFile), encoding);
            try {

                while(true) {
                    String s = br.readLine();
                    if(s==null) break;

                    // Only the first begin marker on a line is examined, and the end marker is
                    // searched from the start of the line.
                    int tokenBegins = s.indexOf(TOKEN_BEGINS);
                    if(tokenBegins!=-1) {
                        int tokenEnds = s.indexOf(TOKEN_ENDS);
                        if(tokenEnds<tokenBegins) {
                            warn("Couldn't find end token, file: "+templateFile.getName()+", line: "+s);
                        }
                        else {
                            String completeToken = s.substring(tokenBegins, tokenEnds+TOKEN_ENDS.length());
                            String tokenArgs[] = completeToken.split(TOKEN_DELIM);
                            // A well-formed token splits into exactly six parts: the two marker
                            // remnants plus identifier, locale, type and args; an empty args field
                            // still counts as one part.
                            if(tokenArgs.length!=6) {
                                warn("Incorrect number of tokens, file: "+templateFile.getName()+", line: "+s);
                            }
                            else {
                                String identifier = tokenArgs[1];
                                String locale = tokenArgs[2];
                                String type = tokenArgs[3];
                                String args = tokenArgs[4];
                                String otherString = lookupOtherString(identifier, locale);
                                // When the string is missing, the line is written unchanged with
                                // its token still in place.
                                if(otherString==null) {
                                    warn("Couldn't find otherString, identifier: "+identifier+", locale: "+locale+", file: "+templateFile.getName()+", line: "+s);
                                }
                                else {
                                    // String.replace swaps every identical copy of this token on
                                    // the line, not only the first.
                                    s = s.replace(completeToken, formatForType(otherString,type,args));
                                    totalSubstitutions++;
                                }
                            }
                        }

                    }
                    pr.write(s);
                    // Lines are ended with the running platform's separator, whatever line endings
                    // the template had.
                    pr.write(System.getProperty("line.separator"));
                }
            }
            finally {
                pr.close();
            }
            return outputFile;
        }
        finally {
            br.close();
        }
    }

    /**
     * Returns null either when the locale has no loaded file or when the identifier is absent from
     * it, and in both cases the caller leaves the line as it is.
     */
    String lookupOtherString(String identifier, String locale) {
        Properties p = otherStringsProperties.get(locale);
        if(p==null) { warn("Couldn't find locale: "+locale); return null; }
        return (String) p.get(identifier);
    }

    /**
     * Placeholders {0} to {9} are replaced in order from the comma-split args, stopping at the
     * first index that does not appear; "Save {0} of {1}" with args "a,b" gives "Save a of b".
     */
    String formatForType(String s, String type, String argString) throws Exception {
        try {
            String args[] = null;
            if(argString!=null) {
                args = argString.split(TEMPLATE_ARG_DELIM);
            }
            for(int i=0; i<10; i++) {
                String argiString = "{"+i+"}";
                if(s.indexOf(argiString)<0) {
                    break;
                }
                if(args[i]==null || args[i].length()==0) {
                    warn("Empty Argument, string: "+s+", type: "+type+", argString: "+argString);
                }
                s = s.replace(argiString, args[i]);
            }

            // For the mcfile type, each newline character in the result becomes the two characters
            // %n.
            if("mcfile".equals(type)) {
                s = s.replaceAll("\\n", "%n");
            }
            return s;
        } catch(Exception e) {
            warn("Exception caught formatForType, string: "+s+", type: "+type+", argString: "+argString);
            throw e;
        }
    }

    /**
     * Both loggers write to standard output; warnings are told apart only by this prefix.
     */
    static void warn(String s) {
        System.out.println("WARN: "+s);
    }

    static void info(String s) {
        System.out.println(s);
    }
}
