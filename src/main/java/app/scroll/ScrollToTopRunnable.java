package app.scroll;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolls a list back to its first row.
 */
public class ScrollToTopRunnable implements Runnable {
    public final RecyclerView recyclerView;

    public ScrollToTopRunnable(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void run() {
        recyclerView.scrollToPosition(0);
    }
}
