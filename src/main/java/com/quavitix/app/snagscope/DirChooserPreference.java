/*
 * Declares a dialog-backed preference that adds nothing beyond forwarding its XML attributes to
 * DialogPreference.
 */
package com.quavitix.app.snagscope;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class DirChooserPreference extends DialogPreference {
	public DirChooserPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
