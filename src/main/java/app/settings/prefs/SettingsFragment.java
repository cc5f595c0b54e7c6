package app.settings.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import androidx.fragment.app.u_2;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.ui.settings.DirChooserPreference;
import com.quavitix.app.snagscope.ui.settings.SeekBarPreference;

import app.login.AnalyticsTracker;
import app.util.AppSettings;

/**
 * Settings screen. It loads stored values into the preferences at creation and routes every later
 * change through SettingsActionListener, which writes back to the same preference files.
 */
public final class SettingsFragment extends androidx.preference.b_2 {
    public static final int DEFAULT_VALUE;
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
    public AppSettings appSettings;
    public SharedPreferences downloadPrefs;
    public SharedPreferences generalPrefs;
    public SharedPreferences periscopePrefs;
    public SharedPreferences storagePrefs;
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

    /**
     * Answers the login started by kind 2 with request 1001. RESULT_OK (-1) stores true and the
     * returned cookie, and RESULT_CANCELED (0) stores false. Other codes leave the flag as kind 2
     * wrote it.
     */
    @Override
    public void J(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == -1) {
                saveBooleanPref(this.periscopePrefs, this.periscopeLinkPref, this.periscopeLinkKey, Boolean.TRUE);
                this.appSettings.setPeriscopeCookie(data.getStringExtra("loginCookie"));
                AnalyticsTracker.getInstance(l()).analytics.a.zzx("periscope_login_enabled", null);
            } else if (resultCode == 0) {
                saveBooleanPref(this.periscopePrefs, this.periscopeLinkPref, this.periscopeLinkKey, Boolean.FALSE);
            }
        }
    }

    @Override
    public void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
        o0(true);
    }

    /**
     * DirChooserPreference and SeekBarPreference get this package's dialogs, each given the
     * preference key under "key". Any other preference, or a null s, falls back to super.
     */
    @Override
    public void i(Preference preference) {
        androidx.preference.a_2 dialogFragment = null;
        if (preference instanceof DirChooserPreference) {
            String key = preference.m;
            dialogFragment = new DirChooserDialog();
            Bundle args = new Bundle(1);
            args.putString("key", key);
            dialogFragment.i0(args);
        } else if (preference instanceof SeekBarPreference) {
            String key = preference.m;
            dialogFragment = new SeekBarDialog();
            Bundle args = new Bundle(1);
            args.putString("key", key);
            dialogFragment.i0(args);
        }
        u_2 manager = this.s;
        if (dialogFragment == null || manager == null) {
            super.i(preference);
            return;
        }
        // Show the custom dialog through a fragment transaction
        dialogFragment.q0(this, 0);
        dialogFragment.i0 = false;
        dialogFragment.j0 = true;
        androidx.fragment.app.c_2 transaction = new androidx.fragment.app.c_2(manager);
        transaction.d(0, dialogFragment, "CustomPreference", 1);
        transaction.h();
    }

    @Override
    public void t0(Bundle savedInstanceState, String rootKey) {
        androidx.preference.f_2 preferenceManager;
        preferenceManager = this.X;
        // Inflation needs the manager in X, so this must run after the base onCreate.
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        Context context = o();
        PreferenceScreen iConfigure = this.X.g;
        // e is true only while R.xml.preferences is inflated and attached, and it is reset before
        // the root is swapped.
        preferenceManager.e = true;
        // Inflate the preference hierarchy and install it as the root screen
        androidx.preference.e_2 inflater = new androidx.preference.e_2(context, preferenceManager);
        XmlResourceParser xml = context.getResources().getXml(R.xml.preferences);
        Preference preferenceScreen;
        try {
            preferenceScreen = inflater.c(xml, iConfigure);
        } finally {
            // The parser is closed even when inflation throws.
            xml.close();
        }
        PreferenceScreen screen = (PreferenceScreen) preferenceScreen;
        screen.o(preferenceManager);
        // A pending editor in d is applied before e is cleared.
        if (preferenceManager.d != null) {
            preferenceManager.d.apply();
        }
        preferenceManager.e = false;
        preferenceManager = this.X;
        PreferenceGroup preferenceGroup = preferenceManager.g;
        boolean z;
        // Only a different root replaces g. The old one gets r() first, and message 1 is posted
        // only if none is already queued.
        if (screen != preferenceGroup) {
            if (preferenceGroup != null) {
                preferenceGroup.r();
            }
            preferenceManager.g = screen;
            z = true;
        } else {
            z = false;
        }
        if (z) {
            this.Z = true;
            if (this.a0 && !this.c0.hasMessages(1)) {
                this.c0.obtainMessage(1).sendToTarget();
            }
        }
        context = o();
        this.appSettings = new AppSettings(context);
        this.downloadPrefs = AppSettings.getDownloadPrefs(context);
        this.generalPrefs = this.appSettings.getPrefs();
        // periscopePrefs is the same object as generalPrefs, so the reset that clears getPrefs()
        // also clears the link flag.
        this.periscopePrefs = this.appSettings.getPrefs();
        this.storagePrefs = AppSettings.getStoragePrefs(this.appSettings.context);
        this.maxConcurrentKey = A(R.string.pref_download_max_concurrent);
        this.broadcastTimeoutKey = A(R.string.pref_download_broadcast_timeout);
        this.themeKey = A(R.string.pref_general_theme);
        this.autoSaveKey = A(R.string.pref_general_enable_auto_save);
        this.clipboardMonitorKey = A(R.string.pref_general_enable_clipboard_monitor);
        this.trendingKey = A(R.string.pref_general_enable_trending);
        this.trackbackKey = A(R.string.pref_general_enable_trackback);
        this.promptOnDeleteKey = A(R.string.pref_general_prompt_on_delete_capture);
        this.removeCaptureKey = A(R.string.pref_general_remove_capture_on_save);
        this.largerImagesKey = A(R.string.pref_general_use_larger_images);
        this.resetSettingsKey = A(R.string.pref_general_reset_settings);
        this.periscopeLinkKey = A(R.string.pref_periscope_link_account);
        this.outputDirKey = A(R.string.pref_storage_output_dir);
        this.outputFormatKey = A(R.string.pref_storage_output_format);
        this.statusInFilenameKey = A(R.string.pref_storage_status_in_filename);
        this.broadcastIdInFilenameKey = A(R.string.pref_storage_broadcast_id_in_filename);
        this.broadcastDateInFilenameKey = A(R.string.pref_storage_broadcast_date_in_filename);
        // Each cast assumes preferences.xml declares that key with this type. A mismatch throws
        // ClassCastException here.
        this.maxConcurrentPref = this.f(this.maxConcurrentKey);
        this.broadcastTimeoutPref = this.f(this.broadcastTimeoutKey);
        this.themePref = this.f(this.themeKey);
        this.autoSavePref = (SwitchPreferenceCompat) this.f(this.autoSaveKey);
        this.clipboardMonitorPref = (SwitchPreferenceCompat) this.f(this.clipboardMonitorKey);
        this.trendingPref = (SwitchPreferenceCompat) this.f(this.trendingKey);
        this.trackbackPref = (SwitchPreferenceCompat) this.f(this.trackbackKey);
        this.promptOnDeletePref = (SwitchPreferenceCompat) this.f(this.promptOnDeleteKey);
        this.removeCapturePref = (SwitchPreferenceCompat) this.f(this.removeCaptureKey);
        this.largerImagesPref = (SwitchPreferenceCompat) this.f(this.largerImagesKey);
        this.resetSettingsPref = this.f(this.resetSettingsKey);
        this.periscopeLinkPref = (SwitchPreferenceCompat) this.f(this.periscopeLinkKey);
        this.outputDirPref = this.f(this.outputDirKey);
        this.outputFormatPref = this.f(this.outputFormatKey);
        this.statusInFilenamePref = (CheckBoxPreference) this.f(this.statusInFilenameKey);
        this.broadcastIdInFilenamePref = (CheckBoxPreference) this.f(this.broadcastIdInFilenameKey);
        this.broadcastDateInFilenamePref = (CheckBoxPreference) this.f(this.broadcastDateInFilenameKey);
        // getInt's default of 0 means the value was never saved. Zero or less selects 4,
        // Integer.MAX_VALUE shows the unlimited label, and, e.g., 3 shows "3".
        int value = this.downloadPrefs.getInt(this.maxConcurrentKey, 0);
        if (value > 0) {
            String maxValue;
            if (value == Integer.MAX_VALUE) {
                maxValue = A(R.string.pref_download_max_concurrent_unlimited);
            } else {
                maxValue = String.valueOf(value);
            }
            this.maxConcurrentPref.C(maxValue);
        } else {
            ((ListPreference) this.maxConcurrentPref).I(String.valueOf(4));
        }
        // An unset timeout starts the bar at 15 instead of showing a summary.
        value = this.downloadPrefs.getInt(this.broadcastTimeoutKey, 0);
        if (value > 0) {
            this.broadcastTimeoutPref.C(String.valueOf(value));
        } else {
            ((SeekBarPreference) this.broadcastTimeoutPref).currentValue = 15;
        }
        String theme = this.generalPrefs.getString(this.themeKey, null);
        if (theme != null) {
            this.themePref.C(theme);
        } else {
            ((ListPreference) this.themePref).I("Default");
        }
        boolean checked = this.generalPrefs.getBoolean(this.autoSaveKey, false);
        this.autoSavePref.F(checked);
        checked = this.generalPrefs.getBoolean(this.clipboardMonitorKey, false);
        this.clipboardMonitorPref.F(checked);
        checked = this.generalPrefs.getBoolean(this.trendingKey, false);
        this.trendingPref.F(checked);
        checked = this.generalPrefs.getBoolean(this.trackbackKey, false);
        this.trackbackPref.F(checked);
        // Prompt on delete is the only switch here that defaults to on.
        checked = this.generalPrefs.getBoolean(this.promptOnDeleteKey, true);
        this.promptOnDeletePref.F(checked);
        checked = this.generalPrefs.getBoolean(this.removeCaptureKey, false);
        this.removeCapturePref.F(checked);
        checked = this.generalPrefs.getBoolean(this.largerImagesKey, false);
        this.largerImagesPref.F(checked);
        checked = this.periscopePrefs.getBoolean(this.periscopeLinkKey, false);
        this.periscopeLinkPref.F(checked);
        // theme is reused for the stored strings. A missing output directory leaves its summary
        // untouched.
        theme = this.storagePrefs.getString(this.outputDirKey, null);
        if (theme != null) {
            this.outputDirPref.C(theme);
        }
        // A missing format selects "MP4".
        theme = this.storagePrefs.getString(this.outputFormatKey, null);
        if (theme != null) {
            this.outputFormatPref.C(theme);
        } else {
            ((ListPreference) this.outputFormatPref).I("mp4".toUpperCase());
        }
        checked = this.storagePrefs.getBoolean(this.statusInFilenameKey, false);
        this.statusInFilenamePref.F(checked);
        checked = this.storagePrefs.getBoolean(this.broadcastIdInFilenameKey, false);
        this.broadcastIdInFilenamePref.F(checked);
        checked = this.storagePrefs.getBoolean(this.broadcastDateInFilenameKey, false);
        this.broadcastDateInFilenamePref.F(checked);
        // Kind numbers must match the cases in SettingsActionListener. outputFormatPref takes kind
        // 4 on g and kind 5 on f, while resetSettingsPref takes only kind 1 on g.
        this.maxConcurrentPref.f = new SettingsActionListener(this, 0);
        this.broadcastTimeoutPref.f = new SettingsActionListener(this, 9);
        this.themePref.f = new SettingsActionListener(this, 10);
        this.autoSavePref.f = new SettingsActionListener(this, 11);
        this.clipboardMonitorPref.f = new SettingsActionListener(this, 12);
        this.trendingPref.f = new SettingsActionListener(this, 13);
        this.trackbackPref.f = new SettingsActionListener(this, 14);
        this.promptOnDeletePref.f = new SettingsActionListener(this, 15);
        this.removeCapturePref.f = new SettingsActionListener(this, 16);
        this.largerImagesPref.f = new SettingsActionListener(this, 17);
        this.resetSettingsPref.g = new SettingsActionListener(this, 1);
        this.periscopeLinkPref.f = new SettingsActionListener(this, 2);
        this.outputDirPref.f = new SettingsActionListener(this, 3);
        this.outputFormatPref.g = new SettingsActionListener(this, 4);
        this.outputFormatPref.f = new SettingsActionListener(this, 5);
        this.statusInFilenamePref.f = new SettingsActionListener(this, 6);
        this.broadcastIdInFilenamePref.f = new SettingsActionListener(this, 7);
        this.broadcastDateInFilenamePref.f = new SettingsActionListener(this, 8);
    }

    /**
     * Sets the summary first, then writes with an asynchronous apply(). The value is kept as an
     * int, so readers must use getInt.
     */
    public final void saveIntPref(SharedPreferences pref, Preference p, String key, int value) {
        p.C(String.valueOf(value));
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Nothing is written unless p is a TwoStatePreference. value must be non-null, because
     * putBoolean unboxes it.
     */
    public final void saveBooleanPref(SharedPreferences pref, Preference p, String key, Boolean value) {
        if (p instanceof TwoStatePreference) {
            ((TwoStatePreference) p).F(value);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    /**
     * The string is stored exactly as given, and the summary shows the same string.
     */
    public final void saveStringPref(SharedPreferences pref, Preference p, String key, String value) {
        p.C(value);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
