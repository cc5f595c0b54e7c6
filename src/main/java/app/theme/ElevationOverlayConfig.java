/*
 * Resolves the elevation-overlay theme values from a Context once: whether the overlay is enabled,
 * the overlay, accent and surface colours, and the display density. A missing boolean attribute
 * reads as false, and a missing colour reads as 0.
 */
package app.theme;

import android.content.Context;

import com.google.android.material.color.MaterialColors;

import com.quavitix.app.snagscope.R;

import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlayConfig {
    /**
     * Math.round(5.1) rounds to 5.
     */
    public static final int defaultElevation = (int) Math.round(5.1);
    public final int surfaceColor;
    public final int overlayColor;
    public final boolean enabled;
    public final float density;
    public final int accentColor;

    public ElevationOverlayConfig(Context context) {
        boolean b = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        int c = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        int c2 = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0);
        int c3 = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        float density = context.getResources().getDisplayMetrics().density;
        this.enabled = b;
        this.overlayColor = c;
        this.accentColor = c2;
        this.surfaceColor = c3;
        this.density = density;
    }
}
