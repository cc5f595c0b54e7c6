package app.trending;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.capture.download.CallbackAdapter;
import app.list.RecyclerItemClickListener;
import app.login.AnalyticsTracker;
import app.scroll.ScrollToTopRunnable;
import ui.ToastHelper;
import app.util.AppSettings;
import app.util.AppUtils;
import app.util.TwitterUrlUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavitix.androidx.EmptyRecyclerView;
import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.api.data.BroadcastPublic;
import com.quavitix.app.snagscope.service.DownloadService;

import java.lang.ref.WeakReference;

/**
 * Fragment to display Trending broadcasts
 */
public final class TrendingFragment extends Fragment {
    public final static String TAG = TrendingFragment.class.getSimpleName();

    public EmptyRecyclerView recyclerView;
    public TextView emptyView;

    /**
     * Set in onViewCreated and cleared when the view is reset. loadBroadcasts does nothing while
     * this is false.
     */
    public boolean viewCreated = false;

    public TrendingFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        AppSettings.setTrendingVisible(menu, true);
    }

    /**
     * Creates the fragment view
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState this fragment's previous saved state, if present
     * @return the newly created view
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // get the view tree
        View view = inflater.inflate(R.layout.fragment_trending_list, container, false);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        // setup the refresh listener
        swipeRefreshLayout.setOnRefreshListener(new CallbackAdapter(this));
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        emptyView = (TextView) view.findViewById(android.R.id.empty);
        recyclerView = (EmptyRecyclerView) swipeRefreshLayout.findViewById(android.R.id.list);
        recyclerView.setEmptyView(emptyView);
        // The adapter reads the saved sort order in its constructor, so the order is fixed once
        // the adapter is created.
        final TrendingAdapter adapter = new TrendingAdapter(getActivity());
        // A weak reference keeps the adapter from holding the refresh layout reachable after the
        // view is gone.
        adapter.refreshLayout = new WeakReference<>(swipeRefreshLayout);

        // Picks the empty-view text. It shows "loading" while a load runs or any item exists, and
        // "no data" only when idle with an empty list.
        final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (adapter.loading || adapter.getItemCount() >= 1) {
                    TrendingFragment.this.emptyView.setText(R.string.loading);
                } else {
                    TrendingFragment.this.emptyView.setText(R.string.no_data);
                }
            }
        };
        adapter.registerAdapterDataObserver(observer);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView,
                new RecyclerItemClickListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The adapter is null before the list exists, and a position past the end
                        // yields null; in both cases a tap does nothing.
                        if (TrendingFragment.this.getAdapter() != null) {
                            BroadcastPublic b = TrendingFragment.this.getAdapter().getBroadcastAt(position);
                            if (b != null) {
                                String broadcastId = b.getBroadcast().getId();
                                String url = TwitterUrlUtils.buildPeriscopeUrl(broadcastId);
                                AppUtils.openInApp(TrendingFragment.this.getActivity(), url);
                                AnalyticsTracker tracker = AnalyticsTracker.getInstance(TrendingFragment.this.getActivity());
                                FirebaseAnalytics firebaseAnalytics = tracker.analytics;
                                Bundle bundle = tracker.createBroadcastBundle(broadcastId);
                                firebaseAnalytics.logEvent("view_trending", bundle);
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // Assumes the host is MainActivity. A long press does nothing unless the
                        // download service exists and has started.
                        MainActivity mainActivity = (MainActivity) TrendingFragment.this.getActivity();
                        DownloadService downloadService = mainActivity.downloadService;
                        if (downloadService != null && downloadService.started) {
                            BroadcastPublic b = adapter.getBroadcastAt(position);
                            // A position with no broadcast (the list changing or empty) does nothing.
                            if (b == null) {
                                return;
                            }
                            if (b.getBroadcast() != null) {
                                String broadcastId = b.getBroadcast().getId();
                                // start download
                                if (broadcastId == null) {
                                    return;
                                }

                                // checking for Permissions is handled by download service now
                                if (downloadService.startDownloadFor(TwitterUrlUtils.buildPeriscopeUrl(broadcastId)) != null) {
                                    // The toast appears only when the service returns a non-null
                                    // result for the URL.
                                    ToastHelper.makeText((MainActivity) TrendingFragment.this.getActivity(), "Snag started.", 0).toast.show();
                                }
                            }
                        }
                    }
                })
        );
        return view;
    }

    /**
     * Reset the UI when the view is gone
     */
    @Override
    public void onDestroyView() {
        viewCreated = false;

        super.onDestroyView();
    }

    /**
     * Load data and change UI when appropriate
     */
    @Override
    public void onResume() {
        super.onResume();

        // A non-refresh load, which also re-requests broadcasts already in the list.
        if (getUserVisibleHint() || isVisible()) {
            // refresh
            loadBroadcasts(false);
        }
    }

    /**
     * Marks the view as created
     *
     * @param view               The created view
     * @param savedInstanceState Saved instance state
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        viewCreated = true;
    }

    /**
     * Gets the adapter for this fragment (for the {@link RecyclerView})
     *
     * @return the fragment's list adapter
     */
    public TrendingAdapter getAdapter() {
        // Null until the view has been created.
        return (recyclerView != null ? (TrendingAdapter) recyclerView.getAdapter() : null);
    }

    /**
     * Indicates if the trending is available based on application settings
     *
     * @return True if the trending feature is enabled, false otherwise
     */
    public final boolean isTrendingEnabled() {
        Context context = getContext();
        // Trending is off when the preference has never been set.
        return AppSettings.getGeneralPrefs(context).getBoolean(context.getString(R.string.pref_general_enable_trending), false);
    }

    /**
     * Starts a {@link LoadBroadcastsTask} to load broadcast data from Periscope and populate the
     * {@link TrendingAdapter} associated with this fragment's {@link RecyclerView}.
     */
    public void loadBroadcasts(final boolean refresh) {
        // A load needs the view and the trending setting. While the adapter is already loading, no
        // second task is queued.
        if (isAdded() && viewCreated && isTrendingEnabled()) {
            // if there is no active task, then load from the server
            TrendingAdapter adapter = getAdapter();
            if (adapter != null && !adapter.loading) {
                // Posted so the scroll runs after any pending layout pass.
                if (refresh && recyclerView != null) {
                    recyclerView.post(new ScrollToTopRunnable(recyclerView));
                }

                // start the task
                ((MainActivity) getActivity()).enqueueDownload(new LoadBroadcastsTask(getAdapter(), refresh));
            }
        } else if (refresh && viewCreated) {
            // No load starts (trending is off), so the pull to refresh ends here.
            getAdapter().onLoadingFinished();
        }
    }

}
