package com.mivorio.dev283381.app337041;

/**
 * The kind of a track, named by its track_types entry: a file bundled in the app's assets, a file
 * on a server, or a live stream.
 */
public enum PlayerType {
    ASSET("asset"), FILE("remote"), STREAM("stream");

    final String typeName;

    PlayerType(String typeName) {
        this.typeName = typeName;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** The kind a track_types entry names; an unknown entry is a file on a server. */
    static PlayerType fromTypeName(String name) {
        for (PlayerType type : values())
            if (type.typeName.equals(name))
                return type;
        return FILE;
    }
}
