package callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tasks.DownloadTask;

/**
 * The app's task queue: tasks added to {@link #tasks} run one after another on one background
 * thread once {@link #process()} is called.
 */
public class CallbackRegistry<E> {
    /** Recorders add from their own threads; process() holds this list's lock while it reads it. */
    public final List<DownloadTask> tasks = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<DownloadTask> started = new ArrayList<>();

    /** Runs every task of the list that has not been started yet, in list order. */
    public void process() {
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                if (!started.contains(task)) {
                    started.add(task);
                    worker.execute(() -> runTask(task));
                }
            }
            started.retainAll(tasks);
        }
    }

    private void runTask(DownloadTask task) {
        task.onStart();
        int result;
        try {
            result = task.run();
        } catch (RuntimeException e) {
            result = -1;
        }
        task.done = true;
        if (result == 0) {
            task.onComplete(task.getOutput());
        } else {
            task.onError(result);
        }
    }
}
