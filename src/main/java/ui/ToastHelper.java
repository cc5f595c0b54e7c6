package ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds the app's toasts; show the one in {@link #toast}.
 */
public final class ToastHelper {
    public final Toast toast;

    private ToastHelper(Toast toast) {
        this.toast = toast;
    }

    public static ToastHelper makeText(Context context, CharSequence text, int duration) {
        return new ToastHelper(Toast.makeText(context, text, duration));
    }
}
