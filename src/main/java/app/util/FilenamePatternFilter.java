package app.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filter that accepts file names matching a regular expression.
 */
public class FilenamePatternFilter implements FilenameFilter {
    public final String pattern;

    public FilenamePatternFilter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Matches the whole name only: "a.*" accepts "abc" but not "xabc". The pattern is compiled
        // again on each call.
        return name.matches(this.pattern);
    }
}
