// Stand-in for the ffmpeg concat job: joins the segments that an ffmpeg concat list names into
// one MP4 through the machine's ffmpeg binary (see ffmpeg.FFmpeg).
package merge;

import java.io.File;

import ffmpeg.FFmpeg;
import tasks.DownloadTask;

public abstract class ConcatTask extends DownloadTask {
    private final File concatList;
    private final File output;

    public ConcatTask(File concatList, File output) {
        this.concatList = concatList;
        this.output = output;
    }

    @Override
    public int run() {
        return FFmpeg.run("-f", "concat", "-safe", "0", "-i", concatList.getAbsolutePath(),
                "-c", "copy", "-movflags", "+faststart", output.getAbsolutePath());
    }

    @Override
    public String getOutput() {
        return output.getAbsolutePath();
    }
}
