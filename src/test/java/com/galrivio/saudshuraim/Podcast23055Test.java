/*
 * Runs the podcast list activity through AppHost, which supplies the app, the podcast host and
 * both services; host.run() is called after every action, before any results are checked. setUp
 * copies stubs/host into a new temporary folder, so a test can rewrite feed.xml without changing
 * the copied source. It also clears the static playlists and gives ShadowMediaPlayer durations for
 * the two asset clips and the two episode URIs. start opens the activity from its launcher intent.
 * The other helpers read row titles and the toolbar and context menus, and choose selects a
 * context entry by its title.
 */
package com.galrivio.saudshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The podcast list, started from its launcher intent with the services and the podcast host
 * that AppHost runs: the list from the arrays and the feed, refresh, the player buttons, the
 * context and options menus, a tap, and how a list takes over the playing service's state.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast23055Test {
    /**
     * The two asset rows come first, then the feed's items in feed order, so Episode 2 is listed
     * before Episode 1.
     */
    private static final List<String> ROWS = Arrays.asList("Welcome", "About the podcast", "Episode 2", "Episode 1");

    private File feedFolder;
    private AppHost host;
    private ActivityController<Podcast23055> controller;

    @Before
    public void setUp() throws Exception {
        // Clearing both statics keeps a playlist left by an earlier test from being taken over by
        // this list.
        AudioService.playlist = null;
        Podcast23055_PlaylistManager.setCurrentPlaylist(null);
        feedFolder = Files.createTempDirectory("host").toFile();
        for (File file : new File("stubs/host").listFiles()) {
            Files.copy(file.toPath(), new File(feedFolder, file.getName()).toPath());
        }
        host = new AppHost(feedFolder);
        for (String clip : new String[]{"welcome.mp3", "about.mp3"}) {
            // Asset clips are opened under PLAYLIST_BASE_PATH and registered at 3000 ms, then
            // their descriptors are closed.
            AssetFileDescriptor afd = host.app.getAssets().openFd(Podcast23055.PLAYLIST_BASE_PATH + "/" + clip);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(3000, 0));
            afd.close();
        }
        for (String episode : new String[]{"episode1.mp3", "episode2.mp3"}) {
            // Episodes are keyed by their host URI and registered at 4000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(episode)), new ShadowMediaPlayer.MediaInfo(4000, 0));
        }
    }

    @After
    public void tearDown() {
        host.stop();
        AudioCacheService.registerCache(Podcast23055.AUDIO_CACHE_FILENAME, null);
    }

    private String uri(String episode) {
        return host.podcastHost.getBaseUrl() + "/" + episode;
    }

    private Podcast23055 start() throws Exception {
        // setup() takes the activity to resumed; host.run() then carries out the work that
        // starting it set off.
        controller = Robolectric.buildActivity(Podcast23055.class,
                Intent.makeMainActivity(new ComponentName(host.app, Podcast23055.class))).setup();
        host.run();
        return controller.get();
    }

    private static RecyclerView list(Podcast23055 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static List<String> rows(Podcast23055 screen) {
        List<String> titles = new ArrayList<String>();
        // Reads the row views attached to the RecyclerView, in order.
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.add(((TextView) list(screen).getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    private static Menu optionsMenu(Podcast23055 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void click(Podcast23055 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void option(Podcast23055 screen, int id) throws Exception {
        // The assertion requires the menu to report the item as handled.
        assertTrue(optionsMenu(screen).performIdentifierAction(id, 0));
        host.run();
    }

    /**
     * The context menu a long press on the row opens.
     */
    private static Menu contextMenu(Podcast23055 screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row view builds the menu, so the list's own context menu listener fills it.
        list(screen).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private static List<String> entries(Podcast23055 screen, int row) {
        List<String> titles = new ArrayList<String>();
        Menu menu = contextMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(Podcast23055 screen, int row, String entry) throws Exception {
        Menu menu = contextMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(entry)) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                host.run();
                return;
            }
        }
        // An entry that is not offered fails the test, listing the entries that were offered.
        throw new AssertionError(entry + " not in " + entries(screen, row));
    }

    @Test
    public void listsTheArraysWithTheFeedExpandedThenLoadsTheSavedList() throws Exception {
        Podcast23055 screen = start();
        assertEquals("Saud Shuraim Podcast", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(ROWS, rows(screen));

        // stopping saves the expanded list; the next start reads it without the feed
        controller.pause().stop().destroy();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Podcast23055_PlaylistManager.readStatus(screen));
        // With the podcast host stopped, the feed cannot be read, so matching rows on the next
        // start show that the saved list was loaded.
        host.podcastHost.stop();
        assertEquals(ROWS, rows(start()));
    }

    @Test
    public void refreshExpandsTheFeedAgainWhileTheItemSpins() throws Exception {
        Podcast23055 screen = start();
        Path feed = new File(feedFolder, "feed.xml").toPath();
        String text = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
        // The new item is inserted before the first existing item, so it is listed first among the
        // episodes; its enclosure names episode2.mp3, which already has a registered duration.
        int first = text.indexOf("<item>");
        Files.write(feed, (text.substring(0, first) + "<item><title>Episode 3</title><enclosure url=\"${base}/episode2.mp3\""
                + " type=\"audio/mpeg\"/></item>" + text.substring(first)).getBytes(StandardCharsets.UTF_8));

        MenuItem refresh = optionsMenu(screen).findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The refresh icon animates while the expansion runs and stops once host.run() has
        // finished it.
        assertTrue(((AnimationDrawable) refresh.getIcon()).isRunning());
        host.run();
        assertFalse(((AnimationDrawable) refresh.getIcon()).isRunning());
        assertEquals(Arrays.asList("Welcome", "About the podcast", "Episode 3", "Episode 2", "Episode 1"), rows(screen));
    }

    @Test
    public void playerButtonsDriveTheAudioService() throws Exception {
        Podcast23055 screen = start();
        AudioService service = host.audioService;

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Welcome", service.getCurrentItem().title);
        click(screen, R.id.next);
        assertEquals("About the podcast", service.getCurrentItem().title);
        // The row of the current track is shown as activated.
        assertTrue(list(screen).getChildAt(1).isActivated());
        click(screen, R.id.prev);
        assertEquals("Welcome", service.getCurrentItem().title);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        click(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void contextMenuEntriesFollowTheCacheAndPlayState() throws Exception {
        Podcast23055 screen = start();
        AudioCacheService cache = host.audioCacheService;
        String episode2 = uri("episode2.mp3");

        // Row 0 is an asset clip, so it offers Play instead of Stream.
        assertEquals(Arrays.asList("Play"), entries(screen, 0));
        // a remote episode streams; the download entries are switched off
        assertEquals(Arrays.asList("Stream"), entries(screen, 2));

        click(screen, R.id.play);
        assertEquals(Arrays.asList("Pause", "Stop"), entries(screen, 0));
        // Only the playing row offers Pause and Stop; the other asset row still offers Play.
        assertEquals(Arrays.asList("Play"), entries(screen, 1));

        cache.setItemState(episode2, CacheItem.CacheState.DOWNLOADING);
        // While the episode downloads, the only entry offered is to cancel the download.
        assertEquals(Arrays.asList("Cancel download"), entries(screen, 2));
        cache.setItemState(episode2, CacheItem.CacheState.NONE);
        cache.setProgress(episode2, 2000);
        // A saved position adds Rewind.
        assertEquals(Arrays.asList("Stream", "Rewind"), entries(screen, 2));
        cache.setItemFlag(episode2, true);
        // With the item flag set, the row offers what a downloaded episode offers: Play instead of
        // Stream, plus Delete download.
        assertEquals(Arrays.asList("Play", "Rewind", "Delete download"), entries(screen, 2));
    }

    @Test
    public void contextMenuEntriesDriveTheServices() throws Exception {
        Podcast23055 screen = start();
        AudioService service = host.audioService;
        AudioCacheService cache = host.audioCacheService;

        // Row 3 is Episode 1.
        choose(screen, 3, "Stream");
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Episode 1", service.getCurrentItem().title);
        choose(screen, 3, "Pause");
        assertTrue(service.isPaused());
        choose(screen, 3, "Stop");
        assertTrue(service.isStopped());

        String episode2 = uri("episode2.mp3");
        cache.setProgress(episode2, 2000);
        choose(screen, 2, "Rewind");
        assertEquals(0, cache.getProgress(episode2));

        File download = new File(cache.getFilePath(episode2));
        // The parent folders are created first, since the cache folder may not exist yet; the
        // one-byte file plus the item flag makes the delete entry appear.
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), new byte[]{1});
        cache.setItemFlag(episode2, true);
        choose(screen, 2, "Delete download");
        assertFalse(download.exists());
        assertFalse(cache.isDownloaded(episode2));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedEpisodeStaysDownloadedWhenTheListOpensAgain() throws Exception {
        start();
        AudioCacheService cache = host.audioCacheService;
        String episode2 = uri("episode2.mp3");
        // The download runs through the cache, and host.run() lets it finish before the file is
        // checked.
        cache.download(episode2, false);
        host.run();
        assertTrue(new File(cache.getFilePath(episode2)).exists());

        // back on the list, the services bound again sync the cache with the files on disk
        controller.pause().stop();
        host.run();
        Podcast23055 screen = controller.restart().resume().get();
        host.run();
        assertTrue(cache.isDownloaded(episode2));
        assertEquals(Arrays.asList("Play", "Delete download"), entries(screen, 2));
    }

    @Test
    public void optionsMenuSetsRepeatStopsGoesToTheTrackAndOpensPreferences() throws Exception {
        Podcast23055 screen = start();
        // Next moves the selection to index 1 while stopped, so play starts About the podcast.
        click(screen, R.id.next);
        click(screen, R.id.play);
        assertTrue(optionsMenu(screen).findItem(R.id.goto_current_track).isVisible());

        option(screen, R.id.repeat_mode_all);
        // The repeat mode is set on the playlist the service holds.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        option(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);

        option(screen, R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast23055_Episode.class.getName(), episode.getComponent().getClassName());
        // The episode screen is opened on the service's current index, 1.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        option(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
        option(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOnARowOpensTheEpisodeScreen() throws Exception {
        Podcast23055 screen = start();
        list(screen).getChildAt(2).performClick();
        host.run();

        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast23055_Episode.class.getName(), episode.getComponent().getClassName());
        // The index in the intent matches the row tapped, and row 2 is Episode 2 in the current
        // playlist.
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 2", Podcast23055_PlaylistManager.getCurrentPlaylist().getItem(2).title);
    }

    @Test
    public void aNewListTakesOverThePlayingTrackOfItsOwnPlaylistOnly() throws Exception {
        Podcast23055 screen = start();
        choose(screen, 3, "Stream");
        // The service keeps streaming Episode 1 after the list is destroyed and saved.
        controller.pause().stop().destroy();
        host.run();

        // the loaded list is a new instance: it marks the track the service plays and takes its state
        screen = start();
        Playlist playing = host.audioService.getPlaylist();
        assertTrue(list(screen).getChildAt(3).isActivated());
        // The service's playlist is at index 3, the row shown as activated, and is in the Playing
        // state.
        assertEquals(3, playing.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playing.playbackState);
        assertEquals(ROWS, rows(screen));
        controller.pause().stop().destroy();
        host.run();

        // a service playing another playlist keeps it
        Playlist other = new Playlist.PlaylistExpander("other", "Other")
                .expand(new String[]{"welcome.mp3"}, new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build();
        // This playlist is one the list did not build, built from a single asset.
        host.audioService.setPlaylist(other);
        screen = start();
        assertSame(other, host.audioService.getPlaylist());
        assertEquals(ROWS, rows(screen));
    }
}
