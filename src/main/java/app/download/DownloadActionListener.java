/*
 * Runs a button's action, chosen by the mode number fixed at construction. Modes 0 to 10 come from
 * DownloadActionDialog and act either on its single download or on the download manager's tasks;
 * each of these dismisses the dialog before acting. Mode 11 comes from DirChooserDialog and opens
 * a directory picker. target holds either dialog as an Object, and each case casts it back.
 * Because any mode outside 0 to 10 falls to the DirChooserDialog branch, each mode must be paired
 * with the matching constructor.
 */
package app.download;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavitix.app.snagscope.CaptureStatus;
import com.quavitix.app.snagscope.R;

import app.capture.download.CallbackAdapter;
import app.capture.download.DownloadTaskManager;
import app.capture.download.SnagDownloadTask;
import app.capture.download.StartTaskCallable;
import app.database.BroadcastRecord;
import app.login.AnalyticsTracker;
import app.settings.prefs.DirChooserDialog;
import app.util.AppSettings;
import app.util.AppUtils;
import app.util.TwitterUrlUtils;

import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;
import java.util.ArrayList;

public final class DownloadActionListener implements View.OnClickListener {
    /**
     * Either a DownloadActionDialog or a DirChooserDialog, depending on the constructor used.
     * onClick casts it according to mode.
     */
    public final Object target;
    public final int mode;

    public DownloadActionListener(DownloadActionDialog dialog, int mode) {
        this.mode = mode;
        switch (this.mode) {
            default:
                this.target = dialog;
                return;
        }
    }

    public DownloadActionListener(DirChooserDialog dirChooserDialog) {
        // 11 falls through to the default branch of onClick, which is the only branch that treats
        // target as a DirChooserDialog.
        this.mode = 11;
        this.target = dirChooserDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                DownloadActionDialog dialog = (DownloadActionDialog) this.target;
                dialog.dismiss();
                dialog.download.stopCapture();
                return;
            }
            case 1:
                ((DownloadActionDialog) this.target).dismiss();
                return;
            case 2: {
                DownloadActionDialog dialog = (DownloadActionDialog) this.target;
                dialog.dismiss();
                // retry() is called without checking the state here. The dialog's show() disables
                // this button while capturing, so in practice it is reached only for downloads
                // that are not capturing.
                dialog.download.retry();
                AnalyticsTracker.getInstance(dialog.getContext()).analytics.logEvent("download_resumed", null);
                return;
            }
            case 3: {
                DownloadActionDialog dialog = (DownloadActionDialog) this.target;
                dialog.dismiss();
                Context context = dialog.preferences.context;
                // The prompt is skipped when the preference is off (it counts as on when unset) or
                // when the capture is already SAVED. In both of those cases the download is
                // deleted at once further down. Otherwise ConfirmDialogListener mode 0 performs
                // the delete if the user confirms.
                if (AppSettings.getGeneralPrefs(context)
                        .getBoolean(context.getString(R.string.pref_general_prompt_on_delete_capture), true)) {
                    SnagDownloadTask download = dialog.download;
                    if (!CaptureStatus.SAVED.name().equals(download.state)) {
                        AppUtils.showConfirmDialog(dialog.fragment.getActivity(), dialog.getContext().getString(R.string.delete_capture_yn), new ConfirmDialogListener(dialog, 0), null);
                        return;
                    }
                }
                dialog.download.deleteThen(null);
                return;
            }
            case 4: {
                DownloadActionDialog dialog = (DownloadActionDialog) this.target;
                dialog.dismiss();
                SnagDownloadTask download = dialog.download;
                // Without a record there is nothing to restart, so the click only dismisses the
                // dialog. Otherwise StartTaskCallable, built on the same task, is passed to
                // deleteThen as the follow-up step.
                if (download.record != null) {
                    download.deleteThen(new StartTaskCallable(download));
                }
                return;
            }
            case 5: {
                DownloadActionDialog dialog = (DownloadActionDialog) this.target;
                dialog.dismiss();
                dialog.getDownloadManager().saveTask(dialog.fragment.getActivity(), dialog.download);
                return;
            }
            case 6: {
                DownloadActionDialog dialog = (DownloadActionDialog) this.target;
                dialog.dismiss();
                // Acts on the manager as a whole instead of looping over the tasks here.
                dialog.getDownloadManager().restartAll();
                return;
            }
            case 7: {
                DownloadActionDialog dialog = (DownloadActionDialog) this.target;
                dialog.dismiss();
                // Every task is retried whatever its state, and a single analytics event is logged
                // for the whole batch rather than one per task.
                for (SnagDownloadTask task : dialog.getDownloadManager().tasks) {
                    task.retry();
                }
                AnalyticsTracker.getInstance(dialog.getContext()).analytics.logEvent("download_resumed", null);
                return;
            }
            case 8: {
                DownloadActionDialog dialog = (DownloadActionDialog) this.target;
                dialog.dismiss();
                // Nothing is deleted here. ConfirmDialogListener mode 1 deletes the tasks that are
                // not capturing, and only if the user confirms. Unlike single delete, this prompt
                // does not consult the prompt-on-delete preference.
                AppUtils.showConfirmDialog(dialog.fragment.getActivity(), dialog.getContext().getString(R.string.delete_all_captures_yn), new ConfirmDialogListener(dialog, 1), null);
                return;
            }
            case 9: {
                DownloadActionDialog dialog = (DownloadActionDialog) this.target;
                dialog.dismiss();
                DownloadTaskManager manager = dialog.getDownloadManager();
                Context context = dialog.fragment.getActivity();
                // Collect finished or stopped captures, mark them pending, then save them.
                ArrayList<SnagDownloadTask> list = new ArrayList<>();
                for (SnagDownloadTask task : manager.tasks) {
                    // Only finished or STOPPED captures qualify. Captures in any other state are
                    // left as they are.
                    if (!task.isFinished() && !CaptureStatus.STOPPED.name().equals(task.state)) {
                        continue;
                    }
                    list.add(task);
                }
                // Selection, state change and saving run as three separate passes over a separate
                // list. saveTask therefore never runs while manager.tasks is being iterated, and
                // every chosen task is already PENDING before the first save starts.
                for (SnagDownloadTask task : list) {
                    task.setState(CaptureStatus.PENDING, null);
                }
                for (SnagDownloadTask task : list) {
                    manager.saveTask(context, task);
                }
                return;
            }
            case 10: {
                DownloadActionDialog dialog = (DownloadActionDialog) this.target;
                dialog.dismiss();
                BroadcastRecord broadcast = dialog.download.record;
                // A capture without a broadcast record has no id to link to, so nothing opens and
                // no event is logged.
                if (broadcast != null) {
                    String id = broadcast.broadcastId;
                    String url = TwitterUrlUtils.buildPeriscopeUrl(id);
                    AppUtils.openInApp(dialog.fragment.getActivity(), url);
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(dialog.getContext());
                    FirebaseAnalytics analytics = tracker.analytics;
                    // The event bundle is built from the same broadcast id that went into the URL.
                    Bundle bundle = tracker.createBroadcastBundle(id);
                    analytics.logEvent("view_download", bundle);
                }
                return;
            }
            default: {
                DirChooserDialog dirChooserDialog = (DirChooserDialog) this.target;
                int i = DirChooserDialog.DEFAULT_VALUE;
                boolean launched;
                // OPEN_DOCUMENT_TREE is only attempted from API 21. Before that, or when no
                // activity handles the intent, launched stays false and the built-in picker below
                // is used. A successful launch returns its result to dirChooserDialog's
                // onActivityResult with request code 1002.
                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        dirChooserDialog.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 1002);
                        launched = true;
                    } catch (ActivityNotFoundException e) {
                        launched = false;
                    }
                } else {
                    launched = false;
                }
                // Fall back to the built-in file chooser when the system picker is unavailable.
                if (!launched) {
                    DialogProperties fileChooserOptions = new DialogProperties();
                    // The picker starts at the path currently typed in outputDirText if that is an
                    // existing directory. Otherwise it opens at /storage when SECONDARY_STORAGE
                    // names an existing path starting with /storage (compared in lower case), and
                    // at /mnt in every other case.
                    File startDir = new File(dirChooserDialog.outputDirText.getText().toString());
                    fileChooserOptions.selection_type = 1;
                    fileChooserOptions.error_dir = new File("/mnt");
                    fileChooserOptions.root = new File("/");
                    if (startDir.isDirectory()) {
                        fileChooserOptions.offset = startDir;
                    } else {
                        String str = System.getenv("SECONDARY_STORAGE");
                        if (str != null && str.toLowerCase().startsWith("/storage") && new File(str).exists()) {
                            fileChooserOptions.offset = new File("/storage");
                        } else {
                            fileChooserOptions.offset = new File("/mnt");
                        }
                    }
                    // The picker is stored on dirChooserDialog so the dialog keeps a reference to
                    // it. CallbackAdapter, built on the same dialog, receives the selection.
                    dirChooserDialog.filePicker = new FilePickerDialog(dirChooserDialog.getActivity(), fileChooserOptions);
                    dirChooserDialog.filePicker.setTitle(dirChooserDialog.getResources().getString(R.string.file_output_dir_dlg_title));
                    FilePickerDialog fileChooserDialog = dirChooserDialog.filePicker;
                    fileChooserDialog.setDialogSelectionListener(new CallbackAdapter(dirChooserDialog));
                    fileChooserDialog.show();
                }
                return;
            }
        }
    }
}
