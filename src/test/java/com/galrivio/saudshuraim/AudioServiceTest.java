/*
 * Drives AudioService through the intents the screens send and checks its state, the device player
 * it creates and the local broadcasts it emits. setUp gives ShadowMediaPlayer a duration for every
 * clip and episode, starts the host, clears the static AudioService.playlist and listens for the
 * five broadcast actions. bind builds the service and hands it a playlist, send delivers one
 * action through onStartCommand and runs the main looper, and received drains the captured
 * broadcasts into text so each test can compare their exact order. Time moves only through idle,
 * so positions and track ends are reached by idling the main looper a set number of milliseconds.
 */
package com.galrivio.saudshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * The playback service as the screens drive it: bound through its START intent, then PLAY, PAUSE,
 * STOP, NEXT, PREVIOUS and seekTo, each checked by its state and the broadcasts the screens read.
 * ShadowMediaPlayer plays the device's player: the bundled clips last 3 s, the host's episodes 4 s
 * after 200 ms of buffering.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Podcast23055.PLAYLIST_BASE_PATH: the folder of its bundled clips, and its playlist's id.
     */
    private static final String BASE_PATH = "Podcast23055/podcast_playlist_2";
    /**
     * Every action, extra and broadcast name is one of these prefixes followed by a suffix such as
     * PLAY, TRACK_INDEX or STATE_CHANGED.
     */
    private static final String ACTION = "com.galrivio.saudshuraim.audio.action.";
    private static final String EXTRA = "com.galrivio.saudshuraim.extra.";
    private static final String BROADCAST = "com.galrivio.saudshuraim.broadcast.";

    /**
     * Broadcasts are kept in arrival order until received() formats and clears them, so each
     * assertion sees only what happened since the previous call.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private PodcastHost host;
    /**
     * Raised before every send so each onStartCommand gets a new start id, as successive starts of
     * a service would.
     */
    private int startId;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener in setUp. Tests
     * use it to read the data source the service chose and to raise player errors.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Every episode URL below is built from this host's getBaseUrl, so the tests never spell
        // out an address.
        host = new PodcastHost(0, new File("stubs/host"));
        host.start();
        for (String clip : new String[]{"welcome.mp3", "about.mp3"}) {
            // ShadowMediaPlayer looks up media by data source, so each bundled clip is registered
            // under its asset descriptor with 3000 ms length and no preparation delay.
            AssetFileDescriptor afd = app.getAssets().openFd(BASE_PATH + "/" + clip);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(3000, 0));
            afd.close();
        }
        for (String episode : new String[]{"/episode1.mp3", "/episode2.mp3"}) {
            // Episodes last 4000 ms and take 200 ms to prepare, so a streamed track stays in
            // Preparing until the looper is idled 200 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.getBaseUrl() + episode),
                    new ShadowMediaPlayer.MediaInfo(4000, 200));
        }
        // The playlist is static, so it is cleared before every test to keep one test's playlist
        // from reaching the next.
        AudioService.playlist = null;
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                lastPlayer = shadow;
            }
        });

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The receiver is dropped and the host stopped after every test, so the next setUp starts
        // a fresh host and a fresh registration.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.stop();
    }

    /**
     * The podcast screen's tracks: two bundled clips, then two episodes on the host.
     */
    private Playlist podcastPlaylist(Playlist.RepeatMode repeatMode, String... files) {
        // The expander resolves "asset" tracks against BASE_PATH, so "about.mp3" becomes the
        // bundled clip registered in setUp.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.basePath = BASE_PATH;
        expander.repeatMode = repeatMode;
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Type is chosen by prefix: a host URL becomes "url" and a bare name such as
            // "welcome.mp3" becomes "asset".
            types[i] = files[i].startsWith("http") ? "url" : "asset";
        }
        // The file names double as titles and there are no descriptions, which is why
        // getNowPlayingTitle returns "about.mp3" for track 1.
        return expander.expand(files, files, new String[0], types).build();
    }

    private Playlist podcastPlaylist(Playlist.RepeatMode repeatMode) {
        // Indexes are 0 welcome, 1 about, 2 episode1 and 3 episode2.
        return podcastPlaylist(repeatMode, "welcome.mp3", "about.mp3", host.getBaseUrl() + "/episode1.mp3",
                host.getBaseUrl() + "/episode2.mp3");
    }

    /**
     * Binds as the screens do and hands the service their playlist.
     */
    private AudioService bind(Playlist playlist) {
        // PLAYER_TYPE 2 is the value every STATE_CHANGED broadcast echoes back, as the "2" in each
        // expected line shows.
        Intent intent = new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 2);
        // Building and creating the service runs only onCreate; the START intent reaches it
        // through onBind below.
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().get();
        LocalServiceBinder binder = (LocalServiceBinder) service.onBind(intent);
        // The binder must point back to this same service instance for the screens to call it
        // directly.
        assertSame(service, binder.serviceReference.get());
        service.setPlaylist(playlist);
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out, as PAUSE, STOP, NEXT and PREVIOUS are sent.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, ++startId);
        // idle(0) runs everything already posted to the main looper without moving the clock, so
        // work the command posts is done before the test asserts.
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs what falls due; ShadowMediaPlayer's position
        // and track completion follow this same clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The broadcasts since the last call, as "ACTION extra" lines.
     */
    private String received() {
        StringBuilder s = new StringBuilder();
        for (Intent intent : broadcasts) {
            // Strips the broadcast prefix, so an action such as "...broadcast.TRACK_CHANGED" reads
            // as "TRACK_CHANGED".
            String action = intent.getAction().substring(BROADCAST.length());
            s.append(action);
            if (action.equals("STATE_CHANGED")) {
                AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
                // Gives lines such as "STATE_CHANGED Playing 2 about.mp3": the state, the player
                // type and the uri of the current item.
                s.append(' ').append(intent.getStringExtra(EXTRA + "STATE")).append(' ')
                        .append(intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0)).append(' ').append(item.uri);
            } else if (action.equals("POSITION_CHANGED")) {
                // -1 shows in the line when a POSITION_CHANGED carries no position.
                s.append(' ').append(intent.getIntExtra(EXTRA + "SEEK_POSITION", -1)).append(' ')
                        .append(intent.getStringExtra(EXTRA + "FILE"));
            } else if (action.equals("TRACK_CHANGED")) {
                s.append(' ').append(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            } else if (action.equals("ERROR")) {
                s.append(' ').append(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
            s.append('\n');
        }
        broadcasts.clear();
        return s.toString();
    }

    @Test
    public void playsABundledTrackInTheForeground() {
        Playlist playlist = podcastPlaylist(Playlist.RepeatMode.OFF);
        AudioService service = bind(playlist);

        // Track 1 is a bundled clip with no preparation delay, so it is already playing after the
        // idle(0) in send.
        send(service, "PLAY", 1);

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(1, service.currentTrackIndex);
        // The duration is the 3000 ms registered for the clip in setUp.
        assertEquals(3000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("about.mp3", service.getNowPlayingTitle());
        assertEquals("TRACK_CHANGED 1\nNOW_PLAYING_TEXT_CHANGED\nSTATE_CHANGED Preparing 2 about.mp3\n"
                + "STATE_CHANGED Playing 2 about.mp3\n", received());
        // Playing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        // One second of play yields exactly one POSITION_CHANGED, at 1000 ms.
        idle(1000);
        assertEquals("POSITION_CHANGED 1000 about.mp3\n", received());
    }

    @Test
    public void pausesResumesAndSeeks() {
        AudioService service = bind(podcastPlaylist(Playlist.RepeatMode.OFF));
        send(service, "PLAY", 0);
        received();

        service.seekTo(2000);
        // The seek is applied by the player only once the looper runs.
        idle(0);
        assertEquals(2000, service.getCurrentPosition());
        send(service, "PAUSE", -1);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Five seconds paused leave the position at 2000 and add no broadcasts beyond those
        // checked below.
        idle(5000);
        assertEquals(2000, service.getCurrentPosition());

        // PLAY on the paused track goes on from where it was
        send(service, "PLAY", 0);
        idle(500);
        assertTrue(service.isPlaying());
        // 2000 from the seek plus 500 ms of play.
        assertEquals(2500, service.getCurrentPosition());
        // Each state change is preceded by a POSITION_CHANGED at the paused position of 2000.
        assertEquals("POSITION_CHANGED 2000 welcome.mp3\nSTATE_CHANGED Paused 2 welcome.mp3\n"
                + "POSITION_CHANGED 2000 welcome.mp3\nSTATE_CHANGED Playing 2 welcome.mp3\n", received());
    }

    @Test
    public void stops() {
        AudioService service = bind(podcastPlaylist(Playlist.RepeatMode.OFF));
        send(service, "PLAY", 0);
        received();

        send(service, "STOP", -1);

        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // After STOP the player is released, so there is no position and -1 is returned.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        // STOP also ends the service with stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
        idle(5000);
        assertEquals("STATE_CHANGED Stopped 2 welcome.mp3\n", received());
    }

    @Test
    public void streamsFromTheHostAndMovesToNextAndPrevious() {
        Playlist playlist = podcastPlaylist(Playlist.RepeatMode.OFF);
        AudioService service = bind(playlist);
        String episode1 = host.getBaseUrl() + "/episode1.mp3";
        String episode2 = host.getBaseUrl() + "/episode2.mp3";

        // Track 2 is episode1 on the host, which needs its 200 ms of preparation before it can
        // play.
        send(service, "PLAY", 2);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertTrue(service.isStreaming());
        // a pause while buffering keeps the track from starting once it is ready
        send(service, "PAUSE", -1);
        // After the 200 ms the track is prepared but stays paused, because of the PAUSE sent while
        // buffering.
        idle(200);
        assertTrue(service.isPaused());
        assertTrue(service.isPrepared());
        // PLAY for the same index now starts the prepared track at once, with no second Preparing.
        send(service, "PLAY", 2);
        assertTrue(service.isPlaying());
        assertEquals("TRACK_CHANGED 2\nNOW_PLAYING_TEXT_CHANGED\nSTATE_CHANGED Preparing 2 " + episode1 + "\n"
                + "STATE_CHANGED Paused 2 " + episode1 + "\nSTATE_CHANGED Playing 2 " + episode1 + "\n", received());

        send(service, "NEXT", -1);
        // Each host episode needs its 200 ms of preparation after the move.
        idle(200);
        assertEquals(3, service.currentTrackIndex);
        // The playlist's own current index moves with the service's.
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(episode2, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send(service, "PREVIOUS", -1);
        idle(200);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        assertEquals("TRACK_CHANGED 3\nNOW_PLAYING_TEXT_CHANGED\nSTATE_CHANGED Preparing 2 " + episode2 + "\n"
                + "STATE_CHANGED Playing 2 " + episode2 + "\n"
                + "TRACK_CHANGED 2\nNOW_PLAYING_TEXT_CHANGED\nSTATE_CHANGED Preparing 2 " + episode1 + "\n"
                + "STATE_CHANGED Playing 2 " + episode1 + "\n", received());
    }

    @Test
    public void playsADownloadedEpisodeFromItsFile() throws IOException {
        String episode2 = host.getBaseUrl() + "/episode2.mp3";
        // A cache entry for episode2 marked DOWNLOADED and flagged, with an empty file at its
        // path.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setItemState(episode2, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(episode2, true);
        File file = new File(cache.getFilePath(episode2));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The empty local file is given a 4000 ms length so the shadow player accepts it as media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Registered under "audio_cache.dat" so the service looks up episode2 in this map, and
        // registered as null again at the end.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        AudioService service = bind(podcastPlaylist(Playlist.RepeatMode.OFF));

        send(service, "PLAY", 3);

        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
        // The player was handed the local file path rather than the episode's URL.
        assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer.getDataSource());
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void theEndOfTheListFollowsTheRepeatMode() {
        // OFF: playback stops on the last track
        AudioService service = bind(podcastPlaylist(Playlist.RepeatMode.OFF, "welcome.mp3", "about.mp3"));
        send(service, "PLAY", 1);
        // 3000 ms is the clip's whole length, so this idle reaches the end of the last track.
        idle(3000);
        assertTrue(service.isStopped());
        assertEquals(1, service.currentTrackIndex);

        // ALL_TRACKS: the first track follows the last
        service = bind(podcastPlaylist(Playlist.RepeatMode.ALL_TRACKS, "welcome.mp3", "about.mp3"));
        send(service, "PLAY", 1);
        received();
        // Under ALL_TRACKS, reaching the end of track 1 wraps to track 0 and keeps playing.
        idle(3000);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);
        // Positions 1000 and 2000 come before the change of track; what follows TRACK_CHANGED 0 is
        // not checked.
        assertTrue(received().startsWith("POSITION_CHANGED 1000 about.mp3\nPOSITION_CHANGED 2000 about.mp3\n"
                + "TRACK_CHANGED 0\n"));

        // ONE_TRACK: the track plays again from its start
        service = bind(podcastPlaylist(Playlist.RepeatMode.ONE_TRACK, "welcome.mp3", "about.mp3"));
        send(service, "PLAY", 0);
        // 3000 ms reach the end of the track and 500 more play into its repeat, so the position is
        // 500.
        idle(3500);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(500, service.getCurrentPosition());
    }

    @Test
    public void anUnplayableUriStopsWithAnError() {
        String missing = host.getBaseUrl() + "/missing.mp3";
        // setDataSource on this URL throws, so the track can never be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("404"));
        // The missing URL comes first and welcome.mp3 second, so NEXT below moves to a playable
        // track.
        AudioService service = bind(podcastPlaylist(Playlist.RepeatMode.ALL_TRACKS, missing, "welcome.mp3"));

        send(service, "PLAY", 0);

        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The error comes after the Stopped state, with the failing uri in its message; earlier
        // broadcasts are not checked.
        assertTrue(received().endsWith("STATE_CHANGED Stopped 2 " + missing + "\nERROR Unable to play " + missing + "\n"));

        // the device's player failing while streaming ends the same way
        send(service, "NEXT", -1);
        received();
        // Raises the error callback on the player the service created for welcome.mp3.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle(0);
        assertTrue(service.isStopped());
        assertEquals("STATE_CHANGED Stopped 2 welcome.mp3\nERROR Unable to play welcome.mp3\n", received());
    }

    @Test
    public void playsNothingWithoutAPlaylistOrForAnIndexOutsideIt() {
        // With no playlist, PLAY, NEXT, PREVIOUS and PAUSE send no broadcast and leave the service
        // stopped.
        AudioService service = bind(null);
        send(service, "PLAY", 0);
        send(service, "NEXT", -1);
        send(service, "PREVIOUS", -1);
        send(service, "PAUSE", -1);
        service.setPlaylist(podcastPlaylist(Playlist.RepeatMode.OFF));
        // Index 4 is one past the last of the four tracks.
        send(service, "PLAY", 4);
        assertTrue(service.isStopped());
        // -1 means no track has been chosen.
        assertEquals(-1, service.currentTrackIndex);
        assertEquals("", received());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistWaitsForItToLoad() {
        AudioService service = bind(null);
        // The intent that loads the requested playlist, wrapped in a PendingIntent the service can
        // fire.
        Intent load = new Intent("load", null, app, Podcast23055_PlaylistManager.class);
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", BASE_PATH)
                .putExtra(EXTRA + "TITLE", "Episode")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        // The PLAY names a playlist id and title the service does not yet hold.
        service.onStartCommand(play, 0, 1);
        idle(0);
        // The service fired the load PendingIntent, which shows up as a started service, and did
        // not start playing.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Handing over the loaded playlist lets the waiting PLAY run with its index 1 and its
        // TITLE as the now-playing title.
        AudioService.onPlaylistLoaded(podcastPlaylist(Playlist.RepeatMode.OFF));
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        assertEquals("Episode", service.getNowPlayingTitle());
    }
}
