// Stand-in for the ffmpeg library the app was built with: it hands each job on to the machine's
// ffmpeg binary (Debian's package), found on the PATH or at the "snagscope.ffmpeg" property.
package ffmpeg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FFmpeg {
    private FFmpeg() {
    }

    /** Runs ffmpeg with the given arguments; returns its exit code, or -1 if it could not run. */
    public static int run(String... args) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("snagscope.ffmpeg", "ffmpeg"));
        command.addAll(Arrays.asList("-nostdin", "-loglevel", "error", "-y"));
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("java.io.tmpdir"), "snagscope-ffmpeg.log")))
                    .start();
            return process.waitFor();
        } catch (Exception e) {
            return -1;
        }
    }
}
