/*
 * Keeps the list of capture download tasks for a DownloadService, holding a partial wake lock
 * while the list is non-empty, telling TaskListener observers about each positional change and
 * refreshing the ongoing notification with active and unsaved counts afterwards. saveTask builds a
 * file name from the broadcast's user name, optional cleaned status text, date and id, asks
 * MediaStore whether videos already use that name, and then either saves through CaptureSaver or
 * asks the user how to resolve the clash. Tasks are inserted at the front, so index 0 is always
 * the newest.
 */
package app.capture.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.vdurmont.emoji.Emoji;
import com.vdurmont.emoji.EmojiManager;
import com.vdurmont.emoji.EmojiTrie;
import com.vdurmont.emoji.Fitzpatrick;

import com.quavitix.app.snagscope.CaptureSaver;
import com.quavitix.app.snagscope.CaptureStatus;
import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.service.DownloadService;

import app.login.ConfirmDialogListener;
import app.login.DeleteFileListener;
import app.login.DuplicateNameListener;

import app.database.BroadcastRecord;

import app.util.AppSettings;
import app.util.FileUtils;
import app.util.FilenameRegexFilter;
import app.util.StringUtils;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadTaskManager {
    public final Set<TaskListener> listeners = new HashSet<TaskListener>();
    public final DownloadService service;
    /**
     * Newest first: addTask inserts at index 0, so every earlier task's position shifts by one for
     * each later addition.
     */
    public final List<SnagDownloadTask> tasks = new ArrayList<SnagDownloadTask>();

    /**
     * When true, updateNotification still counts tasks but posts nothing.
     */
    public boolean quiet;

    public DownloadTaskManager(DownloadService service) {
        this.service = service;
    }

    /**
     * Adds the task only if no equal task (by equals) is already listed, returning whether it was
     * added.
     */
    public boolean addTask(SnagDownloadTask task) {
        if (!tasks.contains(task)) {
            // The first task takes the wake lock: it is created once on the service and reused,
            // then acquired with a timeout of 86,400,000 ms (24 hours) unless already held;
            // removeTask releases it when the list empties.
            if (tasks.isEmpty()) {
                if (service.wakeLock == null) {
                    service.wakeLock = service.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "Snagscope:WakeLock");
                }
                if (!service.wakeLock.isHeld()) {
                    service.wakeLock.acquire(86400000L);
                }
            }
            tasks.add(0, task);
            for (TaskListener l : listeners) {
                // Listeners always see position 0 for an addition, matching the insert at the
                // front.
                l.onTaskAdded(0);
            }
            updateNotification();

            return true;
        }

        return false;
    }

    public int taskCount() {
        return tasks.size();
    }

    public int countActive() {
        int active = 0;
        for (SnagDownloadTask task : tasks) {
            // Only tasks whose isCapturing returns true are counted as active.
            if (task.isCapturing()) active++;
        }
        return active;
    }

    public int countUnsaved() {
        int unsaved = 0;
        for (SnagDownloadTask task : tasks) {
            // Any state other than the SAVED name counts as unsaved, including a null state, since
            // equals on the constant returns false for null.
            if (!CaptureStatus.SAVED.name().equals(task.state)) unsaved++;
        }
        return unsaved;
    }

    public boolean removeTask(SnagDownloadTask task) {
        // The index is read before removal because it is gone afterwards; an absent task gives -1,
        // but then remove fails and listeners are not told.
        int position = tasks.indexOf(task);
        if (tasks.remove(task)) {
            for (TaskListener l : listeners) {
                l.onTaskRemoved(position);
            }
            updateNotification();

            // The lock is released only when no task is left, and only if it is still held, for
            // example not yet expired by the 24-hour timeout.
            if (tasks.isEmpty()) {
                PowerManager.WakeLock wakeLock = service.wakeLock;
                if (wakeLock != null && wakeLock.isHeld()) {
                    service.wakeLock.release();
                }
            }
            return true;
        }

        return false;
    }

    public void saveTask(Context context, SnagDownloadTask task) {
        // The task is marked PENDING before any early return, so it stays PENDING when there is no
        // record or no segment file.
        task.setState(CaptureStatus.PENDING, null);
        CaptureSaver saver = new CaptureSaver(context);
        if (task.record == null) {
            return;
        }

        saver.writable = saver.settings.isAvailable() && saver.settings.isWritable();
        // Segments live in a per-broadcast directory; only names matching .*\.ts count, and a
        // missing directory is treated as zero segments, which ends the save.
        File captureDir = AppSettings.getStorageFile(saver.settings.context, task.record.broadcastId);
        captureDir.toString();
        File[] noFiles = FileUtils.EMPTY_FILES;
        String[] segments;
        if (captureDir.isDirectory()) {
            segments = captureDir.list(new FilenameRegexFilter(".*\\.ts"));
        } else {
            segments = null;
        }
        if ((segments != null ? segments.length : 0) < 1) {
            // nothing has been captured yet
            return;
        }

        Resources resources = context.getResources();
        Context storageContext = saver.settings.context;
        StringBuilder name = new StringBuilder();
        Resources storageResources = storageContext.getResources();
        BroadcastRecord broadcast = task.record;
        if (broadcast != null) {
            // Live broadcasts are dated by when the task was created, replays by the broadcast's
            // start time.
            Date date = broadcast.isLive ? task.created : broadcast.broadcastStart;
            SharedPreferences preferences = AppSettings.getStoragePrefs(storageContext);
            // All three name options default to false when the preference is unset.
            boolean statusInName = preferences.getBoolean(
                    storageResources.getString(R.string.pref_storage_status_in_filename), false);
            boolean idInName = preferences.getBoolean(
                    storageResources.getString(R.string.pref_storage_broadcast_id_in_filename), false);
            boolean dateInName = preferences.getBoolean(
                    storageResources.getString(R.string.pref_storage_broadcast_date_in_filename), false);
            name.append(broadcast.userName);

            String status = null;
            // The status is used only when the status-in-name preference is on and the record has
            // one.
            String rawStatus = statusInName ? task.record.broadcastStatus : null;
            if (rawStatus != null) {
                // collect every emoji known to the emoji trie
                StringBuilder stripped = new StringBuilder(rawStatus.length());
                // Scans left to right for the longest emoji at each index: the slice grows until
                // the trie reports an impossible match, remembering the last exact match; with
                // none, the index advances by one char and the scan repeats.
                char[] chars = rawStatus.toCharArray();
                List<int[]> candidates = new ArrayList<>();
                int index = 0;
                while (true) {
                    int[] candidate = null;
                    while (candidate == null && index < chars.length) {
                        int end = index + 1;
                        int emojiEnd = -1;
                        while (end <= chars.length) {
                            if (index < 0 || index > end || end > chars.length) {
                                throw new ArrayIndexOutOfBoundsException(
                                        "start " + index + ", end " + end + ", length " + chars.length);
                            }
                            // exact match, possible match, or no match
                            EmojiTrie.Matches match = EmojiManager.isEmoji(Arrays.copyOfRange(chars, index, end));
                            if (match.impossibleMatch()) {
                                break;
                            }
                            if (match.exactMatch()) {
                                emojiEnd = end;
                            }
                            end++;
                        }

                        if (emojiEnd != -1) {
                            String sequence = new String(chars, index, emojiEnd - index);
                            Emoji emoji = EmojiManager.getByUnicode(sequence);
                            // a skin tone modifier may follow the emoji
                            String fitzpatrick = emojiEnd + 2 <= chars.length
                                    ? new String(chars, emojiEnd, 2) : null;
                            // The span uses the length of the emoji found by getByUnicode, plus 2
                            // when the next two chars form a skin tone modifier; an emoji of
                            // length 2 at index 3 followed by a modifier gives [3, 7), and
                            // scanning resumes at 7.
                            int matchEnd = index + emoji.getUnicode().length()
                                    + (Fitzpatrick.fitzpatrickFromUnicode(fitzpatrick) != null ? 2 : 0);
                            candidate = new int[]{index, matchEnd};
                        } else {
                            index++;
                        }
                    }
                    if (candidate == null) {
                        break;
                    }
                    candidates.add(candidate);
                    index = candidate[1];
                }

                // Copies the text between spans and drops each span, so "Hi X all" with X an emoji
                // becomes "Hi  all" before cleanup collapses the double space.
                int previous = 0;
                for (int[] found : candidates) {
                    stripped.append(rawStatus, previous, found[0]);
                    // each emoji is replaced by nothing
                    stripped.append("");
                    previous = found[1];
                }
                // Cleanup decomposes to NFD and drops combining marks, removes control characters
                // and the listed punctuation, trims, collapses spaces and strips leading
                // whitespace, dots, underscores or hyphens; "..Café: live!" becomes "Cafe live".
                String cleaned = Normalizer.normalize(stripped.append(rawStatus.substring(previous)).toString(),
                        Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                        .replaceAll("[\\p{C}\\p{Cntrl}<>{}:\"`'/\\\\|!%&*?]+", "").trim()
                        .replaceAll("[ ]+", " ").replaceAll("^[\\s._\\-]+(.*)$", "$1");
                // An empty result, or one made only of whitespace and dots, is treated as having
                // no status.
                if (cleaned.length() > 0 && !cleaned.matches("^[\\s.]+$")) {
                    status = cleaned;
                }
            }

            // With a status the name is user - [date -] status [- id]; without one the date is
            // always added and the id preference is not applied, giving user - date.
            if (status != null) {
                if (dateInName) {
                    name.append(" - ");
                    name.append(AppSettings.timestampFormat.format(date));
                }
                name.append(" - ");
                name.append(status);
                if (idInName) {
                    name.append(" - ");
                    name.append(broadcast.broadcastId);
                }
            } else {
                name.append(" - ");
                name.append(AppSettings.timestampFormat.format(date));
            }
        } else {
            name.append(storageResources.getString(R.string.unknown));
            name.append(" - ");
            name.append(AppSettings.timestampFormat.format(Long.valueOf(System.currentTimeMillis())));
        }
        // Capped at 100 characters, which can cut through the status or the id.
        if (name.length() > 100) {
            name.delete(100, name.length());
        }
        saver.fileName = name.toString();

        // look for videos that already use this name
        int count = 0;
        // Only the default storage location is checked against MediaStore; with custom storage
        // count stays 0 and the capture is saved directly.
        if (!AppSettings.usesCustomStorage(saver.settings.context)) {
            String fileName = saver.buildFileName();
            String[] projection = {"_display_name"};
            String selection;
            String[] selectionArgs;
            // From Android 10 (Q) rows match on relative_path plus display name, before it on the
            // full _data path; both forms also try the withPercentSuffix variant of the name as a
            // second LIKE pattern.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                selection = "relative_path = ? AND (_display_name LIKE ? OR _display_name LIKE ?)";
                selectionArgs = new String[]{saver.getOutputDirectory(), fileName, saver.withPercentSuffix(fileName)};
            } else {
                String relativePath = saver.getOutputDirectory();
                selectionArgs = new String[]{relativePath + fileName,
                        relativePath + saver.withPercentSuffix(fileName)};
                selection = "_data LIKE ? OR _data LIKE ?";
            }
            StringUtils.verify(projection);
            StringUtils.verify(selectionArgs);
            // The cursor is closed on every path; an error while counting is rethrown after
            // closing, and any SQLiteException reaching here resets count to 0 so the save goes
            // ahead without a prompt.
            try {
                Cursor cursor = saver.resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                        selection, selectionArgs, null);
                if (cursor != null) {
                    try {
                        count = cursor.getCount();
                    } catch (Throwable t) {
                        try {
                            cursor.close();
                        } catch (Throwable ignored) {
                        }
                        throw t;
                    }
                    try {
                        cursor.close();
                    } catch (SQLiteException ignored) {
                        // the count is already known
                    }
                }
            } catch (SQLiteException e) {
                count = 0;
            }
        }

        // On a clash, Keep Both receives the clash count, Overwrite and Keep Both receive the
        // saver and capture directory, and Cancel receives only the task; saving is left to the
        // chosen listener instead of happening here.
        if (count > 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(saver.context);
            String message = resources.getString(R.string.file_already_exists, saver.buildFileName());
            dialogBuilder.setMessage(message);
            DuplicateNameListener keepBoth = new DuplicateNameListener(saver, count, task, captureDir);
            dialogBuilder.setPositiveButton("Keep Both", keepBoth);
            DeleteFileListener overwrite = new DeleteFileListener(saver, task, captureDir);
            dialogBuilder.setNegativeButton("Overwrite", overwrite);
            ConfirmDialogListener cancel = new ConfirmDialogListener(task);
            dialogBuilder.setNeutralButton("Cancel", cancel);
            dialogBuilder.create().show();
        } else {
            saver.saveCapture(task, captureDir);
        }
    }

    /**
     * Calls stopCapture on every listed task; the list itself is left unchanged.
     */
    public void restartAll() {
        for (SnagDownloadTask task : tasks) {
            task.stopCapture();
        }
    }

    /**
     * Reports the task's current position as changed rather than removed, since the task stays in
     * the list; an absent task gives position -1.
     */
    public void notifyRemoved(SnagDownloadTask task) {
        int position = tasks.indexOf(task);
        for (TaskListener listener : listeners) {
            listener.onTaskChanged(position);
        }
        updateNotification();
    }

    /**
     * NotificationHelper.instance is created lazily from the application context and then reused;
     * a null notification posts nothing, otherwise it replaces the notification with id 11.
     */
    public void updateNotification() {
        int active = countActive();
        int unsaved = countUnsaved();

        if (!quiet) {
            Context context = service;
            if (NotificationHelper.instance == null) {
                NotificationHelper.instance = new NotificationHelper(context.getApplicationContext());
            }
            NotificationHelper helper = NotificationHelper.instance;
            Notification notification = helper.updateRunningNotification(active, unsaved);
            if (notification != null) {
                ((NotificationManager) helper.context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(11, notification);
            }
        }
    }
}
