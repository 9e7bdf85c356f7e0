/*
 * Rewrites every OtherStrings_, OurStrings_ and Strings_ .properties file under a source tree in
 * place, stripping the surrounding $ markers from the values of listed keys. findNecessaryFiles
 * collects the file paths and then loads the key list from removeLengthCheck.strings into
 * propertiesToFix. removeLengthChecks then passes each file to rewriteOtherStringsFile. A line of
 * the form key=$value$ whose key is listed becomes key=value, every other line is copied as read,
 * and totalSubstitutions counts the changed lines.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is our application for removing our length checks at the end of specific strings.
 * We basically take a list of strings, and if the strings have our length check in them, we remove them
 */
public class RemoveLengthChecksFromSpecialStrings {
    static final String OTHERSTRINGS_PREFIX = "OtherStrings_";
    static final String OTHERSTRINGS_SUFFIX = ".properties";
    static final String STRINGS_PREFIX = "Strings_";
    static final String STRINGS_SUFFIX = ".properties";
    static final String OURSTRINGS_PREFIX = "OurStrings_";
    static final String OURSTRINGS_SUFFIX = ".properties";
    /**
     * A line qualifies when its first "=$" is followed by a value ending in "$"; for example
     * title=$Save$ gives key title and value Save.
     */
    static final String TOKEN_BEGINS = "=$";
    static final String TOKEN_ENDS = "$";
    final List<String> stringsFiles = new ArrayList<String>();
    /**
     * Holds the trimmed lines of the key list file; a blank line adds an empty entry.
     */
    final Set<String> propertiesToFix = new HashSet<String>();

    int totalSubstitutions = 0;

    public static void main(String args[]) {
        final String dirToFind = "OfficeScanPlugin";
        String dir = System.getProperty("user.dir");
        if(dir.indexOf(dirToFind)<0) { warn("Couldn't find "+dirToFind+" in working directory: "+dir); return ; }

        try {
            new RemoveLengthChecksFromSpecialStrings().removeLengthChecks(dir.substring(0, dir.indexOf(dirToFind) + dirToFind.length()));
        }
        catch(Exception e) {
            warn("Exception failure caught: " +e.getMessage());
            e.printStackTrace();
        }
    }

    public RemoveLengthChecksFromSpecialStrings() {
    }

    public void removeLengthChecks(String srcDirName) throws Exception {
        File srcDir = new File(srcDirName);
        if(srcDir.isDirectory() && srcDir.exists()) {
            // Files are collected and the key list is loaded before any file is rewritten, so
            // every file is checked against the full list.
            findNecessaryFiles(srcDir);
            for (String otherStringsFile : stringsFiles) {
                rewriteOtherStringsFile(otherStringsFile);
            }
            info("Completed applying other strings, files processed: "+stringsFiles.size()+", totalSubstitutions: "+totalSubstitutions);
        }
        else {
            throw new Exception("Cannot find or is not directory: "+srcDirName);
        }
    }

    void loadPropertiesToFix(String propertiesToFixFileName) throws Exception {
        File propertiesToFixFile = new File(propertiesToFixFileName);
        // Without the key list the set stays empty, so each file is still rewritten but comes out
        // with no lines changed.
        if(!propertiesToFixFile.exists()) { warn("Couldn't find properties to fix file: "+propertiesToFixFileName); return; }
        String encoding = "UTF-8";
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(propertiesToFixFile), encoding));
        try {
            while(true) {
                String s = br.readLine();
                if(s==null) break;
                propertiesToFix.add(s.trim());
            }
        }
        finally {
            br.close();
        }
    }

    void rewriteOtherStringsFile(String otherStringsFile) throws Exception {
        File stringsFile = new File(otherStringsFile);
        String encoding = "UTF-8";
        final String SUFFIX = "FIXED";
        // The rewrite goes to a sibling file named with FIXED appended, such as
        // Strings_fr.propertiesFIXED, and is then moved over the original.
        String outputFileName = stringsFile.getAbsolutePath()+SUFFIX;
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(stringsFile), encoding));
        try {
            File outputFile = new File(outputFileName);
            if(outputFile.exists()) {
                outputFile.delete();
            }
            outputFile.createNewFile();
            Writer pr = new OutputStreamWriter(new FileOutputStream(outputFile), encoding);
            try {

                while(true) {
                    String s = br.readLine();
                    if(s==null) break;
                    boolean replacementDone = false;

                    int tokenBegins = s.indexOf(TOKEN_BEGINS);
                    if(tokenBegins!=-1) {
                        // The key is everything before "=$", kept exactly as written, so a space
                        // before the equals sign stops it from matching the trimmed list entries.
                        String property = s.substring(0, tokenBegins);
                        if(propertiesToFix.contains(property) && s.substring(tokenBegins+TOKEN_BEGINS.length()).endsWith(TOKEN_ENDS)) {
                            // The value is the text between the "=$" and the final "$"; any other
                            // $ characters inside it are kept.
                            String propertyValue = s.substring(tokenBegins+TOKEN_BEGINS.length(),s.length()-TOKEN_ENDS.length());
                            pr.write(property+"="+propertyValue);
                            totalSubstitutions++;
                            replacementDone = true;
                        }
                    }
                    if(!replacementDone) {
                        pr.write(s);
                    }

                    // Every output line, changed or not, ends with the running platform's
                    // separator.
                    pr.write(System.getProperty("line.separator"));
                }
            }
            finally {
                pr.close();
            }
        }
        finally {
            br.close();
        }

        // Replace the original file with the rewritten one.
        stringsFile.delete();
        // This runs only after the finally blocks above have closed both streams, so neither file
        // is still open when the original is deleted and the temporary file is renamed onto its
        // path.
        File replacementFile = new File(outputFileName);
        replacementFile.renameTo(stringsFile);
        info("Wrote out new: "+stringsFile.getPath());
    }

    public void findNecessaryFiles(File srcDir) throws Exception {
        final List<String> fileNames = FileUtilities.getFilesListForDirectory(srcDir, new String[]{});
        for (String fileName : fileNames) {
            if(fileName.contains("svn")) continue;

            if((fileName.contains(OTHERSTRINGS_PREFIX) && fileName.endsWith(OTHERSTRINGS_SUFFIX))
                    || (fileName.contains(OURSTRINGS_PREFIX) && fileName.endsWith(OURSTRINGS_SUFFIX))
                    || (fileName.contains(STRINGS_PREFIX) && fileName.endsWith(STRINGS_SUFFIX))) {
                stringsFiles.add(fileName);
                info("Added strings file to process: "+fileName);
            }
        }
        // The key list path is built with backslashes under the scanned root, and it is loaded
        // after the file walk.
        loadPropertiesToFix(srcDir+"\\idf\\localization\\removeLengthCheck.strings");
    }


    /**
     * Warnings and info both go to standard output; only the prefix tells them apart.
     */
    static void warn(String s) {
        System.out.println("WARN: "+s);
    }

    static void info(String s) {
        System.out.println(s);
    }
}
