package app.feedback;

/**
 * Hooks for user feedback while trending broadcasts load.
 */
public final class SnackbarHelper {
    private SnackbarHelper() {
    }

    /** Called after each broadcast answer; it only builds a debug line, as the other log hooks. */
    public static void onBroadcastLoaded(boolean refresh) {
        new StringBuilder("broadcast loaded, refresh=").append(refresh);
    }
}
