package app.util;

/**
 * App-wide switches.
 */
public class AppConfig {
    /** Thumbnails of captures are made and shown. */
    public static boolean thumbnailsEnabled = true;
    /** Set by TabPageChangeListener: whether the selected page is the downloads list. */
    public static boolean selected;
}
