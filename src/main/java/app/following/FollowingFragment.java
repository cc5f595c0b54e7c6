/*
 * Fetches the followed-broadcast feed with the stored session cookie and shows it with the
 * trending list's adapter. onCreateView builds the list and starts the first load, and the refresh
 * listener is a CallbackAdapter holding this fragment. The request runs on an io thread and its
 * answer is handled on the main thread, where the rows are replaced in full and the spinner is
 * stopped. A failure only resets the empty text and the spinner, so rows from an earlier load stay
 * shown.
 */
package app.following;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavitix.androidx.EmptyRecyclerView;
import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.api.Periscope;
import com.quavitix.app.snagscope.api.data.Broadcast;
import com.quavitix.app.snagscope.api.data.BroadcastPublic;
import com.quavitix.app.snagscope.api.data.Session;

import java.util.LinkedHashSet;
import java.util.List;

import app.capture.download.CallbackAdapter;
import app.trending.TrendingAdapter;
import app.util.AppSettings;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * The Following tab: the broadcasts of the people the linked Periscope account follows.
 */
public class FollowingFragment extends Fragment {
    public EmptyRecyclerView recyclerView;
    public TextView emptyView;
    public SwipeRefreshLayout refreshLayout;
    public TrendingAdapter adapter;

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
        refreshLayout = view.findViewById(R.id.swipeContainer);
        refreshLayout.setOnRefreshListener(new CallbackAdapter(this));
        emptyView = view.findViewById(android.R.id.empty);
        recyclerView = view.findViewById(android.R.id.list);
        // The trending adapter is reused for this list, so rows look the same as on the Trending
        // tab.
        adapter = new TrendingAdapter(getActivity());
        // Kept in the feed's order: the saved trending sort is not applied to this list.
        adapter.broadcasts = new LinkedHashSet<>();
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts the first load as soon as the views exist.
        showFollowing();
        return view;
    }

    /**
     * Loads the feed with the stored session cookie; without one, asks to link the account.
     */
    public void showFollowing() {
        // Before onCreateView there are no views to fill, so an early call does nothing.
        if (adapter == null) {
            return;
        }
        String cookie = AppSettings.getPeriscopeCookie(getContext());
        if (cookie == null) {
            // The spinner is stopped in case a swipe started this call; no request is made without
            // a cookie.
            refreshLayout.setRefreshing(false);
            emptyView.setText(R.string.not_linked);
            return;
        }
        // Shown while the list is empty and the request is running.
        emptyView.setText(R.string.loading);
        // The request runs on an io thread, and both handlers below run on the main thread because
        // they touch views.
        Periscope.api.followingBroadcastFeed(new Session(cookie))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Broadcast>>() {
                    @Override
                    public void accept(List<Broadcast> broadcasts) {
                        // Cleared first so that each answer replaces the rows instead of adding to
                        // them.
                        adapter.broadcasts.clear();
                        for (Broadcast broadcast : broadcasts) {
                            // Each Broadcast is wrapped in a BroadcastPublic, the row type the
                            // trending adapter holds.
                            BroadcastPublic item = new BroadcastPublic();
                            item.setBroadcast(broadcast);
                            adapter.broadcasts.add(item);
                        }
                        // Once loaded, an empty feed shows no_data instead of the loading text.
                        emptyView.setText(R.string.no_data);
                        refreshLayout.setRefreshing(false);
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        // On failure the old rows are kept; only the empty text and the spinner
                        // change.
                        emptyView.setText(R.string.no_data);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }
}
