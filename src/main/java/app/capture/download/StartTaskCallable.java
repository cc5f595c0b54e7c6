package app.capture.download;

import java.util.concurrent.Callable;

public final class StartTaskCallable implements Callable<Void> {
    public final SnagDownloadTask task;

    /**
     * Starts a download for the task's broadcast URL. task.record must be non-null.
     */
    @Override
    public final Void call() {
        SnagDownloadTask current = task;
        current.service.startDownloadFor(current.record.url);
        return null;
    }

    public StartTaskCallable(SnagDownloadTask task) {
        this.task = task;
    }
}
