/*
 * Builds the settings screen and keeps it in step with four SharedPreferences handles.
 * onCreatePreferences inflates the preference XML, resolves each key from string resources and
 * finds each preference by that key. It then copies stored values into summaries and check states
 * or applies defaults, and only after that attaches a SettingsActionListener per preference with
 * the kind number that listener switches on. Those listeners call back into the save helpers here,
 * which update the visible preference and write the value. onDisplayPreferenceDialog opens this
 * package's dialogs for the two custom preference types, and onActivityResult finishes the account
 * link that kind 2 starts with request 1001.
 */
package app.settings.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.ui.settings.DirChooserPreference;
import com.quavitix.app.snagscope.ui.settings.SeekBarPreference;

import app.login.AnalyticsTracker;
import app.util.AppSettings;

public final class SettingsFragment extends PreferenceFragmentCompat {
    public static final int DEFAULT_VALUE;
    /**
     * Set by onCreatePreferences from the inflated screen and null before it runs.
     * SettingsActionListener reads them to update summaries and checks.
     */
    public Preference maxConcurrentPref;
    public Preference broadcastTimeoutPref;
    public Preference themePref;
    public SwitchPreferenceCompat autoSavePref;
    public SwitchPreferenceCompat clipboardMonitorPref;
    public SwitchPreferenceCompat trendingPref;
    public SwitchPreferenceCompat trackbackPref;
    public SwitchPreferenceCompat promptOnDeletePref;
    public SwitchPreferenceCompat removeCapturePref;
    public SwitchPreferenceCompat largerImagesPref;
    public Preference resetSettingsPref;
    public SwitchPreferenceCompat periscopeLinkPref;
    public Preference outputDirPref;
    public Preference outputFormatPref;
    public CheckBoxPreference statusInFilenamePref;
    public CheckBoxPreference broadcastIdInFilenamePref;
    public CheckBoxPreference broadcastDateInFilenamePref;
    /**
     * Gives the context for the preference files and stores the login cookie that linking and
     * reset change.
     */
    public AppSettings appSettings;
    public SharedPreferences downloadPrefs;
    public SharedPreferences generalPrefs;
    /**
     * Read from getPrefs() just as generalPrefs is.
     */
    public SharedPreferences periscopePrefs;
    public SharedPreferences storagePrefs;
    /**
     * Each key is resolved from a string resource and serves both to find the preference and as
     * its SharedPreferences key.
     */
    public String maxConcurrentKey;
    public String broadcastTimeoutKey;
    public String themeKey;
    public String autoSaveKey;
    public String clipboardMonitorKey;
    public String trendingKey;
    public String trackbackKey;
    public String promptOnDeleteKey;
    public String removeCaptureKey;
    public String largerImagesKey;
    public String resetSettingsKey;
    public String periscopeLinkKey;
    public String outputDirKey;
    public String outputFormatKey;
    public String statusInFilenameKey;
    public String broadcastIdInFilenameKey;
    public String broadcastDateInFilenameKey;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login started by kind 2 with request 1001 is handled.
        if (requestCode == 1001) {
            // -1 is RESULT_OK: the flag is confirmed true, the "loginCookie" extra is stored and
            // an event is logged. 0 is RESULT_CANCELED and unchecks the switch that kind 2 already
            // saved as true. Any other code leaves it true.
            if (resultCode == -1) {
                saveBooleanPref(this.periscopePrefs, this.periscopeLinkPref, this.periscopeLinkKey, Boolean.TRUE);
                this.appSettings.setPeriscopeCookie(data.getStringExtra("loginCookie"));
                AnalyticsTracker.getInstance(getActivity()).analytics.logEvent("periscope_login_enabled", null);
            } else if (resultCode == 0) {
                saveBooleanPref(this.periscopePrefs, this.periscopeLinkPref, this.periscopeLinkKey, Boolean.FALSE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host that this fragment adds options-menu items.
        setHasOptionsMenu(true);
    }

    /**
     * DirChooserPreference and SeekBarPreference get this package's dialogs, each given the
     * preference key under "key". Any other preference, or a missing fragment manager, falls back
     * to super.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        PreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof DirChooserPreference) {
            String key = preference.getKey();
            dialogFragment = new DirChooserDialog();
            Bundle args = new Bundle(1);
            // PreferenceDialogFragmentCompat reads the "key" argument to look up its preference
            // through the target fragment set below, so both the argument and setTargetFragment
            // are needed.
            args.putString("key", key);
            dialogFragment.setArguments(args);
        } else if (preference instanceof SeekBarPreference) {
            String key = preference.getKey();
            dialogFragment = new SeekBarDialog();
            Bundle args = new Bundle(1);
            args.putString("key", key);
            dialogFragment.setArguments(args);
        }
        // getFragmentManager() returns null when the fragment is not attached.
        FragmentManager manager = getFragmentManager();
        if (dialogFragment == null || manager == null) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        // Show the custom dialog through a fragment transaction
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(manager, "CustomPreference");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager preferenceManager = getPreferenceManager();
        // Inflation needs the preference manager, so this must run after the base onCreate.
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        Context context = getContext();
        // The current root, null on first creation, is passed to inflation so the XML's
        // preferences are added under it rather than into a new screen.
        PreferenceScreen currentScreen = getPreferenceScreen();
        // Inflate the preference hierarchy and install it as the root screen
        Preference preferenceScreen;
        preferenceScreen = preferenceManager.inflateFromResource(context, R.xml.preferences, currentScreen);
        PreferenceScreen screen = (PreferenceScreen) preferenceScreen;
        // Only a different root replaces the current one.
        setPreferenceScreen(screen);
        // AppSettings keeps this context, which the reset branch and storagePrefs below read
        // through its context field.
        this.appSettings = new AppSettings(context);
        // downloadPrefs and storagePrefs come from static AppSettings helpers keyed by context,
        // while the general and link settings come from getPrefs().
        this.downloadPrefs = AppSettings.getDownloadPrefs(context);
        this.generalPrefs = this.appSettings.getPrefs();
        this.periscopePrefs = this.appSettings.getPrefs();
        this.storagePrefs = AppSettings.getStoragePrefs(this.appSettings.context);
        this.maxConcurrentKey = getString(R.string.pref_download_max_concurrent);
        this.broadcastTimeoutKey = getString(R.string.pref_download_broadcast_timeout);
        this.themeKey = getString(R.string.pref_general_theme);
        this.autoSaveKey = getString(R.string.pref_general_enable_auto_save);
        this.clipboardMonitorKey = getString(R.string.pref_general_enable_clipboard_monitor);
        this.trendingKey = getString(R.string.pref_general_enable_trending);
        this.trackbackKey = getString(R.string.pref_general_enable_trackback);
        this.promptOnDeleteKey = getString(R.string.pref_general_prompt_on_delete_capture);
        this.removeCaptureKey = getString(R.string.pref_general_remove_capture_on_save);
        this.largerImagesKey = getString(R.string.pref_general_use_larger_images);
        this.resetSettingsKey = getString(R.string.pref_general_reset_settings);
        this.periscopeLinkKey = getString(R.string.pref_periscope_link_account);
        this.outputDirKey = getString(R.string.pref_storage_output_dir);
        this.outputFormatKey = getString(R.string.pref_storage_output_format);
        this.statusInFilenameKey = getString(R.string.pref_storage_status_in_filename);
        this.broadcastIdInFilenameKey = getString(R.string.pref_storage_broadcast_id_in_filename);
        this.broadcastDateInFilenameKey = getString(R.string.pref_storage_broadcast_date_in_filename);
        // Each lookup uses the key just resolved. The casts below require the XML to declare a
        // switch, checkbox, list or seek-bar preference under that key.
        this.maxConcurrentPref = this.findPreference(this.maxConcurrentKey);
        this.broadcastTimeoutPref = this.findPreference(this.broadcastTimeoutKey);
        this.themePref = this.findPreference(this.themeKey);
        this.autoSavePref = (SwitchPreferenceCompat) this.findPreference(this.autoSaveKey);
        this.clipboardMonitorPref = (SwitchPreferenceCompat) this.findPreference(this.clipboardMonitorKey);
        this.trendingPref = (SwitchPreferenceCompat) this.findPreference(this.trendingKey);
        this.trackbackPref = (SwitchPreferenceCompat) this.findPreference(this.trackbackKey);
        this.promptOnDeletePref = (SwitchPreferenceCompat) this.findPreference(this.promptOnDeleteKey);
        this.removeCapturePref = (SwitchPreferenceCompat) this.findPreference(this.removeCaptureKey);
        this.largerImagesPref = (SwitchPreferenceCompat) this.findPreference(this.largerImagesKey);
        this.resetSettingsPref = this.findPreference(this.resetSettingsKey);
        this.periscopeLinkPref = (SwitchPreferenceCompat) this.findPreference(this.periscopeLinkKey);
        this.outputDirPref = this.findPreference(this.outputDirKey);
        this.outputFormatPref = this.findPreference(this.outputFormatKey);
        this.statusInFilenamePref = (CheckBoxPreference) this.findPreference(this.statusInFilenameKey);
        this.broadcastIdInFilenamePref = (CheckBoxPreference) this.findPreference(this.broadcastIdInFilenameKey);
        this.broadcastDateInFilenamePref = (CheckBoxPreference) this.findPreference(this.broadcastDateInFilenameKey);
        // A stored 0, or a missing entry, which reads as 0, means no choice yet. Example: 3 shows
        // summary 3, and Integer.MAX_VALUE shows the unlimited label. With nothing stored, list
        // value 4 is selected through setValue, which calls no change listener (none is attached
        // yet anyway), so downloadPrefs keeps no entry.
        int value = this.downloadPrefs.getInt(this.maxConcurrentKey, 0);
        if (value > 0) {
            String maxValue;
            if (value == Integer.MAX_VALUE) {
                maxValue = getString(R.string.pref_download_max_concurrent_unlimited);
            } else {
                maxValue = String.valueOf(value);
            }
            this.maxConcurrentPref.setSummary(maxValue);
        } else {
            ((ListPreference) this.maxConcurrentPref).setValue(String.valueOf(4));
        }
        // A missing timeout sets only the in-memory currentValue to 15, which SeekBarDialog uses
        // as its starting position. Nothing is stored and no summary is set.
        value = this.downloadPrefs.getInt(this.broadcastTimeoutKey, 0);
        if (value > 0) {
            this.broadcastTimeoutPref.setSummary(String.valueOf(value));
        } else {
            ((SeekBarPreference) this.broadcastTimeoutPref).currentValue = 15;
        }
        // A stored theme name becomes the summary; otherwise the list is set to Default.
        String theme = this.generalPrefs.getString(this.themeKey, null);
        if (theme != null) {
            this.themePref.setSummary(theme);
        } else {
            ((ListPreference) this.themePref).setValue("Default");
        }
        // setChecked shows the stored state. Defaults are false except for prompt-on-delete, which
        // starts true.
        boolean checked = this.generalPrefs.getBoolean(this.autoSaveKey, false);
        this.autoSavePref.setChecked(checked);
        checked = this.generalPrefs.getBoolean(this.clipboardMonitorKey, false);
        this.clipboardMonitorPref.setChecked(checked);
        checked = this.generalPrefs.getBoolean(this.trendingKey, false);
        this.trendingPref.setChecked(checked);
        checked = this.generalPrefs.getBoolean(this.trackbackKey, false);
        this.trackbackPref.setChecked(checked);
        checked = this.generalPrefs.getBoolean(this.promptOnDeleteKey, true);
        this.promptOnDeletePref.setChecked(checked);
        checked = this.generalPrefs.getBoolean(this.removeCaptureKey, false);
        this.removeCapturePref.setChecked(checked);
        checked = this.generalPrefs.getBoolean(this.largerImagesKey, false);
        this.largerImagesPref.setChecked(checked);
        // The link flag is read from periscopePrefs, the handle that kind 2 and onActivityResult
        // write.
        checked = this.periscopePrefs.getBoolean(this.periscopeLinkKey, false);
        this.periscopeLinkPref.setChecked(checked);
        // The theme variable is reused for the output directory. With none stored, the summary
        // stays as the XML gives it, and there is no default.
        theme = this.storagePrefs.getString(this.outputDirKey, null);
        if (theme != null) {
            this.outputDirPref.setSummary(theme);
        }
        // With no stored format the list is set to MP4. Kind 4 may later narrow the list to
        // MPEG-TS alone.
        theme = this.storagePrefs.getString(this.outputFormatKey, null);
        if (theme != null) {
            this.outputFormatPref.setSummary(theme);
        } else {
            ((ListPreference) this.outputFormatPref).setValue("mp4".toUpperCase());
        }
        // The filename checkboxes default to unchecked.
        checked = this.storagePrefs.getBoolean(this.statusInFilenameKey, false);
        this.statusInFilenamePref.setChecked(checked);
        checked = this.storagePrefs.getBoolean(this.broadcastIdInFilenameKey, false);
        this.broadcastIdInFilenamePref.setChecked(checked);
        checked = this.storagePrefs.getBoolean(this.broadcastDateInFilenameKey, false);
        this.broadcastDateInFilenamePref.setChecked(checked);
        // Kind numbers must match the cases in SettingsActionListener. outputFormatPref takes kind
        // 4 as click listener and kind 5 as change listener, while resetSettingsPref takes only
        // kind 1 as click listener.
        this.maxConcurrentPref.setOnPreferenceChangeListener(new SettingsActionListener(this, 0));
        // Listeners are attached only after every value above is loaded, so loading never runs a
        // save branch.
        this.broadcastTimeoutPref.setOnPreferenceChangeListener(new SettingsActionListener(this, 9));
        this.themePref.setOnPreferenceChangeListener(new SettingsActionListener(this, 10));
        this.autoSavePref.setOnPreferenceChangeListener(new SettingsActionListener(this, 11));
        this.clipboardMonitorPref.setOnPreferenceChangeListener(new SettingsActionListener(this, 12));
        this.trendingPref.setOnPreferenceChangeListener(new SettingsActionListener(this, 13));
        this.trackbackPref.setOnPreferenceChangeListener(new SettingsActionListener(this, 14));
        this.promptOnDeletePref.setOnPreferenceChangeListener(new SettingsActionListener(this, 15));
        this.removeCapturePref.setOnPreferenceChangeListener(new SettingsActionListener(this, 16));
        this.largerImagesPref.setOnPreferenceChangeListener(new SettingsActionListener(this, 17));
        this.resetSettingsPref.setOnPreferenceClickListener(new SettingsActionListener(this, 1));
        this.periscopeLinkPref.setOnPreferenceChangeListener(new SettingsActionListener(this, 2));
        this.outputDirPref.setOnPreferenceChangeListener(new SettingsActionListener(this, 3));
        this.outputFormatPref.setOnPreferenceClickListener(new SettingsActionListener(this, 4));
        this.outputFormatPref.setOnPreferenceChangeListener(new SettingsActionListener(this, 5));
        this.statusInFilenamePref.setOnPreferenceChangeListener(new SettingsActionListener(this, 6));
        this.broadcastIdInFilenamePref.setOnPreferenceChangeListener(new SettingsActionListener(this, 7));
        this.broadcastDateInFilenamePref.setOnPreferenceChangeListener(new SettingsActionListener(this, 8));
    }

    public final void saveIntPref(SharedPreferences pref, Preference p, String key, int value) {
        // Sets the summary to the decimal text, so 25 becomes "25", then writes with apply(),
        // which updates memory at once and the file in the background. Callers such as kind 0 may
        // overwrite the summary afterwards.
        p.setSummary(String.valueOf(value));
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public final void saveBooleanPref(SharedPreferences pref, Preference p, String key, Boolean value) {
        // Only two-state preferences are handled: for any other preference nothing is shown or
        // written. setChecked also persists through the preference's own storage, separately from
        // the handle passed in, and it runs before the write here.
        if (p instanceof TwoStatePreference) {
            ((TwoStatePreference) p).setChecked(value);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public final void saveStringPref(SharedPreferences pref, Preference p, String key, String value) {
        // The stored string is also the summary, so a directory or format shows exactly as saved.
        p.setSummary(value);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /** The application context, which outlives this screen. */
    public Context getAppContext() {
        // requireContext() throws IllegalStateException when the fragment is not attached.
        return requireContext().getApplicationContext();
    }
}
