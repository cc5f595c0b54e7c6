/*
 * Finds whether a locale is laid out right to left. API 17 and later ask the platform directly.
 * Older releases work out the locale's script, using ICU from API 24, and otherwise the methods
 * held in LocaleScripts, called by reflection. Only the Arabic and Hebrew scripts count as right
 * to left. When no script can be found, the direction of the first character of the locale's own
 * display name decides.
 */
package app.text;

import android.icu.util.ULocale;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public final class LayoutDirectionCompat {
    public static final Locale EMPTY_LOCALE;

    // Returns 1 for a right-to-left locale and 0 for a left-to-right one.
    public static int layoutDirection(final Locale locale) {
        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 17) {
            return TextUtils.getLayoutDirectionFromLocale(locale);
        }
        // A null locale or one with empty language and country is treated as left to right.
        if (locale == null || locale.equals(LayoutDirectionCompat.EMPTY_LOCALE)) {
            return 0;
        }

        String script;
        if (sdkInt >= 24) {
            script = ULocale.addLikelySubtags(ULocale.forLocale(locale)).getScript();
        } else if (sdkInt >= 21) {
            try {
                // On failure the locale's own script field is used, which may be empty and then
                // matches neither right-to-left script.
                script = ((Locale) LocaleScripts.addLikelySubtagsMethod.invoke(null, locale)).getScript();
            } catch (InvocationTargetException | IllegalAccessException e) {
                script = locale.getScript();
            }
        } else {
            // Below API 21 the reflected methods work on the locale's string name rather than on a
            // Locale object.
            String localeName = locale.toString();
            try {
                final Method addLikelySubtags = LocaleScripts.addLikelySubtagsMethod;
                if (addLikelySubtags != null) {
                    localeName = (String) addLikelySubtags.invoke(null, localeName);
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
            }
            if (localeName != null) {
                try {
                    final Method getScript = LocaleScripts.getScriptMethod;
                    if (getScript != null) {
                        script = (String) getScript.invoke(null, localeName);
                    } else {
                        script = null;
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    script = null;
                }
            } else {
                script = null;
            }
        }
        if (script == null) {
            // Directionality 1 and 2 are Character.DIRECTIONALITY_RIGHT_TO_LEFT and
            // DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC. A Hebrew display name begins with a Hebrew
            // letter and so returns 1.
            final byte b = Character.getDirectionality(locale.getDisplayName(locale).charAt(0));
            if (b == 1 || b == 2) {
                return 1;
            }
            return 0;
        } else {
            // For example, "ar" with its likely subtags added becomes ar_Arab_EG, whose script
            // "Arab" returns 1.
            if (script.equalsIgnoreCase("Arab") || script.equalsIgnoreCase("Hebr")) {
                return 1;
            }
            return 0;
        }
    }

    static {
        EMPTY_LOCALE = new Locale("", "");
    }
}
