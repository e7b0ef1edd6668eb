/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist file and rejects it when it
 * is older than a maximum age. An expand builds a larger playlist from string-array resources on
 * top of the current one and can then save it, while a save writes the current playlist to a file.
 * The last loaded or expanded playlist lives in a static field shared with callers, and each
 * status change is stored in private shared preferences so the static helpers can query progress.
 * Cancel requests are acted on in onStartCommand, before the queue reaches them.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588159070_c73a7b2e07_PlaylistManager extends IntentService {

	/**
	 * All action and broadcast names are built from SHARED_PREFS plus a dot, the same string that
	 * names the preference file; the extra keys use a separate fixed prefix.
	 */
	protected static final String PACKAGE = "com.galrivio.saudshuraim.Audioplayer_1588159070_c73a7b2e07";
	protected static final String SHARED_PREFS = PACKAGE + ".PlaylistManager";
	public static String getPrefix() { return SHARED_PREFS + "."; }
	protected static final String 
		ACTION_CANCEL = getPrefix() + "action.CANCEL",
        ACTION_LOAD = getPrefix() + "action.LOAD",
        ACTION_EXPAND = getPrefix() + "action.EXPAND",
        ACTION_SAVE = getPrefix() + "action.SAVE",
		BROADCAST_ERROR = getPrefix() + "broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
		EXTRA_FILENAME = "com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME",        
        EXTRA_PLAYLIST_ID = "com.galrivio.saudshuraim.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_MAX_AGE_MILLISECS = "com.galrivio.saudshuraim.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = "com.galrivio.saudshuraim.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.galrivio.saudshuraim.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.galrivio.saudshuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.galrivio.saudshuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.galrivio.saudshuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = "com.galrivio.saudshuraim.PlaylistManager.extra.STATUS",
        PREF_STATUS = "STATUS";
		
	/**
	 * Sets a max age of zero, which loadPlaylist treats as never stale, so the file is accepted
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Audioplayer_1588159070_c73a7b2e07_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ((long) 0));
		return intent;
	}

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are touched from both the worker thread and the main thread (onStartCommand,
     * onDestroy), hence volatile; savePlaylist also reuses loader for its write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never reset, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used in broadcasts; readStatus sees the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Static so it outlives the service between requests; load and expand replace it on success,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;    
    
    public Audioplayer_1588159070_c73a7b2e07_PlaylistManager() {
        super("Audioplayer_1588159070_c73a7b2e07_PlaylistManager");
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
    
	/**
	 * Expanding counts as loading here, and also as saving below, since an expand request may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus result = readStatus(contextWrapper);
    	return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}
    
	static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus result = readStatus(contextWrapper);
    	return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}
	
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /**
     * Falls back to UNKNOWN when no status has been stored; a stored value is parsed with valueOf,
     * so it must be the name of a PlaylistStatus constant, as putStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences (SHARED_PREFS, MODE_PRIVATE);
	    if (sharedPrefs != null) {
	    	if (sharedPrefs.contains(PREF_STATUS)) {
	    		result = PlaylistStatus.valueOf(
	    			sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
		return result;
    }    
    
    @Override
    public void onCreate() {
    	super.onCreate();    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Only cancel a load (but not a save)
    	// if it is in progress
    	if (status != PlaylistStatus.SAVING) {
            // The loader is marked cancelled by setting its state directly, the same way
            // onStartCommand does.
            if (loader != null) {
            	if (loader.isPending() || loader.isRunning()) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            }
    	}
    	// Cancel an expansion in progress
        if (expander != null) {
        	if (expander.isPending() || expander.isRunning())
        		expander.cancel();
        }
    	
    	// Destroy
    	super.onDestroy();
    }
    
    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh; every other
     * outcome returns null and leaves the reason in status for the caller's not-loaded broadcast,
     * except a cancelled load, which leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		long timeBeforeLoad = System.currentTimeMillis();
            	loader.load(this, filename);
            	if (loader.isCancelled()
            			|| loader.hasFailed()) {
            		// Did not load; a file that is no playlist fails without an exception
            		if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            	} else {
                    // Example: clock 10,000 before loading, file timestamp 4,000 and max age 5,000
                    // give an age of 6,000, so STALE; a timestamp later than the clock makes the
                    // age negative and is also STALE.
                    long playlistAge = timeBeforeLoad - loader.timestamp;
                    // A max age of zero or less never makes a playlist stale
                    if (maxAgeMillisecs > 0
                    		&& (playlistAge < 0
                    		|| playlistAge > maxAgeMillisecs)) {
        				setStatus(PlaylistStatus.STALE);
                    } else {
                    	result = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);	
        				// The audio service is told before onHandleIntent publishes the playlist
        				// as current and sends the loaded broadcast.
        				AudioService.onPlaylistLoaded(result);
                    }
            	}    			
        	} catch (FileNotFoundException e) {
    			// A missing file gets its own status, unlike other read errors.
    			setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);    				
        	}
        }
		return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the default max age is 60*60*1000*24 = 86,400,000 ms, one day;
			// createLoadIntent sets it to zero instead.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					60 * 60 * 1000 /* 1 hr */ * 24 /* 1 day */);
            if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);           	
            	return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Check if loading has been cancelled
            if (cancelled || (loader != null && loader.isCancelled())
            		|| (expander != null && expander.isCancelled()) ) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            } else {
            	// Here status holds the reason, such as STALE, NOT_FOUND or ERROR_LOADING as set
            	// in loadPlaylist.
            	if (playlist == null) {
            		// Couldn't get a playlist
                	Intent notLoadedIntent = new Intent();
                	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(notLoadedIntent);
            	} else {
            		if (playlist != null) {
                    	Intent loadedIntent = new Intent();
                    	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The playlist becomes current before the broadcast, so receivers calling
                    	// getCurrentPlaylist see it.
                    	currentPlaylist = playlist;
                    	loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	broadcastManager.sendBroadcast(loadedIntent);
            		}
            	}            	
            }
        } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
        	// Expansion builds on the playlist left by an earlier load or expand; without one the
        	// request fails at once.
        	Playlist source = currentPlaylist;
            if (source == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
        	Playlist expanded = null;
	        String source_id = source.id,
	        	expanded_id = source_id;
	        // Any resource id missing from the intent reads as 0.
	        int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
	        	titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
	        	descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
	        	track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        boolean saveAfterExpanding = false;
	        // An empty filename turns saving off; a null filename still reads the flag, and
	        // savePlaylist then rejects it with ERROR_SAVING.
	        if (!"".equals(filename)) {
		        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        }
            if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, source.id);
            } else if (source != null) {
            	Resources resources = this.getResources();
            	if (resources != null) {
                	// The expander starts from the source's id and title and copies its other
                	// descriptive fields before expanding with the four resource arrays.
                	expander = new Playlist.PlaylistExpander(source.id, source.title);
                	if (expander != null) {
                    	String[] files = resources.getStringArray(files_res_id),
                    		titles = resources.getStringArray(titles_res_id),
                    		descriptions = resources.getStringArray(descriptions_res_id),
                    		track_types = resources.getStringArray(track_types_res_id);
                    	expander.description = source.description;
                    	expander.imageUrl = source.imageUrl;
                    	expander.author = source.author;
                    	expander.basePath = source.basePath;
                    	expanded = expander.expand(files, titles, descriptions, track_types).build();
                	}
            	}
        	}
            // A cancel arriving during expansion wins over its result; the error carries the
            // source id, since expanded_id was never changed from it.
            if (expander != null && expander.isCancelled()) {
            	// Expansion has been cancelled
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, expanded_id);
            	return;
            }        	
            if (expanded != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	// The audio service is passed the source playlist, not the expanded one.
            	AudioService.onPlaylistExpanded(source);
            	if (expanded != null) {
                	Intent expandedIntent = new Intent();
                	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	currentPlaylist = expanded;
                	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                	broadcastManager.sendBroadcast(expandedIntent);            		
            	}
            	// The save runs on this same worker thread, so status moves from EXPANDED to
            	// SAVING and then to SAVED or ERROR_SAVING, with its own broadcast.
            	if (saveAfterExpanding) {
                	savePlaylist(expanded, filename);
            	}
            } else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, expanded_id);
        	}
            return;
        } else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or a null or empty filename ends
            // in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        	// Handled in onStartCommand
        }
    }
    
    /**
     * The status extra carries the most recent setStatus value, which tells receivers which step
     * failed; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);    	
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);                    	
    	broadcastManager.sendBroadcast(errorIntent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent savedIntent = new Intent();
    	savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	savedIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(savedIntent);
	}
    
    /**
     * Keeps the field used for broadcasts and the preference read by readStatus in step.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(PREF_STATUS, status);
    }
    
    private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences (SHARED_PREFS, MODE_PRIVATE);
	    if (sharedPrefs != null) {
	    	// commit blocks until written, so the value is visible to readStatus by the time
	    	// setStatus returns.
	    	SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
	    	if (sharedPrefsEditor != null) {
	    		sharedPrefsEditor.putString(key, value.name());
	    		// Write to disk
	    		sharedPrefsEditor.commit();
	    	}
	    }    	
    }
    
    /**
     * Succeeds only with a playlist and a non-empty filename; every other path, including an
     * IOException from the write, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
        		&& filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	// The loader field now wraps the playlist being written, so onDestroy, which skips
        	// loaders while status is SAVING, leaves the write alone, though a cancel request
        	// still marks it cancelled.
        	loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
            	try {
                	loader.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
                	broadcastPlaylistSaved(filename);
            		return;
            	} catch (IOException e) {
        			e.printStackTrace();
            	}
            }
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker is still busy with an earlier request; the cancel intent still goes to super and
    	// later reaches onHandleIntent, which ignores it.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
                if (expander != null)
                	expander.cancel();
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
