package com.quavitix.app.snagscope;

/**
 * Problems that a capture task reports; each has its own toast.
 */
public enum CaptureError {
    BROADCAST_NOT_FOUND, BROADCAST_DEAD, BROADCAST_PRESENT, CANNOT_CREATE_CAPTURE_DIR
}
