/*
 * Backs the trending RecyclerView with a TreeSet of broadcasts. The set's comparator fixes the row
 * order, and its id tiebreak makes repeated ids collapse into one entry. LoadBroadcastsTask fills
 * and edits the set from its callbacks while locking on this adapter. Rows are found by walking
 * the set, so a position means the nth element under the current sort. Rows with broadcast data
 * get text, a LIVE or Replay badge and a Picasso thumbnail; any other row shows the empty layout
 * with a spinning busy icon.
 */
package app.trending;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import app.list.LoadingListAdapter;
import app.login.AppConstants;
import app.transform.CircleTransform;
import app.util.AppSettings;
import app.util.AppUtils;
import app.util.ImageRounder;
import app.util.StringUtils;

import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.api.data.Broadcast;
import com.quavitix.app.snagscope.api.data.BroadcastPublic;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Adapter for Trending broadcasts
 */
public class TrendingAdapter extends LoadingListAdapter {

    /**
     * View type for a row backed by broadcast data; 0 marks the empty, busy row.
     */
    private static final int VIEW_ITEM = 1;

    /**
     * These are static, so the first bind builds the transform and the rounded placeholder once,
     * and every adapter instance shares them.
     */
    public static Transformation thumbTransform;
    public static Drawable placeholderDrawable;
    public static int thumbSize = 0;

    public Set<BroadcastPublic> broadcasts;
    public TrendingSortOrder sortOrder;
    /**
     * Maps a broadcast id to the value onBindViewHolder reads back to build the drawable shown
     * while Picasso loads.
     */
    public Map<String, String> cachedThumbPaths;

    /**
     * Constructor parameters
     *
     * @param context The application context
     */
    public TrendingAdapter(final Context context) {
        super(context);

        // init
        broadcasts = new TreeSet<>(TrendingSortOrder.NONE.comparator);
        cachedThumbPaths = new HashMap<>();

        SharedPreferences preferences = AppSettings.getAppPrefs(getContext());
        String sortOrderStr = preferences.getString(getContext().getString(R.string.pref_app_sort_trending_by), null);
        sortOrder = TrendingSortOrder.NONE;
        if (sortOrderStr != null) {
            // The preference holds an enum constant name; a stored name that matches no constant
            // makes valueOf throw IllegalArgumentException.
            sortOrder = TrendingSortOrder.valueOf(sortOrderStr);
        }
        // A TreeSet's comparator is fixed when the set is made, so a new set is built and the
        // entries are copied into it.
        TreeSet<BroadcastPublic> sortedBroadcasts = new TreeSet<>(sortOrder.comparator);
        sortedBroadcasts.addAll(broadcasts);
        broadcasts = sortedBroadcasts;
        notifyDataSetChanged();
    }

    /**
     * Gets the number of items in the list
     *
     * @return the number of items in the list
     */
    @Override
    public int getItemCount() {
        return broadcasts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions and entries without broadcast data get type 0, which
        // onCreateViewHolder maps to the empty layout.
        int type = 0;
        if (position >= 0 && position < getItemCount()) {
            BroadcastPublic broadcast = getBroadcastAt(position);
            if (broadcast != null && broadcast.getBroadcast() != null) {
                type = VIEW_ITEM;
            }
        }
        return type;
    }

    /**
     * Binding the data to the ViewHolder
     *
     * @param holder   View holder
     * @param position List position
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        BroadcastViewHolder broadcastHolder = (BroadcastViewHolder) holder;

        // The empty layout also gets a BroadcastViewHolder, so only VIEW_ITEM rows are filled with
        // data.
        if (broadcastHolder.getItemViewType() == VIEW_ITEM) {
            // get the item
            BroadcastPublic broadcastPublic = getBroadcastAt(position);
            Broadcast broadcast = broadcastPublic.getBroadcast();

            // use the smaller image
            String imageURLSmall = broadcast.getImageUrlSmall();

            // format the viewer count
            String numViewers = StringUtils.formatCount(broadcastPublic.getNumWatching());

            // there is no title. just use "Untitled"
            String title = StringUtils.sanitize(broadcast.getStatus());
            // The sanitized status only decides whether a title exists; the title shown is the
            // status as stored.
            if (title == null || title.trim().length() <= 0) {
                title = "Untitled";
            } else {
                title = broadcast.getStatus();
            }

            broadcastHolder.broadcastId = broadcast.getId();
            broadcastHolder.displayNameView.setText(StringUtils.sanitize(broadcast.getUserDisplayName()));
            broadcastHolder.userNameView.setText(broadcast.getUsername());
            broadcastHolder.titleView.setText(title);
            broadcastHolder.watchingView.setText(numViewers);
            broadcastHolder.startTimeView.setText(StringUtils.formatTime(broadcast.getStart()));

            // set the playback type
            boolean isLive = "RUNNING".equals(broadcast.getState());
            // A state of RUNNING shows LIVE; every other state, null included, shows Replay.
            String type = isLive ? "LIVE" : "Replay";
            if (getContext() != null) {
                Drawable typeDrawable = broadcastHolder.typeView.getBackground();
                // The badge background is cast to GradientDrawable so its fill color can follow
                // the live state.
                int typeColor = ContextCompat.getColor(getContext(), isLive ? R.color.typeLive : R.color.typeReplay);
                ((GradientDrawable) typeDrawable).setColor(typeColor);
            }
            broadcastHolder.typeView.setText(type);

            // set the thumbnail image
            if (imageURLSmall != null && imageURLSmall.length() > 0) {
                // create this lazily
                Resources res = getContext().getResources();
                String cachedThumbPath = cachedThumbPaths.get(broadcastHolder.broadcastId);
                // placeholderDrawable doubles as the flag for this one-time static setup.
                // thumbSize is 8 dp in pixels, and the rounded placeholder is built with the
                // thumbnail view of whichever row binds first.
                if (placeholderDrawable == null) {
                    thumbSize = (int) AppUtils.dpToPx(getContext(), 8.0f);
                    thumbTransform = new CircleTransform(thumbSize, 0);
                    Bitmap placeholderBitmap = BitmapFactory.decodeResource(res, R.mipmap.thumb_bg);
                    placeholderDrawable = ImageRounder.roundCorners(placeholderBitmap, broadcastHolder.thumbnailView, thumbSize);
                }
                Drawable imageDrawable = null;
                // When the cached value decodes to a bitmap, it becomes this load's placeholder.
                // When decoding yields null, the shared placeholder is used instead.
                if (cachedThumbPath != null) {
                    Bitmap imageBitmap = BitmapFactory.decodeFile(cachedThumbPath);
                    if (imageBitmap != null) {
                        imageDrawable = ImageRounder.roundCorners(imageBitmap, broadcastHolder.thumbnailView, thumbSize);
                    }
                }
                if (imageDrawable == null) {
                    imageDrawable = placeholderDrawable;
                }

                RequestCreator requestCreator = Picasso.get().load(imageURLSmall);
                // NO_CACHE makes Picasso skip its memory cache lookup for this request.
                requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
                requestCreator.noFade();
                // fit() scales the image to the view's measured size and waits until the view has
                // been laid out.
                requestCreator.fit();
                requestCreator.transform(thumbTransform);
                requestCreator.error(placeholderDrawable);
                requestCreator.placeholder(imageDrawable);
                requestCreator.into(broadcastHolder.thumbnailView, null);

                // remember the image URL for next time
                cachedThumbPaths.put(broadcastHolder.broadcastId, imageURLSmall);
            }
        }
    }

    /**
     * Create the view holder for the layout
     *
     * @param parent   The parent ViewGroup
     * @param viewType The view type
     * @return the view holder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // get the context
        if (getContext() == null) {
            // Fills a missing context from the parent before any view is built.
            setContext(parent.getContext());
        }

        // choose layout based on view type
        View v;
        if (viewType == VIEW_ITEM) {
            // inflate the list item layout
            v = inflater.inflate(R.layout.listitem_trending, parent, false);
        } else {
            // inflate the empty layout
            v = inflater.inflate(R.layout.listitem_empty, parent, false);
            ImageView busy = (ImageView) v.findViewById(R.id.list_item_busy);
            // The shared spin animation keeps the empty row's busy icon turning while data loads.
            busy.setAnimation(AppConstants.spinAnimation);
        }

        return new BroadcastViewHolder(v);
    }

    /**
     * Walks the set from its start, so the cost grows with position. Position 0 returns the first
     * element, and a position at or past the end returns null.
     */
    public BroadcastPublic getBroadcastAt(final int position) {
        Iterator<BroadcastPublic> i = broadcasts.iterator();
        int pos = 0;
        while (pos++ < position && i.hasNext()) {
            i.next();
        }
        return (i.hasNext() ? i.next() : null);
    }

    /**
     * Copies the broadcast, user and viewer count from newData onto the element with the same id,
     * then redraws that one row. Returns that element, or null when newData is null or its id is
     * not in the set. The element is not reinserted, so it stays where it was in the set.
     */
    public BroadcastPublic updateBroadcast(final BroadcastPublic newData) {
        BroadcastPublic data = null;
        int pos;
        if (newData != null) {
            pos = 0;
            for (BroadcastPublic b : broadcasts) {
                if (b.getBroadcast().getId().equals(newData.getBroadcast().getId())) {
                    // found it, update and return it
                    b.setBroadcast(newData.getBroadcast());
                    b.setUser(newData.getUser());
                    b.setNumWatching(newData.getNumWatching());
                    notifyItemRangeChanged(pos, 1, null);
                    data = b;
                    break;
                }
                ++pos;
            }
        }
        return data;
    }

    /**
     * A ViewHolder to provide a link to list item data
     */
    public static class BroadcastViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbnailView;
        public final TextView titleView;
        public final TextView typeView;
        public final TextView displayNameView;
        public final TextView userNameView;

        public final TextView startTimeView;
        public final TextView watchingView;
        public String broadcastId;

        public BroadcastViewHolder(final View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.broadcast_thumbnail);
            typeView = (TextView) itemView.findViewById(R.id.broadcast_type);
            displayNameView = (TextView) itemView.findViewById(R.id.broadcast_user_display_name);
            userNameView = (TextView) itemView.findViewById(R.id.broadcast_user_name);
            titleView = (TextView) itemView.findViewById(R.id.broadcast_title);
            startTimeView = (TextView) itemView.findViewById(R.id.broadcast_start_time);
            watchingView = (TextView) itemView.findViewById(R.id.broadcast_num_watching);
            // With the larger-images setting the thumbnail becomes 80 x 112 dp; at density 2.0
            // that is 160 x 224 px.
            boolean largerImages = AppSettings.isLargerImages(thumbnailView.getContext());
            if (largerImages) {
                float scale = thumbnailView.getContext().getResources().getDisplayMetrics().density;
                thumbnailView.getLayoutParams().width = (int) (80.0f * scale);
                thumbnailView.getLayoutParams().height = (int) (112.0f * scale);
            }
        }
    }


}
