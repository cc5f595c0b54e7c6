package app.list;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;

/**
 * A list adapter that loads its rows in the background: loading is true while a load runs, and
 * the refresh layout's spinner stops once it has finished.
 */
public abstract class LoadingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public LayoutInflater inflater;
    public boolean loading;
    public WeakReference<SwipeRefreshLayout> refreshLayout;
    private Context context;

    public LoadingListAdapter(Context context) {
        setContext(context);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
        this.inflater = context == null ? null : LayoutInflater.from(context);
    }

    /** Stops the refresh spinner and shows the rows as they now are. */
    public void onLoadingFinished() {
        SwipeRefreshLayout layout = refreshLayout == null ? null : refreshLayout.get();
        if (layout != null) {
            layout.setRefreshing(false);
        }
        notifyDataSetChanged();
    }
}
