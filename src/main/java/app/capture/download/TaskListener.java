/*
 * Callbacks reporting list positions of added, removed or changed tasks.
 */
package app.capture.download;

public interface TaskListener {
    void onTaskAdded(int position);
    void onTaskRemoved(int position);
    void onTaskChanged(int position);

    void onAllChanged();
}
