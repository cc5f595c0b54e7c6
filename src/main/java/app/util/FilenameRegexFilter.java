package app.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filter that accepts file names matching a regular expression.
 */
public class FilenameRegexFilter implements FilenameFilter {
    public final String pattern;

    public FilenameRegexFilter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean accept(File dir, String name) {
        // String.matches requires the whole name to match, and it compiles the pattern again on
        // every call.
        return name.matches(pattern);
    }
}
