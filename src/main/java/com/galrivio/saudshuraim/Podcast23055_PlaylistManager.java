/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus in the status field and in a private SharedPreferences file. That lets
 * readStatus, isLoading, isExpanding and isBusy report progress from any component without a
 * service instance. A successful load or expand replaces the static currentPlaylist, which is the
 * input for the next expand or save, so those requests must follow a load or a setCurrentPlaylist
 * call. Cancel intents skip the queue: onStartCommand handles them on the main thread by flagging
 * and cancelling the active loader or expander and stopping the service.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist in a background thread.
 *
 */
public class Podcast23055_PlaylistManager extends IntentService {

    /**
     * Action for loading a specific file; extras: file name, max age.
     */
    private static final String ACTION_LOAD = "com.galrivio.saudshuraim.Podcast23055.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME";
    /**
     * Max age in milliseconds. A value of 0 or less turns off the staleness check in loadPlaylist,
     * and a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE = "com.galrivio.saudshuraim.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Action for expanding the current playlist; extras: files, titles, descriptions and track types resource ids, save after expand flag and file name (to save to).
     */
    private static final String ACTION_EXPAND = "com.galrivio.saudshuraim.Podcast23055.PlaylistManager.action.EXPAND";
    /**
     * Resource ids of the four string arrays read in onHandleIntent; each defaults to 0 when its
     * extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.galrivio.saudshuraim.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrivio.saudshuraim.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrivio.saudshuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrivio.saudshuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the file name extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrivio.saudshuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Action for saving the current playlist; extra: file name (to save to).
     */
    private static final String ACTION_SAVE = "com.galrivio.saudshuraim.Podcast23055.PlaylistManager.action.SAVE";

    /**
     * Action for canceling active loading/expanding.
     */
    private static final String ACTION_CANCEL = "com.galrivio.saudshuraim.Podcast23055.PlaylistManager.action.CANCEL";

    /**
     * The status extra returned in broadcasts to enable troubleshooting
     */
    private static final String EXTRA_STATUS = "com.galrivio.saudshuraim.PlaylistManager.extra.STATUS";

    /**
     * The playlist id extra returned in broadcasts
     */
    private static final String EXTRA_PLAYLIST_ID = "com.galrivio.saudshuraim.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The service will send this action to all registered recipients to notify them of a new playlist loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The service will send this action to all registered recipients to notify them that no playlist was loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The service will send this action to all registered recipients to notify them that current playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The service will send this action to all registered recipients to notify them that current playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The service will send this action to all registered recipients that an error has occurred.
     */
    private static final String BROADCAST_ERROR = "com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file holding the last PlaylistStatus name under PREF_STATUS, shared by
     * the service and the static status readers.
     */
    private static final String PREFS_NAME = "com.galrivio.saudshuraim.Podcast23055.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance, which IntentService destroys once its queue is
     * empty; callers read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared, so it stays true for any later request handled by
     * this same instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast23055_PlaylistManager() {
        super("Podcast23055_PlaylistManager");
    }

    /**
     * Builds an intent to start this service to perform action LOAD with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        // Max age 0 turns off the staleness check, so a saved file that loads without error is
        // reported as FRESH.
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast23055_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE, 0L);
        return i;
    }

    /**
     * Handles action LOAD in the provided background thread with the provided parameters.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        storage = new Playlist.PlaylistLoader();
        if (storage == null) return null;
        Playlist playlist = null;

        try {
            long now = System.currentTimeMillis();

            // Loads synchronously on the worker thread; meanwhile the main thread can switch the
            // loader's state to CANCELLED.
            storage.load(this, fileName);

            // A cancelled load leaves status untouched and returns null; onHandleIntent then
            // reports CANCELLED_LOADING.
            if (storage.isCancelled()) return playlist;
            // A failure is ERROR_LOADING, and that value goes out in the NOT_LOADED broadcast.
            if (storage.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: a timestamp 2 hours old with maxAge 86400000 gives age 7200000, within
            // range, so the playlist is used. A timestamp later than now gives a negative age and
            // is also treated as STALE.
            long age = now - storage.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE); // Existing file exists but is stale
                return playlist;
            }

            // Only reached when maxAge is 0 or less or the file's age lies in 0..maxAge.
            playlist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent sets currentPlaylist and sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND); // No file found
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the enum constant
     * named by the stored string.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The common start of every action and broadcast string here, though not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.galrivio.saudshuraim.Podcast23055.PlaylistManager.";
    }

    /**
     * Set the playlist that will be used to broadcast changes.
     * @param playlist Playlist object that was loaded by a previous instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name is rejected with ERROR_SAVING and an error broadcast
     * before storage is touched. On success the status moves from SAVING to SAVED and a SAVED
     * broadcast carries the file name.
     */
    private void savePlaylist(Playlist inPlaylist, String fileName) {
        if (inPlaylist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(inPlaylist);

        if (storage == null) return;

        try {
            storage.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Every status change is also written to preferences, so status readers in other components
     * follow it.
     */
    private void setStatus(PlaylistStatus inStatus) {
        status = inStatus;
        saveStatus(PREF_STATUS, inStatus);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus currentStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, currentStatus.name());
                // commit writes synchronously; every caller of setStatus runs on the worker
                // thread, so the main thread does not wait on it.
                editor.commit();
            }
        }
    }

    /**
     * Sends an error broadcast with the current status and, if given, the file name and playlist id.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING also counts as loading, so a caller waiting on isLoading also waits for an
        // expand.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // Busy covers saving and expanding but not LOADING.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled, but the loader is left alone while status is SAVING, so
        // a save already started is not interrupted.
        if (this.status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel loading
        }

        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so status readers see the
                // request at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A missing or empty name ends with ERROR_LOADING and an ERROR broadcast, not a
                // NOT_LOADED broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                playlist = loadPlaylist(fileName, maxAge);

                // Cancellation wins over any status loadPlaylist stored: a load stopped by a
                // cancel intent reports CANCELLED_LOADING even if the file was read.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                if (playlist == null) {
                    // NOT_LOADED carries whatever status loadPlaylist left, such as NOT_FOUND or
                    // STALE.
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(newIntent);
                } else {
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so that receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    newIntent.putExtra(EXTRA_FILENAME, fileName);
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getCurrentPlaylist();
                String plid = null;
                // Expanding needs a playlist already loaded or set through setCurrentPlaylist.
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                plid = p.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file name is not the empty string and so passes this test;
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel received before this point skips the expansion and reports
                // CANCELLED_EXPANDING with the current id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, p.id);
                    playlist = null;
                } else if (p != null) {
                    Resources r = getResources();
                    if (r == null) {
                        playlist = null;
                    } else {
                        // The expanded playlist keeps the current id and title, and the four
                        // fields below are copied from the current playlist.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);
                        if (expander == null) {
                            playlist = null;
                        } else { // NOTE: Currently expects files, titles, description & track type resources
                            // getStringArray throws Resources.NotFoundException for an id that
                            // names no array, including the default 0, so all four ids must be
                            // supplied.
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            expander.description = p.description;
                            expander.imageUrl = p.imageUrl;
                            expander.author = p.author;
                            expander.link = p.link;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    playlist = null;
                }

                // A cancel during expansion takes priority over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, plid);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives p, the playlist as it was before expansion;
                    // currentPlaylist becomes the expanded one just below.
                    AudioService.onPlaylistExpanded(p);
                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    // Runs after the EXPANDED broadcast and moves status on to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(playlist, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, plid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist holds; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist inPlaylist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(inPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        // The cancel intent still goes to super and is queued; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
