/*
 * Names the five states a process can be in, one value each.
 */
package com.quavitix.app.snagscope.api;

public enum ProcessState {
    READY,RUNNING,STOPPED,DONE,ERROR
}
