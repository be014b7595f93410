package us.syroria.mojo.glassfish;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Filter out .svn and .cvs version control directories.
 */
public class VersionControlFilter
        implements IOFileFilter, FileFilter {

    /**
     * The list of ignores.
     */
    private final static String[] IGNORES =
            new String[]{
                    ".svn",
                    ".cvs"
            };

    /**
     * Accepts everything except directories whose path ends with one of the ignores.
     *
     * @param file File
     * @return boolean
     */
    @Override
    public boolean accept(File file) {
        boolean result = true;

        if (file.isDirectory()) {
            String path = file.getAbsolutePath();

            for (String ignore : IGNORES) {
                if (path.endsWith(ignore)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Applies the same check to the given directory; the filename is ignored.
     *
     * @param dir File
     * @param filename String
     * @return boolean
     */
    @Override
    public boolean accept(File dir, String filename) {
        return accept(dir);
    }

}
