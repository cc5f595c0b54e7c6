package theme;

import com.quavitix.app.snagscope.R;

/**
 * The themes a user can pick, by the names the theme setting stores, and their style resources.
 */
public enum ThemeOption {
    DEFAULT(R.style.AppTheme),
    DARK(R.style.AppTheme_Dark);

    public final int styleRes;

    ThemeOption(int styleRes) {
        this.styleRes = styleRes;
    }

    /** Matches the stored name in any case; an unknown or missing name gives DEFAULT. */
    public static ThemeOption fromName(String name) {
        for (ThemeOption option : values()) {
            if (option.name().equalsIgnoreCase(name)) {
                return option;
            }
        }
        return DEFAULT;
    }

    /** The style resource to hand to setTheme. */
    public static int toIndex(ThemeOption option) {
        return option.styleRes;
    }
}
