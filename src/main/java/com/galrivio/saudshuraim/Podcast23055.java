/*
 * Shows a list of podcast episodes and drives their playback, download and sharing from that list.
 * The playlist comes from one of two places. It is built directly from resource arrays, or a
 * separate playlist manager service loads, expands and saves it and reports back through local
 * broadcasts. The activity binds to an audio service for playback and to an audio cache service
 * for downloads and saved progress, and keeps a shared `playlist` field in step with the service's
 * copy. Broadcast receivers registered in onStart and unregistered in onStop refresh the list
 * rows, and a background task keeps each track's cache state in line with the files on disk and
 * with the player. Context-menu actions and menu actions feed track indexes back into these
 * services, with runtime permission prompts in front of the ringtone actions.
 */
package com.galrivio.saudshuraim;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity for one podcast track list. It handles the player buttons itself
 * (View.OnClickListener), receives row taps and row context menus from TrackViewHolder, and
 * receives play and download state callbacks from TrackListAdapter. Most fields are shared mutable
 * state: service references set by the two ServiceConnections, receivers that live between onStart
 * and onStop, and flags that survive recreation through the saved-instance Bundle.
 */
public class Podcast23055 extends AndromoActivity implements View.OnClickListener,
        TrackViewHolder.TrackSelectionListener, TrackViewHolder.TrackContextMenuListener,
        TrackListAdapter.TrackPlayStateListener, TrackListAdapter.TrackDownloadStateListener {
    /**
     * Set as the expander's basePath when the playlist is built here or expanded.
     * playlist.basePath is later joined in front of an asset track's URI when that asset is opened
     * for track info, and it is sent to the ringtone service as the audio folder.
     */
    static final String PLAYLIST_BASE_PATH = "Podcast23055/podcast_playlist_2";
    /**
     * File name the playlist manager uses for LOAD, SAVE and EXPAND requests. createPlayIntent
     * also uses it to build the load intent, so the audio service can reload this same playlist
     * file.
     */
    static final String PLAYLIST_FILENAME = "Podcast23055_playlist.json";
    /**
     * Cache file the cache service loads when it connects and again in onStart. A LOADED broadcast
     * naming this file, or the activity cache file, starts a cache sync.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Handed to the cache service's startMergeAndDelete right after the shared audio cache file is
     * loaded. It is also one of the two file names the LOADED broadcast is checked against.
     */
    static final String ACTIVITY_CACHE_FILENAME = "Podcast23055_cache.dat";
    /**
     * These four resource arrays always travel together: into PlaylistExpander.addTracks for a
     * static playlist, and as resource-id extras in the EXPAND intent. Playlist.isExpandable
     * decides from the types and files arrays alone which of those two paths onCreate takes.
     */
    static final int TRACK_FILES_ARRAY_RESID = R.array.Podcast23055_track_files;
    static final int TRACK_TITLES_ARRAY_RESID = R.array.Podcast23055_track_titles;
    static final int TRACK_DESCRIPTIONS_ARRAY_RESID = R.array.Podcast23055_track_descriptions;
    static final int TRACK_TYPES_ARRAY_RESID = R.array.Podcast23055_track_types;
    static final int ACTIVITY_TITLE_RESID = R.string.Podcast23055_activity_title;
    /**
     * Read by restoreScrollPosition. saveScrollAndPlayerState writes the same value under
     * EXTRA_LIST_INDEX, so the two constants must keep the same text or the saved scroll position
     * is never found.
     */
    static final String PLAYLIST_LIST_INDEX_KEY = "listIndex";
    /**
     * Request code for the system write-settings screen. onActivityResult recognises it and
     * resumes the pending ringtone action if the permission was granted there.
     */
    private static final int REQUEST_CODE_APP_PROPERTIES = 50;
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    /**
     * These three values serve two purposes: they say which ringtone kind is pending, and they are
     * passed as the request code of the storage-permission request. onRequestPermissionsResult
     * switches on them, so they must stay distinct from any request code meant for the base class.
     */
    private static final int ACTION_RINGTONE = 1;
    private static final int ACTION_NOTIFICATION = 2;
    private static final int ACTION_ALARM = 3;
    /**
     * Intent extra with the index of a track to start playing on launch. It is copied to
     * autoPlayTrack, and -1 means no auto-play.
     */
    private static final String EXTRA_PLAY_INDEX = "AutoPlayTrack";
    /**
     * Extra that tells the episode activity which playlist index to open.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_LIST_INDEX = "listIndex";
    /**
     * These two keys store the playlist's playbackState name and its current index in the
     * activity's private preferences, next to the list index.
     */
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";
    /**
     * Context menu group ids: each added item uses one of these as its group and the track index
     * as its item id. onContextItemSelected switches on the group and reads the index back from
     * the item id, so every value must be unique.
     */
    private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
    private static final int CONTEXT_MENU_TYPE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_TYPE_ALARM = 3;
    private static final int CONTEXT_MENU_TYPE_SHARE = 4;
    private static final int CONTEXT_MENU_TYPE_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_TYPE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_TYPE_STREAM = 14;
    private static final int CONTEXT_MENU_TYPE_PLAY = 15;
    private static final int CONTEXT_MENU_TYPE_PAUSE = 16;
    private static final int CONTEXT_MENU_TYPE_STOP = 17;
    private static final int CONTEXT_MENU_TYPE_REWIND = 18;
    private static final int CONTEXT_MENU_TYPE_DELETE = 19;
    /**
     * Ids for the managed dialogs opened with showDialog. DIALOG_GETTING_TRACK_INFO is the
     * progress dialog whose onPrepareDialog starts the lookup. DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys for onSaveInstanceState and onCreate. The GETTING_TRACK_INFO key holds the
     * parcelled trackInfoItem, and it is present only while a lookup is pending. The
     * PROGRESS_VISIBLE_WHEN_READY key holds refreshAnimating.
     */
    private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INSTANCE_PROGRESS_VISIBLE_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Static switch that gates the Download and Download-and-play entries in the track context
     * menu. It starts false.
     */
    private static boolean downloadMenuEnabled;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentAccessChecker parentAccessChecker = new AndromoActivity.ParentAccessChecker();
    /**
     * -1 means the accent colour has not been read yet. onCreate fills it from AppHelper, and it
     * is passed on when share-link text is built.
     */
    int accentColor = -1;
    /**
     * Last text shown in the track title view. It is saved in the Bundle and reapplied in
     * onCreate, so an error message survives rotation.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex, this remembers which ringtone action and which track wait
     * for a permission answer. -1 in either field means nothing is pending. Every dialog path and
     * every result handler resets both fields to -1 once the flow ends.
     */
    private int pendingPermissionKind = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Created on first use and then reused by setRepeatMode, so a quick series of repeat-mode
     * messages replaces the text of one toast instead of queuing new ones.
     */
    private Toast toast = null;
    private int unsetFlagsPrimary = -536870913;
    private int unsetFlagsSecondary = -536870913;

    protected RecyclerView trackRecyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * audioServiceBound and audioServiceStarting keep onStart from calling bindService twice.
     * onServiceConnected sets the bound flag, and onStop clears both flags after it unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most callers test it for
     * null, because taps and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareMenuVisible = false;
    /**
     * Current playlist. onCreate may build it, a LOADED or EXPANDED broadcast may replace it, and
     * onServiceConnected may swap it for the audio service's own instance of the same playlist.
     */
    private Playlist playlist;
    /**
     * Created with the activity, so it posts to the thread that constructed the activity.
     * Track-info callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Index to auto-play once the service and the list are both ready, or -1. Whichever of
     * onServiceConnected and setupTrackList runs with both available consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks a
     * configuration change in progress.
     */
    private boolean configChanging;
    private int toolbarColor;

    /**
     * Wraps createPlayIntent in a service PendingIntent. The caller supplies a fresh request code,
     * so this pending intent does not match an earlier one and its extras are not lost. The
     * Download-and-play action hands it to the cache service, which can start playback once the
     * file is down.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                                 int requestCode) {
        PendingIntent result = null;

        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        result = PendingIntent.getService(context, requestCode, intent, 0);

        return result;
    }

    /**
     * Builds a PLAY intent aimed at AudioService for one track, with player type 2, the playlist
     * id when a playlist is given, the manager's action prefix and a non-empty title. The load
     * intent is attached because a service woken by this intent may not hold the playlist in
     * memory.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // the playlist load intent lets the audio service reload this playlist when needed
        Intent intent = new Intent("com.galrivio.saudshuraim.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.galrivio.saudshuraim.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.galrivio.saudshuraim.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.galrivio.saudshuraim.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.galrivio.saudshuraim.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast23055_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.galrivio.saudshuraim.extra.TITLE", title);
        }

        Intent loadPlaylistIntent = Podcast23055_PlaylistManager.buildLoadIntent(context, Podcast23055.PLAYLIST_FILENAME);
        // RequestCodeGenerator.next gives each load PendingIntent its own request code.
        // PendingIntent identity ignores extras, so without distinct codes later play intents
        // could receive an earlier pending intent.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context,
                RequestCodeGenerator.next(), loadPlaylistIntent, 0);
        intent.putExtra("com.galrivio.saudshuraim.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return intent;
    }

    /**
     * Builds the "listening to" text used for sharing. With a title, album, artist and release
     * date it produces "Title (Album, Artist, date) uri". With only a date it produces "Title
     * (date) uri", and with none of the three it produces "Title uri". Without a title the URI
     * alone is used. A null item, or one with neither title nor URI, formats the resource with an
     * empty string.
     */
    private String describeTrack(AudioItem trackItem) {
        String result = "";

        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                result = trackTitle;

                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.releaseDate;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // The bracket is opened only when at least one of album, artist or year exists,
                // and the later branches decide where a ", " separator goes. Album with year but
                // no artist gives "(Album, date)". Artist with year gives "(Artist, date)".
                if (hasAlbum || hasArtist || hasYear) {
                    // we have one of album, artist, year metadata
                    result += " (";

                    if (hasAlbum) {
                        result += trackAlbum;

                        if (hasArtist) {
                            result += ", " + trackArtist;
                        }

                        if (hasYear) {
                            // The release date string is parsed into a Date and formatted for the
                            // current locale as an abbreviated date without the time.
                            Date releaseDate = ReleaseDateParser.parse(trackYear);
                            result += ", " + DateUtils.formatDateTime(this,
                                    releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    else if (hasArtist) {
                        result += trackArtist;

                        if (hasYear) {
                            Date releaseDate = ReleaseDateParser.parse(trackYear);
                            result += ", " + DateUtils.formatDateTime(this,
                                    releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    else if (hasYear) {
                        Date releaseDate = ReleaseDateParser.parse(trackYear);
                        result += DateUtils.formatDateTime(this,
                                releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    result += ")";
                }

                result += " " + trackItem.uri;
            }

            else {
                String trackUri = trackItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    result = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Running track-info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it. showTrackInfo and the failure paths set it back to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Only the write-settings screen result is handled here. If the permission is now granted and
     * both pending fields are set, the flow goes on to the storage-permission step through
     * requestRingtonePermission. Otherwise the pending action is dropped. Every result, including
     * this one, is still passed to the base class afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_APP_PROPERTIES:
                if (canWriteSettings()) {
                    // continue whatever action we were supposed to take
                    if (pendingPermissionKind != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionKind, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionKind = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player control views by id. Play hands the playlist to the service and asks it to
     * play the current index, or index 0 without a playlist. Pause and stop forward the matching
     * service action. Previous and next go to the service only when it is playing this playlist.
     * Otherwise they move the playlist's own cursor and redraw the rows, so the choice carries
     * over to the next play.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            int playImage = R.id.play;
            int pauseImage = R.id.pause;
            int stopImage = R.id.stop;
            int prevImage = R.id.prev;
            int nextImage = R.id.next;
            int shuffleIndicator = R.id.indicator_shuffle;
            int repeatIndicator = R.id.indicator_repeat;

            if (id == playImage) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    // The action string and class come from the bound service instance itself, so
                    // the intent reaches the same service that the activity is bound to.
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.galrivio.saudshuraim.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.galrivio.saudshuraim.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);

                    getPodcastEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == pauseImage) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

            else if (id == stopImage) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            }

            else if (id == prevImage) {
                // isCurrentPlaylistPlaying returns true only when audioService is non-null, so the
                // dereference below cannot hit a null service.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == nextImage) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    // MANUAL tells the playlist that the user asked for the move, as opposed to an
                    // automatic advance at the end of a track.
                    playlist.moveToNext(Playlist.PlaylistAdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == shuffleIndicator) {
                // the playback order is fixed for this activity
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }

                else {
                    Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }

            else if (id == repeatIndicator) {
                // loopMode starts at OFF, so the OFF case runs: each tap on the repeat indicator
                // sets ONE_TRACK and shows the "repeating current song" message.
                Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
                switch (loopMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the list and restores saved state before any playlist work starts, because
     * loadPlaylist's max age and the refresh icon depend on the restored flags. If the manager is
     * not already loading, an expandable playlist is requested from the manager and a static
     * playlist is built and shown at once. If the manager is already busy, only the flags are
     * derived, and the playlist arrives later through a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingTrackInfo = false;

        setToolbarTitle(Podcast23055.ACTIVITY_TITLE_RESID);

        trackRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip a full layout pass when
        // the adapter changes.
        trackRecyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackRecyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppHelper.getAccentColor(this);
        }

        // Both a local and the field hold the showing-track-info flag. The local also becomes true
        // when a pending trackInfoItem was saved, so a lookup that was interrupted by recreation
        // forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These three flags decide whether the refresh item exists and whether its animation
            // is restarted once the options menu is created.
            refreshAnimating = savedInstanceState.getBoolean(SAVED_INSTANCE_PROGRESS_VISIBLE_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_PLAY_INDEX, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;

        // A load already in flight will report through PLAYLIST_LOADED, so starting a second one
        // here would only repeat the work.
        if (!Podcast23055_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    Podcast23055.TRACK_TYPES_ARRAY_RESID, Podcast23055.TRACK_FILES_ARRAY_RESID);

            if (playlistIsExpandable) {
                // An expandable playlist can be refreshed, so the options menu keeps its refresh
                // item.
                needRefreshAction = true;

                // while track info is involved, always reload the playlist
                long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                // 86400000 ms is 24 hours. The value goes to the manager as MAX_AGE_MILLISECS, and
                // 0 is passed when track info was showing or pending.
                loadPlaylist(maxAgeMillis);
            }

            else {
                // A playlist that is not expandable is built synchronously from the resource
                // arrays with fixed settings, sequential-or-configured order and repeat off, and
                // shown at once without a round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.basePath = Podcast23055.PLAYLIST_BASE_PATH;
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        Podcast23055.TRACK_FILES_ARRAY_RESID, Podcast23055.TRACK_TITLES_ARRAY_RESID,
                        Podcast23055.TRACK_DESCRIPTIONS_ARRAY_RESID, Podcast23055.TRACK_TYPES_ARRAY_RESID);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.playbackOrder = getPlaybackOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.trackClassName = "com.galrivio.saudshuraim.Podcast23055_Episode";
                playlist = trackExpander.build();

                setupTrackList();
            }
        }
        else {
            // On first creation the flags are computed here. After recreation they were already
            // restored from the Bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        Podcast23055.TRACK_TYPES_ARRAY_RESID, Podcast23055.TRACK_FILES_ARRAY_RESID);
            }

            if (Podcast23055_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, startRefreshAnimation only records the
                // request, and onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }

        // make volume keys control the audio stream
        // so the user can change the volume even when no music is playing
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds each managed dialog once. The track-info view is inflated into trackInfoView, so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Dismissing
     * it by OK or by cancel clears showingTrackInfo. Cancelling the progress dialog cancels the
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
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
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            // Clearing the pending item keeps onSaveInstanceState from saving a
                            // request that the user abandoned.
                            trackInfoItem = null;

                            // removeDialog discards the cached dialog instead of hiding it, so the
                            // next showDialog builds it again and its onPrepareDialog starts a new
                            // lookup.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Inflates the list menu. The share item is kept, with its icon, only when shareMenuVisible is
     * set. The refresh item is kept only for refreshable playlists, and a reference to it is
     * stored so the spinner can be started and stopped later. An animation requested before the
     * menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference. Unbinding and unregistering the
     * receivers already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. "Go to current track" opens the episode screen only when the
     * service holds this playlist and it has a current index, and shows a toast otherwise. The
     * repeat items need a playlist, or fall through to the base class. Refresh saves the scroll
     * position before expanding, so setupTrackList can restore it when the new list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistPlaying) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            Intent intent = new Intent(this, Podcast23055_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
                            // The playlist is stored as the manager's current playlist before the
                            // episode screen starts, so that screen can find it.
                            Podcast23055_PlaylistManager.setCurrentPlaylist(playlist);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.shuffle_mode_off: {
                // the playback order is fixed for this activity
                Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                handled = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                handled = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.share: {
                String description = "";
                // When the service is active the shared text is the "listening to" text for its
                // now-playing title followed by a space and the track URI. A title equal to the
                // no_track string is left out, so then only the URI is shared.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    // Without an active service the playlist's current track is described instead.
                    // With no current index (-1) this adds nothing.
                    String trackDescription = playlist.getCurrentIndex() != -1 ? describeTrack(playlist.getCurrentItem()) : "";
                    description += trackDescription;
                }
                // If nothing could be described, the app's share-link text is used as the
                // fallback.
                if (description.length() == 0) {
                    String linkText = AppHelper.getShareLinkText(this, accentColor);
                    description = getString(R.string.listening_to, linkText);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saving the first visible row first lets setupTrackList scroll back to it once
                // the expanded list replaces the old one.
                saveScrollAndPlayerState();
                expandPlaylist();

                getPodcastEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Stores the scroll position and player state every time the activity leaves the foreground.
     * configChanging is reset here as well.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollAndPlayerState();

        configChanging = false;
    }

    /**
     * Runs on each showDialog. For track info, each of artist, album, year, stream stats and
     * description shows its heading, divider and text when the value is non-empty and hides all
     * three otherwise. For the progress dialog it starts the right lookup for trackInfoItem: live
     * streams, bundled assets and other network files each use a different task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        titleText.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new description text
                                // has been laid out. ScrollView clamps scrollTo to the content
                                // size, so an earlier call could land at 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A local copy, so the anonymous callbacks and this method work on the item as it
                // was when the dialog opened.
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // A live URI that failed last time, and so equals lastBadHtml, is not
                        // requested again. The dialog goes straight to empty stats.
                        if (isNewBadHtml(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;

                            TrackInfoTask.Callbacks callbacks = new TrackInfoTask.Callbacks() {
                                @Override
                                public void onCallbacksTrackInfoReady(AudioItem item, StreamStats stats) {
                                    // A successful lookup clears the remembered failure, so the
                                    // next failure on any URI is recorded fresh.
                                    lastBadHtml = null;

                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onCallbacksNoTrackInfo(AudioItem item) {
                                    // remember the failing status page so it is not requested again
                                    lastBadHtml = item.uri;

                                    showTrackInfo(item, StreamStats.empty());
                                }
                            };

                            // The task is stored in trackInfoTask before it runs, so cancelling
                            // the progress dialog can reach it.
                            LiveStreamInfoTask liveTask = new LiveStreamInfoTask(callbacks);
                            trackInfoTask = liveTask;
                            liveTask.execute(new String[]{trackInfoItem.uri});
                        }

                        else {
                            showTrackInfo(trackInfoItem, StreamStats.empty());
                        }
                    }

                    else {
                        this.trackInfoItem = trackInfoItem;

                        // Non-live lookups show the title and description only, because null stats
                        // select the title-only branch in showTrackInfo. A failure clears the
                        // pending state and closes the progress dialog without opening the info
                        // dialog.
                        TrackInfoTask.Callbacks callbacks = new TrackInfoTask.Callbacks() {
                            @Override
                            public void onCallbacksTrackInfoReady(AudioItem item, StreamStats stats) {
                                showTrackInfo(item, null);
                            }

                            @Override
                            public void onCallbacksNoTrackInfo(AudioItem item) {
                                trackInfoTask = null;
                                Podcast23055.this.trackInfoItem = null;

                                if (handler != null) {
                                    // Callbacks may run off the UI thread. Posting to the handler
                                    // moves the dialog removal back to the handler's thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (trackInfoItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                            trackInfoTask = assetTask;
                            try {
                                String trackUri = trackInfoItem.uri;
                                // Asset URIs are relative to the playlist's base path. With base
                                // path P and URI a.mp3, the asset opened is P/a.mp3. A null or
                                // empty base path leaves the URI unchanged.
                                String assetFolderName = playlist.basePath;
                                if (assetFolderName != null && !"".equals(assetFolderName)) {
                                    trackUri = assetFolderName + "/" + trackUri;
                                }
                                // AssetManager.openFd throws IOException when the asset is missing
                                // or stored compressed, which sends control to the handler below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUri)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the pending state is cleared and the progress dialog
                                // is posted away, the same as the callbacks' no-info path.
                                trackInfoTask = null;
                                this.trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }

                        else {
                            NetworkTrackInfoTask networkTask = new NetworkTrackInfoTask(callbacks);
                            trackInfoTask = networkTask;
                            networkTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                }
                else {
                    // With nothing to look up, for example after a restore with no saved item, the
                    // empty progress dialog is removed at once.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            default:
                break;
        }
    }

    /**
     * Shows "go to current track" only under the same test that onOptionsItemSelected applies: the
     * service holds this playlist and that playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean playlistPlaying = this.playlist != null && audioService != null
                    && this.playlist.isSamePlaylist(audioService.getPlaylist());
            boolean itemVisible = false;
            if (playlistPlaying) {
                int currentIndex = this.playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    itemVisible = true;
                }
            }

            item.setVisible(itemVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending action kind, so each case sets the matching ringtone type on
     * pendingTrackIndex when the first result is a grant. A denial does nothing. The pending
     * fields are cleared after every result, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACTION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionKind = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only refreshable playlists are affected. Depending on the status the manager last recorded,
     * the playlist is expanded again (EXPANDED) or reloaded from the saved file with the 24-hour
     * limit (SAVED). Any other status leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast23055_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The framework calls this before an activity is destroyed for a configuration change, so
     * configChanging marks that window until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives the audio service's local broadcasts and ignores every one of them unless the
     * service is playing this activity's playlist. A state change redraws the rows. A position
     * change updates the seek bar and time text when a seek bar is held. An error message is shown
     * through the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.galrivio.saudshuraim.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.galrivio.saudshuraim.extra.STATE");
                intent.getIntExtra("com.galrivio.saudshuraim.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.galrivio.saudshuraim.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    // The position is read from the broadcast, with 0 when the extra is missing,
                    // and is also formatted into the current-time view. That view is looked up on
                    // first use.
                    int position = intent.getIntExtra("com.galrivio.saudshuraim.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatPosition(position));
                    }
                } else {
                    isSeekBarEnabled();
                }
            }

            else if ("com.galrivio.saudshuraim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
            }

            else if ("com.galrivio.saudshuraim.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }

            else if ("com.galrivio.saudshuraim.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.galrivio.saudshuraim.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }

            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galrivio.saudshuraim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrivio.saudshuraim.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Saves everything needed to bring back the track-info dialog and the refresh state. The
     * description's scroll offset is read live from the dialog when it is showing, so a rotation
     * keeps the reading position.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // The item is saved only while a lookup is pending. On restore its presence marks track
        // info as involved, and it is reused as the item to look up.
        if (trackInfoItem != null) {
            savedState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedState.putString(SAVED_INSTANCE_LAST_BAD_HTML, lastBadHtml);

        savedState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedState.putBoolean(SAVED_INSTANCE_PROGRESS_VISIBLE_WHEN_READY, refreshAnimating);
        savedState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        savedState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once (the starting flag prevents a second bind while one is pending)
     * and starts and binds the cache service. If the cache service is already bound, its cache
     * files are reloaded instead. Each of the four local receivers is registered only while its
     * field is null, and onStop unregisters it and nulls the field, so every onStart/onStop pair
     * stays balanced.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            // The START action with player type 2 is sent as the bind intent. The service's
            // connection callback then sets audioService.
            Intent bindIntent = new Intent("com.galrivio.saudshuraim.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.galrivio.saudshuraim.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent startCacheIntent = new Intent("com.galrivio.saudshuraim.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds, so downloads can continue while the activity is stopped.
            startService(startCacheIntent);

            // BIND_IMPORTANT asks the system to rank the cache service's process as important as
            // this activity while it is bound.
            bindService(startCacheIntent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        else if (audioCacheBound && audioCacheService != null) {
            // Reloading on every start picks up cache changes made while this activity was
            // stopped. The resulting LOADED broadcast then triggers a cache sync.
            audioCacheService.loadCache(Podcast23055.AUDIO_CACHE_FILENAME);
            audioCacheService.startMergeAndDelete(Podcast23055.ACTIVITY_CACHE_FILENAME);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.saudshuraim.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.LOADED");
            filter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.galrivio.saudshuraim.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.saudshuraim.broadcast.STATE_CHANGED");
            filter.addAction("com.galrivio.saudshuraim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrivio.saudshuraim.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrivio.saudshuraim.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrivio.saudshuraim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.saudshuraim.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrivio.saudshuraim.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in reverse. A refreshable playlist is saved unless the manager is busy with
     * it. The sync task is cancelled, both services are unbound, the cache is asked to save while
     * the service reference is still set, and all receivers are unregistered. View references are
     * dropped so they are looked up again later, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is busy, so it does not compete with a load or
        // expansion still in progress.
        if (playlistIsExpandable && !Podcast23055_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            audioServiceStarting = false;
        }

        TrackListAdapter myAdapter = (TrackListAdapter) trackRecyclerView.getAdapter();
        if (myAdapter != null) {
            // The adapter stops reading cache status before the cache service is unbound below.
            myAdapter.setCacheStatusSource(null);
        }

        // Runs before the reference is cleared below, so the save request can still use the bound
        // service.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);

            audioCacheBound = false;
            audioCacheStarting = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so setStatusText and the position updates look the views up again after the
        // activity restarts.
        trackTitleView = null;
        progressSeekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        // -1 means no usable colour came from the swatch, so the previous toolbarColor is kept.
        if (bodyTextColor != -1) {
            toolbarColor = bodyTextColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // intentionally empty
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Opens the episode screen for a tapped row, going through the interstitial helper, which
     * receives the launch as an ActivityLauncher. A negative index, for example from a row without
     * a position, is ignored. FLAG_ACTIVITY_CLEAR_TOP brings back an existing episode screen and
     * closes anything above it instead of stacking a new one.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) return;

        Intent intent = new Intent(this, Podcast23055_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        Podcast23055_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the per-track context menu only for a valid index, using the track title as the
     * header. Entries that depend on cache or player state are added only while the cache service
     * is bound. A remote, non-live track that is not yet downloaded gets download, stream and
     * playback entries. Local or downloaded tracks and streams get play, pause, stop, rewind and
     * delete, judged by the playlist's playbackState.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean playingTrack = true;
                if (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isDownloaded(item.uri)) {
                    // remote file that is not in local storage

                    if (downloadMenuEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getItemState(item.uri);
                        // A new download is offered only when the track is not already queued,
                        // downloading, downloaded or playing.
                        boolean canStartDownload = audioCacheService != null &&
                                downloadState != CacheItem.CacheState.QUEUED &&
                                downloadState != CacheItem.CacheState.DOWNLOADING &&
                                downloadState != CacheItem.CacheState.DOWNLOADED &&
                                downloadState != CacheItem.CacheState.PLAYING;
                        if (canStartDownload) {
                            // While a track is streaming, only the plain Download entry is added,
                            // without Download-and-play.
                            if (audioCacheService.getItemState(item.uri) !=
                                    CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY, trackIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_TYPE_DOWNLOAD, trackIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // The cancel entry appears only for a download in progress.
                    boolean isDownloading = audioCacheService != null &&
                            audioCacheService.getItemState(item.uri) ==
                                    CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD, trackIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState streamState = audioCacheService.getItemState(item.uri);
                    boolean canStartStream = audioCacheService != null &&
                            streamState != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING;
                    if (canStartStream) {
                        menu.add(CONTEXT_MENU_TYPE_STREAM, trackIndex, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // This track counts as playing only when the service holds this playlist and
                    // this index is the current one. Every pause, stop and rewind entry below
                    // depends on that.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(trackIndex)) {
                        playingTrack = false;
                    }

                    if (playingTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_TYPE_PAUSE, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop appears while playing or paused. Rewind also needs a position above 0,
                    // so a track that has not advanced offers no rewind.
                    if (playingTrack && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_TYPE_STOP, trackIndex, 0,
                                R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXT_MENU_TYPE_REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_TYPE_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }

                }

                else {
                    // a local file or another stream we can play
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(trackIndex)) {
                        playingTrack = false;
                    }

                    // Here the state comes from the playlist's own playbackState, not from
                    // querying the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Play is offered for every track except the current one while it is actually
                    // playing.
                    if (!playingTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_TYPE_PLAY, trackIndex, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (playingTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_TYPE_PAUSE, trackIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_TYPE_STOP, trackIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            // don't show the rewind option unless the track has progressed
                            menu.add(CONTEXT_MENU_TYPE_REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        // don't show the rewind option unless the track has progressed
                        menu.add(CONTEXT_MENU_TYPE_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for a track that is downloaded to local storage.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        // in local storage
                        menu.add(CONTEXT_MENU_TYPE_DELETE, trackIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is independent of the services and added whenever shareMenuEnabled is set.
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_TYPE_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(Podcast23055.ACTIVITY_TITLE_RESID);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        // The access check runs against this activity with the "material" argument.
        return parentAccessChecker.isReachable(this, "material");
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * one. The receivers and the prev/next buttons use this test to decide whether playback
     * commands belong to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the rows. A deletion shows a toast
     * only when the deleted URI belongs to this playlist. A LOADED broadcast for one of this
     * activity's two cache files starts a cache sync. A non-empty error message is shown as a
     * toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isTrackStatusEnabled();

            String action = intent.getAction();

            if ("com.galrivio.saudshuraim.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.galrivio.saudshuraim.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.galrivio.saudshuraim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }

            else if ("com.galrivio.saudshuraim.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrivio.saudshuraim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast23055.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if ("com.galrivio.saudshuraim.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galrivio.saudshuraim.extra.FILENAME");
                // LOADED broadcasts for other activities' cache files are ignored.
                if (filename != null && (filename.equals(Podcast23055.AUDIO_CACHE_FILENAME) ||
                        filename.equals(Podcast23055.ACTIVITY_CACHE_FILENAME))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            else if ("com.galrivio.saudshuraim.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            }

            else if ("com.galrivio.saudshuraim.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.galrivio.saudshuraim.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast23055.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track state with the files on disk and with the player,
     * off the main thread. doInBackground returns whether anything changed as a Boolean, and
     * onPostExecute redraws the list only for true when not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean changed = (Boolean) data;

            // The Boolean from doInBackground is unboxed here. The rows are redrawn only when the
            // sync was not cancelled, and onStop cancels it.
            if (!isCancelled() && changed) {
                if (trackRecyclerView != null) {
                    RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // nothing to do
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // brings the cache states of the playlist's tracks in line with the files and the player
            Playlist currentPlaylist = playlist;
            // Any state write below sets changed, which is what makes onPostExecute redraw.
            boolean changed = false;

            if (currentPlaylist != null && audioCacheService != null) {
                // When the power-saving policy pauses unfinished downloads, queued items are
                // handled specially further down.
                boolean powerSaverPauseUnfinishedDownloads = DownloadPolicy.shouldPauseUnfinishedDownloads();

                if (audioService != null) {
                    boolean currentPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so isSameItem is compared against that instead of the
                    // other playlist's track.
                    AudioItem currentItem = currentPlaylistIsPlaying
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Two mismatches are repaired. An item flagged as having a file
                                // whose file is gone loses the flag. A DOWNLOADED item without the
                                // flag gets the flag if the file exists, or drops back to NONE if
                                // it does not. Either repair counts as a change.
                                if (cacheItem.fileAvailable) {
                                    boolean activeFileExists = isCachedFileAvailable(cacheItem.filePath);
                                    if (!activeFileExists) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState uriCacheState = cacheItem.state;

                                    if (uriCacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean activeFileExists = isCachedFileAvailable(cacheItem.filePath);
                                        if (activeFileExists) {
                                            audioCacheService.setItemFlag(uri, true);
                                        }

                                        else {
                                            audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (powerSaverPauseUnfinishedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // Under the power-saving policy a queued remote, non-live
                                        // item is handed to download again with the false flag.
                                        audioCacheService.download(item.uri, false);
                                    }
                                }

                                else {
                                    // A PLAYING or STREAMING state left on a track that is not the
                                    // service's current one becomes STOPPED, which clears stale
                                    // indicators.
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!currentPlaylistIsPlaying || !isCurrentItem) {
                                            audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current track is set from the live player: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped player
                            // leaves the state as it was.
                            if (currentPlaylistIsPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }

                                    else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }

                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                else {
                    // Without a bound audio service only the file checks run, and no play states
                    // are touched.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.fileAvailable) {
                                    boolean activeFileExists = isCachedFileAvailable(cacheItem.filePath);
                                    if (!activeFileExists) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState uriCacheState = cacheItem.state;

                                    if (uriCacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean activeFileExists = isCachedFileAvailable(cacheItem.filePath);
                                        if (activeFileExists) {
                                            audioCacheService.setItemFlag(uri, true);
                                        }

                                        else {
                                            audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the default repeat mode and order, align it with the service and rebuild the
     * list. LOADED also saves the playlist again. NOT_LOADED falls back to expanding. An ERROR
     * with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced, against the old playlist. A service
                // with no playlist also counts, so it receives the new one.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode loopMode = getDefaultRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist loadedPlaylist = Podcast23055_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.playbackOrder = playbackOrder;

                    syncPlaylistWithService(playlist);

                    setupTrackList();

                    savePlaylist();

                    // The new playlist goes to the service only when it had none or held this same
                    // playlist, so another screen's playback is left alone.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isPlaylistSummaryEnabled();
                    isSeekBarEnabled();
                    isTrackStatusEnabled();

                    supportInvalidateOptionsMenu();
                }
            }

            else if ("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }

            else if ("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode loopMode = getDefaultRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist expandedPlaylist = Podcast23055_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.playbackOrder = playbackOrder;

                    syncPlaylistWithService(playlist);

                    setupTrackList();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isTrackStatusEnabled();

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            }

            else if ("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }

            else if ("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galrivio.saudshuraim.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus playlistError = PlaylistStatus.valueOf(status);

                    switch (playlistError) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * trackTitleView, progressSeekBar and currentTimeView are looked up on first use and set to
     * null in onStop or before playback, so stale views are not kept.
     */
    private TextView trackTitleView;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    /**
     * The track waiting for a track-info lookup. It is set from the context menu, saved in the
     * Bundle while pending, and cleared when the lookup finishes or is cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * Stores the text first, so onSaveInstanceState keeps it even when the view is not there yet.
     * The view is found lazily on first use.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist's cursor to the index, then asks the service to play that track. Playback
     * needs both an adapter item at that index and a bound service, and without them only the
     * cursor moves. Saved cache progress is sent as SEEK_TO so playback resumes where it stopped:
     * a saved progress of 0 sends 0, and a negative value sends no seek.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter myAdapter = (TrackListAdapter) trackRecyclerView.getAdapter();
        AudioItem item = null;
        if (myAdapter != null) {
            item = myAdapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setTrackStatusEnabled(true);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.galrivio.saudshuraim.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    serviceIntent.putExtra("com.galrivio.saudshuraim.extra.SEEK_TO", seekPosition);
                }
            }

            startService(serviceIntent);

            // The title view is looked up again after playback starts.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, so later
            // commands and callbacks have a service reference.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so this returns
     * true. From API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean enabled = true;

        // SDK >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enabled = Settings.System.canWrite(this);
        }

        return enabled;
    }

    /**
     * Records the pending action and asks the user before opening the system write-settings screen
     * for this package. The answer comes back through onActivityResult with
     * REQUEST_CODE_APP_PROPERTIES. Cancel, back or any other button clears the pending action.
     */
    private void requestWriteSettingsPermission(int actionKind, final int index) {
        pendingPermissionKind = actionKind;
        pendingTrackIndex = index;
        showPermissionRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionKind = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the permission grant intent.
                                Intent permissionIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.galrivio.saudshuraim"));
                                startActivityForResult(permissionIntent, REQUEST_CODE_APP_PROPERTIES);
                                break;
                            default:
                                pendingPermissionKind = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionKind = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Treats a device as able to ring unless the telephony manager reports PHONE_TYPE_NONE, as on
     * a device without a phone radio. A missing manager leaves the default of true.
     */
    private boolean hasTelephony() {
        boolean telephonyDetected = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            telephonyDetected = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return telephonyDetected;
    }

    /**
     * Both buttons share one listener, which tells them apart by its `which` argument. The cancel
     * listener covers dismissal by back press or outside touch.
     */
    private void showPermissionRationaleDialog(String message,
                                               DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * On connect the activity takes the service from the binder's serviceReference. If the service
     * already holds a non-empty copy of the same playlist, the activity adopts that instance so
     * both share one cursor and one state. If the service holds no playlist, or an empty one, it
     * receives this activity's playlist. Then a cache sync runs and a pending auto-play is carried
     * out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService) ((LocalServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            isSeekBarEnabled();

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // A service holding a different non-empty playlist is left as it is, and the
                    // activity keeps its own playlist.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // take over the audio service's instance of this playlist
                        playlist = audioServicePlaylist;

                        audioService.playerType = 2;
                        audioService.setTrackStatusEnabled(isTrackStatusEnabled());
                        isTrackStatusEnabled();

                        TrackListAdapter myAdapter = (TrackListAdapter) trackRecyclerView.getAdapter();
                        if (myAdapter != null) {
                            myAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                else {
                    // the audio service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setTrackStatusEnabled(isTrackStatusEnabled());
                }

                isTrackStatusEnabled();

                startCacheSync();

                // A specific track to auto-play takes priority over the play-first flag. Both are
                // cleared after one use, so reconnecting does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }

                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Redraws the menu so "go to current track" shows the new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference, so the null
            // checks elsewhere do not notice the disconnect.
            audioServiceBound = false;
        }
    };

    /**
     * Always returns "podcast_event".
     */
    private static String getPodcastEventName() {
        String podcastActivityName = "Podcast";

        return podcastActivityName.toLowerCase() + "_" + "event";
    }

    /**
     * False for a null URI and for the URI that failed last, which keeps a failing live status
     * lookup from being repeated.
     */
    private boolean isNewBadHtml(String uri) {
        boolean isNew = uri != null && !uri.equals(lastBadHtml);

        return isNew;
    }

    /**
     * Clears the pending lookup, then posts the dialog swap to the handler, because callbacks may
     * come from a worker thread. With stats, the title gets the current song appended after a
     * blank line: title "Live" and song "News" become "Live", an empty line, then "News". The
     * stats lines read online for a serverStatus other than 0. Artist, album and year are reset to
     * empty, and the scroll goes back to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats data) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title = item.title;
                    String separator = System.getProperty("line.separator");

                    // The stats are compared by reference with StreamStats.empty(). Both that
                    // value and null select the title-only branch.
                    if (data != null && data != StreamStats.empty()) {
                        trackInfoTitle = data.getSongTitle().length() > 0
                                ? title + separator + separator + data.getSongTitle() : title;

                        String shoutcastInfo = "";
                        shoutcastInfo += getString(data.serverStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + separator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                data.currentListeners, data.uniqueListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                data.peakListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, data.maxListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, data.bitrate);

                        trackInfoShoutcast = shoutcastInfo;
                    }

                    else {
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist and cache source, which keeps the
     * RecyclerView and its scroll state. Then it restores the saved scroll position. A pending
     * auto-play starts only if the service is stopped, or paused on another playlist, so ongoing
     * playback of this list is not restarted.
     */
    private void setupTrackList() {
        if (trackRecyclerView == null) {
            return;
        }

        if (trackRecyclerView.getAdapter() == null) {
            trackRecyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, audioCacheService));
        }

        else {
            TrackListAdapter myAdapter = (TrackListAdapter) trackRecyclerView.getAdapter();

            if (myAdapter != null) {
                myAdapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    myAdapter.setCacheStatusSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !playlistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }

                // The requested track is dropped even when playback was not started, so a later
                // call does not start it unexpectedly.
                autoPlayTrack = -1;
            }

            else {
                if (!autoPlayFirst) {
                    // With neither a requested track nor the play-first flag there is nothing to
                    // start.
                    return;
                }

                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !playlistPlaying)) {
                    playTrackAt(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index, to the activity's private preferences. When no row is fully visible, for example when
     * one row is taller than the list, the position is -1 and is saved as 0. commit writes
     * synchronously before onPause returns.
     */
    private void saveScrollAndPlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt(EXTRA_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        ed.putString(EXTRA_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // Defaults to the top row, 0, when nothing has been saved yet.
            int listIndex = sp.getInt(PLAYLIST_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The local starts as SEQUENTIAL and is never null, so this returns SEQUENTIAL without
     * consulting the playlist or the service.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            } else if (audioService != null) {
                return audioService.getPlaybackOrder();
            } else {
                return Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * Applies the mode to the service and to the playlist and stores its enum name under
     * REPEAT_MODE in a named preferences file. A non-empty message is shown in the reused toast.
     * The menu items pass null and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode loopMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(loopMode);
        }

        if (playlist != null) {
            playlist.repeatMode = loopMode;
        }

        SharedPreferences sp = getSharedPreferences("com.galrivio.saudshuraim.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", loopMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // fixed switches for optional parts of the player UI
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isTrackStatusEnabled() {
        return true;
    }

    private static boolean isPlaylistSummaryEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and a file exists at the
     * local path the service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Each call starts a new task and stores it in the field, so onStop cancels the most recent
     * one.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    // takes over the current track and playback state of the audio service's version of the playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Both call sites pass the already reassigned `playlist` field, so the identity test below
        // compares the service's playlist with the new one. A different playlist returns early and
        // is not handed over. For the same playlist in another instance the current index is
        // copied, as long as it still points at the service's current item. Otherwise the item is
        // searched by identity, then by URI, and set only if found. Example: service index 3
        // holding its current item makes the new playlist's index 3.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOfItem(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The playback state is copied from the service whenever it holds any playlist,
                // even when the index was left unchanged.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * On connect the activity stores the service, loads both cache files, turns on track status
     * for the service when it plays this playlist, points the adapter at the new cache source, and
     * syncs. On disconnect the adapter's source is cleared, but audioCacheService keeps its
     * reference until onStop.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.loadCache(Podcast23055.AUDIO_CACHE_FILENAME);
            audioCacheService.startMergeAndDelete(Podcast23055.ACTIVITY_CACHE_FILENAME);

            isTrackStatusEnabled();

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setTrackStatusEnabled(true);
            }

            TrackListAdapter myAdapter = (TrackListAdapter) trackRecyclerView.getAdapter();
            if (myAdapter != null) {
                myAdapter.setCacheStatusSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            cacheStatusSource = null;

            isTrackStatusEnabled();

            TrackListAdapter myAdapter = (TrackListAdapter) trackRecyclerView.getAdapter();
            if (myAdapter != null) {
                myAdapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Checks Environment.getExternalStorageState against MEDIA_MOUNTED, which is the read-write
     * mounted state.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Reads the track index from the item id and the action from the group id, matching how
     * onCreateTrackContextMenu built the menu. An item id of -1, or an unknown group, goes to the
     * base class. Every handled group returns true, even when it did nothing because a guard
     * failed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int index = item.getItemId();
        if (index != -1) {
            int type = item.getGroupId();
            switch (type) {
                case CONTEXT_MENU_TYPE_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_TYPE_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Ringtone actions need two permissions in order: write-settings first,
                        // then external storage, which requestRingtonePermission checks.
                        if (canWriteSettings()) {
                            requestRingtonePermission(ACTION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(ACTION_RINGTONE, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_TYPE_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(ACTION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(ACTION_NOTIFICATION, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_TYPE_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(ACTION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(ACTION_ALARM, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_TYPE_SHARE:
                    if (shareMenuEnabled) {
                        Intent sharingIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String shareText = describeTrack(trackItem);
                                if (shareText.length() == 0) {
                                    String linkText = AppHelper.getShareLinkText(this, accentColor);
                                    shareText = getString(R.string.listening_to, linkText);
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                case CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isRemote() &&
                                !trackItem.type.isLiveStream()) {
                            // Download-and-play attaches a play PendingIntent with a fresh request
                            // code to the download request. Without a bound cache service the
                            // request is sent by starting the service with a DOWNLOAD intent that
                            // carries the same extras.
                            int requestCode = RequestCodeGenerator.next();
                            PendingIntent autoPlayIntent =
                                    createPlayPendingIntent(this,
                                            playlist, index, trackItem.title, requestCode);

                            if (autoPlayIntent != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.galrivio.saudshuraim.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);

                                    startService(intent);
                                } else {
                                    audioCacheService.download(trackItem.uri, false,
                                            true, autoPlayIntent);
                                }

                                getPodcastEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_TYPE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isRemote() &&
                                !trackItem.type.isLiveStream()) {
                            // Without a bound cache service the download is requested through a
                            // started-service intent with AUTOPLAY false.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.galrivio.saudshuraim.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.galrivio.saudshuraim.extra.AUTOPLAY", false);

                                startService(intent);
                            } else {
                                audioCacheService.download(trackItem.uri, false);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_TYPE_STREAM:
                case CONTEXT_MENU_TYPE_PLAY:
                    // Stream and Play share one path. playTrackAt plays from the cache when the
                    // file is there, and otherwise the service streams.
                    playTrackAt(index);

                    getPodcastEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_TYPE_PAUSE:
                    // Pause and stop act only on the current track of this playlist in the
                    // service, so a stale menu cannot pause another screen's audio.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setTrackStatusEnabled(true);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case CONTEXT_MENU_TYPE_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setTrackStatusEnabled(true);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                // Rewinding the playing track seeks the player to 0 and also resets its saved
                // progress. Any other track only has its saved progress reset, which needs the
                // cache service. The rows are redrawn only when something changed.
                case CONTEXT_MENU_TYPE_REWIND: {
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setTrackStatusEnabled(true);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            changed = true;
                        }

                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_TYPE_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Without a bound cache service the deletion is sent as a
                            // started-service DELETE intent.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.galrivio.saudshuraim.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrivio.saudshuraim.extra.FROM_URI", trackItem.uri);

                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(trackItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Each run flips the current-time view between visible and invisible. Because blinkVisible
     * starts false, the first run hides the time.
     */
    private StatusBlinker blinkRunner = new StatusBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu then starts it, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps a refresh item. It is set for refreshable playlists and
     * restored from the Bundle.
     */
    private boolean needRefreshAction;

    /**
     * With a refresh item the icon's animation starts at once and the flag is cleared. Without one
     * the flag records the request for onCreateOptionsMenu. The icon must be Animatable for the
     * cast to succeed.
     */
    private void startRefreshAnimation() {
        // without a menu item, the animation is started once the menu exists
        boolean menuItemInvisible = true;
        if (refreshMenuItem != null) {
            ((Animatable) refreshMenuItem.getIcon()).start();

            menuItemInvisible = false;
        }
        refreshAnimating = menuItemInvisible;
    }

    /**
     * Stops the icon animation when the item exists, and always clears any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            ((Animatable) refreshMenuItem.getIcon()).stop();
        }
        refreshAnimating = false;
    }

    /**
     * Copies the service's position to the seek bar and the time text. A position of -1 sets the
     * bar to -1 and shows 0:00. The runnable posts itself again 1000 ms later only while the
     * service is playing, so the loop ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressSeekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatPosition(position));
                        }
                    } else {
                        progressSeekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isSeekBarEnabled();
                }
            }
        }
    };

    /**
     * The manager reads the playlist from its current-playlist slot, so the slot is set before the
     * SAVE request is sent. The result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.action.SAVE", null,
                this, Podcast23055_PlaylistManager.class);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME", Podcast23055.PLAYLIST_FILENAME);

        Podcast23055_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Puts a playlist built without tracks, but with this screen's base path, order and track
     * class, into the manager's current slot, then asks the manager to expand the four resource
     * arrays into it and save the result. PLAYLIST_EXPANDED or ERROR later stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast23055_PlaylistManager.class);

        // request playlist expansion
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.basePath = Podcast23055.PLAYLIST_BASE_PATH;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.trackClassName = "com.galrivio.saudshuraim.Podcast23055_Episode";
        Playlist placeholderPlaylist = expander.build();
        Podcast23055_PlaylistManager.setCurrentPlaylist(placeholderPlaylist);

        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILES_RES_ID",
                Podcast23055.TRACK_FILES_ARRAY_RESID);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.TITLES_RES_ID",
                Podcast23055.TRACK_TITLES_ARRAY_RESID);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                Podcast23055.TRACK_DESCRIPTIONS_ARRAY_RESID);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                Podcast23055.TRACK_TYPES_ARRAY_RESID);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME", Podcast23055.PLAYLIST_FILENAME);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the age limit. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrivio.saudshuraim.Podcast23055.PlaylistManager.action.LOAD", null,
                Podcast23055.this, Podcast23055_PlaylistManager.class);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.FILENAME", Podcast23055.PLAYLIST_FILENAME);
        intent.putExtra("com.galrivio.saudshuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Records the pending action, then checks the external storage permission. If it is missing,
     * the user sees either a rationale dialog whose OK starts the system request, or the system
     * request directly. Both use the action kind as the request code, and
     * onRequestPermissionsResult finishes the flow. If it is already granted, the ringtone is set
     * at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(int actionKind, final int index) {
        pendingPermissionKind = actionKind;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionKind = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionKind still holds this call's actionKind
                                        // here, so the request code matches the case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast23055.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionKind);
                                        break;
                                    default:
                                        pendingPermissionKind = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionKind = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // show permission request system dialog
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionKind);
            }
        } else {
            // continue with whatever we wanted to do when checking for permissions
            switch (actionKind) {
                case ACTION_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionKind = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks the conditions in order: storage mounted, a playlist, a valid index, not a live
     * stream, and for the ringtone type a device with telephony. Each failure shows its own toast.
     * On success the item, the playlist's base path and the type go to SetRingtoneService, which
     * does the work off the activity.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }

                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // set ringtone in background
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.galrivio.saudshuraim.SetRingtoneService.AUDIO_ITEM", trackItem);
                            ringtoneIntent.putExtra("com.galrivio.saudshuraim.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.basePath);
                            ringtoneIntent.putExtra("com.galrivio.saudshuraim.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for the error toasts. Any other type
     * throws IllegalArgumentException. The callers in this class pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resIdType;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resIdType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resIdType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resIdType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resIdType);
    }

    /**
     * Set from the cache binder on connect and cleared in onStop. Many paths fall back to
     * started-service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheStatusSource cacheStatusSource;
    private CacheSyncTask cacheSyncTask;
    /**
     * audioCacheBound and audioCacheStarting guard the cache service bind in onStart, the same way
     * the audio service flags do.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * The inflated track-info layout. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * The trackInfo text fields hold what the track-info dialog shows. showTrackInfo fills them,
     * and they round-trip through the Bundle, so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The URI of the last live status lookup that failed. It is volatile because lookup callbacks
     * may write it from another thread.
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable; // means playlist may be loaded, saved or expanded
}
