/*
 * Runs the audio screen in two flows. On create it registers for the playlist manager's broadcasts
 * and asks for the saved playlist. A not-loaded answer asks for an expansion from the track
 * arrays, and a loaded or expanded answer puts the manager's current playlist into the track list.
 * Choosing track info opens a progress dialog and starts one lookup; the listener and runnable
 * classes then write the info fields, close that dialog and show the result dialog. Those fields,
 * trackInfoView and trackInfoTask are the shared state, and fillTrackInfoView copies the fields
 * into the dialog.
 */
package com.galrivio.saudshuraim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio screen: lists the tracks of its playlist, which Audio151802_PlaylistManager loads from
 * file or else expands from the track arrays. A track's context menu looks up its track info in
 * the background (a live stream's server stats, or a file's tags) and shows it in a dialog.
 */
public class Audio151802 extends Activity implements TrackViewHolder.TrackContextMenuListener {
    /**
     * Asset folder that bundled tracks are opened from, and the base path given to an expanded
     * playlist.
     */
    static final String PLAYLIST_BASE_PATH = "Audio151802";
    /**
     * File the playlist is loaded from and, after expanding, saved to.
     */
    static final String PLAYLIST_FILENAME = "Audio151802_playlist.json";
    /**
     * Resource arrays handed to the manager as extras when it expands the playlist.
     */
    static final int TRACK_FILES_ARRAY_RESID = R.array.Audio151802_track_files;
    static final int TRACK_TITLES_ARRAY_RESID = R.array.Audio151802_track_titles;
    static final int TRACK_DESCRIPTIONS_ARRAY_RESID = R.array.Audio151802_track_descriptions;
    static final int TRACK_TYPES_ARRAY_RESID = R.array.Audio151802_track_types;
    /**
     * Group id that marks this screen's context menu items, so onContextItemSelected can tell them
     * apart from others.
     */
    private static final int CONTEXT_MENU_TYPE_TRACK_INFO = 6;
    /**
     * Ids for showDialog, onCreateDialog and removeDialog: the result dialog and the progress
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Main-thread handler, used to defer the no-tags dialog until the current menu callback has
     * returned.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView trackRecyclerView;
    /**
     * Null until a loaded or expanded broadcast arrives; the context menu code checks for this.
     */
    Playlist playlist;

    /**
     * The running lookup, cleared when its result is shown.
     */
    TrackInfoTask<?> trackInfoTask;
    /**
     * Body of the result dialog, null until onCreateDialog first builds it; the fill and scroll
     * helpers do nothing while it is null.
     */
    private View trackInfoView;

    /**
     * Text shown in the track info dialog.
     */
    String infoTrackTitle;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoUrl;
    /**
     * True from just before the result dialog is shown until it is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Message of the last live stream lookup that failed, shown in place of its stats.
     */
    String streamError;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio151802_main);

        trackRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        trackRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The receiver is in place before the manager is started, so no result is missed.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        // Each action is the manager's prefix plus a fixed suffix; onReceive tells them apart by
        // suffix.
        filter.addAction(Audio151802_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio151802_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audio151802_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // Every category on an intent must also be in the filter, so this lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

        // The answer comes back as one of the three broadcasts registered above.
        startService(Audio151802_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps playlist broadcasts away from a screen being destroyed; a
        // running lookup is cancelled so its result is not shown.
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    private void expandPlaylist() {
        // Explicit component plus action, so the request goes to this screen's manager.
        Intent intent = new Intent(Audio151802_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audio151802_PlaylistManager.class);
        // The manager expands the tracks into its current playlist, so an empty one with this
        // screen's path goes first.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.basePath = Audio151802.PLAYLIST_BASE_PATH;
        Audio151802_PlaylistManager.setCurrentPlaylist(expander.build());

        // The extras name the four track arrays and the file; SAVE_AFTER_EXPANDING asks for the
        // result to be written under PLAYLIST_FILENAME, the same name onCreate loads.
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_ARRAY_RESID);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_ARRAY_RESID);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                TRACK_DESCRIPTIONS_ARRAY_RESID);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_ARRAY_RESID);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void setupTrackList() {
        // The first playlist creates the adapter; later broadcasts hand their playlist to the same
        // adapter.
        if (trackRecyclerView.getAdapter() == null) {
            trackRecyclerView.setAdapter(new TrackListAdapter(this, null, this, playlist, null));
        } else {
            ((TrackListAdapter) trackRecyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // With no playlist, or an index outside it, the menu stays empty and nothing can be
        // chosen.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            menu.setHeaderTitle(playlist.getItem(trackIndex).title);
            // The action travels as the group id and the track index as the item id.
            menu.add(CONTEXT_MENU_TYPE_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The index is checked again because a broadcast can replace the playlist while the menu
        // is open.
        if (item.getGroupId() == CONTEXT_MENU_TYPE_TRACK_INFO && playlist != null
                && playlist.isValidIndex(item.getItemId())) {
            // The progress dialog goes up before the lookup starts, so every result path has a
            // dialog to remove.
            showDialog(DIALOG_GETTING_TRACK_INFO);
            getTrackInfo(playlist.getItem(item.getItemId()));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Starts the lookup for one track: server stats for a live stream, the tags of any other track
     * (a bundled one is opened under the playlist's base path in the assets).
     */
    private void getTrackInfo(AudioItem item) {
        if (item.type.isLiveStream()) {
            // Cleared so a message from an earlier stream lookup is not shown for this one.
            streamError = null;
            LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new StreamStatsListener(this, item));
            trackInfoTask = liveTask;
            liveTask.execute(new String[]{item.uri});
            return;
        }

        // Both tag tasks share these callbacks: tags go to TrackInfoListener, and a failure goes
        // to ShowInfoFailure.
        TagCallbacks callbacks = new TagCallbacks(new TrackInfoListener(this, item), new ShowInfoFailure(this));
        if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
            trackInfoTask = assetTask;
            try {
                // Example: base path Audio151802 and uri intro.mp3 open the asset
                // Audio151802/intro.mp3.
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(playlist.basePath + "/" + item.uri)});
            } catch (IOException e) {
                // A bundled file that cannot be opened shows the dialog without tags.
                e.printStackTrace();
                handler.post(new ShowInfoWithoutTags(this, item));
            }
        } else {
            // A track that is neither live nor bundled is read from its uri over the network.
            NetworkTrackInfoTask networkTask = new NetworkTrackInfoTask(callbacks);
            trackInfoTask = networkTask;
            networkTask.execute(new String[]{item.uri});
        }
    }

    /**
     * Hands the tags that a TrackInfoTask read to a TrackInfoCallback; a lookup that failed runs
     * the failure runnable instead.
     */
    private static final class TagCallbacks implements TrackInfoTask.Callbacks {
        private final TrackInfoCallback callback;
        private final Runnable failure;

        TagCallbacks(TrackInfoCallback callback, Runnable failure) {
            this.callback = callback;
            this.failure = failure;
        }

        @Override
        public void onCallbacksTrackInfoReady(AudioItem tags, StreamStats stats) {
            // Only title, artist and album are copied into the TrackInfo.
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = tags.title;
            trackInfo.artist = tags.artist;
            trackInfo.album = tags.album;
            callback.onTrackInfo(trackInfo);
        }

        @Override
        public void onCallbacksNoTrackInfo(AudioItem tags) {
            // Any tags passed are dropped; the failure runnable closes the progress dialog and
            // shows a toast.
            failure.run();
        }
    }

    /**
     * Forwards stream stats for this item to the outer activity.
     */
    static final class StreamStatsListener implements LiveStreamInfoTask.TrackListener {
        final Audio151802 outer;
        final AudioItem item;

        StreamStatsListener(Audio151802 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onStreamStats(StreamStats streamStats) {
            // Passes on the item this lookup was started for, so the dialog names the right track.
            Audio151802.showStreamStats(this.outer, this.item, streamStats);
        }

        @Override
        public final void onError(String message, int errorStatus) {
            // Only a page that is not a status page, or a failed connection, records the message.
            // Every other error status is ignored.
            if (errorStatus == LiveStreamInfoTask.ERROR_NOT_A_STATUS_PAGE
                    || errorStatus == LiveStreamInfoTask.ERROR_CONNECTION) {
                // The message appears only if showStreamStats later gets empty stats, which then
                // shows it in place of the stats text.
                this.outer.streamError = message;
            }
        }
    }

    /**
     * Fills the track info fields from the lookup and shows the info dialog after closing the
     * getting-info dialog.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio151802 outer;
        final AudioItem item;

        TrackInfoListener(Audio151802 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is closed and the task dropped before any field changes.
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio151802.clearTrackInfoTask(this.outer);
            this.outer.infoTrackTitle = this.item.title;
            // A null result still shows the dialog, with blank tag fields and only the item's title
            // and url.
            if (trackInfo != null) {
                this.outer.infoTitle = trackInfo.title;
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
            } else {
                this.outer.infoTitle = "";
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
            }
            // Tag lookups carry no comment, so that row is hidden.
            this.outer.infoComment = "";
            this.outer.infoUrl = this.item.uri;
            // Filling before showDialog matters once the dialog exists, since later showDialog
            // calls reuse it without going through onCreateDialog.
            Audio151802.fillTrackInfoView(this.outer);
            // Set before showDialog so the flag is already true when the dialog is shown.
            this.outer.showingTrackInfo = true;
            Audio151802.scrollTrackInfoToTop(this.outer);
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the info dialog with only the item's title and url, all tag fields left blank.
     */
    static final class ShowInfoWithoutTags implements Runnable {
        final Audio151802 outer;
        final AudioItem item;

        ShowInfoWithoutTags(Audio151802 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same sequence as TrackInfoListener with a null result, run later through the
            // handler.
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio151802.clearTrackInfoTask(this.outer);
            Audio151802.scrollTrackInfoToTop(this.outer);
            this.outer.infoTrackTitle = this.item.title;
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoComment = "";
            this.outer.infoUrl = this.item.uri;
            Audio151802.fillTrackInfoView(this.outer);
            this.outer.showingTrackInfo = true;
            // The getting-info dialog was removed at the start of run, and the fields are set before
            // the info dialog is shown.
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the getting-info dialog and shows a long toast when track info cannot be fetched.
     */
    static final class ShowInfoFailure implements Runnable {
        final Audio151802 outer;

        ShowInfoFailure(Audio151802 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // No result dialog follows; the toast is all the user sees.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs only the first time an id is shown after creation or after
        // removeDialog. The progress dialog is removed after each lookup and so is built again.
        // The result dialog is never removed here, so it is built once and refilled.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so later results can be written into it through
                // fillTrackInfoView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_url);
                // Fills in whatever the fields hold when the dialog is first built.
                fillTrackInfoView(this);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling clears the flag just as OK does.
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, so no result dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                        }
                        // The task is dropped and the dialog removed, so the next lookup gets a
                        // fresh one.
                        clearTrackInfoTask(Audio151802.this);
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows a live stream's server stats in the info dialog. Empty stats (a failed lookup) show
     * the error kept in streamError instead.
     */
    static void showStreamStats(Audio151802 activity, AudioItem item, StreamStats stats) {
        // Same order as the tag listener: close the progress dialog, drop the task, scroll up,
        // then fill and show.
        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        clearTrackInfoTask(activity);
        scrollTrackInfoToTop(activity);
        String separator = System.getProperty("line.separator");
        activity.infoTrackTitle = item.title;
        // The song title is taken even from empty stats.
        activity.infoTitle = stats.getSongTitle();
        activity.infoArtist = "";
        activity.infoAlbum = "";
        // Compared by reference with the object StreamStats.empty() returns.
        if (stats != StreamStats.empty()) {
            // Example: a nonzero server status gives the online line, then the current and unique
            // listeners, peak, maximum and bitrate, each on its own line; a status of 0 starts
            // with the offline line instead.
            activity.infoComment = activity.getString(stats.serverStatus != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + activity.getString(R.string.metadata_current_listeners, stats.currentListeners,
                            stats.uniqueListeners) + separator
                    + activity.getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator
                    + activity.getString(R.string.metadata_max_listeners, stats.maxListeners) + separator
                    + activity.getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            activity.infoComment = activity.streamError;
        }
        activity.infoUrl = item.uri;
        fillTrackInfoView(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Puts the info fields into the info dialog's view once it is built. Rows without text are
     * hidden; the title row shows the track's title, then the title tag or song when there is one.
     */
    static void fillTrackInfoView(Audio151802 activity) {
        View view = activity.trackInfoView;
        if (view == null) {
            return;
        }
        String separator = System.getProperty("line.separator");
        String title = activity.infoTrackTitle;
        // Example: track title Track A and tag title Song B give Track A, two line breaks, then
        // Song B; a null or empty tag title leaves Track A alone.
        if (activity.infoTitle != null && activity.infoTitle.length() > 0) {
            title = title + separator + separator + activity.infoTitle;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(title);
        showInfoRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.infoArtist);
        showInfoRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.infoAlbum);
        // Passed no text, so the year row is always hidden.
        showInfoRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, null);
        // The shoutcast row holds the comment: the stream stats text or its error message.
        showInfoRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.infoComment);
        showInfoRow(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.infoUrl);
    }

    private static void showInfoRow(View view, int headingId, int lineId, int textId, String text) {
        // Example: null or "" hides the heading, the line view and the text; any other text shows
        // all three.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Ends the lookup: its task is dropped.
     */
    static void clearTrackInfoTask(Audio151802 activity) {
        // The task is not cancelled here; the progress dialog's cancel listener cancels it before
        // calling this.
        activity.trackInfoTask = null;
    }

    /**
     * A new result opens at the top of the info dialog.
     */
    static void scrollTrackInfoToTop(Audio151802 activity) {
        if (activity.trackInfoView != null) {
            // The result dialog is reused, so without this a new result would open at the last
            // scroll position.
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The full action is the prefix plus a suffix, so only the suffix is compared; LOADED
            // and EXPANDED both take the else branch.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // No saved playlist: it is built again from the track arrays.
                expandPlaylist();
            } else {
                Playlist currentPlaylist = Audio151802_PlaylistManager.getCurrentPlaylist();
                // With no current playlist the screen keeps what it already shows.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    setupTrackList();
                }
            }
        }
    }
}
