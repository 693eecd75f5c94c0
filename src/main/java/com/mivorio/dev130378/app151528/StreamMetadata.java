package com.mivorio.dev130378.app151528;

/**
 * A station's status as its Shoutcast 7.html page gives it: one line of seven comma separated
 * fields, "current listeners, status, peak, max, unique listeners, bitrate, song title". The song
 * title is last, so it may hold commas of its own.
 */
public final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one instance that stands for "no station data"; callers compare against it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page. Returns null when the page does not hold the seven fields.
     */
    public static StreamMetadata parse(String html) {
        if (html == null) {
            return null;
        }
        String text = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    unescape(fields[6].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&amp;", "&");
    }
}
