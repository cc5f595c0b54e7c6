// The start: runs the app under Robolectric from LaunchActivity with the replacement server, for
// one intent, and prints what the app shows (toasts, notification, capture states, DOWNLOADS rows,
// files written); it writes a PNG of the main screen. Run it through the README's command:
//   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart=share|view|launch [-Durl=...]
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;


import com.quavitix.app.snagscope.LaunchActivity;
import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.service.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.capture.download.SnagDownloadTask;
import app.database.DownloadsDatabase;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final List<String> seen = new ArrayList<>();

    @Test
    public void start() throws Exception {
        ReplacementServer server = ReplacementServer.shared();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not create the library's provider that hands Picasso its context.
        Robolectric.buildContentProvider(com.squareup.picasso.PicassoProvider.class).create();
        String kind = System.getProperty("start", "launch");
        String url = System.getProperty("url", "https://www.pscp.tv/w/1PlainReplay1");
        Intent intent = new Intent(app, LaunchActivity.class);
        if (kind.equals("share")) {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        } else if (kind.equals("view")) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        } else {
            intent.setAction(Intent.ACTION_MAIN);
        }
        System.out.println("== replacement server " + server.url() + ", intent " + intent);
        Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            step();
            next = shadowOf(app).getNextStartedService();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
        }
        DownloadService service;
        if (next != null && next.getComponent().getClassName().equals(DownloadService.class.getName())) {
            System.out.println("== LaunchActivity started DownloadService with " + next.getStringExtra(Intent.EXTRA_TEXT));
            service = Robolectric.buildService(DownloadService.class, next).create().startCommand(0, 1).get();
            for (int i = 0; i < 1200 && !finished(service); i++) {
                step();
                report(service);
            }
            report(service);
            printRows(app);
            printFiles(app);
        } else {
            System.out.println("== LaunchActivity started " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
            service = Robolectric.buildService(DownloadService.class).create().get();
        }
        // The main screen binds the service; here the binding hands over the running one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 20; i++) {
            step();
        }
        if (!kind.equals("launch")) {
            main.viewPager.setCurrentItem(1);
            for (int i = 0; i < 10; i++) {
                step();
            }
        }
        writePng(main.getWindow().getDecorView(), new File("target/start/" + kind + ".png"));
    }

    private void step() throws InterruptedException {
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            note("toast: " + ShadowToast.getTextOfLatestToast(), toast);
        }
    }

    private void note(String line, Object key) {
        String entry = line + "#" + System.identityHashCode(key);
        if (!seen.contains(entry)) {
            seen.add(entry);
            System.out.println(line);
        }
    }

    private boolean finished(DownloadService service) {
        for (SnagDownloadTask task : service.snagQueue.tasks) {
            if (task.state.equals("PREPARING") || task.isCapturing() || task.state.startsWith("SAVING") || task.state.equals("PENDING")) {
                return false;
            }
        }
        return !service.snagQueue.tasks.isEmpty();
    }

    private void report(DownloadService service) {
        for (SnagDownloadTask task : service.snagQueue.tasks) {
            note("capture " + task.broadcastUrl + ": " + task.state, task.state);
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            note("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT), n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void printRows(Context context) {
        Cursor cursor = DownloadsDatabase.getInstance(context).getReadableDatabase().rawQuery("SELECT * FROM DOWNLOADS", null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder("DOWNLOADS row:");
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
            }
            System.out.println(row);
        }
        cursor.close();
    }

    private void printFiles(Context context) {
        File root = app.util.AppSettings.getStorageFile(context, ".").getParentFile();
        System.out.println("files under " + root + ":");
        printTree(root, "  ");
    }

    private void printTree(File dir, String indent) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : " (" + file.length() + " bytes)"));
            if (file.isDirectory()) {
                printTree(file, indent + "  ");
            }
        }
    }

    private void writePng(View view, File file) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file.getAbsolutePath());
    }
}
