/*
 * Shared helpers: the DEBUG constant, dp-to-pixel conversion, saving a bitmap as a JPEG through a
 * temporary file, opening a broadcast link in an app that handles the pscp scheme or else as the
 * plain URL, a yes/no dialog, and files in the app's external files directory.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AppUtils {
    public static final int DEBUG;

    static {
        DEBUG = 0;
    }

    /**
     * A null context gives 0; otherwise the display density is used, so 8 dp at density 2.0 gives
     * 16 px.
     */
    public static float dpToPx(Context context, float dp) {
        if (context != null) {
            Resources r = context.getResources();
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Writes a JPEG at quality 80 to .bitmap.tmp in the directory, then renames it to filename,
     * first moving any file already there to oldName. IOExceptions and failed renames are silently
     * ignored.
     */
    public static void saveBitmap(Bitmap bitmap, File directory, String filename, String oldName) {
        FileOutputStream fos = null;
        try {
            File tempFile = new File(directory, ".bitmap.tmp");
            fos = new FileOutputStream(tempFile);

            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            int bitmapQuality = 80;
            bitmap.compress(format, bitmapQuality, fos);
            // The bitmap is recycled here, so callers must not draw or reuse it after this call.
            bitmap.recycle();

            fos.flush();

            // Move any existing file aside, then rename the temp file into its place
            File destFile = new File(directory, filename);
            if (destFile.exists()) {
                File oldFile = new File(directory, oldName);
                destFile.renameTo(oldFile);
            }
            tempFile.renameTo(destFile);
        } catch (IOException e) {
            // ignore
        } finally {
            File[] noFiles = FileUtils.EMPTY_FILES;
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Nothing we can do
                }
            }
        }
    }

    public static void openInApp(Context c, String url) {
        // Keeps the text after the last slash as the stream id, so a URL ending in /w/abc yields
        // abc for the pscp broadcast scheme.
        String stream = url.substring(url.lastIndexOf("/") + 1);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("pscp://broadcast/" + stream);
        intent.setData(data);

        // Verify that the intent will resolve to an activity
        boolean isAppAvailable = false;
        if (c != null) {
            PackageManager pkgManager = c.getPackageManager();
            // When no activity resolves the pscp intent, the intent falls back to the original
            // URL.
            List<ResolveInfo> listResolvedOutApps = pkgManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            if (listResolvedOutApps != null && listResolvedOutApps.size() > 0) {
                isAppAvailable = true;
            }
        }

        if (!isAppAvailable) {
            intent.setData(Uri.parse(url));
        }
        c.startActivity(intent);
    }

    public static void showConfirmDialog(Activity activity, String title, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setPositiveButton("Yes", positiveListener);
        builder.setNegativeButton("No", negativeListener);
        builder.create().show();
    }

    public static File getExternalFile(Context context, String fileName) {
        // getExternalFilesDir(null) is the app-specific external directory.
        return new File(context.getExternalFilesDir(null), fileName);
    }
}
