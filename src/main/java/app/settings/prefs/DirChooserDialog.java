/*
 * Edits a directory preference through a text field. onCreateDialogView builds the field and wires
 * its focus and browse handlers, onBindDialogView prefills it from the preference summary,
 * onActivityResult can replace it with a granted directory URI, and onDialogClosed hands the final
 * text to the preference's change listener. The dialog stores nothing itself: what gets saved is
 * whatever that listener does.
 */
package app.settings.prefs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.quavitix.app.snagscope.R;

import app.download.DownloadActionListener;
import com.github.angads25.filepicker.view.FilePickerDialog;
import ui.ToastHelper;

public class DirChooserDialog extends PreferenceDialogFragmentCompat {
    public static final int DEFAULT_VALUE;
    public FilePickerDialog filePicker;
    public EditText outputDirText;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        // Only results for request code 1002 are handled, and any other result is ignored.
        if (requestCode == 1002) {
            if (data != null) {
                uri = data.getData();
            }
            new StringBuilder().append("Requesting permission for: ").append(uri);
            // -1 is Activity.RESULT_OK. A cancelled result or a missing URI falls to the denial
            // toast.
            if (resultCode == -1 && uri != null) {
                // Below API 19 an accepted URI is neither granted nor shown, so the field keeps
                // its old text.
                if (Build.VERSION.SDK_INT >= 19) {
                    Context context = getContext();
                    if (context != null) {
                        // Keep read and write access to the chosen directory
                        context.getContentResolver().takePersistableUriPermission(uri, 3);
                        this.outputDirText.setText(Uri.decode(uri.toString()));
                    }
                }
            } else {
                new StringBuilder().append("Directory permissions denied: ").append(uri);
                ToastHelper.makeText(getContext(), "Directory permissions denied.", 0).toast.show();
            }
        }
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The summary is trimmed and percent-decoded before the prefill, so %2F comes back as /. A
        // blank summary leaves the layout's own text.
        String trim = String.valueOf(getPreference().getSummary()).trim();
        if (trim.length() > 0) {
            this.outputDirText.setText(Uri.decode(trim));
        }
    }

    @Override
    public View onCreateDialogView(Context context) {
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.dialog_file_output_dir, null);
        this.outputDirText = (EditText) inflate.findViewById(R.id.file_output_dir_text);
        this.outputDirText.setOnFocusChangeListener(new OutputDirFocusListener(this));
        inflate.findViewById(R.id.file_output_dir_browse_btn).setOnClickListener(new DownloadActionListener(this));
        return inflate;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Only a confirmed close with non-blank text reaches the listener, as a decoded string,
        // and the listener's return value is ignored.
        if (positiveResult && this.outputDirText.getText() != null) {
            String trim = this.outputDirText.getText().toString().trim();
            if (trim.length() > 0) {
                getPreference().getOnPreferenceChangeListener().onPreferenceChange(getPreference(), Uri.decode(trim));
            }
        }
    }
}
