/*
 * An integer dialog preference. Its bounds and unit come from XML attributes without a namespace,
 * the stored value loads into currentValue, and it is saved through the public persistInt.
 */
package com.quavitix.app.snagscope.ui.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class SeekBarPreference extends DialogPreference {

    public int minValue, maxValue;
    public String unit;
    public int currentValue;

    public SeekBarPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        // If the attributes are missing, the bounds default to 0 and 100; unit stays null when
        // absent.
        minValue = attrs.getAttributeIntValue(null, "minValue", 0);
        maxValue = attrs.getAttributeIntValue(null, "maxValue", 100);
        unit = attrs.getAttributeValue(null, "unit");
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        int defSeconds;
        try {
            // A default that is null or not an integer falls back to 0.
            defSeconds = Integer.valueOf(defaultValue.toString()).intValue();
        } catch (Exception e) {
            defSeconds = 0;
        }

        currentValue = getPersistedInt(defSeconds);
    }

    /** Public, so that SeekBarDialog can store the chosen value. */
    @Override
    public boolean persistInt(int value) {
        return super.persistInt(value);
    }
}
