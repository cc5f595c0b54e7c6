/*
 * Reads the app's declared minimum SDK version from a Context as a decimal string. It returns
 * empty when application info is missing or the device runs below API 24.
 */
package app.components;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import platform.ExtractorRegistry;
import parsing.Tagged;

public final class MinSdkExtractor implements ExtractorRegistry.Extractor, Tagged {

    public static final MinSdkExtractor MIN_SDK_VERSION      = new MinSdkExtractor(0);
    public static final MinSdkExtractor MIN_SDK_VERSION_ALT  = new MinSdkExtractor(1);

    @Override
    public final String extract(Object obj) {
        Context context = (Context) obj;
        ApplicationInfo ai = context.getApplicationInfo();

        if (ai != null) {
            // minSdkVersion is only available from API 24
            if (Build.VERSION.SDK_INT >= 24)
                return String.valueOf(ai.minSdkVersion);
        }

        return "";
    }

    /**
     * The int argument is not stored, so MIN_SDK_VERSION and MIN_SDK_VERSION_ALT return the same
     * value.
     */
    public MinSdkExtractor(int i) {}
}
