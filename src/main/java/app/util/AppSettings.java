/*
 * Central access to the app's preferences, which are spread over four SharedPreferences files
 * whose names come from string resources, plus storage-state checks and a task-stack restart.
 * Static methods take a Context, and the instance methods delegate to them with the Context given
 * to the constructor. Every preference key is also a string resource, so each call looks its key
 * up through the Context.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import theme.ThemeOption;

public class AppSettings {
    /**
     * Pattern yyyyMMdd_HHmmss gives a 15-character stamp, date and time joined by an underscore,
     * that sorts in time order as text.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    public final Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

    /**
     * Uses the app's external files directory only when external storage is mounted read-write;
     * read-only or absent storage falls back to internal storage.
     */
    public static File getStorageFile(Context context, String fileName) {
        int debug = AppUtils.DEBUG;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return AppUtils.getExternalFile(context, fileName);
        } else {
            return new File(context.getFilesDir(), fileName);
        }
    }

    /**
     * Each getter opens its file in MODE_PRIVATE, so only this app can read it.
     */
    public static SharedPreferences getGeneralPrefs(Context context) {
        return context.getSharedPreferences(context.getResources().getString(R.string.pref_general_key), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDownloadPrefs(Context context) {
        return context.getSharedPreferences(context.getResources().getString(R.string.pref_download_key), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getStoragePrefs(Context context) {
        return context.getSharedPreferences(context.getResources().getString(R.string.pref_storage_key), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAppPrefs(Context context) {
        return context.getSharedPreferences(context.getResources().getString(R.string.pref_app_key), Context.MODE_PRIVATE);
    }

    /**
     * Null when no cookie is stored.
     */
    public static String getPeriscopeCookie(Context context) {
        return getAppPrefs(context).getString(context.getString(R.string.pref_app_periscope_cookie), null);
    }

    public static boolean isLargerImages(Context context) {
        return getGeneralPrefs(context).getBoolean(context.getString(R.string.pref_general_use_larger_images), false);
    }

    /**
     * @return the theme index corresponding to the currently set theme.
     */
    public static int getThemeIndex(Context context) {
        // A missing value reads as "default", is mapped to an option, and that option is mapped to
        // an index.
        String theme = getGeneralPrefs(context).getString(context.getString(R.string.pref_general_theme), "default");
        return ThemeOption.toIndex(ThemeOption.fromName(theme));
    }

    /**
     * Restarts the app with MainActivity at the bottom of a fresh task and the current activity's
     * intent on top.
     */
    public static void restartTaskStack(Activity activity) {
        ArrayList<Intent> list = new ArrayList<>();
        list.add(new Intent(activity, MainActivity.class));
        list.add(activity.getIntent());
        if (list.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
        }
        Intent[] intents = (Intent[]) list.toArray(new Intent[list.size()]);
        // Only the first intent is copied and flagged: NEW_TASK with CLEAR_TASK drops the existing
        // task, and TASK_ON_HOME returns to the home screen when the stack is finished.
        intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        ContextCompat.startActivities(activity, intents, null);
    }

    public static boolean isFfmpegUnsupported(Context context) {
        // Unsupported means the key is absent; any stored string, even an empty one, marks ffmpeg
        // as supported.
        return getAppPrefs(context).getString(context.getString(R.string.pref_app_supports_ffmpeg), null) == null;
    }

    public static boolean isAutoSaveEnabled(Context context) {
        return getGeneralPrefs(context).getBoolean(context.getString(R.string.pref_general_enable_auto_save), false);
    }

    public static void setTrendingVisible(Menu menu, boolean visible) {
        // A null menu, or a menu without the trending item, is ignored.
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_sort_trending);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    public SharedPreferences getPrefs() {
        return getGeneralPrefs(context);
    }

    public int getThemeIndex() {
        return getThemeIndex(context);
    }

    public boolean isFfmpegUnsupported() {
        return isFfmpegUnsupported(context);
    }

    public boolean isMp4Output() {
        // A missing value means mp4, and the match ignores case, so "MP4" also counts.
        String prefVal = getStoragePrefs(context).getString(context.getString(R.string.pref_storage_output_format), "mp4");
        return "mp4".equalsIgnoreCase(prefVal);
    }

    /**
     * Updates persistent user settings.
     *
     * @param periscopeCookie The cookie to save persistently, or null to delete it.
     */
    public void setPeriscopeCookie(String periscopeCookie) {
        String key = context.getResources().getString(R.string.pref_app_periscope_cookie);
        SharedPreferences.Editor edit = getAppPrefs(context).edit();
        // Null removes the key, so getPeriscopeCookie returns null again.
        if (periscopeCookie != null) {
            edit.putString(key, periscopeCookie);
        } else {
            edit.remove(key);
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        edit.apply();
    }

    /**
     * Whether the user picked an output folder (a path or a document tree) instead of the shared
     * Movies folder.
     */
    public static boolean usesCustomStorage(Context context) {
        // Any stored value, even an empty string, counts as a custom folder.
        return getStoragePrefs(context).getString(context.getString(R.string.pref_storage_output_dir), null) != null;
    }

    /** Whether shared storage can be read. */
    public boolean isAvailable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as readable here but not as writable in isWritable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Whether shared storage can be written. */
    public boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** MP4 output needs ffmpeg; without it only MPEG-TS can be chosen. */
    public boolean isFormatSelectionAllowed() {
        return !isFfmpegUnsupported();
    }
}
