package app.text;

import android.os.Build;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * The platform's libcore.icu.ICU methods that LayoutDirectionCompat calls below API 24:
 * getScript(String) and addLikelySubtags(String) below API 21, addLikelySubtags(Locale) on API 21
 * to 23. A method the platform lacks stays null.
 */
final class LocaleScripts {
    static final Method getScriptMethod;
    static final Method addLikelySubtagsMethod;

    static {
        Method getScript = null;
        Method addLikelySubtags = null;
        try {
            final Class<?> icu = Class.forName("libcore.icu.ICU");
            if (Build.VERSION.SDK_INT < 21) {
                getScript = icu.getMethod("getScript", String.class);
                addLikelySubtags = icu.getMethod("addLikelySubtags", String.class);
            } else if (Build.VERSION.SDK_INT < 24) {
                addLikelySubtags = icu.getMethod("addLikelySubtags", Locale.class);
            }
        } catch (ReflectiveOperationException e) {
        }
        getScriptMethod = getScript;
        addLikelySubtagsMethod = addLikelySubtags;
    }

    private LocaleScripts() {
    }
}
