package com.mivorio.dev130378.app151528;

/**
 * The kind of player an audio item needs: a whole file (an asset or a remote file), or a live
 * stream. The page's track types array names one constant per entry.
 */
public enum PlayerType {
    FILE,
    STREAM;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * Reads a track type from the resource arrays. Unknown or empty text is a file.
     */
    public static PlayerType fromString(String text) {
        if (text != null) {
            for (PlayerType type : values()) {
                if (type.name().equalsIgnoreCase(text.trim())) {
                    return type;
                }
            }
        }
        return FILE;
    }
}
