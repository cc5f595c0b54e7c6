/*
 * Binds the download manager's tasks to RecyclerView rows. Tasks with a broadcast record get the
 * full download row; other positions get an empty row with a spinning busy icon. A full row shows
 * the user, the title, the task state and a LIVE or Replay label. When thumbnails are enabled, it
 * also picks an image source: the local thumbnail file, the task's sessionId passed to Picasso, or
 * a stock background. downloadManager must be assigned from outside; until then the list has no
 * rows.
 */
package app.download;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavitix.app.snagscope.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.capture.download.DownloadTaskManager;
import app.capture.download.SnagDownloadTask;
import app.database.BroadcastRecord;
import app.login.AppConstants;
import app.util.AppConfig;
import app.util.AppSettings;
import app.util.AppUtils;
import app.util.ImageRounder;
import app.util.StringUtils;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Transformation;

import app.list.LoadingListAdapter;
import app.transform.CircleTransform;

import java.io.File;

public class DownloadListAdapter extends LoadingListAdapter {
    /**
     * These three statics are shared by every adapter instance and built once, on the first bind
     * that reaches the thumbnail code. The radius computed with that first context is reused for
     * every later row.
     */
    public static Drawable placeholderDrawable;
    public static Transformation thumbnailTransformation;
    public static int thumbnailRadius;
    /**
     * While null, getItemCount returns 0 and getItem returns null for every position.
     */
    public DownloadTaskManager downloadManager;

    public static final class DownloadViewHolder extends RecyclerView.ViewHolder {
        public final TextView displayNameText;
        public final ImageView lockedIcon;
        public final TextView processingText;
        public final ImageView thumbnail;
        public final TextView titleText;
        public final TextView typeLabel;
        public final TextView userNameText;

        public DownloadViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.broadcast_thumbnail);
            this.typeLabel = (TextView) itemView.findViewById(R.id.broadcast_type);
            this.displayNameText = (TextView) itemView.findViewById(R.id.broadcast_user_display_name);
            this.userNameText = (TextView) itemView.findViewById(R.id.broadcast_user_name);
            this.titleText = (TextView) itemView.findViewById(R.id.broadcast_title);
            this.lockedIcon = (ImageView) itemView.findViewById(R.id.broadcast_locked);
            this.processingText = (TextView) itemView.findViewById(R.id.processing_text);
            // With the larger-images setting on, the thumbnail is resized to 80 by 112 dp. For
            // example, at density 3.0 that is 240 by 336 px; the int cast drops any fractional
            // pixel.
            if (this.thumbnail != null && AppSettings.isLargerImages(this.thumbnail.getContext())) {
                float density = this.thumbnail.getContext().getResources().getDisplayMetrics().density;
                this.thumbnail.getLayoutParams().width = (int) (80.0f * density);
                this.thumbnail.getLayoutParams().height = (int) (112.0f * density);
            }
        }
    }

    public DownloadListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks a task that has a record. Type 0 covers null items and tasks without a
        // record, and both of these show the busy row.
        SnagDownloadTask item = getItem(position);
        if (item != null && item.record != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        SnagDownloadTask item = getItem(position);
        // A row with a record uses its rowId as the item id; a row without one uses its position.
        return item != null ? item.record != null ? (long) item.record.rowId : (long) position : (long) position;
    }

    @Override
    public int getItemCount() {
        return this.downloadManager != null ? this.downloadManager.taskCount() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Falls back to the parent's context when the adapter has none yet.
        if (getContext() == null) {
            setContext(parent.getContext());
        }
        View view;
        if (viewType == 1) {
            view = inflater.inflate(R.layout.listitem_download, parent, false);
        } else {
            view = inflater.inflate(R.layout.listitem_empty, parent, false);
            ((ImageView) view.findViewById(R.id.list_item_busy)).setAnimation(AppConstants.spinAnimation);
        }
        return new DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only full rows are bound here. Busy rows keep the static layout they were inflated with.
        if (viewHolder.getItemViewType() == 1) {
            DownloadViewHolder holder = (DownloadViewHolder) viewHolder;
            // Clearing the image first stops a recycled row from showing the previous task's
            // thumbnail while the new one loads.
            holder.thumbnail.setImageDrawable(null);
            SnagDownloadTask dt = getItem(position);
            Resources res = getContext().getResources();
            String title = "Untitled";
            // broadcast is not null here, because view type 1 requires a record. Its
            // broadcastStatus serves as the title, and blank or whitespace-only text falls back to
            // Untitled.
            BroadcastRecord broadcast = dt.record;
            String status = broadcast == null ? null : broadcast.broadcastStatus;
            if (status != null) {
                String trimmed = StringUtils.sanitize(status.trim());
                if (trimmed.length() > 0) {
                    title = trimmed;
                }
            }
            holder.displayNameText.setText(StringUtils.sanitize(broadcast.userDisplayName));
            holder.userNameText.setText(res.getString(R.string.at_name, broadcast.userName));
            holder.titleText.setText(StringUtils.sanitize(title));
            holder.lockedIcon.setVisibility(broadcast.isLocked ? View.VISIBLE : View.INVISIBLE);
            // Shows the task's raw state string as it is.
            holder.processingText.setText(dt.state);
            String typeText;
            int typeColor;
            if (dt.record.isLive) {
                typeColor = ContextCompat.getColor(getContext(), R.color.typeLive);
                typeText = "LIVE";
            } else {
                typeColor = ContextCompat.getColor(getContext(), R.color.typeReplay);
                typeText = "Replay";
            }
            ((GradientDrawable) holder.typeLabel.getBackground()).setColor(typeColor);
            holder.typeLabel.setText(typeText);
            if (AppConfig.thumbnailsEnabled) {
                Resources resources = dt.getContext().getResources();
                // finalFile and partFile are set lazily to thumbnail.jpg and prev_thumbnail.jpg
                // inside the capture's storage folder. They are stored on the task, so later binds
                // reuse them without rebuilding the paths.
                if (dt.finalFile == null && dt.record != null) {
                    File captureDir = AppSettings.getStorageFile(dt.getContext(), dt.record.broadcastId);
                    dt.finalFile = new File(captureDir, "thumbnail.jpg");
                }
                File thumbnailFile = dt.finalFile;
                if (dt.partFile == null && dt.record != null) {
                    File captureDir = AppSettings.getStorageFile(dt.getContext(), dt.record.broadcastId);
                    dt.partFile = new File(captureDir, "prev_thumbnail.jpg");
                }
                File prevThumbnailFile = dt.partFile;
                String sessionId = dt.sessionId;
                // placeholderDrawable acts as the init flag for all three statics. It is assigned
                // last, so once it is non-null the radius and the transformation are already set.
                if (placeholderDrawable == null) {
                    thumbnailRadius = (int) AppUtils.dpToPx(getContext(), 8.0f);
                    thumbnailTransformation = new CircleTransform(thumbnailRadius, 0);
                    placeholderDrawable = ImageRounder.roundCorners(BitmapFactory.decodeResource(resources, R.mipmap.thumb_bg), holder.thumbnail, thumbnailRadius);
                }
                if (thumbnailFile != null && thumbnailFile.exists()) {
                    RequestCreator request = Picasso.get().load(Uri.fromFile(thumbnailFile));
                    request.noFade();
                    request.fit();
                    request.transform(thumbnailTransformation);
                    request.error(placeholderDrawable);
                    // When active is set, it is cleared and the cached image for this file is
                    // invalidated before loading. In the meantime prev_thumbnail.jpg is shown, or
                    // the placeholder if that file is missing or fails to decode. When active is
                    // not set, the cached image may be reused and no placeholder is shown.
                    if (dt.active) {
                        dt.active = false;
                        Drawable prevThumbnail = null;
                        if (prevThumbnailFile != null && prevThumbnailFile.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(prevThumbnailFile.getAbsolutePath());
                            if (bitmap != null) {
                                prevThumbnail = ImageRounder.roundCorners(bitmap, holder.thumbnail, thumbnailRadius);
                            }
                        }
                        if (prevThumbnail == null) {
                            prevThumbnail = placeholderDrawable;
                        }
                        Picasso d = Picasso.get();
                        Uri thumbnailUri = Uri.fromFile(thumbnailFile);
                        // Evict cached entries for this thumbnail so the updated image is loaded.
                        // A key matches only when the URI is followed directly by a
                        // newline. This way, for example, ".../thumbnail.jpg.old" is not
                        // evicted along with ".../thumbnail.jpg".
                        d.invalidate(thumbnailUri);
                        // Set only after the invalidate call, so the previous image covers the
                        // reload from disk.
                        request.placeholder(prevThumbnail);
                        request.into(holder.thumbnail, null);
                    } else {
                        request.noPlaceholder();
                        request.into(holder.thumbnail, null);
                    }
                } else if (sessionId == null || sessionId.length() <= 7) {
                    RequestCreator request = Picasso.get().load(R.mipmap.thumb_bg);
                    request.noFade();
                    request.fit();
                    request.transform(thumbnailTransformation);
                    request.error(placeholderDrawable);
                    request.noPlaceholder();
                    request.into(holder.thumbnail, null);
                } else {
                    RequestCreator request = Picasso.get().load(sessionId);
                    request.noFade();
                    request.fit();
                    request.transform(thumbnailTransformation);
                    request.error(placeholderDrawable);
                    request.noPlaceholder();
                    request.into(holder.thumbnail, null);
                }
            }
        }
    }

    public SnagDownloadTask getItem(int position) {
        // Bounds are checked against getItemCount first, so a null downloadManager (count 0)
        // returns null before manager is dereferenced below.
        if (position < 0 || position >= getItemCount()) {
            return null;
        }
        DownloadTaskManager manager = this.downloadManager;
        if (position < manager.taskCount()) {
            return manager.tasks.get(position);
        }
        return null;
    }
}
