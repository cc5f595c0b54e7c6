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

import androidx.core.graphics.drawable.IconCompat;

import com.quavitix.app.snagscope.R;

import java.util.ArrayList;

import x.m_2;

/**
 * One shared instance. The builder is built once and reused, so contentIntent and actionIntent
 * must be set before the first createBuilder call to take effect.
 */
public class NotificationHelper {
    public static NotificationHelper instance;
    public x.h_2.b_2 builder;
    public Context context;
    public PendingIntent contentIntent;
    public PendingIntent actionIntent;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public final Notification updateRunningNotification(int active, int unsaved) {
        Resources res = context.getResources();

        // The plural form follows the active count. Both counts are format arguments.
        String description = res.getQuantityString(R.plurals.tasks_currently_running,
                active, active, unsaved);

        try {
            x.h_2.b_2 builder = createBuilder();
            builder.c(description);
            builder.l.tickerText = x.h_2.b_2.b(description);

            return builder.a();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public final x.h_2.b_2 createBuilder() {
        if (builder == null) {
            Resources res = context.getResources();

            // Before Lollipop the mipmap version of the icon is used.
            int shutdownIconId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    R.drawable.ic_shutdown_notif : R.mipmap.ic_shutdown_notif;

            String channelId = "snagscope_download_service";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = "Snagscope Download Service";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

                channel.setLightColor(Color.BLUE);
                // Importance is lowered to NONE before registration, so the channel is created
                // with NONE, not HIGH.
                channel.setImportance(NotificationManager.IMPORTANCE_NONE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                service.createNotificationChannel(channel);
            } else {
                // Before O, channels do not exist and the id is only passed along.
                channelId = "default";
            }

            x.h_2.b_2 newBuilder = new x.h_2.b_2(context, channelId);
            newBuilder.d(Notification.FLAG_AUTO_CANCEL, false);
            newBuilder.e = x.h_2.b_2.b("Snagscope");
            newBuilder.c(res.getString(R.string.touch_to_open));
            newBuilder.l.icon = R.mipmap.ic_notification;
            newBuilder.g = contentIntent;
            // An ongoing notification cannot be swiped away.
            newBuilder.d(Notification.FLAG_ONGOING_EVENT, true);

            // shutdown action
            String actionTitle = res.getString(R.string.action_shutdown);
            PendingIntent intent = actionIntent;
            // Resource id 0 means the action has no icon.
            IconCompat icon = shutdownIconId == 0 ? null : IconCompat.b(null, "", shutdownIconId);
            Bundle extras = new Bundle();
            CharSequence title = x.h_2.b_2.b(actionTitle);
            ArrayList<m_2> dataOnlyInputs = new ArrayList<>();
            ArrayList<m_2> remoteInputs = new ArrayList<>();
            // Both input lists are always empty here, so both arrays are null.
            m_2[] dataOnlyArray = dataOnlyInputs.isEmpty() ? null
                    : dataOnlyInputs.toArray(new m_2[dataOnlyInputs.size()]);
            m_2[] remoteInputArray = remoteInputs.isEmpty() ? null
                    : remoteInputs.toArray(new m_2[remoteInputs.size()]);
            x.h_2.a_2 action = new x.h_2.a_2(icon, title, intent, extras, remoteInputArray, dataOnlyArray,
                    true, 0, true, false);
            newBuilder.b.add(action);
            builder = newBuilder;
        }
        return builder;
    }
}
