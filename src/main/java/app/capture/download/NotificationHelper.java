/*
 * Builds the ongoing Snagscope notification that reports running and unsaved task counts and
 * offers a shutdown action. The builder is created once and cached, so later calls only replace
 * its text and ticker; DownloadTaskManager creates the shared instance and posts what it returns.
 */
package app.capture.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.quavitix.app.snagscope.R;

public class NotificationHelper {
    public static NotificationHelper instance;
    /**
     * Cached by the first createBuilder call; the content and action intents are read then, so
     * assigning them afterwards does not reach the cached builder.
     */
    public NotificationCompat.Builder builder;
    public Context context;
    public PendingIntent contentIntent;
    public PendingIntent actionIntent;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * The plural form follows active, and active and unsaved fill the format arguments; for active
     * 1 and unsaved 3 the singular form is formatted with 1 and 3. A NullPointerException while
     * building returns null, which the caller takes as nothing to post.
     */
    public final Notification updateRunningNotification(int active, int unsaved) {
        Resources res = context.getResources();

        String description = res.getQuantityString(R.plurals.tasks_currently_running,
                active, active, unsaved);

        try {
            NotificationCompat.Builder builder = createBuilder();
            builder.setContentText(description);
            builder.setTicker(description);

            return builder.build();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public final NotificationCompat.Builder createBuilder() {
        if (builder == null) {
            Resources res = context.getResources();

            // A vector drawable is used from Lollipop on, a mipmap on older versions.
            int shutdownIconId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    R.drawable.ic_shutdown_notif : R.mipmap.ic_shutdown_notif;

            String channelId = "snagscope_download_service";
            // Channels exist only from Android 8 (O); older versions pass the id "default", which
            // the compat builder does not use there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = "Snagscope Download Service";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

                channel.setLightColor(Color.BLUE);
                // Importance is lowered to LOW before registration: the notification shows, silently.
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
                // Private visibility hides the notification's content on a secure lock screen.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                service.createNotificationChannel(channel);
            } else {
                channelId = "default";
            }

            NotificationCompat.Builder newBuilder = new NotificationCompat.Builder(context, channelId);
            // Ongoing and not auto-cancelled, so the user cannot swipe it away and tapping it does
            // not dismiss it.
            newBuilder.setAutoCancel(false);
            newBuilder.setContentTitle("Snagscope");
            newBuilder.setContentText(res.getString(R.string.touch_to_open));
            newBuilder.setSmallIcon(R.mipmap.ic_notification);
            newBuilder.setContentIntent(contentIntent);
            newBuilder.setOngoing(true);

            // shutdown action
            String actionTitle = res.getString(R.string.action_shutdown);
            PendingIntent intent = actionIntent;
            IconCompat icon = shutdownIconId == 0 ? null : IconCompat.createWithResource(context, shutdownIconId);
            Bundle extras = new Bundle();
            // The shutdown action fires actionIntent as it was when the builder was first created.
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(shutdownIconId, actionTitle, intent).addExtras(extras)
                    .setAllowGeneratedReplies(true).build();
            newBuilder.addAction(action);
            builder = newBuilder;
        }
        return builder;
    }
}
