package tasks;

import callback.CallbackRegistry;

/**
 * One job of the task queue (CallbackRegistry): the queue runs run() on its own thread, then hands
 * the result to onComplete or onError. done is set once the task has finished either way.
 */
public abstract class DownloadTask {
    public volatile boolean done;
    public CallbackRegistry registry;

    /** Does the work; returns 0 on success or an error code. */
    public abstract int run();

    /** The file the task produces, handed to onComplete. */
    public abstract String getOutput();

    public void onStart() {
    }

    public abstract void onComplete(String file);

    public abstract void onError(int result);

    public void onCancelled() {
    }
}
