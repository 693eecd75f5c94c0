package com.mivorio.dev130378.app151528;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A page's list of audio items with its current track, shuffle and repeat modes. PlaylistLoader
 * saves and loads it in internal storage; PlaylistExpander builds it from the page's resource
 * arrays, fetching and expanding the entries that are .pls or .m3u playlist files.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Where a playlist came from. AUTOMATIC lists are built from the page's resources.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: MANUAL for the next control, AUTOMATIC when a track completes.
     * Repeating one track only holds for AUTOMATIC.
     */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    private static final Random RANDOM = new Random();

    /** The owner page's class name; lists with the same id are the same playlist. */
    public String id;
    public String title;
    public String author;
    public String description;
    public String genre;
    public String imageUrl;
    /** Asset folder that the items' asset paths are relative to. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the audio service does with this list's current track; the list rows show it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Shuffled play order and the current track's place in it, made when shuffle is first used. */
    private int[] order;
    private int orderPos;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist is one with the same id, even when it was rebuilt since.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Moves to the next track, in shuffled order when shuffle is on. At the end it wraps only when
     * all tracks repeat; otherwise it stays and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? RANDOM.nextInt(items.size()) : 0;
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            syncOrder();
            if (orderPos + 1 >= order.length) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                order = null;
                syncOrder();
                orderPos = order.length > 1 ? 0 : -1;
            }
            currentIndex = order[++orderPos];
            return true;
        }
        if (currentIndex + 1 >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            currentIndex = 0;
            return true;
        }
        currentIndex++;
        return true;
    }

    /**
     * Moves to the track before, in shuffled order when shuffle is on. At the start it wraps only
     * when all tracks repeat; otherwise it stays and returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            syncOrder();
            if (orderPos == 0) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                orderPos = order.length;
            }
            currentIndex = order[--orderPos];
            return true;
        }
        if (currentIndex == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            currentIndex = items.size();
        }
        currentIndex--;
        return true;
    }

    /**
     * Keeps a shuffled order of all tracks that starts at the current one.
     */
    private void syncOrder() {
        if (order == null || order.length != items.size() || order[orderPos] != currentIndex) {
            List<Integer> rest = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                if (i != currentIndex) {
                    rest.add(i);
                }
            }
            Collections.shuffle(rest, RANDOM);
            order = new int[items.size()];
            order[0] = currentIndex;
            for (int i = 0; i < rest.size(); i++) {
                order[i + 1] = rest.get(i);
            }
            orderPos = 0;
        }
    }

    /**
     * True when the page's arrays name an entry that is fetched and expanded: a stream whose
     * address is a .pls or .m3u playlist file.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            PlayerType type = PlayerType.fromString(i < types.length ? types[i] : null);
            if (type.isLiveStream() && PlaylistExpander.isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's internal storage.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. A cancel request that
         * arrives while reading wins, and a file that does not parse leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            FileInputStream in = context.openFileInput(filename);
            String text;
            try {
                text = readAll(in);
            } finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoaderState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        /**
         * The playlist that was loaded or handed in.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.putOpt("id", playlist.id);
            json.putOpt("title", playlist.title);
            json.putOpt("author", playlist.author);
            json.putOpt("description", playlist.description);
            json.putOpt("genre", playlist.genre);
            json.putOpt("imageUrl", playlist.imageUrl);
            json.putOpt("folder", playlist.folder);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.putOpt("url", item.url);
                entry.putOpt("title", item.title);
                entry.putOpt("description", item.description);
                entry.putOpt("album", item.album);
                entry.putOpt("artist", item.artist);
                entry.putOpt("year", item.year);
                entry.put("type", item.type.name());
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.genre = json.optString("genre", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.folder = json.optString("folder", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
                        entry.optString("description", null), PlayerType.valueOf(entry.getString("type")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the page's arrays of files, titles, descriptions and track types.
     * Streams whose address is a .pls or .m3u file are fetched over HTTP and replaced by the
     * entries they list.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String author;
        public String description;
        public String genre;
        public String imageUrl;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one item an entry, or the entries of a fetched playlist file. A playlist file that
         * cannot be fetched leaves the expander failed, so build returns null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                String entryTitle = i < titles.length ? titles[i] : null;
                String entryDescription = i < descriptions.length ? descriptions[i] : null;
                PlayerType type = PlayerType.fromString(i < types.length ? types[i] : null);
                if (type.isLiveStream() && isPlaylistFile(files[i])) {
                    try {
                        List<String[]> entries = parsePlaylistFile(files[i], fetch(files[i]));
                        for (String[] entry : entries) {
                            String itemTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : entry[1];
                            items.add(new AudioItem(entry[0], itemTitle, entryDescription, type));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (state == PlaylistLoader.LoaderState.RUNNING) {
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                    }
                } else {
                    items.add(new AudioItem(files[i], entryTitle, entryDescription, type));
                }
            }
            return this;
        }

        /**
         * The playlist, or null when fetching a playlist file failed.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        static boolean isPlaylistFile(String url) {
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                return false;
            }
            String path = url.toLowerCase();
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            return path.endsWith(".pls") || path.endsWith(".m3u");
        }

        private static String fetch(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                InputStream in = connection.getInputStream();
                try {
                    return readAll(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Entries as {address, title}: a .pls file's FileN and TitleN keys, or an .m3u file's
         * address lines with the titles of their #EXTINF lines.
         */
        static List<String[]> parsePlaylistFile(String url, String text) throws IOException {
            List<String[]> entries = new ArrayList<String[]>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line;
            if (url.toLowerCase().contains(".pls")) {
                List<String> titles = new ArrayList<String>();
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String key = line.substring(0, eq).trim().toLowerCase();
                    String value = line.substring(eq + 1).trim();
                    if (key.startsWith("file")) {
                        entries.add(new String[]{value, null, key.substring(4)});
                    } else if (key.startsWith("title")) {
                        titles.add(key.substring(5) + "=" + value);
                    }
                }
                for (String[] entry : entries) {
                    for (String title : titles) {
                        if (title.startsWith(entry[2] + "=")) {
                            entry[1] = title.substring(entry[2].length() + 1);
                        }
                    }
                }
            } else {
                String title = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new String[]{line, title});
                        title = null;
                    }
                }
            }
            if (entries.isEmpty()) {
                throw new IOException("No entries in " + url);
            }
            return entries;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
