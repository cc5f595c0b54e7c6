package app.settings.prefs;

import android.view.View;

import java.io.File;

public final class OutputDirFocusListener implements View.OnFocusChangeListener {
    public final DirChooserDialog dialog;

    public OutputDirFocusListener(DirChooserDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * A decoded content URI written by onActivityResult is never a File directory, so focusing the field
     * afterwards clears that text.
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        DirChooserDialog dialog = this.dialog;
        int i = DirChooserDialog.DEFAULT_VALUE;
        dialog.getClass();
        // Clear the field on focus when it does not hold an existing directory
        if (hasFocus && !new File(dialog.outputDirText.getText().toString()).isDirectory()) {
            dialog.outputDirText.setText("");
        }
    }
}
