/*
 * Shows the download service's capture tasks as a list and keeps the list in step with them.
 * onCreateView builds the list and calls showDownloads, which gives the adapter the task manager
 * and registers this fragment as a listener. MainActivity calls showDownloads again once the
 * service binds, so the list is connected whether the views or the binding come first. Every task
 * event redraws the whole list on its UI thread, and onDestroyView removes the listener.
 */
package app.download;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.quavitix.androidx.EmptyRecyclerView;
import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.R;

import app.capture.download.DownloadTaskManager;
import app.capture.download.SnagDownloadTask;
import app.capture.download.TaskListener;
import app.list.RecyclerItemClickListener;
import app.util.AppSettings;

/**
 * The Downloads tab: lists the service's captures; a tap or long press opens the action dialog
 * for that capture.
 */
public class DownloadListFragment extends Fragment implements TaskListener {
    public EmptyRecyclerView recyclerView;
    public DownloadListAdapter adapter;

    /** The service's task list, or null while the service is not bound. */
    public DownloadTaskManager getDownloadManager() {
        MainActivity activity = (MainActivity) getActivity();
        // Gives null when the fragment is detached from its activity or the service is not bound
        // yet, so every caller has to handle null.
        return activity == null || activity.downloadService == null ? null : activity.downloadService.snagQueue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppSettings.setTrendingVisible(menu, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trending_list, container, false);
        // The layout is shared with the trending list; pull-to-refresh is switched off here
        // because this list changes only through task events.
        view.findViewById(R.id.swipeContainer).setEnabled(false);
        TextView emptyView = view.findViewById(android.R.id.empty);
        emptyView.setText(R.string.no_captures);
        recyclerView = view.findViewById(android.R.id.list);
        adapter = new DownloadListAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A tap and a long press lead to the same dialog, both given the row's adapter position.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView,
                new RecyclerItemClickListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        showActions(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        showActions(position);
                    }
                }));
        // Connects the list now if the service is already bound; otherwise MainActivity's
        // onServiceConnected makes this call later.
        showDownloads();
        return view;
    }

    /** Opens the action dialog for the capture at that list position, if there is one. */
    public void showActions(int position) {
        // A null item opens no dialog.
        SnagDownloadTask task = adapter.getItem(position);
        if (task != null) {
            DownloadActionDialog dialog = new DownloadActionDialog(this);
            dialog.download = task;
            dialog.show();
        }
    }

    /** Lists the service's captures and follows their changes. */
    public void showDownloads() {
        DownloadTaskManager manager = getDownloadManager();
        // The adapter exists only after onCreateView and the manager only after binding; until
        // both exist this does nothing.
        if (adapter != null && manager != null) {
            adapter.downloadManager = manager;
            // From here on, the manager's task events reach the onTask and onAllChanged callbacks
            // below.
            manager.listeners.add(this);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops the manager from calling refresh on a fragment whose views are gone;
        // if the service is unbound by now, nothing is removed here.
        DownloadTaskManager manager = getDownloadManager();
        if (manager != null) {
            manager.listeners.remove(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onTaskAdded(int position) {
        // The position is not used; each event redraws the whole list.
        refresh();
    }

    @Override
    public void onTaskRemoved(int position) {
        refresh();
    }

    @Override
    public void onTaskChanged(int position) {
        refresh();
    }

    @Override
    public void onAllChanged() {
        refresh();
    }

    private void refresh() {
        if (recyclerView != null) {
            // post queues the redraw on the view's UI thread, whatever thread the task event came
            // from; before onCreateView, recyclerView is null and no redraw is queued.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
