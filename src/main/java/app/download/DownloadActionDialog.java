/*
 * Shows an action dialog for one download in the list, together with actions that apply to every
 * download. The caller must assign the download field before show(), because show() reads its
 * capture state to enable or disable the single-item buttons. onCreate inflates the layout, caches
 * the views and attaches a DownloadActionListener to each button. The mode number given to each
 * listener selects its action. The listener reaches back through this dialog to the fragment, the
 * settings and the download manager.
 */
package app.download;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavitix.app.snagscope.R;

import app.capture.download.DownloadTaskManager;
import app.capture.download.SnagDownloadTask;
import app.util.AppSettings;

import androidx.core.widget.TextViewCompat;

public class DownloadActionDialog extends Dialog {
    public View closeButton;
    public View closeDialogButton;
    /**
     * The download the single-item buttons act on. This class never assigns it. show() and the
     * listeners read it, so it must be set before the dialog is shown.
     */
    public SnagDownloadTask download;
    public View deleteAllButton;
    public View deleteCaptureButton;
    public ImageView deleteCaptureIcon;
    public TextView deleteCaptureText;
    /**
     * Supplies the activity used for theming, confirm dialogs and saving, and gives access to the
     * download manager.
     */
    public final DownloadListFragment fragment;
    public View resumeAllButton;
    public View resumeCaptureButton;
    public ImageView resumeCaptureIcon;
    public TextView resumeCaptureText;
    public View restartCaptureButton;
    public ImageView restartCaptureIcon;
    public TextView restartCaptureText;
    public View saveAllButton;
    public View saveCaptureButton;
    /**
     * Built on the dialog's themed context. DownloadActionListener reads its context to look up
     * the prompt-on-delete preference.
     */
    public final AppSettings preferences;
    public View stopAllButton;
    public View stopCaptureButton;
    public ImageView stopCaptureIcon;
    public TextView stopCaptureText;
    public View viewInPericopeButton;

    public DownloadActionDialog(DownloadListFragment fragment2) {
        // Wraps the fragment's activity in the theme index returned by AppSettings, so the dialog
        // follows the app's chosen theme.
        super(new ContextThemeWrapper(fragment2.getActivity(), AppSettings.getThemeIndex(fragment2.getActivity())));
        this.fragment = fragment2;
        this.preferences = new AppSettings(getContext());
        // Window features must be requested before setContentView. That call happens later, in
        // onCreate, so this request has to stay in the constructor.
        requestWindowFeature(1);
    }

    public final DownloadTaskManager getDownloadManager() {
        // Looked up through the fragment on every call rather than cached, so it always returns
        // the manager the fragment currently holds.
        return this.fragment.getDownloadManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every lookup below depends on these ids existing in this layout. A missing button id
        // leaves a null field, and the setOnClickListener calls further down would then throw.
        setContentView(R.layout.dialog_download_listitem);
        this.stopCaptureButton = findViewById(R.id.stop_capture);
        this.resumeCaptureButton = findViewById(R.id.resume_capture);
        this.deleteCaptureButton = findViewById(R.id.delete_capture);
        this.restartCaptureButton = findViewById(R.id.restart_capture);
        this.saveCaptureButton = findViewById(R.id.save_capture);
        this.stopAllButton = findViewById(R.id.stop_all);
        this.resumeAllButton = findViewById(R.id.resume_all);
        this.deleteAllButton = findViewById(R.id.delete_all);
        this.saveAllButton = findViewById(R.id.save_all);
        this.viewInPericopeButton = findViewById(R.id.view_in_periscope);
        this.closeButton = findViewById(R.id.close_btn);
        this.closeDialogButton = findViewById(R.id.close_dialog);
        this.stopCaptureText = (TextView) findViewById(R.id.stop_capture_txt);
        this.stopCaptureIcon = (ImageView) findViewById(R.id.stop_capture_img);
        this.resumeCaptureText = (TextView) findViewById(R.id.resume_capture_txt);
        this.resumeCaptureIcon = (ImageView) findViewById(R.id.resume_capture_img);
        this.deleteCaptureText = (TextView) findViewById(R.id.delete_capture_txt);
        this.deleteCaptureIcon = (ImageView) findViewById(R.id.delete_capture_img);
        this.restartCaptureText = (TextView) findViewById(R.id.restart_capture_txt);
        this.restartCaptureIcon = (ImageView) findViewById(R.id.restart_capture_img);
        // The mode numbers are the contract with DownloadActionListener.onClick. 0 stops the
        // capture, 2 retries, 3 deletes (with optional confirmation) and 4 deletes and restarts. 5
        // saves, 6 calls restartAll, 7 retries every task, 8 confirms delete-all and 9 saves
        // finished and stopped tasks. 10 opens the broadcast URL. Changing a number here without
        // changing the matching case there rewires the button.
        this.stopCaptureButton.setOnClickListener(new DownloadActionListener(this, 0));
        this.resumeCaptureButton.setOnClickListener(new DownloadActionListener(this, 2));
        this.deleteCaptureButton.setOnClickListener(new DownloadActionListener(this, 3));
        this.restartCaptureButton.setOnClickListener(new DownloadActionListener(this, 4));
        this.saveCaptureButton.setOnClickListener(new DownloadActionListener(this, 5));
        this.stopAllButton.setOnClickListener(new DownloadActionListener(this, 6));
        this.resumeAllButton.setOnClickListener(new DownloadActionListener(this, 7));
        this.deleteAllButton.setOnClickListener(new DownloadActionListener(this, 8));
        this.saveAllButton.setOnClickListener(new DownloadActionListener(this, 9));
        this.viewInPericopeButton.setOnClickListener(new DownloadActionListener(this, 10));
        // Mode 1 only dismisses the dialog, so a single listener instance is shared by both close
        // views.
        View.OnClickListener dismissListener = new DownloadActionListener(this, 1);
        this.closeButton.setOnClickListener(dismissListener);
        this.closeDialogButton.setOnClickListener(dismissListener);
    }

    @Override
    public void show() {
        // super.show() runs first. On the first call it creates the dialog and runs onCreate, so
        // the button fields are assigned before they are styled below.
        super.show();
        // While capturing, only stop is enabled among the four single-item actions. Each button
        // gets a matching enabled flag, text style and icon, so the three stay in step. A disabled
        // view also receives no clicks, so its listener cannot fire.
        if (this.download.isCapturing()) {
            this.stopCaptureButton.setEnabled(true);
            TextViewCompat.setTextAppearance(this.stopCaptureText, R.style.textEnabled);
            this.stopCaptureIcon.setImageResource(R.drawable.ic_stop);
            this.resumeCaptureButton.setEnabled(false);
            TextViewCompat.setTextAppearance(this.resumeCaptureText, R.style.textDisabled);
            this.resumeCaptureIcon.setImageResource(R.drawable.ic_resume_disabled);
            this.deleteCaptureButton.setEnabled(false);
            TextViewCompat.setTextAppearance(this.deleteCaptureText, R.style.textDisabled);
            this.deleteCaptureIcon.setImageResource(R.drawable.ic_delete_disabled);
            this.restartCaptureButton.setEnabled(false);
            TextViewCompat.setTextAppearance(this.restartCaptureText, R.style.textDisabled);
            this.restartCaptureIcon.setImageResource(R.drawable.ic_restart_disabled);
            return;
        }
        // Not capturing: stop is disabled, and delete, restart and resume are enabled. Save and
        // the all-downloads buttons are not changed here in either state.
        this.stopCaptureButton.setEnabled(false);
        TextViewCompat.setTextAppearance(this.stopCaptureText, R.style.textDisabled);
        this.stopCaptureIcon.setImageResource(R.drawable.ic_stop_disabled);
        this.deleteCaptureButton.setEnabled(true);
        TextViewCompat.setTextAppearance(this.deleteCaptureText, R.style.textEnabled);
        this.deleteCaptureIcon.setImageResource(R.drawable.ic_delete);
        this.restartCaptureButton.setEnabled(true);
        TextViewCompat.setTextAppearance(this.restartCaptureText, R.style.textEnabled);
        this.restartCaptureIcon.setImageResource(R.drawable.ic_restart);
        this.resumeCaptureButton.setEnabled(true);
        TextViewCompat.setTextAppearance(this.resumeCaptureText, R.style.textEnabled);
        this.resumeCaptureIcon.setImageResource(R.drawable.ic_resume);
    }
}
