/*
 * Loads, expands and saves the shared current playlist on the IntentService worker thread,
 * handling queued intents one at a time and reporting each outcome through local broadcasts.
 * Progress is kept both in the volatile status field and in a private SharedPreferences entry, so
 * static helpers such as getStatus and isExpanding can query it from other components. The static
 * currentPlaylist is replaced after a successful load or expand. EXPAND and SAVE read it, so it
 * has to be set by a load or by setCurrentPlaylist first. Cancellation arrives through
 * onStartCommand on the main thread, and the worker sees it through the cancelled flag and the
 * loader and expander states.
 */
package com.galrivio.saudshuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151802_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and thread; the worker thread and setCurrentPlaylist write it
     * without any lock.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread and read on the worker thread, hence volatile; it is never cleared,
     * so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current job so onStartCommand and onDestroy can cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio151802_PlaylistManager() {
        super("Audio151802_PlaylistManager");
        // Each new instance starts at UNKNOWN, while the persisted value may differ until the
        // first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.galrivio.saudshuraim.Audio151802.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return Audio151802_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when no entry exists. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.galrivio.saudshuraim.Audio151802.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only checks when the age
     * is above 0. A LOAD intent without this extra uses one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.galrivio.saudshuraim.Audio151802.PlaylistManager.action.LOAD", null, context, Audio151802_PlaylistManager.class);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The STATUS extra carries the current status, so callers set the status before broadcasting;
     * the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.saudshuraim.Audio151802.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio151802_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio151802_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio151802_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. On
     * cancel the status is left as the caller set it (LOADING); a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: a file saved 1000 ms ago with maxAgeMillisecs = 86400000 is accepted. A
                // negative age, meaning the save time is ahead of the clock, counts as stale.
                long age = currentTimeMillis - this.loader.timestamp;
                // A positive maximum age rejects saved playlists that are too old
                if (maxAgeMillisecs > 0) {
                    if (age < 0 || age > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // The status becomes FRESH only after the file passed both the cancel/fail check
                // and the age check.
                Playlist playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
     * loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader exists, so onDestroy leaves this loader alone while the
        // save runs.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader in the field, which is the one onStartCommand and onDestroy
        // act on.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.saudshuraim.Audio151802.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the in-memory field and the persisted copy together, so the broadcast extras and
     * getStatus agree.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrivio.saudshuraim.Audio151802.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following broadcast.
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcaster is ready for every send.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless a save is in progress;
        // the expander is cancelled under the same pending-or-running test.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.galrivio.saudshuraim.Audio151802.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is validated, so an empty filename passes
                // through LOADING before ending in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86400000 ms) when the intent has no max-age extra.
                long maxAgeMillisecs = intent.getLongExtra("com.galrivio.saudshuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes priority over the result, so a playlist loaded just before a
                // cancel is still reported as CANCELLED_LOADING; the expander checked here may be
                // left over from an earlier EXPAND in this instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.galrivio.saudshuraim.Audio151802.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.galrivio.saudshuraim.Audio151802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why loading did not happen: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.galrivio.saudshuraim.Audio151802.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // The intent has to supply all four array ids; 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galrivio.saudshuraim.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.galrivio.saudshuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.galrivio.saudshuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME");
                    // A save follows only when the flag is true and the filename is not empty; a
                    // null filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.galrivio.saudshuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expanded = null;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source's id and title, copies its path,
                            // image, extension and track type, then expands the four parallel
                            // arrays and builds a new playlist.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.basePath = source.basePath;
                                this.expander.imageUrl = source.imageUrl;
                                this.expander.fileExtension = source.fileExtension;
                                this.expander.trackType = source.trackType;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // An expander cancelled during expand is reported as CANCELLED_EXPANDING even
                    // if a playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.galrivio.saudshuraim.Audio151802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, as in the load path.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrivio.saudshuraim.Audio151802.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment, which may be null and then
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME"));
            } else {
                "com.galrivio.saudshuraim.Audio151802.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still busy with an
     * earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling is handled here because onHandleIntent runs queued intents one at a time
        if (intent != null && "com.galrivio.saudshuraim.Audio151802.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the service to stop, and the CANCEL intent is still passed to super,
            // so it is queued and reaches onHandleIntent too.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
