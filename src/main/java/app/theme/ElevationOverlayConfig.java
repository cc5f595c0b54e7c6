package app.theme;

import android.content.Context;

import b.e_2;

import com.quavitix.app.snagscope.R;

import u3.b_2;

public class ElevationOverlayConfig {
    /**
     * Math.round(5.1) is 5, so the default elevation is 5.
     */
    public static final int defaultElevation = (int) Math.round(5.1);
    public final int surfaceColor;
    public final int overlayColor;
    public final boolean enabled;
    public final float density;
    public final int accentColor;

    public ElevationOverlayConfig(Context context) {
        boolean b = b_2.b(context, R.attr.elevationOverlayEnabled, false);
        int c = e_2.c(context, R.attr.elevationOverlayColor, 0);
        int c2 = e_2.c(context, R.attr.elevationOverlayAccentColor, 0);
        int c3 = e_2.c(context, R.attr.colorSurface, 0);
        // Pixels per dp. For example, 2.0 means 1dp spans 2px.
        float density = context.getResources().getDisplayMetrics().density;
        this.enabled = b;
        this.overlayColor = c;
        this.accentColor = c2;
        this.surfaceColor = c3;
        this.density = density;
    }
}
