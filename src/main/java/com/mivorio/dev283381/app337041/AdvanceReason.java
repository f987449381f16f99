package com.mivorio.dev283381.app337041;

/** Why a playlist moves on: the listener asked (MANUAL) or the track ended (COMPLETED). */
public enum AdvanceReason {
    MANUAL, COMPLETED
}
