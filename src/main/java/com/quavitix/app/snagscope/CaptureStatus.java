package com.quavitix.app.snagscope;

import java.util.EnumSet;

/**
 * The states of a capture. label is what the task shows and what the DOWNLOADS row stores; it is
 * the constant's own name, so valueOf(label) gives the state back.
 */
public enum CaptureStatus {
    PREPARING, PENDING, RESUMING, CAPTURING, STOPPING, STOPPED, DONE, FAILED, DELETING, SAVING,
    SAVED, EXITING;

    /** States that pass on their own: never stored, and no delete while in one. */
    public static final EnumSet<CaptureStatus> TRANSITIONAL_STATES =
            EnumSet.of(PREPARING, PENDING, RESUMING, STOPPING, DELETING, SAVING, EXITING);

    public final String label = name();
}
