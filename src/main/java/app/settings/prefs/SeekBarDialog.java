/*
 * Shows an integer SeekBarPreference as a slider whose zero stands for the preference's minimum.
 * onCreateDialogView copies the unit, minimum and current value from the preference and installs
 * the listener. onBindDialogView sizes and positions the bar, and the listener turns each position
 * back into a value and shows it with its unit. onDialogClosed then saves the value if the change
 * listener accepts it.
 */
package app.settings.prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import androidx.preference.PreferenceDialogFragmentCompat;

import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.ui.settings.SeekBarPreference;

public class SeekBarDialog extends PreferenceDialogFragmentCompat {
    public SeekBar seekBar;
    public int progress;
    public int minValue;
    public String unit;

    public SeekBarPreference seekPreference() {
        return (SeekBarPreference) getPreference();
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        SeekBarPreference seekPreference = seekPreference();
        // This uses minValue, which only onCreateDialogView assigns, so it must have run first.
        this.seekBar.setMax(seekPreference.maxValue - this.minValue);
        // Example: minimum 5, maximum 60 and current 15 give a bar maximum of 55 at position 10.
        // Moving the bar to 20 later yields the value 25.
        this.seekBar.setProgress(seekPreference.currentValue - this.minValue);
    }

    @Override
    public View onCreateDialogView(Context context) {
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.dialog_broadcast_timeout, null);
        TextView messageText = (TextView) inflate.findViewById(R.id.dialog_message_text);
        TextView selectedValue = (TextView) inflate.findViewById(R.id.selected_value);
        SeekBarPreference seekPreference = seekPreference();
        this.unit = seekPreference.unit;
        this.minValue = seekPreference.minValue;
        this.progress = seekPreference.currentValue;
        messageText.setText(seekPreference.getDialogMessage());
        this.seekBar = (SeekBar) inflate.findViewById(R.id.timeout_seek_bar);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar starts at zero, so shift it by the preference's minimum
                SeekBarDialog.this.progress = SeekBarDialog.this.minValue + progress;
                String valueOf = String.valueOf(SeekBarDialog.this.progress);
                // With unit s the label reads 25 s, and a null unit shows the bare number.
                selectedValue.setText(SeekBarDialog.this.unit != null ? valueOf + " " + SeekBarDialog.this.unit : valueOf);
            }
        });
        return inflate;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // progress holds the preference's value until the bar moves, so confirming an untouched
        // bar stores the same number. callChangeListener(progress) can refuse the new value.
        if (positiveResult) {
            SeekBarPreference seekPreference = seekPreference();
            if (seekPreference.callChangeListener(this.progress)) {
                // currentValue is updated in memory as well as persisted, so the next opening of
                // the dialog starts from the saved number.
                seekPreference.persistInt(seekPreference.currentValue = this.progress);
            }
        }
    }
}
