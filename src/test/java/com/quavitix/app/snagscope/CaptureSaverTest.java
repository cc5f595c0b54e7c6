/*
 * Runs captures end to end through DownloadService against the ReplacementServer and checks how
 * SnagDownloadTask results are saved. The tests cover the file name built from the storage
 * preferences and the byte-exact joining of decrypted TS segments. They also cover MP4 auto-save
 * with removal of the capture, segment order across a twelve-segment MP4, and the name-clash
 * dialog when saving into MediaStore. The ffmpeg helper both builds test media and inspects the
 * saved MP4.
 */
package com.quavitix.app.snagscope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTesting.*;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.capture.download.NotificationHelper;
import app.capture.download.SnagDownloadTask;
import app.database.DownloadsDatabase;
import app.util.AppSettings;

import com.quavitix.app.snagscope.service.DownloadService;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CaptureSaverTest {
    @Rule
    public TemporaryFolder out = new TemporaryFolder();
    private DownloadService service;

    @Before
    public void setUp() {
        server();
        // Clearing these static instances before each test keeps one test's database rows,
        // notification state or cached storage from carrying into the next.
        DownloadsDatabase.instance = null;
        NotificationHelper.instance = null;
        SnagDownloadTask.contextCache.storage = null;
    }

    @After
    public void tearDown() {
        // Only a service that is still started is shut down, so a test that never started one is
        // skipped.
        if (service != null && service.started) service.shutdown(false);
    }

    /**
     * Sets the output format (the file extension), whether the broadcast status goes into the
     * name, the output folder, and always turns on the date and id parts; the clash test passes a
     * null folder and its saves land in MediaStore.
     */
    private static void storage(String format, boolean status, String dir) {
        AppSettings.getStoragePrefs(app()).edit().putString(app().getString(R.string.pref_storage_output_format), format)
                .putBoolean(app().getString(R.string.pref_storage_status_in_filename), status)
                .putBoolean(app().getString(R.string.pref_storage_broadcast_date_in_filename), true)
                .putBoolean(app().getString(R.string.pref_storage_broadcast_id_in_filename), true)
                .putString(app().getString(R.string.pref_storage_output_dir), dir).commit();
    }

    /**
     * Formats an ISO instant as yyyyMMdd_HHmmss in the JVM's default time zone, matching the stamp
     * in saved names; 2026-12-01T10:00:00Z gives 20261201_100000 when that zone is UTC.
     */
    private static String date(String iso) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(Date.from(Instant.parse(iso)));
    }

    /**
     * Shares the watch link to a newly started service, takes the first queued task and waits up
     * to 20 seconds for it to reach DONE, the state each save below starts from.
     */
    private SnagDownloadTask capture(String id) throws Exception {
        service = startService(shareIntent(watchUrl(id)));
        SnagDownloadTask task = service.snagQueue.tasks.get(0);
        waitFor(() -> "DONE".equals(task.state), 20000);
        return task;
    }

    @Test
    public void savesTsAndAutoSavesMp4ToFolder() throws Exception {
        storage("ts", true, out.getRoot().getAbsolutePath());
        SnagDownloadTask crypt = capture(ENCRYPTED);
        service.snagQueue.saveTask(Robolectric.setupActivity(AppCompatActivity.class), crypt);
        waitFor(() -> "SAVED".equals(crypt.state), 10000);
        // The status loses its emoji; the segments are decrypted and joined in order.
        File ts = new File(out.getRoot(), "alpine_view - " + date("2026-12-03T08:15:00Z") + " - Snow on the pass - " + ENCRYPTED + ".ts");
        // The expected TS is the three segments in the capture's storage folder concatenated in
        // order; each must begin with the 0x47 MPEG-TS sync byte, which shows it was stored
        // decrypted.
        File dir = AppSettings.getStorageFile(app(), ENCRYPTED);
        byte[] joined = new byte[0];
        for (String chunk : new String[]{"chunk_0.ts", "chunk_1.ts", "chunk_2.ts"}) {
            byte[] part = Files.readAllBytes(new File(dir, chunk).toPath());
            assertEquals(0x47, part[0]);
            // Grows the array by the part's length and copies the part into the new tail, so
            // joined ends as chunk_0 followed by chunk_1 and chunk_2.
            joined = Arrays.copyOf(joined, joined.length + part.length);
            System.arraycopy(part, 0, joined, joined.length - part.length, part.length);
        }
        assertArrayEquals(joined, Files.readAllBytes(ts.toPath()));

        // The second half switches to MP4 without the status and turns on auto-save and
        // remove-on-save, so sharing REPLAY should save with no saveTask call and then drop the
        // capture's folder and database row.
        storage("mp4", false, out.getRoot().getAbsolutePath());
        AppSettings.getGeneralPrefs(app()).edit().putBoolean(app().getString(R.string.pref_general_enable_auto_save), true)
                .putBoolean(app().getString(R.string.pref_general_remove_capture_on_save), true).commit();
        service.onStartCommand(shareIntent(watchUrl(REPLAY)), 0, 2);
        File mp4 = new File(out.getRoot(), "harbor_cam - " + date("2026-12-01T10:00:00Z") + ".mp4");
        // Besides the MP4 appearing, the queue must be down to one task, showing that the
        // auto-saved REPLAY task was removed while the earlier task stayed.
        waitFor(() -> mp4.isFile() && service.snagQueue.tasks.size() == 1, 30000);
        assertEquals("ftyp", new String(Arrays.copyOfRange(Files.readAllBytes(mp4.toPath()), 4, 8), "US-ASCII"));
        assertFalse(AppSettings.getStorageFile(app(), REPLAY).exists());
        assertFalse(DownloadsDatabase.getInstance(app()).containsDownload(REPLAY));
    }

    @Test
    public void mp4OfTwelveSegmentsIsJoinedInOrder() throws Exception {
        // A replay of 12 one-second segments, each a shade lighter than the one before.
        String id = "1LongReplay12";
        // The broadcast folder is written under the server's data directory for this test only,
        // and it is deleted in finally even if an assertion fails.
        File held = new File(server().dataDir(), id);
        Files.createDirectories(held.toPath());
        try {
            // ffmpeg makes 12 seconds of 32x24 video at 10 fps with luma 16+16*floor(T): 16 in the
            // first second, 32 in the second, up to 192 in the twelfth. It cuts this into
            // one-second MPEG-TS segments with a keyframe every 10 frames.
            ffmpeg(held, "-f", "lavfi", "-i", "color=black:s=32x24:r=10", "-t", "12", "-vf", "geq=lum='16+16*floor(T)':cb=128:cr=128",
                    "-c:v", "libx264", "-g", "10", "-f", "segment", "-segment_time", "1", "-segment_format", "mpegts", "chunk_%d.ts");
            String json = new String(Files.readAllBytes(new File(server().dataDir(), REPLAY + "/broadcast.json").toPath()), "UTF-8");
            // The REPLAY broadcast.json is reused with only its id replaced, so the new broadcast
            // keeps the harbor_cam user and the start time used in the saved name below.
            Files.write(new File(held, "broadcast.json").toPath(), json.replace(REPLAY, id).getBytes("UTF-8"));
            storage("mp4", false, out.getRoot().getAbsolutePath());
            SnagDownloadTask task = capture(id);
            service.snagQueue.saveTask(Robolectric.setupActivity(AppCompatActivity.class), task);
            waitFor(() -> "SAVED".equals(task.state), 30000);
            // The middle frame of each second, shrunk to one grey pixel: lighter second by second.
            File shades = new File(out.getRoot(), "shades.raw");
            // select keeps frame n where n mod 10 is 5, the middle of each second's ten frames,
            // and scale=1:1 shrinks it to one grey byte, giving one byte per second.
            ffmpeg(out.getRoot(), "-i", "harbor_cam - " + date("2026-12-01T10:00:00Z") + ".mp4", "-vf",
                    "select='eq(mod(n\\,10)\\,5)',scale=1:1", "-vsync", "0", "-f", "rawvideo", "-pix_fmt", "gray", shades.getName());
            byte[] shade = Files.readAllBytes(shades.toPath());
            // Twelve strictly rising bytes mean all twelve segments are present and in order; a
            // dropped, repeated or swapped segment would break the count or the rise.
            assertEquals(12, shade.length);
            for (int i = 1; i < 12; i++) assertTrue((shade[i] & 0xff) > (shade[i - 1] & 0xff));
        } finally {
            for (File f : held.listFiles()) f.delete();
            held.delete();
        }
    }

    /**
     * Runs ffmpeg in dir with stdin off, only errors logged and overwriting allowed, and fails the
     * test unless it exits with code 0.
     */
    private static void ffmpeg(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
        command.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
    }

    @Test
    public void clashDialogKeepsBothOverwritesOrCancels() throws Exception {
        // With no output folder the save goes to MediaStore, where an entry with the same display
        // name and relative path is inserted first to force the clash dialog.
        storage("mp4", false, null);
        SnagDownloadTask task = capture(REPLAY);
        String name = "harbor_cam - " + date("2026-12-01T10:00:00Z");
        // Robolectric's media provider is wrapped in Movies, so that a delete by selection on the
        // collection URI removes the matching rows.
        ShadowContentResolver.registerProviderInternal("media", new Movies(ShadowContentResolver.getProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)));
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        ContentResolver resolver = activity.getContentResolver();
        ContentValues held = new ContentValues();
        held.put("_display_name", name + ".mp4");
        held.put("relative_path", "Movies/Snagscope/");
        Uri heldUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, held);
        // Keep Both saves under a numbered name; Overwrite replaces the held entry; Cancel saves
        // nothing.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        String[] states = {"SAVED", "SAVED", "DONE"};
        // Each round saves again and presses one button on the latest dialog: Keep Both and
        // Overwrite must end in SAVED, and Cancel leaves the task DONE.
        for (int i = 0; i < 3; i++) {
            service.snagQueue.saveTask(activity, task);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(buttons[i]).performClick();
            String state = states[i];
            waitFor(() -> state.equals(task.state), 10000);
        }
        List<String> rows = new ArrayList<>();
        Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_display_name"}, null, null, "_id");
        while (c.moveToNext()) rows.add(c.getLong(0) + " " + c.getString(1));
        c.close();
        long heldId = ContentUris.parseId(heldUri);
        // With the held row at id h, Keep Both adds h+1 under the "(1)" name, Overwrite removes h
        // and adds h+2 under the plain name, and Cancel adds nothing, so exactly these two rows
        // remain.
        assertEquals(Arrays.asList((heldId + 1) + " " + name + " (1).mp4", (heldId + 2) + " " + name + ".mp4"), rows);
    }

    /** Robolectric's MediaStore, deleting by a selection on the collection as MediaStore does. */
    static class Movies extends ContentProvider {
        /**
         * Every call except delete is forwarded unchanged to this provider.
         */
        final ContentProvider media;

        Movies(ContentProvider media) {
            this.media = media;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return media.query(uri, columns, selection, args, order);
        }

        @Override
        public String getType(Uri uri) {
            return media.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return media.insert(uri, values);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return media.update(uri, values, selection, args);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return media.openFile(uri, mode);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Looks up the ids matching the selection on the given URI, deletes each through its
            // own item URI and sums the counts it gets back.
            int deleted = 0;
            try (Cursor c = media.query(uri, new String[]{"_id"}, selection, args, null)) {
                while (c.moveToNext()) deleted += media.delete(ContentUris.withAppendedId(uri, c.getLong(0)), null, null);
            }
            return deleted;
        }
    }
}
