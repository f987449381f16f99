package com.mivorio.dev283381.app337041;

/** Controls a player may support. */
public enum PlayerAction {
    SEEK_TO
}
