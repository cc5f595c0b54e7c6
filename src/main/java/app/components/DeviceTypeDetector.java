/*
 * Classifies the device from PackageManager system features into "tv", "watch", "auto", "embedded"
 * or an empty string. It also turns a string into a list through ListParser. The checks run in a
 * fixed order and the first match wins. Each later feature is queried only at or above its SDK
 * level (20, 23, 26).
 */
package app.components;

import android.content.Context;
import android.os.Build;

import java.util.List;

import platform.ExtractorRegistry;

import parsing.ListParser;
import parsing.ListSource;

public final class DeviceTypeDetector implements ExtractorRegistry.Extractor, ListSource {

    public static final DeviceTypeDetector DEVICE_TYPE     = new DeviceTypeDetector(0);
    public static final DeviceTypeDetector DEVICE_TYPE_ALT = new DeviceTypeDetector(1);

    @Override
    public final String extract(Object obj) {
        Context context = (Context) obj;
        int sdk_int = Build.VERSION.SDK_INT;

        // Television is checked first and with no SDK guard, so a device reporting both television
        // and automotive features yields "tv".
        if (context.getPackageManager().hasSystemFeature("android.hardware.type.television"))
            return "tv";
        else if (sdk_int >= 20
                && context.getPackageManager().hasSystemFeature("android.hardware.type.watch"))
            return "watch";
        else if (sdk_int >= 23
                && context.getPackageManager().hasSystemFeature("android.hardware.type.automotive"))
            return "auto";
        else if (sdk_int >= 26
                && context.getPackageManager().hasSystemFeature("android.hardware.type.embedded"))
            return "embedded";
        else
            return "";
    }

    /**
     * The argument is discarded, so DEVICE_TYPE and DEVICE_TYPE_ALT act identically.
     */
    public DeviceTypeDetector(int i) {}

    public final List toList(String str) {
        return ListParser.parse(str);
    }
}
