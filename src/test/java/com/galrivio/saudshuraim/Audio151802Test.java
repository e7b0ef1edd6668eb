/*
 * Robolectric tests for the Audio151802 screen's track-info dialog. Setup launches the screen
 * through its launcher entry and lets its playlist manager load. Each test then picks the first
 * context-menu entry of a row and reads the dialog or toast that follows. Tags of the bundled
 * track come from ShadowMediaMetadataRetriever, keyed by the asset's DataSource. The live stream's
 * stats come from a PodcastHost serving a status page on the stream URL's port. Because the
 * AsyncTask executor is overridden, lookups finish inside the call, so only the main looper needs
 * idling before results are read.
 */
package com.galrivio.saudshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class Audio151802Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built afresh for every test in startFromLauncher.
     */
    private Audio151802 activity;

    @Before
    public void startFromLauncher() {
        // lookups run as soon as they are started; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the device's retriever knows a bundled file by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        boolean listed = false;
        // setPackage limits the query to this app; the flag becomes true if any resolved entry
        // names Audio151802.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent.setPackage(app.getPackageName()), 0)) {
            listed |= Audio151802.class.getName().equals(info.activityInfo.name);
        }
        assertTrue(listed);
        activity = Robolectric.buildActivity(Audio151802.class, intent.setClass(app, Audio151802.class)).setup().get();

        // the screen asks the manager to load its playlist; without a saved one it asks for an expansion
        Intent service;
        // Each queued start is handed to a new Audio151802_PlaylistManager, then all loopers are
        // idled so its replies and any further starts are processed; the loop ends when nothing is
        // queued.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(Audio151802_PlaylistManager.class, service).create().startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Dialog trackInfo(int index) {
        // index counts attached children, so it must name a row that is laid out.
        View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        // Menu item 0 is taken as the track-info entry; the assert checks that the screen handled
        // it.
        assertTrue(activity.onContextItemSelected(menu.getItem(0)));
        // Idling delivers the lookup's result, so the dialog or toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // This returns the newest dialog of any test step, so after a failed lookup it may be an
        // older dialog or null.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as null, which lets tests assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private DataSource bundledTrack() throws Exception {
        // The asset's start offset is what the transform set in startFromLauncher turns into the
        // source key.
        try (AssetFileDescriptor fd = activity.getAssets().openFd("Audio151802/episode1.mp3")) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    @Test
    public void listsItsTracksAndShowsTheTagsOfABundledTrack() throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Two rows are expected: the bundled track at 0 and the live stream at 1, which is how the
        // other tests use them.
        assertEquals(2, list.getChildCount());
        assertEquals("Recitation", ((TextView) list.getChildAt(0).findViewById(R.id.track_row_title)).getText().toString());

        DataSource source = bundledTrack();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Saud Shuraim");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Recitations");

        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        // The title joins the row title and the file's title tag with a blank line between them.
        assertEquals("Recitation\n\nAl-Fatiha", text(dialog, R.id.title_text));
        assertEquals("Saud Shuraim", text(dialog, R.id.artist_text));
        assertEquals("Recitations", text(dialog, R.id.album_text));
        assertEquals("episode1.mp3", text(dialog, R.id.description_text));
    }

    @Test
    public void showsALiveStreamsStatsOrItsError() throws Exception {
        File root = folder.newFolder();
        // Traced from the assertions: the fields 12, 30, 100, 9 and 128 become listeners, peak,
        // maximum, unique and bitrate, the last field becomes the stream title, and the 1 goes
        // with Server online.
        Files.write(new File(root, "7.html").toPath(),
                "<html><body>12,1,30,100,9,128,Evening recitation</body></html>".getBytes("UTF-8"));
        String stream = app.getResources().getStringArray(R.array.Audio151802_track_files)[1];
        // startHost retries while the stream's fixed port is still held.
        PodcastHost host = AppHost.startHost(new URL(stream).getPort(), root);
        try {
            Dialog dialog = trackInfo(1);
            assertEquals("Live recitation\n\nEvening recitation", text(dialog, R.id.title_text));
            assertEquals("Server online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));

            // a page that is not a status page is an error (-3) that is kept and shown in place of
            // the stats
            Files.write(new File(root, "7.html").toPath(), "<html><body>Offline</body></html>".getBytes("UTF-8"));
            // The second lookup rereads the page; without stats the title also loses its
            // stream-title line.
            dialog = trackInfo(1);
            assertNotNull(activity.streamError);
            assertEquals("Live recitation", text(dialog, R.id.title_text));
            assertEquals(activity.streamError, text(dialog, R.id.shoutcast_text));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aTrackWhoseTagsCannotBeReadShowsTheToast() throws Exception {
        // An exception registered for the asset's source makes the retriever fail, so the lookup
        // reports no info and the screen shows a toast.
        ShadowMediaMetadataRetriever.addException(bundledTrack(), new IllegalArgumentException("not audio"));

        trackInfo(0);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
