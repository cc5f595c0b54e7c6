/*
 * Drives the settings screen under Robolectric. Each test seeds or clears the SharedPreferences
 * files that AppSettings exposes, then opens SettingsActivity and acts on SettingsFragment's
 * preferences by a click, a list pick or a dialog button. It then reads the result back both from
 * the raw preference file and through AppSettings getters. Every UI step is followed by idling the
 * main looper, so posted work has run before any assertion. Analytics events, restarted activity
 * intents and the shown dialogs are read from the analytics instance and from Robolectric shadows.
 */
package app.settings.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.service.DownloadService;
import com.quavitix.app.snagscope.ui.settings.SeekBarPreference;
import com.quavitix.app.snagscope.ui.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppSettings;
import testing.AppTesting;

/** Job 11: the settings screen shows the stored values and stores each change where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * The shared test application; preference files and started intents are read from it.
     */
    private final Application app = AppTesting.app();
    /**
     * Set by open(); fragment() and shownDialog() depend on it, so open() must run first in each
     * test.
     */
    private ActivityController<SettingsActivity> controller;

    private SettingsFragment open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Runs whatever the activity posted to the main looper, so the fragment is in place before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment();
    }

    private SettingsFragment fragment() {
        // Looked up on every call rather than kept, so it returns whichever fragment is attached
        // at that moment.
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.pref_content);
    }

    /** The preference dialog SettingsFragment shows (SeekBarDialog, DirChooserDialog). */
    @SuppressWarnings("unchecked")
    private <T> T shownDialog() {
        // The cast is unchecked, so the type of the caller's variable picks the dialog class, and
        // a wrong choice fails with ClassCastException at that assignment.
        return (T) controller.get().getSupportFragmentManager().findFragmentByTag("CustomPreference");
    }

    private String key(int res) {
        // Preference keys are string resources; resolving them here keeps the tests in step with
        // the resource values.
        return app.getString(res);
    }

    private SharedPreferences general() {
        return AppSettings.getGeneralPrefs(app);
    }

    private SharedPreferences storage() {
        return AppSettings.getStoragePrefs(app);
    }

    private SharedPreferences download() {
        return AppSettings.getDownloadPrefs(app);
    }

    private List<String> events() {
        List<String> names = new ArrayList<>();
        // The first element of each recorded entry is taken as the event name; the cast fails if
        // that element is not a String.
        for (Object[] e : FirebaseAnalytics.getInstance(app).events) names.add((String) e[0]);
        return names;
    }

    /** Clicks the preference as a tap does, then returns the dialog it opened (if any). */
    private AlertDialog click(Preference p) {
        p.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the latest dialog is not an AlertDialog, or when there is none, so
        // callers that expect a list or buttons must click a preference that opens one.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private void pick(AlertDialog list, int position) {
        // Clicks the row through the ListView shadow, as a tap on that position would.
        shadowOf(list.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new task: the main screen at the bottom (clearing the old task), this screen on top. */
    private void assertTaskRestarted() {
        // Robolectric hands back started intents most recent first, so the first one read is this
        // screen and the second is the main screen under it.
        Intent top = shadowOf(app).getNextStartedActivity();
        Intent bottom = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), bottom.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK on the bottom intent is what drops the old task.
        assertTrue((bottom.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void showsEveryPreferenceWithItsStoredValue() {
        // Integer.MAX_VALUE means no limit, which the summary must show as Unlimited.
        download().edit().putInt(key(R.string.pref_download_max_concurrent), Integer.MAX_VALUE)
                .putInt(key(R.string.pref_download_broadcast_timeout), 30).commit();
        // Every value is set away from its default (the reset test shows Default theme, MP4 and
        // switches off), so the shown values can only come from storage.
        SharedPreferences.Editor g = general().edit().putString(key(R.string.pref_general_theme), "Dark");
        int[] switches = {R.string.pref_general_enable_auto_save, R.string.pref_general_enable_clipboard_monitor,
                R.string.pref_general_enable_trending, R.string.pref_general_enable_trackback,
                R.string.pref_general_remove_capture_on_save, R.string.pref_general_use_larger_images,
                R.string.pref_periscope_link_account};
        for (int s : switches) g.putBoolean(key(s), true);
        // Prompt on delete defaults to on, so it is stored off to prove that the stored value
        // wins.
        g.putBoolean(key(R.string.pref_general_prompt_on_delete_capture), false).commit();
        int[] checks = {R.string.pref_storage_status_in_filename, R.string.pref_storage_broadcast_id_in_filename,
                R.string.pref_storage_broadcast_date_in_filename};
        SharedPreferences.Editor s = storage().edit().putString(key(R.string.pref_storage_output_dir), "/sdcard/Snags")
                .putString(key(R.string.pref_storage_output_format), "MPEG-TS");
        for (int c : checks) s.putBoolean(key(c), true);
        s.commit();

        SettingsFragment f = open();
        // Summaries reflect storage: the int timeout shows as its number, and the folder and
        // format show as their stored strings.
        assertEquals("Unlimited", f.maxConcurrentPref.getSummary());
        assertEquals("30", f.broadcastTimeoutPref.getSummary());
        assertEquals("Dark", f.themePref.getSummary());
        assertEquals("/sdcard/Snags", f.outputDirPref.getSummary());
        assertEquals("MPEG-TS", f.outputFormatPref.getSummary());
        for (int k : switches) assertTrue(key(k), ((TwoStatePreference) f.findPreference(key(k))).isChecked());
        for (int k : checks) assertTrue(key(k), ((TwoStatePreference) f.findPreference(key(k))).isChecked());
        assertFalse(f.promptOnDeletePref.isChecked());
        // 3 categories and the 17 preferences the fragment binds are on the list.
        assertEquals(20, f.getListView().getAdapter().getItemCount());
    }

    @Test
    public void resetClearsEveryPreferenceFileAndShowsTheDefaults() {
        // One value is written to each of the four preference files, plus the cookie, so an
        // emptied file proves that reset reached it.
        download().edit().putInt(key(R.string.pref_download_max_concurrent), 2).commit();
        general().edit().putBoolean(key(R.string.pref_general_enable_auto_save), true).commit();
        storage().edit().putString(key(R.string.pref_storage_output_format), "MPEG-TS").commit();
        app.getSharedPreferences(key(R.string.pref_periscope_key), 0).edit().putBoolean("x", true).commit();
        new AppSettings(app).setPeriscopeCookie("c00kie");

        // Reset acts on the click itself; nothing else is pressed before the files are checked.
        click(open().resetSettingsPref);
        for (String file : new String[]{key(R.string.pref_download_key), key(R.string.pref_general_key),
                key(R.string.pref_storage_key), key(R.string.pref_periscope_key)}) {
            // getAll().isEmpty() requires every key to be gone, not only the ones written above.
            assertTrue(file, app.getSharedPreferences(file, 0).getAll().isEmpty());
        }
        assertNull(AppSettings.getPeriscopeCookie(app));
        // Fetched again after the reset rather than reusing the fragment returned by open().
        SettingsFragment f = fragment();
        // With the files empty, these values are the defaults the preferences fall back to.
        assertEquals("4", ((ListPreference) f.maxConcurrentPref).getValue());
        // currentValue is read directly because the seek bar preference keeps its own int.
        assertEquals(15, ((SeekBarPreference) f.broadcastTimeoutPref).currentValue);
        assertEquals("Default", ((ListPreference) f.themePref).getValue());
        assertEquals("MP4", ((ListPreference) f.outputFormatPref).getValue());
        assertFalse(f.autoSavePref.isChecked());
        assertTrue(f.promptOnDeletePref.isChecked());
    }

    @Test
    public void switchesAreStoredWhereTheAppReadsThem() {
        SettingsFragment f = open();
        // One click turns a switch from its default of off to on, and reading it through the
        // AppSettings getter shows that the app reads the same key.
        click(f.autoSavePref);
        assertTrue(AppSettings.isAutoSaveEnabled(app));
        // Enabling auto save also logs an analytics event.
        assertTrue(events().contains("autosave_enabled"));
        click(f.largerImagesPref);
        assertTrue(AppSettings.isLargerImages(app));
        // Larger images is a switch that restarts the task once it is changed.
        assertTaskRestarted();
        int[] generalSwitches = {R.string.pref_general_enable_clipboard_monitor, R.string.pref_general_enable_trackback,
                R.string.pref_general_remove_capture_on_save};
        for (int k : generalSwitches) {
            click(f.findPreference(key(k)));
            // A default of false in getBoolean makes this pass only if true was actually stored.
            assertTrue(key(k), general().getBoolean(key(k), false));
        }
        // Prompt on delete starts on, so one click must store false; the default of true in the
        // lookup fails the check if nothing was written.
        click(f.promptOnDeletePref);
        assertFalse(general().getBoolean(key(R.string.pref_general_prompt_on_delete_capture), true));
        int[] checks = {R.string.pref_storage_status_in_filename, R.string.pref_storage_broadcast_id_in_filename,
                R.string.pref_storage_broadcast_date_in_filename};
        for (int k : checks) {
            click(f.findPreference(key(k)));
            assertTrue(key(k), storage().getBoolean(key(k), false));
        }
    }

    @Test
    public void broadcastTimeoutIsSetOnTheSeekBarDialog() {
        SettingsFragment f = open();
        AlertDialog dialog = click(f.broadcastTimeoutPref);
        SeekBarDialog seek = shownDialog();
        // The bar starts at 0 for the minimum of 5: 15 s sits at 10.
        assertEquals(10, seek.seekBar.getProgress());
        // The bar's progress of 25 plus the minimum of 5 gives 30, which the dialog shows with its
        // unit.
        seek.seekBar.setProgress(25);
        assertEquals("30 s", ((TextView) dialog.findViewById(R.id.selected_value)).getText().toString());
        // Only the positive button stores the value and updates the summary.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(30, download().getInt(key(R.string.pref_download_broadcast_timeout), 0));
        assertEquals("30", f.broadcastTimeoutPref.getSummary());
        // The change listener refuses a non-numeric value, and the stored 30 stays.
        assertFalse(f.broadcastTimeoutPref.callChangeListener("soon"));
        assertEquals(30, download().getInt(key(R.string.pref_download_broadcast_timeout), 0));
    }

    @Test
    public void listChoicesAreStored() {
        AppTesting.startService(new Intent(app, DownloadService.class));
        // The main screen records at start that ffmpeg runs, so both formats are offered.
        Robolectric.buildActivity(MainActivity.class).setup();
        SettingsFragment f = open();
        // Position 5 of the concurrency list is the unlimited choice and is stored as
        // Integer.MAX_VALUE; position 1 stores 2.
        pick(click(f.maxConcurrentPref), 5);
        assertEquals(Integer.MAX_VALUE, download().getInt(key(R.string.pref_download_max_concurrent), 0));
        assertEquals("Unlimited", f.maxConcurrentPref.getSummary());
        pick(click(f.maxConcurrentPref), 1);
        assertEquals(2, download().getInt(key(R.string.pref_download_max_concurrent), 0));

        // MP4 is the output format before any choice is made.
        assertTrue(new AppSettings(app).isMp4Output());
        AlertDialog formats = click(f.outputFormatPref);
        // Two rows are offered, with MPEG-TS at position 1.
        assertEquals(2, formats.getListView().getCount());
        pick(formats, 1);
        assertEquals("MPEG-TS", storage().getString(key(R.string.pref_storage_output_format), null));
        assertFalse(new AppSettings(app).isMp4Output());

        pick(click(f.themePref), 1);
        assertEquals("Dark", general().getString(key(R.string.pref_general_theme), null));
        // getThemeIndex returns a style resource, not a list position.
        assertEquals(R.style.AppTheme_Dark, AppSettings.getThemeIndex(app));
        // A theme change also restarts the task.
        assertTaskRestarted();
    }

    @Test
    public void trendingIsStoredOnlyOnceConfirmed() {
        SettingsFragment f = open();
        String trending = key(R.string.pref_general_enable_trending);
        // Cancelling the confirmation leaves the switch off and writes no key at all.
        press(click(f.trendingPref), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(f.trendingPref.isChecked());
        assertFalse(general().contains(trending));
        // Confirming checks the switch, stores true and logs an analytics event.
        press(click(f.trendingPref), AlertDialog.BUTTON_POSITIVE);
        assertTrue(f.trendingPref.isChecked());
        assertTrue(general().getBoolean(trending, false));
        assertTrue(events().contains("trending_enabled"));
        // Turning the switch off needs no confirmation: after a single click, the lookup's default
        // of true shows that false was really written.
        click(f.trendingPref);
        assertFalse(general().getBoolean(trending, true));
    }

    @Test
    public void outputFolderIsTypedOrPicked() {
        SettingsFragment f = open();
        AlertDialog dialog = click(f.outputDirPref);
        DirChooserDialog chooser = shownDialog();
        String typed = app.getFilesDir().getAbsolutePath();
        // Spaces around the typed path must be trimmed before the path is stored.
        chooser.outputDirText.setText(" " + typed + " ");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(typed, storage().getString(key(R.string.pref_storage_output_dir), null));
        assertEquals(typed, f.outputDirPref.getSummary());
        // A stored output folder counts as custom storage.
        assertTrue(AppSettings.usesCustomStorage(app));

        // Browse opens the system folder picker; its answer fills the field.
        dialog = click(f.outputDirPref);
        chooser = shownDialog();
        // The dialog reopens with the stored folder already in its field.
        assertEquals(typed, chooser.outputDirText.getText().toString());
        ((Button) dialog.findViewById(R.id.file_output_dir_browse_btn)).performClick();
        Intent picker = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The picker answers with a document tree URI. The field shows it with %3A decoded to a
        // colon, and that decoded text is what gets stored.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies");
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("content://com.android.externalstorage.documents/tree/primary:Movies", chooser.outputDirText.getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("content://com.android.externalstorage.documents/tree/primary:Movies",
                storage().getString(key(R.string.pref_storage_output_dir), null));

        // Without a system picker the built-in file chooser stands in.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes Robolectric refuse intents that no activity can answer, as a
        // device would, so the system folder picker cannot start.
        shadowOf(app).checkActivities(true);
        dialog = click(f.outputDirPref);
        chooser = shownDialog();
        ((Button) dialog.findViewById(R.id.file_output_dir_browse_btn)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.filePicker.isShowing());
        String picked = app.getCacheDir().getAbsolutePath();
        // Marks the cache directory and presses the chooser's select button; the chosen path must
        // land in the field.
        chooser.filePicker.markFiles(Collections.singletonList(picked));
        chooser.filePicker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        assertEquals(picked, chooser.outputDirText.getText().toString());
    }
}
