// Stand-in for the ffmpeg thumbnail job: writes the first frame of a video as a JPEG through the
// machine's ffmpeg binary (see ffmpeg.FFmpeg).
package thumbnail;

import java.io.File;

import ffmpeg.FFmpeg;
import tasks.DownloadTask;

public abstract class ThumbnailCaptureTask extends DownloadTask {
    private final File video;
    private final File output;

    public ThumbnailCaptureTask(File video, File output) {
        this.video = video;
        this.output = output;
    }

    @Override
    public int run() {
        return FFmpeg.run("-i", video.getAbsolutePath(), "-frames:v", "1", output.getAbsolutePath());
    }

    @Override
    public String getOutput() {
        return output.getAbsolutePath();
    }
}
