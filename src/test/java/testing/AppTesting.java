package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quavitix.app.snagscope.service.DownloadService;
import com.squareup.picasso.PicassoProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ReplacementServer;

/**
 * Shared test steps: the replacement server, the app's context, running the main looper while
 * background work (HTTP, AsyncTask, ffmpeg) finishes, and the download service as the app runs it.
 */
public final class AppTesting {
    public static final String REPLAY = "1PlainReplay1";
    public static final String ENCRYPTED = "1CryptReplay2";
    public static final String LIVE = "1LiveStream03";

    private AppTesting() {
    }

    /** Starts (once per JVM) the replacement server and points the app at it. */
    public static ReplacementServer server() {
        ReplacementServer server = ReplacementServer.shared();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not create library providers; Picasso takes its context from this one.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String watchUrl(String id) {
        return "https://www.pscp.tv/w/" + id;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("condition not met within " + timeoutMillis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, letting posted and background work go on. */
    public static void idle(long millis) throws Exception {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Creates the service and delivers the intent to onStartCommand, as the system would. */
    public static DownloadService startService(Intent intent) {
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        // Binding (MainActivity) hands over this running service.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DownloadService.class), service.onBind(null));
        return service;
    }

    /** A share of the given text to the service, as LaunchActivity sends it. */
    public static Intent shareIntent(String text) {
        return new Intent(app(), DownloadService.class).putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Taps, or long-presses, the shown list row at that position as a finger would. */
    public static void touchRow(RecyclerView list, int position, boolean longPress) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        touch(list, list.getLayoutManager().findViewByPosition(position), longPress);
    }

    /** Taps or long-presses a row on screen as it stands, with no new layout first. */
    public static void touch(RecyclerView list, View row, boolean longPress) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(longPress ? 1000 : 50, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
