/*
 * Declares a dialog preference that adds no behaviour beyond the XML inflation constructor.
 */
package com.quavitix.app.snagscope.ui.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class DirChooserPreference extends DialogPreference {


    public DirChooserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}
