/*
 * Holds six text tags in final fields, filled through the nested Builder, whose setters turn null
 * into an empty string so no field is ever null. One shared instance with all fields empty stands
 * for absent tags.
 */
package com.mivorio.dev130378.app151528;

/**
 * The tags read from an audio file: title, artist, album, year, duration and genre. Missing tags
 * are empty strings.
 */
public final class MediaMetadata {
    /**
     * Built from a fresh Builder, so every field is the empty string; empty() returns this same
     * object each time.
     */
    private static final MediaMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    private MediaMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /**
     * The one instance that stands for "no tags".
     */
    public static MediaMetadata empty() {
        return EMPTY;
    }

    public static final class Builder {
        private String title = "";
        private String artist = "";
        private String album = "";
        private String year = "";
        private String duration = "";
        private String genre = "";

        public Builder title(String value) {
            // Null becomes "" so readers never need a null check; each setter returns the builder
            // so calls chain.
            title = value != null ? value : "";
            return this;
        }

        public Builder artist(String value) {
            artist = value != null ? value : "";
            return this;
        }

        public Builder album(String value) {
            album = value != null ? value : "";
            return this;
        }

        public Builder year(String value) {
            year = value != null ? value : "";
            return this;
        }

        public Builder duration(String value) {
            duration = value != null ? value : "";
            return this;
        }

        public Builder genre(String value) {
            genre = value != null ? value : "";
            return this;
        }

        public MediaMetadata build() {
            // Copies the builder's values at this moment; later setter calls on the same builder
            // leave instances already built unchanged.
            return new MediaMetadata(this);
        }
    }
}
