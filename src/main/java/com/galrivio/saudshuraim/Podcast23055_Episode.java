/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching
 * through two bound services. onStart fetches the playlist, loads the chosen track, binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * undoes each of those steps. loadTrack fills the episode views, restores the saved seek position
 * and then mirrors the service's playback state, while the receivers keep buttons, status text,
 * seek bar and menu items current as broadcasts arrive. Play, pause, stop and cache commands go to
 * the bound service object when connected and otherwise as intents to the service class. The
 * playlist, trackIndex, the service references and the bind flags are the state every path shares.
 */
package com.galrivio.saudshuraim;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast23055_Episode
        extends AndromoActivity
{
    /**
     * All per-instance state is set here rather than in onCreate, so the two service connections,
     * the blink runnable and the progress runnable exist before onStart first binds. The Handler
     * is created on the thread that constructs the activity, so runnables posted to it run on the
     * thread that owns the views.
     */
    public Podcast23055_Episode()
    {
        // -1 marks the parent position as not yet looked up; onCreate searches the class-name
        // array only while it is still -1.
        parentClassIndex = -1;

        // -1 means no episode is loaded; onCreate, onStart and onNewIntent use it to choose
        // between a saved index and the TRACK_INDEX intent extra, and loadTrack overwrites it only
        // when the index names an existing item.
        trackIndex = -1;
        shareEnabled = false;

        // Starting default only; onStart replaces it with the play mode stored in the podcast
        // preferences, and playItem streams an uncached item only when it equals STREAM.
        playerType = PlayMode.STREAM;

        // Fallback icon tint, kept by applyIconColor when neither the toolbar swatch nor the theme
        // supplies one.
        iconColor = 0xDFFFFFFF;

        handler = new Handler();

        // One instance of each listener is kept so updatePlayPauseButtons can swap them on
        // buttonsView without allocating on every state change.
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();

        // Connector for audio service
        audioServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder service)
            {
                // The binder only carries a reference to the service; if that reference has been
                // cleared the method returns early, leaving audioServiceConnected false and every
                // other field untouched.
                audioService = (AudioService) ((LocalServiceBinder) service).serviceReference.get();

                if (audioService == null)
                    return;

                audioServiceConnected = true;

                // setupSeekBar returns at once without a service, so it is called again here, now
                // that audioService is set, to pick up the live position and duration.
                setupSeekBar();

                // Reconciles this screen's playlist with the one the service holds, in three
                // cases: the service has none, it holds an equal playlist, or it holds a different
                // one.
                if (playlist != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // An empty service simply takes this playlist and is marked as the podcast
                    // player type, which the STATE_CHANGED handler checks before updating this
                    // screen.
                    if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    else if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // For an equal playlist the service's own instance is adopted, so
                        // getCurrentIndex and the playback state read later reflect what the
                        // service is actually doing.
                        playlist = currentPlaylist;
                    }
                    else
                    {
                        // A different playlist is replaced only when it is not Preparing, Playing
                        // or Paused, so opening this episode does not cut off audio that another
                        // list started; playItem installs this playlist when the user actually
                        // plays.
                        if ((currentPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                                (currentPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                                (currentPlaylist.playbackState != AudioService.PlaybackState.Paused))
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                        }
                    }

                    // The goto-current-track item depends on the service and playlist just
                    // settled, so the options menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // When the service sits paused on this track, the time label resumes blinking,
                    // as it would have if the Paused broadcast had arrived while this screen was
                    // open.
                    if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                            (audioService.playbackState == AudioService.PlaybackState.Paused))
                    {

                        AudioItem item = playlist.getCurrentItem();
                        // Index equality alone is not enough, because a different playlist may
                        // have been kept above; comparing the items confirms the paused item is
                        // this episode.
                        if ((item != null) && (item.isSameItem(audioService.getCurrentItem())))
                            startStatusBlink();
                    }
                }
                else
                {
                    // With no playlist of our own, take over the service's playlist only if it is
                    // a podcast playlist owned by this screen. Ownership means the playlist's track
                    // class name equals our class name, or our class name contains ownerName. The
                    // service's current track is then shown.
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if ((currentPlaylist != null) && (currentPlaylist.size() > 0))
                    {
                        if (audioService.getPlayerType() == PODCAST_PLAYER_TYPE)
                        {
                            String activityClassName = getClass().getName();

                            if (activityClassName.equals(currentPlaylist.trackClassName) || activityClassName.contains(currentPlaylist.ownerName))
                            {
                                playlist = currentPlaylist;
                                // loadTrack moves trackIndex and every episode view to the track
                                // the service is on.
                                loadTrack(playlist.getCurrentIndex());

                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName arg0)
            {
                // Clearing the reference makes every null check on audioService skip calls into a
                // service that is gone; playerBindRequested is left as it is.
                audioServiceConnected = false;
                audioService = null;
            }
        };

        // Connector for audio cache service
        audioCacheServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder service)
            {
                audioCacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceReference.get();

                // Bound is recorded even when the reference is null, so onStart will not bind
                // again until onStop resets the flags.
                cacheServiceBound = true;
                if (audioCacheService != null)
                {
                    // The shared cache is loaded first, then this podcast's own file is merged into
                    // it. The same two names are checked by the LOADED branch of
                    // AudioCacheServiceReceiver.
                    audioCacheService.loadCache("audio_cache.dat");
                    audioCacheService.startMergeAndDelete("Podcast23055_cache.dat");

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            updateCacheStatus(item.uri);

                            // The saved position is applied only when the service is not already
                            // on this episode; for the episode being played, the live position
                            // from setupSeekBar and the progress broadcasts takes precedence.
                            boolean isPlaying =
                                    ((audioService != null) &&
                                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                            (audioService.currentTrackIndex == trackIndex));

                            if (!isPlaying)
                                restoreSeekPosition(item.uri);
                        }
                        // Download, cancel and delete visibility depend on the cache state, which
                        // is only known once the cache service is here.
                        updateMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName arg0)
            {
                cacheServiceBound = false;
                audioCacheService = null;
            }
        };

        statusBlinker = new StatusBlinker(new Runnable()
        {
            public void run()
            {
                // statusTextVisible starts false, so the first tick hides the current-time label
                // and each later tick flips it; only the time label blinks, not the status text.
                if (timeCurrentText != null)
                {
                    timeCurrentText.setVisibility(statusTextVisible ? View.VISIBLE : View.INVISIBLE);

                    statusTextVisible = !statusTextVisible;
                }
            }
        });

        // Polls the service once a second while this episode plays. It reschedules itself only
        // while isPlaying is true, so a pause or stop ends the chain without explicit removal, and
        // setupSeekBar posts it again when playback resumes.
        progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
                {
                    // The service may be playing another list or track; only when it is on this
                    // playlist and this index are the bar and time label moved.
                    boolean isPlaying = ((playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (audioService.currentTrackIndex == trackIndex));


                    if (isPlaying)
                    {
                        int seekPosition = audioService.getCurrentPosition();

                        // A zero or negative position is shown as 0:00 instead of being formatted.
                        if (seekPosition > 0)
                        {
                            seekBar.setProgress(seekPosition);
                            setTimeCurrent(TimeFormatter.formatPosition(seekPosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title =  getString(R.string.Podcast23055_activity_title);

        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Reachability of the parent screen is delegated to the checker shared by all instances of
     * this class.
     */
    @Override
    protected boolean isParentReachable()
    {
        final boolean returnValue = parentChecker.isReachable(this, "material");

        return returnValue;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // The activity is finished first, and the inherited back handling still runs afterwards.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids added in onCreateContextMenu; each handled case returns true so the event
     * stops here, and any other id falls through to the inherited handler.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case CONTEXT_PLAY:
            {
                // Play honours the preferred play mode, while the stream entry below forces STREAM
                // regardless of preference.
                playItem(playerType);

                getActivityTitleForAnalytics();
                return true;
            }

            case CONTEXT_STREAM:
            {
                playItem(PlayMode.STREAM);

                getActivityTitleForAnalytics();
                return true;
            }

            case CONTEXT_PAUSE:
            {
                // Pause is sent only when the service is on this playlist and this track, so it
                // never pauses a different episode.
                if (isCurrentlyPlaying())
                    pausePlayback();
                return true;
            }

            case CONTEXT_STOP:
            {
                // Stop goes to the service as a STOP intent, and only when the service holds this
                // playlist.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.galrivio.saudshuraim.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case CONTEXT_REWIND:
            {
                if (isPlaylistActive())
                {
                    // Rewind moves the service to position 0 and also zeroes the stored progress
                    // of the playlist's current item, so a later reopen does not restore the old
                    // position; the seek bar is reset only when that item is the episode on
                    // screen.
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null)
                            {
                                audioCacheService.setProgress(playlistItem.uri, 0);
                            }
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentlyPlaying())
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            }

            case CONTEXT_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // A fresh request code makes each play PendingIntent distinct; Android
                        // treats PendingIntents that differ only in extras as the same one, so
                        // reusing a code could deliver another episode's play request.
                        final int requestCode = RequestCodeGenerator.next();
                        final PendingIntent pendingIntent = Podcast23055.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes as a DOWNLOAD intent carrying the
                            // URI, the autoplay flag and the PendingIntent to run when it
                            // completes.
                            audioCacheService.download(getCurrentFileUri(), false, true, pendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galrivio.saudshuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", getCurrentFileUri());

                            intent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", true);
                            intent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case CONTEXT_DOWNLOAD:
            {
                // Plain download: no PendingIntent and autoplay false, so the file is only cached.
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    Intent intent = new Intent("com.galrivio.saudshuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            }

            case CONTEXT_CANCEL_DOWNLOAD:
            {
                // Cancel needs the bound cache service; there is no intent fallback as there is
                // for download and delete.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;
            }

            case CONTEXT_DELETE:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFileUri());
                }
                else
                {
                    Intent intent = new Intent("com.galrivio.saudshuraim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", getCurrentFileUri());

                    startService(intent);
                }
                return true;
            }
        }
        final boolean returnValue = super.onContextItemSelected(item);

        return returnValue;
    }


    /**
     * The same id can be asked for more than once while a menu is built, so each id is added at
     * most once; all items use group 0 and order 0 and therefore appear in the order added.
     */
    private static void addMenuItemIfAbsent(ContextMenu contextMenu, int itemId, int titleResourceId)
    {
        if (contextMenu.findItem(itemId) == null)
        {
            contextMenu.add(0, itemId, 0, titleResourceId);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast23055_activity_title);

        // The stub is replaced by the episode controls layout; setInflatedId(-1), which is
        // View.NO_ID, keeps the ids defined inside that layout, and the lookups below depend on
        // them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups run after inflation because the buttons live in the inflated controls;
        // each view found also opens the episode context menu on long press.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);

            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // buttonsView gets no click listener here; updatePlayPauseButtons later assigns the play
        // or pause listener matching playback.
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // find this activity's position in the parent class name list
        if (parentClassIndex == -1)
        {
            // Example: with package name com.galrivio.saudshuraim, an array entry "Podcast23055"
            // becomes "com.galrivio.saudshuraim.Podcast23055", equals this name, and its position
            // is stored; with no match parentClassIndex stays -1.
            final String ownClassName = "com.galrivio.saudshuraim.Podcast23055";

            final int [] classNameResourceIds = {R.array.activity_000_classes};

            // The outer loop covers the single array listed above and stops as soon as a match
            // sets parentClassIndex.
            for (int i = 0; i <= 0; i++)
            {
                int currentResourceId = classNameResourceIds[i];
                String [] classNames = getResources().getStringArray(currentResourceId);

                String packagePrefix = getPackageName() + ".";
                int idx = 0;
                for (String currentName : classNames)
                {
                    String fullyQualifiedClassName = packagePrefix + currentName;

                    if (ownClassName.equals(fullyQualifiedClassName))
                    {
                        parentClassIndex = idx;
                        break;
                    }

                    idx++;
                }

                if (parentClassIndex != -1)
                    break;
            }
        }


        // "Track" is the key written by onSaveInstanceState; loadTrack runs here only if a
        // playlist is already present, otherwise onStart loads the restored index after fetching
        // the playlist.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
            {
                loadTrack(trackIndex);
            }
        }

        // Without a restored index, the intent's TRACK_INDEX is used with the playlist manager's
        // current playlist; the local trackIndex shadows the field, which loadTrack sets only when
        // the index names an item.
        if ((playlist != null) && (trackIndex == -1))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23055_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        final LinearLayout contentAdView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdView);

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyIconColor to take the tint from the toolbar theme; onToolbarSwatchReady may
        // later apply a swatch color.
        applyIconColor(-1);
    }

    /**
     * Builds the long-press menu for the shown episode from its cache state and the service's
     * playback state; nothing but the header is added until both the cache service and a playlist
     * are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
    {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        if (contextMenu == null)
            return;

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // A remote episode not yet in the cache gets download, cancel, stream, pause and stop
            // entries as they apply; every other case gets play, pause and stop.
            if ((audioItem != null) && audioItem.isRemote() && (! audioCacheService.isDownloaded(getCurrentFileUri())))
            {
                // add a download option
                if ((downloadEnabled) && canDownload(getCurrentFileUri()))
                {
                    addMenuItemIfAbsent(contextMenu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(contextMenu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                }

                // add a cancel option
                if (isQueuedOrDownloading(getCurrentFileUri()))
                    addMenuItemIfAbsent(contextMenu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                CacheItem.CacheState cacheState = audioCacheService.getItemState(getCurrentFileUri());
                // Streaming is offered only when the item is not already streaming, downloading,
                // downloaded, playing or paused, so the entry never duplicates activity already
                // under way for this URI.
                boolean canStream = (cacheState != CacheItem.CacheState.STREAMING
                        && cacheState != CacheItem.CacheState.DOWNLOADING
                        && cacheState != CacheItem.CacheState.DOWNLOADED
                        && cacheState != CacheItem.CacheState.PLAYING
                        && cacheState != CacheItem.CacheState.PAUSED);

                if (canStream)
                    addMenuItemIfAbsent(contextMenu, CONTEXT_STREAM, R.string.audio_context_menu_stream);

                if (isCurrentlyPlaying() && audioService.isPlaying())
                    addMenuItemIfAbsent(contextMenu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);

                if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(contextMenu, CONTEXT_STOP, R.string.audio_context_menu_stop);
            }
            else
            {
                // With no service, !isCurrentlyPlaying() is already true, so the condition ends
                // before audioService.isPlaying() is called and Play is always added.
                if (audioService == null)
                {
                    if (! isCurrentlyPlaying() || ! audioService.isPlaying())
                        addMenuItemIfAbsent(contextMenu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                }
                else
                {
                    if (! isCurrentlyPlaying() || ! audioService.isPlaying())
                        addMenuItemIfAbsent(contextMenu, CONTEXT_PLAY, R.string.audio_context_menu_play);

                    if (isCurrentlyPlaying() && audioService.isPlaying())
                        addMenuItemIfAbsent(contextMenu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);

                    if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfAbsent(contextMenu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the bar shows a position past 0.
            if (seekBar != null)
            {
                int seekPosition = seekBar.getProgress();

                if (seekPosition > 0)
                    addMenuItemIfAbsent(contextMenu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any downloaded episode, whichever branch ran above.
            if (audioCacheService.isDownloaded(getCurrentFileUri()))
            {
                // add a delete option
                addMenuItemIfAbsent(contextMenu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The four item references are kept so updateMenuItems, updateGotoItem and
     * onPrepareOptionsMenu can toggle visibility later without searching the menu; they stay null
     * until this runs.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final boolean returnValue;
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem =  menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled the share item becomes an always-shown action with the share icon;
        // otherwise it is removed from the menu.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        returnValue = super.onCreateOptionsMenu(inflater, menu, true);

        return returnValue;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout contentAdView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdView);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    /**
     * Reuses this instance for a new episode request: the new intent replaces the stored one, the
     * playlist is replaced only when the manager returns one, and a missing TRACK_INDEX (-1)
     * leaves the shown track unchanged.
     */
    @Override
    public void onNewIntent(final Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            Playlist playlist = Podcast23055_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                this.playlist = playlist;
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }


    /**
     * Offers the same cache and playback actions as the context menu, plus goto, preferences and
     * share.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final boolean returnValue;

        switch (item.getItemId())
        {
            // Same rewind steps as the context-menu entry: service, stored progress, then the bar
            // only if this episode is the one playing.
            case R.id.rewind:
            {
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null)
                            {
                                audioCacheService.setProgress(playlistItem.uri, 0);
                            }
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentlyPlaying())
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                returnValue = true;
                break;
            }

            case R.id.stop:
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.galrivio.saudshuraim.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                returnValue = true;
                break;
            }

            case R.id.download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    Intent intent = new Intent("com.galrivio.saudshuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", false);

                    startService(intent);
                }
                returnValue = true;
                break;
            }

            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());

                returnValue = true;
                break;
            }

            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFileUri());
                }
                else
                {
                    Intent intent = new Intent("com.galrivio.saudshuraim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", getCurrentFileUri());

                    startService(intent);
                }

                returnValue = true;
                break;
            }

            // Jumps the screen to the track the playlist marks as current; a current index of -1,
            // or no playlist, only shows a toast.
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                    {
                        loadTrack(currentTrackIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                returnValue = true;
                break;
            }

            // Returning from the preferences screen runs onStart, which reads the default play
            // mode again.
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                returnValue = true;
                break;
            }

            // Builds the shared text. With a playlist it is the item title, a bracketed list of
            // whichever of artist, album and parsed release date exist, then the item URI; without
            // a playlist it is the activity title. Example: title "Ep 5", artist "A", album "B"
            // and a parsable date give "Ep 5 (A, B, <date>) <uri>"; with only album "B" it is "Ep
            // 5 (B) <uri>".
            case R.id.share:
            {
                String info = "";

                String title = getTitle().toString();
                String text = "";

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        text = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String releaseDate = audioItem.releaseDate;

                        boolean isArtistPresent = ((artist != null) && (artist.length() > 0));
                        boolean isAlbumPresent = ((album != null) && (album.length() > 0));
                        boolean isDatePresent = ((releaseDate != null) && (releaseDate.length() > 0));

                        if (isArtistPresent || isAlbumPresent || isDatePresent)
                        {
                            text += " (";

                            if (isArtistPresent)
                            {
                                text += artist;
                                if (isAlbumPresent)
                                    text += ", " + album;

                                if (isDatePresent)
                                {
                                    Date parsedDate = ReleaseDateParser.parse(releaseDate);
                                    if (parsedDate != null)
                                    {
                                        text += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (isAlbumPresent)
                            {
                                text += album;

                                if (isDatePresent)
                                {
                                    Date parsedDate = ReleaseDateParser.parse(releaseDate);
                                    if (parsedDate != null)
                                    {
                                        text += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            // the date is the only detail
                            if (isDatePresent && ! isArtistPresent && ! isAlbumPresent)
                            {
                                // Only when neither artist nor album exists is the date written
                                // without a leading comma, directly after the opening bracket.
                                Date parsedDate = ReleaseDateParser.parse(releaseDate);
                                if (parsedDate != null)
                                {
                                    text += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            text += ")";
                        }

                        text += " " + audioItem.uri;
                    }

                    info = text;
                }
                else
                {
                    info = title;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                // The detail is wrapped in the listening_to string resource and handed to whatever
                // app the system offers for ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, info));

                startActivity(intent);

                returnValue = true;
                break;
            }


            default:
            {
                returnValue = super.onOptionsItemSelected(item);
                break;
            }
        }
        return returnValue;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Runs each time the menu is shown. Goto is visible only when the service holds this playlist
     * and the playlist's current index is set and differs from the shown one: shown track 2 with
     * current 5 shows it, current 2 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(isPlaylistPlaying && (playlistTrackIndex != -1) &&
                        (playlistTrackIndex != trackIndex));
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download options need downloads enabled, the cache service and a playlist; otherwise all
        // three items are hidden. Here cancel shows for an item that is queued or downloading.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null))
        {
            String itemFile = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);


            boolean allowDownload = (item != null && item.isRemote() && (! audioCacheService.isDownloaded(itemFile)));

            if (downloadItem != null)
            {
                downloadItem.setVisible(allowDownload && canDownload(itemFile));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(allowDownload && isQueuedOrDownloading(itemFile));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored under "Track", the key onCreate reads back after recreation.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Runs on each return to the foreground, so the track is reloaded and both services rebound
     * after every onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist manager's current playlist is used only when none is held yet.
        if (playlist == null)
            playlist = Podcast23055_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            // A known index wins over the intent's TRACK_INDEX, so a track reached through the
            // goto item or a track change stays shown when the screen returns.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                final Intent intent = getIntent();
                if (intent != null)
                {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a play mode changed in the preferences screen applies as soon as
        // this screen is visible again.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind to audio service
        if (! audioServiceConnected && ! playerBindRequested)
        {
            // Set before binding so a second onStart before the connection arrives does not bind
            // twice; onStop clears it only if the connection was made.
            playerBindRequested = true;
            Intent intent = new Intent("com.galrivio.saudshuraim.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.galrivio.saudshuraim.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to audio cache service
        if (! cacheServiceBound && ! cacheBindRequested)
        {
            // The cache service is started as well as bound, so it does not depend on the binding
            // to keep running after onStop unbinds; BIND_IMPORTANT marks it as important to this
            // client.
            cacheBindRequested = true;
            final Intent intent = new Intent("com.galrivio.saudshuraim.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheServiceBound && (audioCacheService != null))
        {
            // When still bound from before, the cache files are loaded and merged again with the
            // same two names the connection callback uses.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Podcast23055_cache.dat");
        }


        // setup broadcast receiver (audioServiceReceiver)
        if (audioServiceReceiver == null)
        {
            // These action strings must match the ones AudioService broadcasts;
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            IntentFilter intentFilter = new IntentFilter("com.galrivio.saudshuraim.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrivio.saudshuraim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrivio.saudshuraim.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrivio.saudshuraim.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrivio.saudshuraim.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // setup broadcast receiver (fileDownloaderReceiver)
        if (fileDownloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galrivio.saudshuraim.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galrivio.saudshuraim.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.galrivio.saudshuraim.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.galrivio.saudshuraim.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // setup broadcast receiver (audioCacheServiceReceiver)
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galrivio.saudshuraim.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Without a connected service this returns early; the connection callback calls it again
        // once audioService is set.
        setupSeekBar();
    }

    /**
     * Reverses onStart: asks the cache service to save, unbinds both services, unregisters all
     * three receivers and drops cached view references.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Runs first, while audioCacheService is still set; after the unbind below the reference
        // is null.
        AudioCacheService.requestSave(this, audioCacheService);

        // unbind from audio service
        if (audioServiceConnected)
        {
            // Unbinding only when connected, and then clearing both flags, lets the next onStart
            // bind again; a bind still pending at this point keeps playerBindRequested set.
            unbindService(audioServiceConnection);

            audioServiceConnected = false;
            playerBindRequested = false;
            audioService = null;
        }

        // unbind from audio cache service
        if (cacheServiceBound)
        {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These two views are looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int iconColor)
    {
        // -1 means no toolbar color, so the panels keep their color; the icon color is applied
        // either way, and -1 there makes applyIconColor read the theme.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyIconColor(iconColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Context-menu item ids; onContextItemSelected switches on them, so each value must be
     * distinct.
     */
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    // player type used by the audio service for podcast playback
    private static final int PODCAST_PLAYER_TYPE = 2;

    /**
     * Last swatch color received, applied to the controls and header panels.
     */
    private int toolbarColor;

    /**
     * Static, so shared by every instance; while false, the download entries stay out of the
     * context menu and hidden in the options menu.
     */
    private static boolean downloadEnabled;

    private static AndromoActivity.ParentAccessChecker parentChecker = new AndromoActivity.ParentAccessChecker();

    /**
     * Both service references are set in the connection callbacks and cleared in
     * onServiceDisconnected and onStop; each use checks for null first.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Set in onCreate; every receiver here is registered and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The connected and bound flags record a completed connection, while the two requested flags
     * record a bind already asked for, so onStart neither binds twice nor skips a needed bind.
     */
    private boolean audioServiceConnected;
    private boolean playerBindRequested;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * Blink phase of the time label, flipped by the StatusBlinker runnable on each tick.
     */
    private boolean statusTextVisible;

    /**
     * Looked up lazily; visible only while a download with a known total is incomplete.
     */
    private ProgressBar downloadProgressBar;

    /**
     * isSamePlaylist comparisons between this and the service's playlist decide whether commands
     * and broadcasts concern this screen.
     */
    private Playlist playlist;

    int parentClassIndex;
    /**
     * Index into playlist of the shown episode, or -1; saved across recreation under "Track".
     */
    private int trackIndex;

    private boolean shareEnabled;

    private PlayMode playerType;

    private TextView statusText;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;

    /**
     * Captured in onCreateOptionsMenu and null until then, so every use checks for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private Runnable progressUpdater;
    /**
     * Used only to post the delayed status restore after a delete.
     */
    private final Handler handler;

    /**
     * Drives the blinking time label while playback is paused.
     */
    private StatusBlinker statusBlinker;

    /**
     * Tint for the play and pause images and the episode text views, set by applyIconColor.
     */
    private int iconColor;

    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;

    /**
     * Created once and reused for every bind and unbind, since unbindService takes the same
     * connection object that was bound.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheServiceConnection;

    /**
     * Reacts to cache-service broadcasts for the shown episode only: each branch compares the URI
     * extra with getCurrentFileUri, and the ERROR and STATUS_CHANGE branches read it from the FILE
     * extra instead of FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galrivio.saudshuraim.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");
                // LOADED concerns cache files rather than an episode, so it is filtered by the two
                // file names loaded in the connection callback and onStart.
                if ((filename != null) && (filename.equals("audio_cache.dat") ||
                        (filename.equals("Podcast23055_cache.dat"))))
                {
                    updateMenuItems();
                }
            }

            else if ("com.galrivio.saudshuraim.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String currentUri = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");
                // The length check keeps a broadcast with an empty URI from matching the value
                // getCurrentFileUri gives when no track is loaded.
                if ((currentUri != null) && (currentUri.length() > 0) && currentUri.equals(getCurrentFileUri()))
                {
                    updateMenuItems();
                }
            }

            else if ("com.galrivio.saudshuraim.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.galrivio.saudshuraim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String currentUri = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");
                if ((currentUri != null) && (currentUri.length() > 0) && currentUri.equals(getCurrentFileUri()))
                {
                    hideDownloadProgress();
                    updateMenuItems();

                    // DOWNLOADED is shown directly for both actions, including ALREADY_IN_CACHE,
                    // without reading the cache state.
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // Persist DOWNLOADED together with the service's current position when a
                    // bound service is on this episode.
                    storeItemState(currentUri, CacheItem.CacheState.DOWNLOADED);
                }
            }

            else if ("com.galrivio.saudshuraim.AudioCache.broadcast.DELETED".equals(action))
            {
                final String currentUri = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");
                if ((currentUri != null) && (currentUri.length() > 0) && currentUri.equals(getCurrentFileUri()))
                {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        // The deleted message stays for 4500 ms, after which the status is
                        // recomputed: PLAYING or PAUSED from the service if bound, else the cache
                        // state. The runnable rechecks both references because onStop may have
                        // cleared them in between.
                        handler.postDelayed(
                            new Runnable()
                            {
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        else if (audioCacheService != null)
                                            showCacheStatus(audioCacheService.getItemState(getCurrentFileUri()));
                                    }
                                    else if (audioCacheService != null)
                                        showCacheStatus(audioCacheService.getItemState(getCurrentFileUri()));

                                    updateMenuItems();
                                }
                            }, 4500
                        );
                    }

                    // The toast is shown even when no handler is available for the delayed
                    // restore.
                    Toast.makeText(Podcast23055_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }

            else if ("com.galrivio.saudshuraim.AudioCache.broadcast.CANCELLED".equals(action))
            {
                final String currentUri = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");
                if ((currentUri != null) && (currentUri.length() > 0) && currentUri.equals(getCurrentFileUri()))
                {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }

            else if ("com.galrivio.saudshuraim.AudioCache.broadcast.ERROR".equals(action))
            {
                final String currentUri = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILE");
                if ((currentUri != null) && (currentUri.length() > 0) && currentUri.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.galrivio.saudshuraim.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }

            else if ("com.galrivio.saudshuraim.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILE");
                if ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileUri()))
                {
                    String statusName = intent.getStringExtra("com.galrivio.saudshuraim.extra.STATUS");
                    if (statusName != null)
                    {
                        // valueOf requires the exact name of a CacheState constant; any other
                        // string throws IllegalArgumentException.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);

                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the audio service's broadcasts: playback state for buttons and status, positions for
     * the seek bar and stored progress, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galrivio.saudshuraim.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.galrivio.saudshuraim.extra.STATE");

                // A missing player type defaults to 0, which never equals PODCAST_PLAYER_TYPE (2),
                // so such a broadcast is treated as coming from another player.
                int sourcePlayerType = intent.getIntExtra("com.galrivio.saudshuraim.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.galrivio.saudshuraim.extra.CURRENT_ITEM");

                // The broadcast concerns this screen only when it comes from the podcast player,
                // this playlist's current index is the shown track, and the broadcast's item is
                // that same item; any other broadcast resets the controls to idle in the else
                // branch.
                boolean isSourcePlayer = ((sourcePlayerType == PODCAST_PLAYER_TYPE) && (playlist != null) &&
                        (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (currentItem.isSameItem(playlist.getCurrentItem())));

                if (isSourcePlayer)
                {
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState status;

                    // Stopped clears the bar and stops blinking; Playing re-reads the bar from the
                    // service, which restarts progressUpdater; Paused blinks and shows PAUSED;
                    // Preparing may show buffering and returns; any other state returns with
                    // nothing changed but the buttons.
                    if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        stopStatusBlink();

                        // A recorded cache state takes precedence, so a downloaded episode still
                        // shows DOWNLOADED after stopping; only without one is STOPPED used, which
                        // showCacheStatus renders as blank text.
                        status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);

                    }
                    else if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        stopStatusBlink();

                        status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        startStatusBlink();

                        status = CacheItem.CacheState.PAUSED;
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing)
                    {
                        stopStatusBlink();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isRemote() &&
                                    ((audioCacheService == null) || (! audioCacheService.isDownloaded(item.uri))))
                            {

                                setStatusText(getString(R.string.buffering));
                            }
                        }
                        // Returning here skips showCacheStatus, so the buffering text is not
                        // overwritten.
                        return;
                    }
                    else
                    {
                        return;
                    }

                    showCacheStatus(status);

                    // Goto visibility is rechecked when playback starts, as the service's current
                    // track may then differ from the shown one.
                    if (playbackState == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                }
                else
                {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                }


            }
            else if ("com.galrivio.saudshuraim.broadcast.POSITION_CHANGED".equals(action))
            {
                final String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILE");
                // isCurrentFile matches the FILE extra against the shown episode's URI, so
                // positions of other episodes are ignored.
                if (isCurrentFile(filename))
                {
                    final int currentPosition = intent.getIntExtra("com.galrivio.saudshuraim.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.formatPosition(currentPosition));

                    }
                    if (audioCacheService != null)
                    {
                        // The position is also stored, so the episode resumes there when reopened.
                        audioCacheService.setProgress(filename, currentPosition);
                    }
                }

            }
            else if ("com.galrivio.saudshuraim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.galrivio.saudshuraim.broadcast.TRACK_CHANGED".equals(action))
            {
                // The screen follows the service to its new track; an equal index is ignored, so
                // the views are not reloaded needlessly.
                int newTrackIndex = intent.getIntExtra("com.galrivio.saudshuraim.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex)
                    loadTrack(newTrackIndex);
            }
            else if ("com.galrivio.saudshuraim.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the service is bound, and this branch applies no
                // file filter.
                if (Podcast23055_Episode.this.audioService != null)
                    showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Follows the file downloader for the shown episode: byte progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.galrivio.saudshuraim.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String currentUri = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");
                if ((currentUri != null) && (currentUri.length() > 0 ) && currentUri.equals(getCurrentFileUri()))
                {
                    long downloadedBytes = intent.getLongExtra("com.galrivio.saudshuraim.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.galrivio.saudshuraim.extra.TOTAL_BYTES", 0);

                    // A known total drives the status text and the progress bar; an unknown or
                    // zero total shows only the downloaded byte count.
                    if (totalBytes > 0)
                    {
                        setStatusText(TimeFormatter.formatByteProgress(context, downloadedBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both counts go through the same conversion so the bar's max and progress
                        // share one scale; the bar hides once progress reaches max, as when 5000
                        // of 5000 bytes are downloaded.
                        final int progressValue = TimeFormatter.toProgressValue(downloadedBytes);
                        final int maxValue = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgressBar == null)
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);

                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(maxValue);
                            downloadProgressBar.setProgress(progressValue);
                            downloadProgressBar.setVisibility((progressValue < maxValue) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusText(TimeFormatter.formatByteCount(context, downloadedBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if ("com.galrivio.saudshuraim.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String currentUri = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");
                if ((currentUri != null) && (currentUri.length() > 0) && currentUri.equals(getCurrentFileUri()))
                {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
            else if ("com.galrivio.saudshuraim.FileDownloader.broadcast.ERROR".equals(action))
            {
                String currentUri = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");
                if ((currentUri != null) && (currentUri.length() > 0) && currentUri.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.galrivio.saudshuraim.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();

                    updateMenuItems();
                }

            }
        }
    }

    final class PlayClickListener
            implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Play goes through playItem with the current preferred mode.
            playItem(playerType);

            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener
            implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Pause only takes effect when the service is on this episode; see pausePlayback.
            pausePlayback();
        }
    }

    /**
     * Resolves the tint, then applies it: play and pause images get it as an SRC_IN color filter,
     * and the five text views take it as text color. -1 means read it from the toolbar theme; when
     * that theme attribute resolves to 0, the previous tint remains.
     */
    private void applyIconColor(int iconColor)
    {
        if (iconColor != -1)
        {
            this.iconColor = iconColor;
        }
        else
        {
            final int id = ThemeAttributeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                this.iconColor = ThemeAttributeUtils.getIconColor(ThemeAttributeUtils.obtainAttributes(this, id));
            }
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.iconColor);

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(this.iconColor);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.iconColor);

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(this.iconColor);

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(this.iconColor);

    }

    /**
     * Returns the cache's state for the file unless the service is missing or reports NONE, in
     * which case fallbackState is returned.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallbackState)
    {
        CacheItem.CacheState state = ((audioCacheService != null) ?
                audioCacheService.getItemState(filename) : CacheItem.CacheState.NONE);

        return (state != CacheItem.CacheState.NONE) ? state : fallbackState;
    }

    /**
     * Lazily finds the bar; onStop nulls the field so it is found again afterwards.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * startService delivers the command intent; a bind is added only if no connection exists yet,
     * and then onServiceConnected calls setupSeekBar; with a connection the bar is refreshed at
     * once.
     */
    private void startAudioService(Intent audioIntent)
    {
        startService(audioIntent);

        if (! audioServiceConnected)
        {
            playerBindRequested = true;
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            setupSeekBar();
    }

    private void showCacheStatus(CacheItem.CacheState status)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
        {
            // STOPPED and READY blank the status line; every other state shows its own label.
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY))
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    // saves the item's cache state, with the current playback position when known
    private void storeItemState(String fromUri, CacheItem.CacheState state)
    {
        if ((fromUri == null) || (audioCacheService == null) || (playlist == null))
            return;

        // With no service, or one on another episode, only the state is stored and the saved
        // position stays untouched.
        final int seekPosition = (audioService != null && fromUri.equals(audioService.getCurrentItem().uri))
                ? audioService.getCurrentPosition() : -1;

        if (seekPosition != -1)
            audioCacheService.setStateAndPosition(fromUri, seekPosition, state);
        else
            audioCacheService.setItemState(fromUri, state);
    }

    /**
     * Starts the shown episode. Local and bundled files play at once; remote episodes that are not
     * live streams play from the cache when downloaded, stream when the mode is STREAM, or are
     * downloaded otherwise. Any other item sends nothing. Each play intent carries TRACK_INDEX and
     * a SEEK_TO taken from the seek bar.
     */
    private void playItem(PlayMode playerType)
    {
        if (playlist == null || ! playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null)
        {
            // The service is given this playlist first, so the TRACK_INDEX sent below refers to
            // it.
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;

            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item == null)
            return;

        boolean isPrepared = item.isLocalFile() || item.isBundled();

        if (isPrepared)
        {
            final Intent audioIntent = new Intent("com.galrivio.saudshuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.galrivio.saudshuraim.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.galrivio.saudshuraim.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

            // Playback starts at the bar's position, which is also stored as the item's progress:
            // a bar at 30000 sends SEEK_TO 30000.
            int seekPosition = getSeekProgress();
            audioIntent.putExtra("com.galrivio.saudshuraim.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, seekPosition);

            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAudioService(audioIntent);
        }
        else if (! item.isLiveStream() && item.isRemote())
        {
            // Every remote path needs the cache service; without it only a toast is shown.
            if (audioCacheService != null)
            {
                boolean isInCache = (audioCacheService.isDownloaded(item.uri));
                if (isInCache)
                {
                    final Intent audioIntent = new Intent("com.galrivio.saudshuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.galrivio.saudshuraim.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.galrivio.saudshuraim.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

                    int seekPosition = getSeekProgress();
                    audioIntent.putExtra("com.galrivio.saudshuraim.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);

                    CacheItem.CacheState status;
                    // A cached item shows STREAMING only if the service is already streaming this
                    // file; otherwise PLAYING.
                    status = ((audioService != null) &&
                            (isCurrentFile(audioService.getCurrentItem().uri)) &&
                            audioService.isStreaming()) ?
                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;


                    showCacheStatus(status);
                    startAudioService(audioIntent);
                }
                else
                {
                    if (playerType == PlayMode.STREAM)
                    {
                        final Intent audioIntent = new Intent("com.galrivio.saudshuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.galrivio.saudshuraim.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.galrivio.saudshuraim.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

                        int seekPosition = getSeekProgress();
                        audioIntent.putExtra("com.galrivio.saudshuraim.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);

                        CacheItem.CacheState status;
                        // The reverse choice: an uncached item shows PLAYING only when the service
                        // is already playing this file from the cache, otherwise STREAMING.
                        status = ((audioService != null) &&
                                (isCurrentFile(audioService.getCurrentItem().uri)) &&
                                audioService.isPlayingCachedFile()) ?
                                CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                                showCacheStatus(status);
                                startAudioService(audioIntent);
                    }
                    else
                    {
                        // The download path runs only when the item is not already queued,
                        // downloading, downloaded or playing, and storage is available.
                        if (canDownload(item.uri))
                        {
                            String itemFile = item.uri;

                            if ((itemFile != null) && (itemFile.length() > 0))
                            {
                                if (DownloadPolicy.isStorageAvailable())
                                {
                                    // The bar's position is stored before the download starts so
                                    // later playback can begin there.
                                    audioCacheService.setProgress(item.uri, getSeekProgress());

                                    // A false return from download produces a toast.
                                    if (! audioCacheService.download(itemFile, true))
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the shared buttons area gets the listener for
     * the action that button offers: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false without the cache service; otherwise true unless the URI is queued,
     * downloading, downloaded or playing, so a STREAMING item can still be downloaded.
     */
    private boolean canDownload(String itemUri)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getItemState(itemUri);

        return (status != CacheItem.CacheState.QUEUED) &&
                (status != CacheItem.CacheState.DOWNLOADING) &&
                (status != CacheItem.CacheState.DOWNLOADED) &&
                (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Shows the episode at index and makes it current. A missing playlist or item leaves
     * everything, trackIndex included, unchanged. Views are filled first, then cache status,
     * download bar, saved seek position and duration, then menu items, and last the service's
     * playback state.
     */
    private void loadTrack(int index)
    {
        if (playlist == null)
            return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null)
            return;

        trackIndex = index;

        String trackTitle = audioItem.title;
        String description = audioItem.description;
        String artistName = null;
        String date;

        if (audioItem.releaseDate != null && audioItem.releaseDate.length() > 0)
        {
            Date parsedDate = ReleaseDateParser.parse(audioItem.releaseDate);
            Date today = new Date();

            // A parsable date becomes a relative span measured from now at minute resolution with
            // abbreviated month and relative wording; an unparsable one is shown as stored.
            if (parsedDate != null)
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            else
                date = audioItem.releaseDate;
        }
        else
            date = "";

        TextView titleTextView = (TextView)findViewById(R.id.title_text);

        if (titleTextView != null)
            titleTextView.setText(trackTitle);

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if ((trackIndex == -1) || (playlist == null))
        {
            if (trackTextView != null)
                trackTextView.setVisibility(View.GONE);
        }
        else
        {
            // Position is 1-based: index 0 in a 12-item playlist gives x_of_y with 1 and 12.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null)
            {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if ((date == null) || (date.length() < 1))
        {
            if (dateTextView != null)
                dateTextView.setVisibility(View.GONE);
        }
        else
        {
            if (dateTextView != null)
            {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        // A null description shows the no_description string.
        if (descriptionTextView != null)
            descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);

        TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        if ((artistName == null) || (artistName.length() < 1))
        {

            if (artistHeadingTextView != null)
                artistHeadingTextView.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }
        else
        {
            if (artistHeadingTextView != null)
                artistHeadingTextView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);

            if (artistTextView != null)
            {
                artistTextView.setText(artistName);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }

        updateCacheStatus(audioItem.uri);

        // The download bar is hidden unless this episode is currently downloading, so a bar left
        // over from another episode disappears.
        CacheItem.CacheState cacheStatus = getCacheStatus(audioItem.uri);
        if (cacheStatus != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        // restoreSeekPosition leaves the bar alone when the stored progress is 0.
        restoreSeekPosition(audioItem.uri);

        // The item's duration is multiplied by 1000 for the bar's max, matching the scale of the
        // positions it shows: a duration of 90 gives a max of 90000. A zero or negative duration
        // leaves the max and the total text unchanged.
        if (audioItem.duration > 0)
        {
            setTimeTotal(TimeFormatter.formatDuration(audioItem.duration));

            if (getSeekBar() != null)
                seekBar.setMax(audioItem.duration * 1000);
        }

        updateGotoItem();
        updateMenuItems();

        // Runs after the views and bar are set up, so the service's state is applied over the
        // restored values.
        syncPlaybackState();

        String title = getActivityTitleForAnalytics();

        String activityName = "Podcast (" + AppHelper.getParentActivityName(this, parentClassIndex) + ")";

    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * True only for DOWNLOADING; queued items do not count, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String filename)
    {
        if (audioCacheService == null)
            return false;

        return (audioCacheService.getItemState(filename) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares only the playlist's current index with the shown track; the service is not
     * consulted.
     */
    private boolean isCurrentTrack()
    {
        final boolean returnValue = ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));

        return returnValue;
    }

    private boolean isQueuedOrDownloading(String filename)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState cacheStatus = audioCacheService.getItemState(filename);

        return (cacheStatus == CacheItem.CacheState.QUEUED) || (cacheStatus == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * The strictest check: the service holds this playlist and its current track index is the
     * shown track.
     */
    private boolean isCurrentlyPlaying()
    {
        boolean returnValue = ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));

        return returnValue;
    }

    /**
     * Null or empty names never match, even when no track is loaded.
     */
    private boolean isCurrentFile(String filename)
    {
        final boolean returnValue = ((filename != null) && (filename.length() > 0) &&
                (filename.equals(getCurrentFileUri())));

        return returnValue;
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String filename)
    {
        final CacheItem.CacheState returnValue;

        if (audioCacheService != null)
            returnValue = audioCacheService.getItemState(filename);
        else
            returnValue = CacheItem.CacheState.NONE;

        return returnValue;
    }

    private void pausePlayback()
    {
        // Nothing happens unless the service is on this playlist and track; the cache records
        // PAUSED before the PAUSE intent is sent.
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex))
        {
            if (audioCacheService != null)
                audioCacheService.setItemState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);

            Intent intent = new Intent("com.galrivio.saudshuraim.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * 0 when the bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekProgress()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusText(String text)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * URI of the shown item, or empty when there is no playlist or no item at trackIndex; the
     * receivers compare broadcast URIs against it.
     */
    private String getCurrentFileUri()
    {
        final String returnValue;

        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                returnValue = audioItem.uri;
            else
                returnValue = "";
        }
        else
        {
            returnValue = "";
        }

        return returnValue;
    }

    /**
     * Does nothing without the cache service, so the status line keeps its previous text.
     */
    private void updateCacheStatus(String fromUri)
    {
        if (audioCacheService == null)
            return;

        showCacheStatus(audioCacheService.getItemState(fromUri));
    }

    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);

        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Only a positive stored progress is applied; 0 leaves the bar and time text as they are.
     */
    private void restoreSeekPosition(String filename)
    {
        if (audioCacheService == null)
            return;

        final int seekPosition = audioCacheService.getProgress(filename);

        if (seekPosition > 0 && getSeekBar() != null)
        {
            seekBar.setProgress(seekPosition);
            setTimeCurrent(TimeFormatter.formatPosition(seekPosition));
        }
    }

    /**
     * Goto becomes visible when a track is shown, the service holds this playlist and the
     * playlist's current index is another track; the menu is rebuilt only when visibility actually
     * changes.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentTrackItem == null)
            return;

        boolean wasVisible = gotoCurrentTrackItem.isVisible();

        boolean visible = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && ! isCurrentTrack());

        if (wasVisible != visible)
        {
            gotoCurrentTrackItem.setVisible(visible);

            supportInvalidateOptionsMenu();
        }
    }

    private void setTimeTotal(String timeString)
    {
        if (timeTotalText == null)
            timeTotalText = (TextView)findViewById(R.id.time_total);

        if (timeTotalText != null)
            timeTotalText.setText(timeString);
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache state and rebuilds the menu
     * once, and only if an item changed. Here cancel shows only while downloading, not while
     * queued.
     */
    private void updateMenuItems()
    {
        boolean wasChanged = false;

        if ((audioCacheService != null) && (playlist != null))
        {
            String itemFile = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);


            boolean allowDownload = (audioItem != null) && audioItem.isRemote() && (! audioCacheService.isDownloaded(itemFile));

            if ((downloadItem != null))
            {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = allowDownload && canDownload(itemFile);

                if (oldVisible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    wasChanged = true;
                }
            }

            if ((cancelDownloadItem != null))
            {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = allowDownload && isDownloading(itemFile);

                if (oldVisible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    wasChanged = true;
                }
            }

            if ((deleteItem != null))
            {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.isDownloaded(getCurrentFileUri());

                if (oldVisible != newVisible)
                {
                    deleteItem.setVisible(newVisible);
                    wasChanged = true;
                }
            }
        }
        else
        {
            if ((downloadItem != null) && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                wasChanged = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                wasChanged = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                wasChanged = true;
            }
        }

        if (wasChanged)
            supportInvalidateOptionsMenu();
    }

    private void setTimeCurrent(String timeString)
    {
        if (timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);

        if (timeCurrentText != null)
            timeCurrentText.setText(timeString);
    }

    /**
     * Applies the service's state to this screen without checking which track it plays; the
     * branches match the STATE_CHANGED handler, including the early return for Preparing that
     * keeps the buffering text.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
            return;

        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        CacheItem.CacheState status;

        if (playbackState == (AudioService.PlaybackState.Playing))
        {
            setupSeekBar();
            stopStatusBlink();

            status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
        }
        else if (playbackState == AudioService.PlaybackState.Paused)
        {
            startStatusBlink();

            status = CacheItem.CacheState.PAUSED;
        }
        else if (playbackState == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            stopStatusBlink();

            status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
        }
        else if (playbackState == AudioService.PlaybackState.Preparing)
        {
            stopStatusBlink();

            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isRemote() &&
                        ((audioCacheService == null) || (! audioCacheService.isDownloaded(item.uri))))
                {

                    setStatusText(getString(R.string.buffering));
                }
            }
            return;
        }
        else
        {
            return;
        }

        showCacheStatus(status);
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        // The time label is reset even when no bar is found.
        setTimeCurrent("0:00");
    }

    /**
     * Re-finds the bar on every call. When the service is prepared on this track, the bar takes
     * the live duration and position and progressUpdater is posted if playing; otherwise it shows
     * the stored progress of the shown item. The change listener and the play/pause buttons are
     * set each time.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if ((seekBar == null) || (audioService == null))
            return;

        boolean isPlaylistPlaying = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
        boolean isCurrentTrackPlaying = (isPlaylistPlaying && (audioService.currentTrackIndex == trackIndex));

        if (audioService.isPrepared() && isCurrentTrackPlaying)
        {
            seekBar.setMax(audioService.getDuration());
            final int seekPosition = audioService.getCurrentPosition();

            if (seekPosition > 0)
            {
                seekBar.setProgress(seekPosition);
                setTimeCurrent(TimeFormatter.formatPosition(seekPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setTimeCurrent("0:00");
            }

            int duration = audioService.getDuration();
            setTimeTotal((duration > 0) ? TimeFormatter.formatPosition(duration) : "0:00");

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            AudioItem currentItem = null;

            if (playlist != null)
                currentItem = playlist.getItem(trackIndex);

            if ((audioCacheService != null) && (currentItem != null))
            {
                int seekPosition = audioCacheService.getProgress(currentItem.uri);

                if (seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.formatPosition(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
            }
            else
            {
                // Without the cache service or an item the bar resets, but the time label keeps
                // its text.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener
        (
            new SeekBar.OnSeekBarChangeListener()
            {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Programmatic setProgress calls from the updater and receivers also reach
                    // this callback with fromUser false, so returning here keeps them from seeking
                    // the service to where it already is.
                    if (! fromUser || audioService == null)
                        return;


                    boolean isPlaylistPlaying = ((playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())));
                    boolean isCurrentTrackPlaying = (isPlaylistPlaying &&
                            (audioService.currentTrackIndex == trackIndex));

                    boolean isPlaying = (isPlaylistPlaying && isCurrentTrackPlaying);

                    // When the service is not on this track, a drag only moves the label and the
                    // stored progress; playItem later sends that position as SEEK_TO.
                    if (isPlaying)
                        audioService.seekTo(progress);

                    setTimeCurrent(TimeFormatter.formatPosition(progress));

                    if (audioCacheService != null)
                    {
                        String currentUri = getCurrentFileUri();
                        audioCacheService.setProgress(currentUri, progress);
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            }
        );

        // Pause is shown only when the service is playing this exact track.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying);
    }

    private void startStatusBlink()
    {
        // Does nothing before the blinker exists.
        if (statusBlinker != null)
            statusBlinker.start();
    }

    private void stopStatusBlink()
    {
        // The blinker is stopped only once the label has been found, and the label is then forced
        // visible so it is not left hidden mid-blink.
        if ((statusBlinker != null) && (timeCurrentText != null))
        {
            statusBlinker.stop();

            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
}
