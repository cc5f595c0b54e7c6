/*
 * Routes clicks and value changes from the settings screen's preferences to SettingsFragment, with
 * one instance per preference and a kind number picking the branch. Most change branches pass the
 * new value to one of the fragment's save helpers, along with the SharedPreferences and key that
 * kind owns, which updates the preference's summary or check state and writes the value. Some
 * branches add side effects: resetting all settings, starting the login activity, restarting the
 * task stack, logging analytics events or asking for confirmation. Each callback's boolean tells
 * the preference framework whether the click was handled or the new value is accepted.
 */
package app.settings.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.TwitterLoginActivity;

import app.login.AnalyticsTracker;
import app.login.ConfirmDialogListener;
import theme.ThemeOption;
import app.util.AppSettings;
import app.util.AppUtils;

import java.text.SimpleDateFormat;

/**
 * One class serves every settings preference, and kind picks the branch. SettingsFragment sets
 * kinds 1 and 4 as click listeners and all other kinds as change listeners.
 */
public final class SettingsActionListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    // Selects which preference this listener handles
    public final int kind;
    /**
     * Supplies the SharedPreferences, keys, preference fields and save helpers that every branch
     * uses.
     */
    public final SettingsFragment settings;

    public SettingsActionListener(SettingsFragment settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // SettingsFragment uses this method only with kinds 1 and 4, so the default branch serves
        // kind 4, the output format list.
        switch (this.kind) {
            case 1:
                SettingsFragment settingsFragment = this.settings;
                int i = SettingsFragment.DEFAULT_VALUE;
                Activity activity = settingsFragment.getActivity();
                // When getActivity() returns null nothing is cleared. Otherwise the download, general,
                // storage and pref_periscope_key files are wiped and the cookie is dropped before
                // recreate(), so the recreated screen reads empty preferences.
                if (activity != null) {
                    // All four files are cleared with apply(), which updates the in-memory values
                    // at once, so the recreated activity reads empty values even before the disk
                    // writes finish.
                    AppSettings.getDownloadPrefs(settingsFragment.appSettings.context).edit().clear().apply();
                    settingsFragment.appSettings.getPrefs().edit().clear().apply();
                    Context context = settingsFragment.appSettings.context;
                    context.getSharedPreferences(context.getResources().getString(R.string.pref_periscope_key), 0).edit().clear().apply();
                    AppSettings.getStoragePrefs(settingsFragment.appSettings.context).edit().clear().apply();
                    settingsFragment.appSettings.setPeriscopeCookie(null);
                    activity.recreate();
                    break;
                }
                break;
            default:
                // Without format selection, only MPEG-TS is offered: the same one-item array goes
                // through setEntries and into setEntryValues.
                if (!this.settings.appSettings.isFormatSelectionAllowed()) {
                    ListPreference listPreference = (ListPreference) preference;
                    CharSequence[] strArr = new CharSequence[]{"MPEG-TS"};
                    listPreference.setEntries(strArr);
                    listPreference.setEntryValues(strArr);
                    break;
                }
                break;
        }
        // Both branches report the click as handled.
        return true;
    }

    public boolean onPreferenceChange(Preference preference, Object obj) {
        SettingsFragment settingsFragment;
        // Result of onPreferenceChange. It stays true except when kind 9 cannot parse its value,
        // and kind 13 returns false on its own when enabling.
        boolean z = true;
        switch (this.kind) {
            case 0:
                settingsFragment = this.settings;
                int i = SettingsFragment.DEFAULT_VALUE;
                settingsFragment.getClass();
                try {
                    // The list value arrives as a string, so "8" is saved as 8 with summary 8. A
                    // value that does not parse is stored as Integer.MAX_VALUE, which
                    // onCreatePreferences also shows as the unlimited label.
                    settingsFragment.saveIntPref(settingsFragment.downloadPrefs, preference, settingsFragment.maxConcurrentKey, Integer.valueOf(obj.toString()).intValue());
                    break;
                } catch (NumberFormatException e) {
                    settingsFragment.saveIntPref(settingsFragment.downloadPrefs, preference, settingsFragment.maxConcurrentKey, Integer.MAX_VALUE);
                    // This must follow saveIntPref, which has just set the summary to the raw
                    // number 2147483647.
                    settingsFragment.maxConcurrentPref.setSummary(settingsFragment.getString(R.string.pref_download_max_concurrent_unlimited));
                    break;
                }
            case 2:
                settingsFragment = this.settings;
                int i2 = SettingsFragment.DEFAULT_VALUE;
                settingsFragment.getClass();
                // The value must be a Boolean, which a switch preference supplies.
                boolean isChecked = ((Boolean) obj).booleanValue();
                // Checking starts login with request 1001 and stores true right away, and
                // SettingsFragment.onActivityResult later rewrites the flag from the result. Unchecking also
                // drops the stored cookie.
                if (isChecked) {
                    settingsFragment.startActivityForResult(new Intent(settingsFragment.getContext(), TwitterLoginActivity.class), 1001);
                } else {
                    settingsFragment.appSettings.setPeriscopeCookie(null);
                }
                settingsFragment.saveBooleanPref(settingsFragment.periscopePrefs, preference, settingsFragment.periscopeLinkKey, Boolean.valueOf(isChecked));
                break;
            case 3:
                settingsFragment = this.settings;
                // Text from DirChooserDialog is already percent-decoded, so it is stored and shown
                // as the user sees it.
                settingsFragment.saveStringPref(settingsFragment.storagePrefs, preference, settingsFragment.outputDirKey, obj.toString());
                break;
            case 5:
                settingsFragment = this.settings;
                // Stored as the entry value's text, which onCreatePreferences later shows as the
                // summary.
                settingsFragment.saveStringPref(settingsFragment.storagePrefs, preference, settingsFragment.outputFormatKey, obj.toString());
                break;
            case 6:
                settingsFragment = this.settings;
                // Kinds 6 to 8 are checkboxes that write to storagePrefs. saveBooleanPref accepts
                // them because CheckBoxPreference is a TwoStatePreference.
                settingsFragment.saveBooleanPref(settingsFragment.storagePrefs, preference, settingsFragment.statusInFilenameKey, (Boolean) obj);
                break;
            case 7:
                settingsFragment = this.settings;
                settingsFragment.saveBooleanPref(settingsFragment.storagePrefs, preference, settingsFragment.broadcastIdInFilenameKey, (Boolean) obj);
                break;
            case 8:
                settingsFragment = this.settings;
                settingsFragment.saveBooleanPref(settingsFragment.storagePrefs, preference, settingsFragment.broadcastDateInFilenameKey, (Boolean) obj);
                break;
            case 9:
                SettingsFragment settingsFragment2 = this.settings;
                int i3 = SettingsFragment.DEFAULT_VALUE;
                settingsFragment2.getClass();
                try {
                    // SeekBarDialog passes an Integer, so 25 becomes "25" and is saved back as 25
                    // into downloadPrefs. A parse failure makes the result false, and
                    // SeekBarDialog then skips its own persistInt.
                    settingsFragment2.saveIntPref(settingsFragment2.downloadPrefs, preference, settingsFragment2.broadcastTimeoutKey, Integer.valueOf(obj.toString()).intValue());
                    break;
                } catch (NumberFormatException e2) {
                    z = false;
                    break;
                }
            case 10:
                settingsFragment = this.settings;
                // The name is saved before the restart so the recreated screens read the new
                // theme.
                settingsFragment.saveStringPref(settingsFragment.generalPrefs, preference, settingsFragment.themeKey, obj.toString());
                Activity activity = settingsFragment.getActivity();
                String obj2 = obj.toString();
                SimpleDateFormat dateFormat = AppSettings.timestampFormat;
                if (activity != null) {
                    // Without an activity, only the stored name and summary change.
                    activity.setTheme(ThemeOption.toIndex(ThemeOption.fromName(obj2)));
                    AppSettings.restartTaskStack(activity);
                    break;
                }
                break;
            case 11:
                settingsFragment = this.settings;
                int i4 = SettingsFragment.DEFAULT_VALUE;
                settingsFragment.getClass();
                boolean isChecked2 = ((Boolean) obj).booleanValue();
                // The value is saved either way, and an analytics event is logged only when the
                // switch turns on.
                settingsFragment.saveBooleanPref(settingsFragment.generalPrefs, preference, settingsFragment.autoSaveKey, Boolean.valueOf(isChecked2));
                if (isChecked2) {
                    AnalyticsTracker.getInstance(settingsFragment.getActivity()).analytics.logEvent("autosave_enabled", null);
                    break;
                }
                break;
            case 12:
                settingsFragment = this.settings;
                settingsFragment.saveBooleanPref(settingsFragment.generalPrefs, preference, settingsFragment.clipboardMonitorKey, (Boolean) obj);
                break;
            case 13:
                settingsFragment = this.settings;
                int i5 = SettingsFragment.DEFAULT_VALUE;
                settingsFragment.getClass();
                if (!((Boolean) obj).booleanValue()) {
                    // Turning trending off needs no confirmation and is saved at once.
                    settingsFragment.saveBooleanPref(settingsFragment.generalPrefs, settingsFragment.trendingPref, settingsFragment.trendingKey, Boolean.FALSE);
                    break;
                }
                // Enabling waits for the user's confirmation
                AppUtils.showConfirmDialog(settingsFragment.getActivity(), settingsFragment.getString(R.string.enable_trending_yn), new ConfirmDialogListener(settingsFragment), null);
                // Returning false rejects this change, so the switch stays off for now. The
                // dialog's listener is given the fragment.
                return false;
            case 14:
                settingsFragment = this.settings;
                int i6 = SettingsFragment.DEFAULT_VALUE;
                settingsFragment.getClass();
                boolean isChecked3 = ((Boolean) obj).booleanValue();
                // Same pattern as kind 11, with its own key and event name.
                settingsFragment.saveBooleanPref(settingsFragment.generalPrefs, preference, settingsFragment.trackbackKey, Boolean.valueOf(isChecked3));
                if (isChecked3) {
                    AnalyticsTracker.getInstance(settingsFragment.getActivity()).analytics.logEvent("trackback_enabled", null);
                    break;
                }
                break;
            case 15:
                settingsFragment = this.settings;
                settingsFragment.saveBooleanPref(settingsFragment.generalPrefs, preference, settingsFragment.promptOnDeleteKey, (Boolean) obj);
                break;
            case 16:
                settingsFragment = this.settings;
                settingsFragment.saveBooleanPref(settingsFragment.generalPrefs, preference, settingsFragment.removeCaptureKey, (Boolean) obj);
                break;
            // Kind 17, the larger-images switch, lands here, as would any kind without its own
            // case. The task stack restarts after the value is saved.
            default:
                settingsFragment = this.settings;
                settingsFragment.saveBooleanPref(settingsFragment.generalPrefs, preference, settingsFragment.largerImagesKey, (Boolean) obj);
                AppSettings.restartTaskStack(settingsFragment.getActivity());
                break;
        }
        return z;
    }
}
