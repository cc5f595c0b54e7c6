package event;

/**
 * The kind of event that the task queue, AppConstants.callbacks, is declared for. The queue
 * reports through each task's own callbacks, so no event is built.
 */
public final class ProgressEvent {
}
