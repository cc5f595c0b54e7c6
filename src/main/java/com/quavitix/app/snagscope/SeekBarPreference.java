/*
 * Holds an integer preference whose minimum, maximum and unit come from XML attributes, keeping
 * the current value in memory and in persisted storage together.
 */
package com.quavitix.app.snagscope;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class SeekBarPreference extends DialogPreference {
	private int defaultValue;
    int minValue, maxValue;
    String unit;
    int value;
    
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// defaultValue is read from the android namespace; the other three are unprefixed
		// attributes defaulting to 0, 100 and null.
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        minValue = attrs.getAttributeIntValue(null, "minValue", 0);
        maxValue = attrs.getAttributeIntValue(null, "maxValue", 100);
        unit = attrs.getAttributeValue(null, "unit");
	}

	@Override
    public final void onSetInitialValue(Object defaultValue) {
        int v = 0;
        try {
            // A null or non-numeric default leaves v at 0, and a persisted value, if one exists,
            // takes precedence over v.
            v = Integer.valueOf(defaultValue.toString());
        } catch (Exception ex) {}

        value = getPersistedInt(v);
    }

    final void setValue(int value) {
        this.value = value;
        persistInt(value);
    }
}
