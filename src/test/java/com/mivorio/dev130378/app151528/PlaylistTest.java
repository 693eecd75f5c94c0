/*
 * Unit tests for Playlist: stepping under repeat and shuffle modes, saving and loading through
 * PlaylistLoader, and building through PlaylistExpander. The expander fetches playlist-file URLs
 * from a local StationServer that is started once for the whole class. playlistOf builds plain
 * playlists of numbered tracks. The tests then set the repeatMode and shuffleMode fields directly
 * and step with advance and previous, checking both the boolean result and the resulting index.
 */
package com.mivorio.dev130378.app151528;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Base URL of the local server; the paths appended to it name the stations it serves.
     */
    private static final String STATIONS = "http://127.0.0.1:" + StationServer.PORT + "/";
    private static StationServer server;

    @BeforeClass
    public static void startStations() throws Exception {
        server = StationServer.start(StationServer.PORT);
    }

    @AfterClass
    public static void stopStations() {
        server.stop();
    }

    /**
     * Tracks are named track0.mp3, track1.mp3 and so on, with empty arrays passed for the other
     * three columns.
     */
    private static Playlist playlistOf(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
        }
        return new Playlist.PlaylistExpander("list", "List")
                .addTracks(files, new String[0], new String[0], new String[0]).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlistOf(3);
        // The first advance on a fresh playlist lands on index 0, so a new playlist starts before
        // its first track.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Under the default repeat mode, an automatic advance from the last track returns false
        // and keeps index 2. Likewise, previous from index 0 returns false and stays put.
        assertFalse(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps in both directions: previous goes from 0 to 2, and an automatic advance
        // goes from 2 back to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK holds the index only on an automatic advance; a manual advance still moves on,
        // here from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndGoesBackTheSameWay() {
        Playlist playlist = playlistOf(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        // played[0] is never filled; the starting index 0 is recorded in seen instead.
        int[] played = new int[6];
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(0);
        for (int i = 1; i < 6; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            played[i] = playlist.getCurrentIndex();
            seen.add(played[i]);
        }
        // Six distinct indices after five steps show that the shuffled order visits every track
        // once. A further manual advance then returns false, since repeat is off.
        assertEquals(6, seen.size());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // previous retraces the shuffled order rather than stepping to index minus one: it returns
        // to played[4], the track before the last one played.
        assertTrue(playlist.previous());
        assertEquals(played[4], playlist.getCurrentIndex());
    }

    @Test
    public void shuffleRepeatingAllNeverPlaysTheSameTrackTwiceInARow() {
        Playlist playlist = playlistOf(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        // Ten steps pass the end of the shuffled order several times.
        for (int i = 0; i < 10; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
            // This is checked at every step, including each wrap from the end of one shuffled
            // order into the next.
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void loaderSavesAndLoadsThePlaylist() throws Exception {
        // Files go to the Robolectric application's private storage, so save and load must be
        // given the same context.
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = playlistOf(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.getItem(1).artist = "Artist";
        // Taken before the save, so the loaded timestamp can be checked to be no older than the
        // save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loader.timestamp >= before);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(2, loaded.size());
        assertEquals("track1.mp3", loaded.getUri(1));
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        try {
            // A missing file makes load throw FileNotFoundException, unlike the truncated file
            // below.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail("a missing file is reported");
        } catch (FileNotFoundException expected) {
            // The manager reports NOT_FOUND for this.
        }
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // Truncated JSON does not make load throw; the failure is recorded and read back through
        // hasFailed.
        out.write("{\"items\"".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(context, "broken.json");
        assertTrue(broken.hasFailed());
    }

    @Test
    public void expanderReplacesPlaylistFilesByTheirStreams() {
        // Three URLs: a directory, a .pls file and a .m3u file, the last of them with an empty
        // title.
        Playlist playlist = new Playlist.PlaylistExpander("radio", "Radio").addTracks(
                new String[]{STATIONS + "jazz/", STATIONS + "rock.pls", STATIONS + "news.m3u"},
                new String[]{"Jazz", "Rock", ""},
                new String[]{"a", "b", "c"},
                new String[]{"STREAM", "STREAM", "STREAM"}).build();

        assertEquals(3, playlist.size());
        // The plain URL is kept as it is. Each playlist file is replaced by a stream URL under its
        // own name prefix that no longer counts as a playlist file.
        assertEquals(STATIONS + "jazz/", playlist.getUri(0));
        assertTrue(playlist.getUri(1).startsWith(STATIONS + "rock"));
        assertFalse(Playlist.PlaylistExpander.isPlaylistFile(playlist.getUri(1)));
        // The given title survives the replacement of the URL.
        assertEquals("Rock", playlist.getItem(1).title);
        assertTrue(playlist.getUri(2).startsWith(STATIONS + "news"));
        assertFalse(Playlist.PlaylistExpander.isPlaylistFile(playlist.getUri(2)));
        assertTrue(playlist.getItem(2).type.isLiveStream());
        // isExpandable must report true for the Radio107141 page's resource arrays of track types
        // and files.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Radio107141_track_types, R.array.Radio107141_track_files));
    }

    @Test
    public void expanderFailsWhenAPlaylistFileCannotBeFetched() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("radio", "Radio").addTracks(
                new String[]{STATIONS + "none.pls"}, new String[]{"None"}, new String[]{""},
                new String[]{"STREAM"});
        // A single playlist file that cannot be fetched makes build return null for the whole
        // playlist.
        assertNull(expander.build());
    }
}
