/*
 * A RecyclerView that swaps visibility with a separate empty view. An observer, registered on
 * whichever adapter is set, reruns the empty check after a full change, an insert or a removal.
 * Setting the adapter or the empty view also reruns the check at once. Until an empty view is set,
 * the check leaves both views as they are.
 */
package com.quavitix.androidx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {
    public static final int DEFAULT_INDEX = 0;

    public View emptyView;

    /**
     * Only full changes, inserts and removals are overridden; moves and in-place item changes keep
     * the base class's do-nothing callbacks, since they cannot change the item count.
     */
    public final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Shows the empty view instead of the list while there is no adapter or no item.
    public final void updateEmptyState() {
        if (emptyView != null) {
            // With an adapter of 0 items, or none, the empty view becomes VISIBLE and the list
            // GONE; with 3 items it is the reverse, so exactly one of the two shows.
            emptyView.setVisibility(getAdapter() != null && getAdapter().getItemCount() != 0 ? View.GONE : View.VISIBLE);
            setVisibility(getAdapter() != null && getAdapter().getItemCount() != 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is captured before super replaces it, so this observer can be detached;
        // otherwise the old adapter would keep changing this view's visibility.
        final Adapter oldAdapter = getAdapter();
        super.setAdapter(adapter);

        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        // The new adapter, or none, may change what is shown.
        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }
}
