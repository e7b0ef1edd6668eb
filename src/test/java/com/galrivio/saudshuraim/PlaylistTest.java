/*
 * Checks Playlist moves, cancelling a PlaylistExpander, AudioItem track types and parcelling, and
 * AudioService's static playlist hooks, under Robolectric. threeTracks builds a fresh playlist for
 * each repeat mode, and moves turns a run of moves into one string, so a whole run is checked by a
 * single assertion. The cancel test reads its feed on a second thread from a local socket that
 * accepts but never answers, and cancels it from the test thread.
 */
package com.galrivio.saudshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * The rules the playlist managers and screens rest on: repeat-mode moves, cancelling a feed read,
 * track types and a track kept in a Bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The repeat mode is set on the expander before expand, so the built playlist carries it; all
     * three tracks are of type asset, and the third array is left empty.
     */
    private static Playlist threeTracks(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Three");
        expander.repeatMode = mode;
        return expander.expand(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[0],
                new String[]{"asset", "asset", "asset"}).build();
    }

    /**
     * Writes the start index, then for each move '>' if the move method returned true or '|' if it
     * returned false, followed by the index after it; for example '0>1>2|2' means two moves were
     * made and a third was refused at index 2. Backward runs call moveToPrevious, which takes no
     * advance mode, so the mode argument only matters going forward.
     */
    private static String moves(Playlist p, Playlist.PlaylistAdvanceMode mode, int count, boolean forward) {
        StringBuilder s = new StringBuilder().append(p.getCurrentIndex());
        for (int i = 0; i < count; i++) {
            boolean moved = forward ? p.moveToNext(mode) : p.moveToPrevious();
            s.append(moved ? ">" : "|").append(p.getCurrentIndex());
        }
        return s.toString();
    }

    @Test
    public void movesHonourTheRepeatMode() {
        Playlist.PlaylistAdvanceMode manual = Playlist.PlaylistAdvanceMode.MANUAL;
        Playlist.PlaylistAdvanceMode automatic = Playlist.PlaylistAdvanceMode.AUTOMATIC;
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        assertEquals("0>1>2|2", moves(off, automatic, 3, true));
        // This run starts at 2, where the previous run left the same playlist.
        assertEquals("2>1>0|0", moves(off, manual, 3, false));
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK an automatic advance reports a move but stays on the track, which is why
        // the manual run below still starts at 0.
        assertEquals("0>0>0", moves(one, automatic, 2, true));
        assertEquals("0>1>2|2", moves(one, manual, 3, true));
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals("0>1>2>0", moves(all, automatic, 3, true));
        // This run starts at 0, left there by the wrap above, and a backward move from 0 wraps to
        // 2.
        assertEquals("0>2>1", moves(all, manual, 2, false));
    }

    @Test
    public void cancelStopsAFeedReadAndBuildsNothing() throws Exception {
        // Port 0 lets the system pick a free port.
        final ServerSocket server = new ServerSocket(0);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                expander.expand(new String[]{"http://127.0.0.1:" + server.getLocalPort() + "/feed.xml"},
                        new String[]{""}, new String[]{""}, new String[]{"feed"});
            }
        });
        reader.start();
        Socket silent = server.accept(); // accepted, never answered
        while (!expander.isRunning()) Thread.sleep(10);
        Thread.sleep(100);
        expander.cancel();
        // The time limit stops the test from hanging if cancel leaves the read blocked; the
        // isAlive assertion then fails instead.
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertTrue(expander.isCancelled());
        // A cancelled expander builds no playlist.
        assertNull(expander.build());
        silent.close();
        server.close();
    }

    @Test
    public void trackTypesAndBundledItems() {
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Podcast23055_track_types, R.array.Podcast23055_track_files));
        assertEquals(AudioItem.TrackType.URL, AudioItem.TrackType.fromName("", "https://host/a.mp3"));
        assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.fromName(null, "/sdcard/a.mp3"));
        assertTrue(AudioItem.TrackType.fromName("Stream", "http://host/live").isLiveStream());

        AudioItem item = new AudioItem("http://host/e.mp3", "E", "d", AudioItem.TrackType.URL);
        item.releaseDate = "Tue, 01 Dec 2026 10:00:00 GMT";
        item.duration = 61;
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The parcel must be rewound before it is read, and the class loader lets the Bundle
        // recreate the AudioItem.
        Bundle copy = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem back = copy.getParcelable("item");
        assertTrue(back.isSameItem(item) && AudioItem.areSame(item, back));
        assertEquals("61 Tue, 01 Dec 2026 10:00:00 GMT", back.duration + " " + back.releaseDate);
        assertFalse(item.isSameItem(AudioItem.empty()));
    }

    @Test
    public void aLoadedPlaylistDoesNotReplaceTheServicesOwn() {
        Playlist playing = threeTracks(Playlist.RepeatMode.OFF);
        AudioService.playlist = playing;
        // A freshly loaded instance, and then the expansion of the playing one, are both offered
        // to the service while it holds a playing playlist.
        AudioService.onPlaylistLoaded(threeTracks(Playlist.RepeatMode.OFF));
        playing.playbackState = AudioService.PlaybackState.Playing;
        AudioService.onPlaylistExpanded(playing);
        assertTrue(AudioService.playlist == playing);
        // Resets the shared static, so later tests start with no service playlist.
        AudioService.playlist = null;
    }
}
