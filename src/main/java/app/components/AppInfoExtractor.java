/*
 * Turns an Android Context into a string about the app. Kind 0 gives the target SDK version. Every
 * other kind reads the installer package name and passes it through FirebaseCommonRegistrar.a, so
 * INSTALLER and FALLBACK behave alike. An empty string marks a missing value.
 */
package app.components;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.firebase.FirebaseCommonRegistrar;

import platform.ExtractorRegistry;

public final class AppInfoExtractor implements ExtractorRegistry.Extractor {

    public final int kind;

    public AppInfoExtractor(int kind) {
        this.kind = kind;
    }

    public static final AppInfoExtractor TARGET_SDK = new AppInfoExtractor(0);
    public static final AppInfoExtractor INSTALLER   = new AppInfoExtractor(1);
    public static final AppInfoExtractor FALLBACK = new AppInfoExtractor(2);

    @Override
    public final String extract(Object obj) {
        // Only kind 0 is matched explicitly; kinds 1, 2 and any other value take the default
        // branch.
        switch (kind) {
            case 0:
                final Context context = (Context) obj;
                final ApplicationInfo ai = context.getApplicationInfo();

                if (ai != null)
                    return String.valueOf(ai.targetSdkVersion);

                return "";

            default:
                final Context ctx = (Context) obj;
                final PackageManager pm = ctx.getPackageManager();
                final String installerpkg = pm.getInstallerPackageName(ctx.getPackageName());

                // getInstallerPackageName returns null when no installer is recorded, and that
                // case becomes an empty string instead of reaching FirebaseCommonRegistrar.a.
                if (installerpkg != null)
                    return FirebaseCommonRegistrar.a(installerpkg);

                return "";
        }
    }
}
