/*
 * Runs the three playlist manager services through the same scenarios, picking one by index 0 to 2
 * through manager, setCurrent and current so one loop covers all three. run builds the service,
 * delivers each intent with a rising start id, idles every looper so the worker's results and
 * broadcasts arrive, then destroys it and returns the broadcasts as "NAME" or "NAME:STATUS".
 * status reads the STATUS key from the shared preferences named after each manager's prefix. setUp
 * clears every manager's current playlist and AudioService.playlist, and registers one receiver
 * for all fifteen broadcast actions.
 */
package com.galrivio.saudshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * The three playlist managers, each started by intent: LOAD, EXPAND, SAVE and CANCEL with their
 * status preference and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra prefix is shared by all three managers, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String E = "com.galrivio.saudshuraim.PlaylistManager.extra.";
    private static final String[] PREFIXES = {"com.galrivio.saudshuraim.Podcast23055.PlaylistManager.",
            "com.galrivio.saudshuraim.Audio151802.PlaylistManager.",
            "com.galrivio.saudshuraim.Audioplayer_1588159070_c73a7b2e07.PlaylistManager."};
    private static final String[] BROADCASTS = {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private PodcastHost host;

    @Before
    public void setUp() {
        // The current playlists are static, so they are cleared before each test.
        for (int m = 0; m < 3; m++) setCurrent(m, null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : PREFIXES) {
            for (String b : BROADCASTS) filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Only the expand tests start a host.
        if (host != null) host.stop();
    }

    private static Class<? extends Service> manager(int m) {
        return m == 0 ? Podcast23055_PlaylistManager.class : m == 1 ? Audio151802_PlaylistManager.class
                : Audioplayer_1588159070_c73a7b2e07_PlaylistManager.class;
    }

    private static void setCurrent(int m, Playlist p) {
        if (m == 0) Podcast23055_PlaylistManager.setCurrentPlaylist(p);
        else if (m == 1) Audio151802_PlaylistManager.setCurrentPlaylist(p);
        else Audioplayer_1588159070_c73a7b2e07_PlaylistManager.setCurrentPlaylist(p);
    }

    private static Playlist current(int m) {
        return m == 0 ? Podcast23055_PlaylistManager.getCurrentPlaylist() : m == 1
                ? Audio151802_PlaylistManager.getCurrentPlaylist() : Audioplayer_1588159070_c73a7b2e07_PlaylistManager.getCurrentPlaylist();
    }

    private Intent intent(int m, String action, String fileName) {
        // The FILENAME extra may be null, as the CANCEL intent sends it.
        return new Intent(PREFIXES[m] + "action." + action, null, app, manager(m)).putExtra(E + "FILENAME", fileName);
    }

    /** Starts the manager with the intents as Android would, runs its worker and delivers its broadcasts. */
    private List<String> run(int m, Intent... intents) {
        received.clear();
        // The first intent only builds the controller; every intent, the first included, is then
        // delivered through startCommand.
        ServiceController<? extends Service> service = Robolectric.buildService(manager(m), intents[0]).create();
        // Start ids run 1, 2, ... as Android would give them.
        for (int i = 0; i < intents.length; i++) service.withIntent(intents[i]).startCommand(0, i + 1);
        // Idling every looper lets the manager's worker finish; the main looper is idled again to
        // deliver what the worker posted back.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        List<String> names = new ArrayList<String>();
        for (Intent i : received) {
            String status = i.getStringExtra(E + "STATUS");
            // length + 10 skips the prefix and "broadcast.", so
            // ".../broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND reads
            // "PLAYLIST_NOT_LOADED:NOT_FOUND".
            names.add(i.getAction().substring(PREFIXES[m].length() + 10) + (status == null ? "" : ":" + status));
        }
        return names;
    }

    private String status(int m) {
        // The preferences are named by the prefix without its final dot, such as
        // "com.galrivio.saudshuraim.Podcast23055.PlaylistManager".
        String prefs = PREFIXES[m].substring(0, PREFIXES[m].length() - 1);
        return app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private static Playlist sample() {
        // Two items, one asset and one url, with titles and descriptions, under the id "sample".
        return new Playlist.PlaylistExpander("sample", "Sample").expand(new String[]{"a.mp3", "https://example.invalid/b.mp3"},
                new String[]{"A", "B"}, new String[]{"first", "second"}, new String[]{"asset", "url"}).build();
    }

    private void saveSample(String fileName, long savedAt) throws Exception {
        new Playlist.PlaylistLoader(sample()).save(app, fileName);
        File file = new File(app.getFilesDir(), fileName);
        // The saved JSON is rewritten with the given savedAt, so a test can set how old the file
        // looks.
        String json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).put("savedAt", savedAt).toString();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
    }

    private void startHost(File root) throws Exception {
        // The port comes from podcast_feed_url, so the feed address the managers fetch reaches
        // this host.
        host = new PodcastHost(Uri.parse(app.getString(R.string.podcast_feed_url)).getPort(), root);
        for (int tries = 1; ; tries++) { // the fixed port may still be held by a host just stopped
            try {
                host.start();
                return;
            } catch (BindException e) {
                // 50 tries 100 ms apart give the port about 5 s to free up before the
                // BindException is rethrown.
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void loadReportsNotFoundThenLoadsTheSavedPlaylist() throws Exception {
        // The podcast manager builds its load intent with buildLoadIntent, the other two with
        // createLoadIntent.
        Intent[] loads = {Podcast23055_PlaylistManager.buildLoadIntent(app, "p.json"),
                Audio151802_PlaylistManager.createLoadIntent(app, "p.json"),
                Audioplayer_1588159070_c73a7b2e07_PlaylistManager.createLoadIntent(app, "p.json")};
        for (int m = 0; m < 3; m++) {
            // Deleting the file first makes the first load report NOT_FOUND.
            new File(app.getFilesDir(), "p.json").delete();
            assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", run(m, loads[m]).toString());
            assertEquals("NOT_FOUND", status(m));

            AudioService.playlist = null;
            saveSample("p.json", 0L); // max age 0: any age is fresh
            assertEquals("[PLAYLIST_LOADED]", run(m, loads[m]).toString());
            assertEquals("sample", received.get(0).getStringExtra(E + "PLAYLIST_ID"));
            assertEquals("FRESH", status(m));
            assertTrue(current(m).isIdenticalTo(sample()));
            // The loaded playlist is also installed as AudioService.playlist, as the same
            // instance.
            assertTrue(AudioService.playlist == current(m));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (int m = 0; m < 3; m++) {
            setCurrent(m, sample());
            assertEquals("[PLAYLIST_SAVED]", run(m, intent(m, "SAVE", "s" + m + ".json")).toString());
            assertEquals("SAVED", status(m));
            // Reading the file back shows the saved playlist matches the sample item for item.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "s" + m + ".json");
            assertTrue(loader.getPlaylist(app).isIdenticalTo(sample()));

            setCurrent(m, null);
            // With no current playlist, SAVE reports ERROR_SAVING.
            assertEquals("[ERROR:ERROR_SAVING]", run(m, intent(m, "SAVE", "s.json")).toString());
        }
    }

    @Test
    public void expandFetchesTheFeedAndSaves() throws Exception {
        startHost(new File("stubs/host"));
        for (int m = 0; m < 3; m++) {
            // A placeholder with only a base path and no items stands as the playlist being
            // expanded.
            Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
            placeholder.basePath = "Podcast23055/list";
            Playlist source = placeholder.build();
            setCurrent(m, source);
            AudioService.playlist = source;
            // SAVE_AFTER_EXPANDING adds PLAYLIST_SAVED after PLAYLIST_EXPANDED; the resource
            // arrays give the bundled tracks that are expanded together with the feed.
            Intent expand = intent(m, "EXPAND", "e.json").putExtra(E + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(E + "FILES_RES_ID", R.array.Podcast23055_track_files)
                    .putExtra(E + "TITLES_RES_ID", R.array.Podcast23055_track_titles)
                    .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Podcast23055_track_descriptions)
                    .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Podcast23055_track_types);

            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(m, expand).toString());
            assertEquals("Podcast23055/list", received.get(0).getStringExtra(E + "PLAYLIST_ID"));
            assertEquals("SAVED", status(m));
            Playlist p = current(m);
            // Title, author, cover and the four items come from the host's feed together with the
            // bundled tracks.
            assertEquals("Loopback Podcast|Loopback Host|" + host.getBaseUrl() + "/cover.png|4",
                    p.title + "|" + p.author + "|" + p.imageUrl + "|" + p.size());
            assertEquals("Welcome", p.getItem(0).title);
            AudioItem episode = p.getItem(2);
            assertEquals("Episode 2|" + host.getBaseUrl() + "/episode2.mp3|2|Tue, 08 Dec 2026 10:00:00 GMT|URL",
                    episode.title + "|" + episode.uri + "|" + episode.duration + "|" + episode.releaseDate + "|" + episode.type);
            // The expanded list still counts as the same playlist as its placeholder source.
            assertTrue(p.isSamePlaylist(source));
            assertNull(AudioService.playlist); // the stopped source was let go
        }
    }

    @Test
    public void expandFailsWhenTheFeedCannotBeFetched() throws Exception {
        // An empty root leaves the host with no feed to serve, so the fetch fails.
        startHost(Files.createTempDirectory("empty").toFile());
        setCurrent(0, sample());
        Intent expand = intent(0, "EXPAND", "").putExtra(E + "FILES_RES_ID", R.array.Podcast23055_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Podcast23055_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Podcast23055_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Podcast23055_track_types);
        assertEquals("[ERROR:ERROR_EXPANDING]", run(0, expand).toString());
        assertEquals("sample", received.get(0).getStringExtra(E + "PLAYLIST_ID"));
        // On failure the current playlist keeps its two sample items.
        assertEquals(2, current(0).size());
    }

    @Test
    public void cancelWinsOverALoadedPlaylist() throws Exception {
        // A savedAt of now makes the file fresh, so only the CANCEL can stop the load.
        saveSample("c.json", System.currentTimeMillis());
        for (int m = 0; m < 3; m++) {
            // The CANCEL arrives in the same run as the LOAD and wins: no playlist is set and the
            // status is CANCELLED_LOADING.
            assertEquals("[ERROR:CANCELLED_LOADING]", run(m, intent(m, "LOAD", "c.json"), intent(m, "CANCEL", null)).toString());
            assertEquals("CANCELLED_LOADING", status(m));
            assertNull(current(m));
        }
    }

    @Test
    public void maxAgeDecidesFreshOrStale() throws Exception {
        // One day in milliseconds.
        long day = 86400000L;
        saveSample("a.json", System.currentTimeMillis() - 2 * day);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", run(0, intent(0, "LOAD", "a.json")).toString()); // default: one day
        // A 3-day MAX_AGE_MILLISECS accepts the file saved 2 days ago.
        assertEquals("[PLAYLIST_LOADED]", run(0, intent(0, "LOAD", "a.json").putExtra(E + "MAX_AGE_MILLISECS", 3 * day)).toString());
        saveSample("a.json", System.currentTimeMillis() + day); // saved "in the future"
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", run(0, intent(0, "LOAD", "a.json")).toString());

        // The file is overwritten with text that is not JSON.
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "a.json"));
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        // a file that is no playlist fails the loader: an error, not a load still running
        for (int m = 0; m < 3; m++) {
            assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", run(m, intent(m, "LOAD", "a.json")).toString());
            assertEquals("ERROR_LOADING", status(m));
        }
    }
}
