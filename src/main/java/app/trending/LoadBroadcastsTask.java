/*
 * Refreshes the trending list. It reads stream links, keeps the last path segment of each as a
 * broadcast id, and requests each id's public data from the Periscope API. onPreExecute marks the
 * adapter as loading and empties it on a refresh. doInBackground decides whether ids already shown
 * are reloaded as well. Each request's callback then adds, updates or drops one entry. The adapter
 * object is the lock for its broadcast set and for pendingCount.
 */
package app.trending;

import com.quavitix.app.snagscope.api.Periscope;
import com.quavitix.app.snagscope.api.data.BroadcastPublic;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import app.feedback.SnackbarHelper;
import app.login.AppConstants;
import app.login.AsyncBooleanTask;
import app.playlist.PeriscopeStreamRecorder;
import app.rx.DisposableObserver;

public class LoadBroadcastsTask extends AsyncBooleanTask {

    public final static String TAG = LoadBroadcastsTask.class.getSimpleName();

    public final TrendingAdapter adapter;
    public final boolean refresh;
    /**
     * Counts requests whose callbacks have not yet run. It can dip below zero when a callback runs
     * before fetchBroadcasts adds the count, and the remaining < 5 test still catches that case.
     */
    public int pendingCount = 0;

    public LoadBroadcastsTask(final TrendingAdapter adapter, final boolean refresh) {
        super();
        this.adapter = adapter;
        this.refresh = refresh;
    }

    /**
     * Fetches one broadcast on the executor and handles the result on the main thread. existing
     * chooses between updating an id already in the adapter and inserting a new one.
     */
    public final void loadBroadcast(final String broadcastId, final boolean existing) {
        Single<BroadcastPublic> asyncBroadcast =
                Periscope.api.getBroadcastPublic(broadcastId);
        asyncBroadcast.subscribeOn(Schedulers.from(AppConstants.executor))
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.from(AppConstants.executor))
                .subscribe(new DisposableObserver() {
                    @Override
                    public void onSuccess(Object result) {
                        BroadcastPublic response = (BroadcastPublic) result;
                        int remaining;
                        // fetchBroadcasts reads the set on another thread, so the change and the
                        // decrement share the adapter lock. The count is copied out so the redraw
                        // runs after the lock is released.
                        synchronized (adapter) {
                            // A null response for a new id adds nothing; for an existing id,
                            // updateBroadcast ignores the null.
                            if (existing) {
                                adapter.updateBroadcast(response);
                            } else if (response != null) {
                                adapter.broadcasts.add(response);
                            }
                            pendingCount--;
                            remaining = pendingCount;
                        }
                        // Update less often for better rendering performance.
                        if (remaining == 50 || remaining == 25 || remaining < 5) {
                            // Example with 60 requests: a full redraw happens when 50 and 25
                            // remain, and again at 4, 3, 2, 1 and 0.
                            adapter.notifyDataSetChanged();
                        }
                        SnackbarHelper.onBroadcastLoaded(refresh);
                    }

                    @Override
                    public void onError(Throwable e) {
                        int remaining;
                        synchronized (adapter) {
                            // drop the broadcast that failed to load
                            Iterator<BroadcastPublic> iterator = adapter.broadcasts.iterator();
                            // pos counts elements in set order, so the removal notice names the
                            // row the failed broadcast held. Only the first match is removed,
                            // since ids are unique under the set's comparator.
                            int pos = 0;
                            while (iterator.hasNext()) {
                                if (iterator.next().getBroadcast().getId().equals(broadcastId)) {
                                    iterator.remove();
                                    adapter.notifyItemRangeRemoved(pos, 1);
                                    break;
                                }
                                pos++;
                            }
                            pendingCount--;
                            remaining = pendingCount;
                        }
                        // Uses the same thresholds as onSuccess, so failed requests also count
                        // toward the redraws.
                        if (remaining == 50 || remaining == 25 || remaining < 5) {
                            adapter.notifyDataSetChanged();
                        }
                        SnackbarHelper.onBroadcastLoaded(refresh);
                    }
                });
    }

    /**
     * Returns true if at least one request was started. With loadPreviouslyLoaded, every id
     * already in the adapter is refetched as an update and taken out of the new set, so it is
     * requested only once.
     */
    public final boolean fetchBroadcasts(final boolean loadPreviouslyLoaded) {
        PeriscopeStreamRecorder recorder = new PeriscopeStreamRecorder();
        List<String> streamList = recorder.fetchLinks();
        for (int i = 0; i < streamList.size(); i++) {
            String s = streamList.get(i);
            // Keeps the text after the last '/', so "a/b/123" becomes "123"; a link with no '/'
            // stays whole.
            s = s.substring(s.lastIndexOf('/') + 1);
            streamList.set(i, s);
        }

        // Duplicate links collapse into one request per id.
        Set<String> newBroadcasts = new HashSet<>(streamList);

        Set<String> deadList = null;
        if (loadPreviouslyLoaded) {
            // Step 1: load broadcasts in adapter that were saved before.
            Set<String> broadcastsInAdapter;
            // Ids are copied under the lock so the loads below never iterate the live set while
            // callbacks change it.
            synchronized (adapter) {
                broadcastsInAdapter = new HashSet<>();
                for (BroadcastPublic b : adapter.broadcasts) {
                    broadcastsInAdapter.add(b.getBroadcast().getId());
                }
            }
            for (final String s : broadcastsInAdapter) {
                loadBroadcast(s, true);
            }
            deadList = broadcastsInAdapter;
            newBroadcasts.removeAll(broadcastsInAdapter);
        }

        for (final String s : newBroadcasts) {
            loadBroadcast(s, false);
        }

        // Under the lock the callbacks take, so no decrement is lost.
        synchronized (adapter) {
            if (deadList != null) {
                pendingCount += deadList.size();
            }
            pendingCount += newBroadcasts.size();
        }

        return (deadList != null && deadList.size() > 0) || newBroadcasts.size() > 0;
    }

    @Override
    public Boolean doInBackground(final Void... params) {
        Boolean result = false;
        if (adapter != null) {
            // if we are not refreshing and already have broadcasts, reload those as well
            if (!refresh && adapter.getItemCount() != 0) {
                // Ids already shown are reloaded with existing=true, so their rows update in place
                // rather than appear twice.
                result = fetchBroadcasts(true);

            } else {
                result = fetchBroadcasts(false);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Clears the flag that onPreExecute set; TrendingFragment starts no new task while this
        // flag is true.
        if (adapter != null) {
            adapter.loading = false;
            adapter.onLoadingFinished();
        }
    }

    @Override
    public void onPreExecute() {
        if (adapter != null) {
            adapter.loading = true;
            if (refresh) {
                // clear the data if we're refreshing
                adapter.broadcasts.clear();
                adapter.notifyDataSetChanged();
            }
        }
    }
}
