/*
 * File helpers: closing a channel quietly, deleting a directory tree by running rm -rf in a
 * separate process, and copying an input stream into a file through Okio. VersionedFile orders
 * segment files by the number that MediaSegment.namePattern matches in their names.
 */
package app.util;

import com.quavitix.app.snagscope.api.MediaSegment;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;
import okio.Source;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {

    public static final File[] EMPTY_FILES = new File[0];

    /**
     * Closes only a channel that is still open; a failure to close is ignored.
     */
    public static void closeQuietly(Channel resource) {
        if (resource != null && resource.isOpen()) {
            try {
                resource.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    public static boolean deleteRecursively(File dir) {
        try {
            // Passes the canonical path as one argument; waitFor blocks until rm exits, only exit
            // status 0 counts as success, and any exception returns false.
            Process process = Runtime.getRuntime().exec(new String[]{"rm", "-rf", dir.getCanonicalPath()});
            process.waitFor();
            if (process.exitValue() == 0) {
                return true;
            }
        } catch (Exception e) {
            // Ignore
        }
        return false;
    }

    public static void copyToFile(InputStream in, File dest) {
        Source source = null;
        BufferedSink bufferedOutput = null;

        try {
            Sink output = Okio.sink(dest);
            bufferedOutput = Okio.buffer(output);
            source = Okio.source(in);

            // writeAll reads the source until it is exhausted; on any error the copy stops, and a
            // partial file may remain at dest.
            bufferedOutput.writeAll(source);
        } catch (Exception e) {
            // Ignore
        } finally {
            // Close everything
            if (source != null) {
                try {
                    // Closing the Okio source also closes the input stream it wraps.
                    source.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            // Closing the buffered sink flushes buffered bytes to dest, and closeQuietly only acts
            // while the sink is still open.
            closeQuietly(bufferedOutput);
        }
    }

    /**
     * Comparable file wrapper. Orders files by the segment number in their names, then by name;
     * files whose names do not match the segment pattern come after the others and compare as equal.
     */
    public static class VersionedFile implements Comparable {
        public File file;
        public long sequence;

        public VersionedFile(File f) {
            this.file = f;
            f.lastModified();
        }

        @Override
        public int compareTo(Object o) {
            VersionedFile other = (VersionedFile) o;

            Pattern p = MediaSegment.namePattern;
            Matcher matcher1 = p.matcher(file.getName());
            Matcher matcher2 = p.matcher(other.file.getName());
            if (!matcher1.matches() || !matcher2.matches()) {
                if (matcher1.matches() != matcher2.matches()) return matcher1.matches() ? -1 : 1;
                return 0;
            }

            // Group 1 is parsed as a long and stored into both wrappers; a group outside long
            // range throws NumberFormatException.
            sequence = Long.parseLong(matcher1.group(1));
            other.sequence = Long.parseLong(matcher2.group(1));

            if (sequence == other.sequence) {
                return file.getName().compareTo(other.file.getName());
            } else {
                // Numeric order means 9 sorts before 10, though as text "10" comes first.
                return sequence < other.sequence ? -1 : 1;
            }
        }
    }
}
