/*
 * Robolectric tests that drive MainActivity against the test server with a started
 * DownloadService, and check results through the service's snagQueue tasks. setUp sets the static
 * database and notification instances to null, starts the service, builds the activity and then
 * idles. The task helper finds a queued capture by its watch link, and act opens that capture's
 * action dialog and presses one button. Each step of the second test acts on one capture, then
 * waits on its state string.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.capture.download.NotificationHelper;
import app.capture.download.SnagDownloadTask;
import app.database.DownloadsDatabase;
import app.util.AppSettings;
import testing.AppTesting;

/** The Capture tab (typing a link) and the Downloads tab (its rows and the action dialog). */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {
    private DownloadService service;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Sets both static instances to null before the service starts, so the instances left by
        // an earlier test are not carried into this one.
        DownloadsDatabase.instance = null;
        NotificationHelper.instance = null;
        AppTesting.server();
        // Kept in a field because the tests read the queue from service.snagQueue, not through the
        // activity.
        service = AppTesting.startService(new Intent(AppTesting.app(), DownloadService.class));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTesting.idle(200);
    }

    /**
     * Returns the queued capture whose broadcastUrl equals the watch link of id, or null when none
     * is queued; the delete steps rely on that null to see that a capture is gone.
     */
    private SnagDownloadTask task(String id) {
        for (SnagDownloadTask task : service.snagQueue.tasks) {
            if (task.broadcastUrl.equals(AppTesting.watchUrl(id))) {
                return task;
            }
        }
        return null;
    }

    /**
     * Walks the Capture tab's checks in order: an empty field, a link to the wrong site, then a
     * pasted Twitter status link. After the valid download, the field is cleared and the pager
     * moves to page 1, the Downloads tab.
     */
    @Test
    public void captureTabChecksTheLinkAndStartsACapture() throws Exception {
        View root = main.captureFragment.getView();
        EditText url = root.findViewById(R.id.download_url_text);
        View download = root.findViewById(R.id.download_video_btn);
        download.performClick();
        // ShadowToast gives the text of the last toast shown, so each check reads the message from
        // the click just before it.
        assertEquals("Missing URL.", ShadowToast.getTextOfLatestToast());
        url.setText("https://example.com/w/" + AppTesting.REPLAY);
        download.performClick();
        assertEquals("Not a valid Periscope URL.", ShadowToast.getTextOfLatestToast());
        // Paste resolves a Twitter status link to the watch link on its page; Download captures it.
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://twitter.com/harbor_cam/status/1860000000000003793"));
        root.findViewById(R.id.paste_url_btn).performClick();
        // The resolved link arrives later, so the test polls for up to 10000 ms until the field
        // holds the watch link.
        AppTesting.waitFor(() -> url.getText().toString().equals(AppTesting.watchUrl(AppTesting.REPLAY)), 10000);
        download.performClick();
        assertTrue(task(AppTesting.REPLAY) != null);
        assertEquals("", url.getText().toString());
        assertEquals(1, main.viewPager.getCurrentItem());
    }

    /** Opens the action dialog of that capture through its row and presses one of its buttons. */
    private void act(String id, int button) throws Exception {
        // Idles first so the list reflects the current queue. The row position is taken as the
        // task's index in snagQueue.tasks, so the adapter is expected to follow queue order.
        AppTesting.idle(100);
        int position = service.snagQueue.tasks.indexOf(task(id));
        AppTesting.touchRow(main.downloadListFragment.recyclerView, position, false);
        DownloadActionDialog dialog = (DownloadActionDialog) ShadowDialog.getLatestDialog();
        // The dialog must be showing and bound to the same task object that task(id) finds, so the
        // button press acts on that capture.
        assertTrue(dialog.isShowing() && dialog.download == task(id));
        dialog.findViewById(button).performClick();
        AppTesting.idle(100);
    }

    /**
     * Starts three captures and waits up to 60000 ms for the live one to be capturing and the
     * other two to be DONE. It then checks one row's text and acts on the captures in turn: stop,
     * view, save, delete with a prompt, save all, and delete without a prompt.
     */
    @Test
    public void downloadsTabListsCapturesAndActsOnThem() throws Exception {
        AppTesting.server().resetLive();
        // The live capture goes on until it is stopped.
        AppSettings.getDownloadPrefs(main).edit().putInt(main.getString(R.string.pref_download_broadcast_timeout), 1 << 30).commit();
        main.viewPager.setCurrentItem(1);
        service.startDownloadFor(AppTesting.watchUrl(AppTesting.LIVE));
        service.startDownloadFor(AppTesting.watchUrl(AppTesting.REPLAY));
        service.startDownloadFor(AppTesting.watchUrl(AppTesting.ENCRYPTED));
        AppTesting.waitFor(() -> task(AppTesting.LIVE).isCapturing() && "DONE".equals(task(AppTesting.REPLAY).state)
                && "DONE".equals(task(AppTesting.ENCRYPTED).state), 60000);
        AppTesting.idle(200);

        int position = service.snagQueue.tasks.indexOf(task(AppTesting.REPLAY));
        // findViewByPosition returns null for a row that is not laid out, so this lookup relies on
        // the idle above having bound the row.
        View row = main.downloadListFragment.recyclerView.getLayoutManager().findViewByPosition(position);
        assertEquals("@harbor_cam", ((TextView) row.findViewById(R.id.broadcast_user_name)).getText().toString());
        assertEquals("Morning at the harbor", ((TextView) row.findViewById(R.id.broadcast_title)).getText().toString());

        // A live capture that is stopped ends in STOPPED, not DONE.
        act(AppTesting.LIVE, R.id.stop_capture);
        AppTesting.waitFor(() -> "STOPPED".equals(task(AppTesting.LIVE).state), 20000);

        // No Periscope app is installed here: View in Periscope sends the https watch link.
        act(AppTesting.REPLAY, R.id.view_in_periscope);
        // Robolectric records the intent the activity tried to start instead of launching it, and
        // getNextStartedActivity returns that intent.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppTesting.watchUrl(AppTesting.REPLAY), view.getDataString());

        act(AppTesting.REPLAY, R.id.save_capture);
        // Right after the click, the state is either already a SAVING one or still PENDING,
        // depending on how far the save has got; both are accepted before the wait for SAVED.
        assertTrue(task(AppTesting.REPLAY).state.startsWith("SAVING") || "PENDING".equals(task(AppTesting.REPLAY).state));
        AppTesting.waitFor(() -> "SAVED".equals(task(AppTesting.REPLAY).state), 30000);

        // Delete asks first (the default), then deletes on Yes.
        act(AppTesting.LIVE, R.id.delete_capture);
        // The confirmation is now the latest dialog, shown over the action dialog; BUTTON_POSITIVE
        // is its Yes.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTesting.waitFor(() -> task(AppTesting.LIVE) == null, 10000);

        // Save All saves the finished capture; the saved one is left as it is.
        act(AppTesting.ENCRYPTED, R.id.save_all);
        AppTesting.waitFor(() -> "SAVED".equals(task(AppTesting.ENCRYPTED).state), 30000);

        // With the prompt turned off, delete acts at once.
        AppSettings.getGeneralPrefs(main).edit().putBoolean(main.getString(R.string.pref_general_prompt_on_delete_capture), false).commit();
        act(AppTesting.ENCRYPTED, R.id.delete_capture);
        // No confirmation is shown: the latest dialog is still the action dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadActionDialog);
        AppTesting.waitFor(() -> task(AppTesting.ENCRYPTED) == null, 10000);
        // REPLAY is still queued, so each delete removed only the capture its dialog was opened
        // on.
        assertFalse(task(AppTesting.REPLAY) == null);
    }
}
