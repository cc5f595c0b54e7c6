package app.capture.download;

import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavitix.app.snagscope.api.ParameterizedCallable;
import com.quavitix.app.snagscope.service.DownloadService;

import app.following.FollowingFragment;
import app.settings.prefs.DirChooserDialog;
import app.trending.TrendingFragment;
import ui.ToastHelper;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.view.FilePickerDialog;

/**
 * Callback shared by several screens; {@code kind} records which constructor created it.
 */
public final class CallbackAdapter implements ParameterizedCallable, SwipeRefreshLayout.OnRefreshListener, DialogSelectionListener {
    /**
     * 0 = ClipboardListener, 1 = FollowingFragment, 2 = DirChooserDialog, 3 = TrendingFragment, 4
     * = FilePickerDialog.
     */
    public final int kind;
    public final Object target;

    public CallbackAdapter(DownloadService.ClipboardListener target) {
        kind = 0;
        this.target = target;
    }

    public CallbackAdapter(FollowingFragment target) {
        kind = 1;
        this.target = target;
    }

    public CallbackAdapter(DirChooserDialog target) {
        kind = 2;
        this.target = target;
    }

    public CallbackAdapter(TrendingFragment target) {
        kind = 3;
        this.target = target;
    }

    public CallbackAdapter(FilePickerDialog target) {
        kind = 4;
        this.target = target;
    }

    /**
     * Always casts target to ClipboardListener, so only adapters from that constructor may be
     * called. Others throw ClassCastException. Only the first URL is used, and the toast appears
     * only when a download was started.
     */
    @Override
    public Object call(Object[] args) {
        DownloadService.ClipboardListener self = (DownloadService.ClipboardListener) target;
        String[] urls = (String[]) args;
        if (self.service.startDownloadFor(urls[0]) != null) {
            ToastHelper.makeText(self.service, "Snag started.", Toast.LENGTH_SHORT).toast.show();
        }
        return null;
    }

    /**
     * A pull to refresh reloads the list of the fragment that made this adapter: Following (kind
     * 1) or Trending (any other kind).
     */
    @Override
    public void onRefresh() {
        if (kind == 1) {
            ((FollowingFragment) target).showFollowing();
        } else {
            ((TrendingFragment) target).loadBroadcasts(true);
        }
    }

    /**
     * Always casts target to DirChooserDialog: the chosen folder goes into its output field.
     */
    @Override
    public void onSelectedFilePaths(String[] files) {
        if (files != null && files.length > 0) {
            ((DirChooserDialog) target).outputDirText.setText(files[0]);
        }
    }
}
