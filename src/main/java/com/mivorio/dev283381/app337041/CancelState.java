package com.mivorio.dev283381.app337041;

/** Whether a running job has been asked to stop. */
public enum CancelState {
    NONE, CANCELLED
}
