/*
 * Drives the episode screen against a local podcast host that serves the files under stubs/host.
 * Each test gets its own AudioService and AudioCacheService, registered so that the screen's
 * bindService calls reach them. setUp expands the feed into the playlist the screen reads through
 * Podcast23055_PlaylistManager, and gives ShadowMediaPlayer a duration for each episode URI. drain
 * then runs every service start the app has queued, one after another on the test thread, so each
 * user step can be followed by assertions on both the services and the views. tearDown clears the
 * playlist and cache registrations that outlive a single test.
 */
package com.galrivio.saudshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The episode screen opened as the podcast list opens it, with AudioService and AudioCacheService
 * bound the way Robolectric binds services; the services they start are run in turn, against the
 * podcast host's feed and episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast23055EpisodeTest
{
    /**
     * Prefix of the app's intent actions and extras.
     */
    private static final String P = "com.galrivio.saudshuraim.";
    // the screen's context menu ids
    private static final int STREAM = 14, PLAY = 15, PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19;

    private Application app;
    private podcasthost.PodcastHost host;
    private Playlist playlist;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Created on first use, so every FileDownloader start in a test goes to one instance.
     */
    private FileDownloader downloader;
    private Podcast23055_Episode screen;

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        // The feed is read from this host when the playlist is expanded below, so it must be
        // started first.
        host = new podcasthost.PodcastHost(0, new File("stubs/host"));
        host.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks then run inline on the calling thread, so their results are in place as soon
        // as execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The feed holds Episode 2 (index 0, 2 s by the feed) and Episode 1 (index 1, 1 s); the player
        // finds them 4 s and 2 s long.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast23055", null);
        expander.basePath = "Podcast23055";
        // This exact instance is handed to the playlist manager; tests later use assertSame to
        // tell it apart from other playlists given to the service.
        playlist = expander.expand(new String[] {host.getBaseUrl() + "/feed.xml"}, new String[] {""},
                new String[] {""}, new String[] {"feed"}).build();
        Podcast23055_PlaylistManager.setCurrentPlaylist(playlist);
        // The factor 2 - i gives 4000 ms for index 0 and 2000 ms for index 1. Each duration is
        // keyed by the same Uri that the player will be given.
        for (int i = 0; i < playlist.size(); i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(playlist.getItem(i).uri)),
                    new ShadowMediaPlayer.MediaInfo(2000 * (2 - i), 0));

        // Only create() is run on each service; their start commands come through drain.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // the screen binds with these intents
        bind(new Intent(P + "audio.action.START", null, app, AudioService.class), audio);
        bind(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), cache);
    }

    private void bind(Intent intent, Service service)
    {
        // Registers the live service's binder for this intent, so a bindService with a matching
        // intent connects to these instances.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @After
    public void tearDown()
    {
        host.stop();
        audio.setPlaylist(null);
        Podcast23055_PlaylistManager.setCurrentPlaylist(null);
        // Keeps a cache registered in this test from reaching the next test under the same file
        // name.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Runs the services started so far, and those they start, in order.
     */
    private void drain()
    {
        Intent next;

        // Idling first lets work posted by the last action run, and that work may queue service
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        while ((next = shadowOf(app).getNextStartedService()) != null)
        {
            // getShortClassName gives a leading dot for classes in the app package, for example
            // ".AudioService", which substring(1) removes.
            String name = next.getComponent().getShortClassName().substring(1);

            // Start intents for any component not named here are taken off the queue and ignored.
            if (name.equals("AudioService")) audio.onStartCommand(next, 0, 1);
            if (name.equals("AudioCacheService")) cache.onStartCommand(next, 0, 1);
            if (name.equals("FileDownloader")) downloader().onHandleIntent(next);
            // AudioCacheLoader and AudioCacheSaver get a new instance for every start, and the
            // intent is handled synchronously.
            if (name.equals("AudioCacheLoader")) Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(next);
            if (name.equals("AudioCacheSaver")) Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(next);
            // Idling after each start lets the results it posts to the main thread run before the
            // next queued start is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private FileDownloader downloader()
    {
        if (downloader == null) downloader = Robolectric.setupService(FileDownloader.class);
        return downloader;
    }

    /**
     * Opens the screen the way the podcast list does, on the track at index.
     */
    private Podcast23055_Episode open(int index)
    {
        Intent intent = new Intent(app, Podcast23055_Episode.class).putExtra("TRACK_INDEX", index);

        // setup() takes the activity through create, start and resume; drain then runs the
        // services started by binding and by the screen's own start.
        screen = Robolectric.buildActivity(Podcast23055_Episode.class, intent).setup().get();
        drain();
        return screen;
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        drain();
    }

    private SeekBar seekBar()
    {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    private String uri(int index)
    {
        return playlist.getItem(index).uri;
    }

    /**
     * The context menu as a long press on the buttons builds it: the ids of its entries.
     */
    private List<Integer> contextMenu()
    {
        // The menu is built with the buttons view as its target and no menu info; its ids are
        // collected in order, so the assertions check order as well as content.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        List<Integer> ids = new ArrayList<Integer>();

        screen.onCreateContextMenu(menu, screen.findViewById(R.id.buttons), null);
        for (int i = 0; i < menu.size(); i++)
            ids.add(menu.getItem(i).getItemId());
        return ids;
    }

    private Menu optionsMenu()
    {
        // The PopupMenu only supplies an empty Menu. Running both create and prepare means the
        // visibility set in onPrepareOptionsMenu is what the tests read.
        Menu menu = new PopupMenu(screen, null).getMenu();

        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void showsTheEpisodeOpenedFromTheList()
    {
        open(1);

        assertEquals("Episode 1", text(R.id.title_text));
        // The text is the index plus one, then the playlist size.
        assertEquals("2 of 2", text(R.id.track_text));
        assertEquals("The first episode.", text(R.id.description_text));
        assertTrue(shown(R.id.date_text));
        // Before any playback, the total and the seek bar maximum come from the feed's 1 s length
        // for Episode 1, not from the player's 2 s.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1000, seekBar().getMax());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(shown(R.id.artist_heading));
    }

    @Test
    public void playPauseAndSeekFollowTheService()
    {
        open(0);
        click(R.id.play);

        assertTrue(audio.isPlaying());
        assertSame(playlist, audio.getPlaylist());
        assertEquals(0, audio.currentTrackIndex);
        // The episode is remote and not cached, so playing it streams.
        assertTrue(audio.isStreaming());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Playing", text(R.id.status_text));
        // Once the player is running, its 4000 ms duration replaces the feed's length.
        assertEquals(4000, seekBar().getMax());
        assertEquals("0:04", text(R.id.time_total));

        // After 2.5 s the position updates have passed 2000 ms; the clock shows 0:02 because the
        // seconds are truncated.
        ShadowLooper.idleMainLooper(2500, MILLISECONDS);
        assertTrue(seekBar().getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        // a drag by the user moves the service and is remembered as the episode's position
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 1000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // 1000 ms divided by 1000 is 1 s; the drag also stores 1000 as the cache progress for this
        // URI.
        assertEquals(1, audio.getCurrentPosition() / 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(1000, cache.getProgress(uri(0)));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        assertEquals("Paused", text(R.id.status_text));

        // paused, the current time blinks
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        boolean first = shown(R.id.time_current);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertTrue(first != shown(R.id.time_current));

        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Play after pause resumes at the 1 s position instead of restarting.
        assertEquals(1, audio.getCurrentPosition() / 1000);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void optionsMenuRewindsStopsGoesToCurrentTrackAndOpensPreferences()
    {
        open(0);
        click(R.id.play);
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);

        shadowOf(screen).clickMenuItem(R.id.rewind);
        drain();
        assertEquals(0, audio.getCurrentPosition() / 1000);
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));

        // showing the other episode, the menu offers to go back to the one playing
        screen.onNewIntent(new Intent(app, Podcast23055_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("Episode 1", text(R.id.title_text));
        assertTrue(optionsMenu().findItem(R.id.goto_current_track).isVisible());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Going to the current track shows the service's track again, Episode 2 at index 0, which
        // hides the menu item.
        assertEquals("Episode 2", text(R.id.title_text));
        assertFalse(optionsMenu().findItem(R.id.goto_current_track).isVisible());

        shadowOf(screen).clickMenuItem(R.id.stop);
        drain();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertEquals(0, seekBar().getProgress());

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadModeDownloadsThroughTheCacheThenPlaysTheFile()
    {
        // commit() writes the preference synchronously, so the screen reads DOWNLOAD when it
        // opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(1);
        // a position picked before playing survives the download and is where playing starts
        seekBar().setProgress(500);
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 500, true);
        click(R.id.play);

        // In download mode the first play downloads through the cache instead of playing, so
        // playback is still Stopped afterwards.
        assertTrue(cache.isDownloaded(uri(1)));
        assertEquals(500, cache.getProgress(uri(1)));
        File file = new File(cache.getFilePath(uri(1)));
        assertEquals(new File("stubs/host/episode1.mp3").length(), file.length());
        assertEquals("Downloaded", text(R.id.status_text));
        assertFalse(shown(R.id.download_progress));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

        // The second play gives the player a file path, so that path needs its own registered
        // duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
        assertTrue(audio.getCurrentPosition() >= 500);
        assertEquals("Downloaded", text(R.id.status_text));
    }

    @Test
    public void aDownloadWhileAnotherEpisodePlaysKeepsThisEpisodesPosition()
    {
        open(0);
        click(R.id.play);
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        screen.onNewIntent(new Intent(app, Podcast23055_Episode.class).putExtra("TRACK_INDEX", 1));
        // The position is set on the shown episode while index 0 keeps playing.
        cache.setProgress(uri(1), 500);

        cache.download(uri(1), false);
        drain();
        assertTrue(cache.isDownloaded(uri(1)));
        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals(500, cache.getProgress(uri(1)));
    }

    @Test
    public void contextMenuOffersWhatTheEpisodeStateAllows()
    {
        open(0);
        // remote and not cached: stream, but no play
        assertEquals(List.of(STREAM), contextMenu());

        click(R.id.play);
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        // playing: pause, stop, and rewind once past the start; stream stays, as nothing marks
        // the cache entry as streaming
        assertEquals(List.of(STREAM, PAUSE, STOP, REWIND), contextMenu());

        // Only the id of the built item matters to the screen, so group, order and title are left
        // empty.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(0, PAUSE, 0, ""));
        drain();
        assertTrue(audio.isPaused());
        // paused (the cache entry says so): stop and rewind only
        assertEquals(List.of(STOP, REWIND), contextMenu());

        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(0, STOP, 0, ""));
        drain();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void cachedEpisodeOffersPlayAndDelete()
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(1);
        // In download mode this play only downloads the episode, which leaves a cached file to
        // delete.
        click(R.id.play);
        File file = new File(cache.getFilePath(uri(1)));

        // cached: play and delete, no stream
        assertEquals(List.of(PLAY, DELETE), contextMenu());

        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(0, DELETE, 0, ""));
        // Idling the main looper is enough here, since the delete result is posted to the main
        // thread and no service start needs draining.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri(1)));
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        // after a while the status shows the cache state again (READY reads as nothing)
        ShadowLooper.idleMainLooper(4500, MILLISECONDS);
        // 4.5 s is longer than the status message is held, so the cache state shows again.
        assertEquals("", text(R.id.status_text));
        assertEquals(List.of(STREAM), contextMenu());
    }

    @Test
    public void aFailedDeleteShowsTheCacheServicesError()
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(1);
        click(R.id.play);
        // a folder that is not empty stands where the file was, so deleting it fails
        File file = new File(cache.getFilePath(uri(1)));
        // Both calls are asserted, so the test fails at this point if the non-empty folder could
        // not be set up.
        assertTrue(file.delete() && new File(file, "kept").mkdirs());

        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(0, DELETE, 0, ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.isDownloaded(uri(1)));
        assertEquals("Error: Unable to delete " + file.getPath(), text(R.id.status_text));
    }

    @Test
    public void optionsMenuHidesSharingDownloadsAndGoToOnTheCurrentTrack()
    {
        open(0);
        Menu menu = optionsMenu();

        // Sharing is absent from the menu, not merely hidden.
        assertEquals(null, menu.findItem(R.id.share));
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.cancel_download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
        assertTrue(menu.findItem(R.id.rewind).isVisible());
    }

    @Test
    public void openingLeavesAnotherPlaylistPlaying()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Other", null);
        expander.basePath = "Other";
        // This playlist points at the same episode URI as index 0, with type url.
        Playlist other = expander.expand(new String[] {uri(0)}, new String[] {"Other"}, new String[] {""},
                new String[] {"url"}).build();

        audio.setPlaylist(other);
        // The PLAY action goes straight to the service, naming track 0 through the TRACK_INDEX
        // extra.
        audio.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isPlaying());

        open(1);
        // Opening the screen leaves the service on the other playlist, so the screen shows play
        // rather than pause.
        assertSame(other, audio.getPlaylist());
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // a play on this screen hands the service this playlist
        click(R.id.play);
        assertSame(playlist, audio.getPlaylist());
        // The service now plays index 1, the episode the screen was opened on.
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void followsTheServiceToAnotherTrack()
    {
        open(0);
        click(R.id.play);

        // A NEXT start with id 2 moves the service on; drain lets the screen follow it to the
        // second episode.
        audio.onStartCommand(new Intent(P + "audio.action.NEXT"), 0, 2);
        drain();
        assertEquals("Episode 1", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.pause));
    }
}
