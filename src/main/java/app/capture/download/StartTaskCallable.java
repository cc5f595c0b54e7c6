package app.capture.download;

import java.util.concurrent.Callable;

public final class StartTaskCallable implements Callable<Object> {
    public final SnagDownloadTask task;

    /**
     * Starts a download for the task's broadcast URL. task.broadcast must be non-null.
     */
    @Override
    public final Object call() {
        SnagDownloadTask current = task;
        current.service.startDownloadFor(current.broadcast.url);
        return null;
    }

    public StartTaskCallable(SnagDownloadTask task) {
        this.task = task;
    }
}
