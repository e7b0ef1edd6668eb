/*
 * play, next, previous and onCompletion all lead to startTrack. startTrack releases the old
 * MediaPlayer, records the new current track and prepares a new player asynchronously. onPrepared
 * then applies the deferred seek and start. setPlaybackState copies each state into the playlist,
 * broadcasts it, and switches the foreground notification and the one-second position updates. The
 * playlist and the running instance are static so playlist managers on worker threads can hand
 * over a playlist. The play request that waited for it is posted to the main handler.
 */
package com.galrivio.saudshuraim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of its playlist with MediaPlayer: a bundled track from the assets (under the
 * playlist's base path), a downloaded track from its file in the audio cache, anything else from
 * its uri (a remote one is streamed). The screens start it with the audio.action.* intents and bind
 * to it; every change goes out as a local broadcast. While it plays it runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing leads to Playing, or to Paused when paused before it is ready. stop and fail lead
     * to Stopped.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.galrivio.saudshuraim.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.galrivio.saudshuraim.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.galrivio.saudshuraim.audio.action.STOP";
    private static final String ACTION_NEXT = "com.galrivio.saudshuraim.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.galrivio.saudshuraim.audio.action.PREVIOUS";

    /**
     * An absent SEEK_TO is read as -1, so play can tell "go on from here" from "seek to 0".
     */
    private static final String EXTRA_TRACK_INDEX = "com.galrivio.saudshuraim.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "com.galrivio.saudshuraim.extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = "com.galrivio.saudshuraim.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.galrivio.saudshuraim.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.galrivio.saudshuraim.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.galrivio.saudshuraim.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.galrivio.saudshuraim.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.galrivio.saudshuraim.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.galrivio.saudshuraim.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "com.galrivio.saudshuraim.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.galrivio.saudshuraim.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.galrivio.saudshuraim.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.galrivio.saudshuraim.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.galrivio.saudshuraim.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galrivio.saudshuraim.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.galrivio.saudshuraim.broadcast.ERROR";

    /**
     * The cache the screens share (Podcast23055.AUDIO_CACHE_FILENAME); a track downloaded into it
     * is played from its file.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * In milliseconds.
     */
    private static final int POSITION_UPDATE_INTERVAL = 1000;

    /**
     * The service's playlist. Static, because the managers hand playlists over from their worker
     * threads whether or not the service is running.
     */
    static volatile Playlist playlist;

    /**
     * The running service, so a playlist handed over by a manager can start the play request that
     * waited for it.
     */
    private static volatile AudioService instance;

    /**
     * Who started playback (the podcast screens use 2); sent back in STATE_CHANGED.
     */
    public int playerType;
    /**
     * -1 until a track has been started.
     */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * Main looper, so positionUpdater and the handed-over play requests run on the main thread,
     * with the MediaPlayer callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem = AudioItem.empty();
    private String nowPlayingTitle;
    /**
     * True only between onPrepared and releasePlayer; it guards MediaPlayer calls that need a
     * prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playingCachedFile;
    /**
     * Deferred to onPrepared: start once ready, and seekWhenPrepared milliseconds, where 0 means
     * no seek.
     */
    private boolean startWhenPrepared;
    private boolean active;
    private boolean trackStatusEnabled;
    private int seekWhenPrepared;

    /**
     * A play request for a playlist the service doesn't hold waits here until that playlist is
     * loaded.
     */
    private String pendingPlaylistId;
    /**
     * pendingTrackIndex, pendingSeekTo and pendingTitle hold the arguments of the waiting request.
     * A newer request replaces them.
     */
    private int pendingTrackIndex = -1;
    private int pendingSeekTo;
    private String pendingTitle;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop re-posts itself only while Playing, and setPlaybackState and releasePlayer
            // also remove it.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * A playlist loaded from file becomes the service's playlist when the service has none (for
     * example when it was started again without one). A playlist it already holds is kept, with
     * its current track and state, unless a play request waits for the loaded one: that request
     * then starts on it.
     */
    static synchronized void onPlaylistLoaded(final Playlist loaded) {
        // Synchronized, so handovers from several worker threads are applied one at a time.
        if (playlist == null) {
            playlist = loaded;
        }

        // A playlist whose id doesn't match a waiting request is ignored by playPending.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * The source playlist has been replaced by its expansion. A service holding that playlist
     * stopped lets it go, so the expanded one handed over next is taken; one it plays is kept.
     */
    static synchronized void onPlaylistExpanded(Playlist source) {
        // Example: playlist A held and Stopped, or with no state yet, is expanded, so it is
        // cleared and the expansion handed over next becomes the playlist. If A is Playing or
        // Paused, A stays.
        if (playlist != null && playlist.isSamePlaylist(source)
                && (playlist.playbackState == null || playlist.playbackState == PlaybackState.Stopped)) {
            playlist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points to this service.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // On Android O and later, the channel must exist before startForeground posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also picks up the player type when the intent carries one.
        readPlayerType(intent);
        return new LocalServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        readPlayerType(intent);
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            // Example: paused at 30 s, PLAY without SEEK_TO resumes at 30 s, while SEEK_TO 0 goes
            // back to the start.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.hasExtra(EXTRA_SEEK_TO)
                            ? intent.getIntExtra(EXTRA_SEEK_TO, 0) : -1,
                    intent.getStringExtra(EXTRA_PLAYLIST_ID), intent.getStringExtra(EXTRA_TITLE),
                    intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // audio.action.START: starting (or binding) is enough

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removed before the release, so no position broadcast follows the destroy.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A fresh copy of the playlist being played takes over its playback state; the track playing
     * goes on until a PLAY, NEXT or PREVIOUS moves to another one.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Only the state is carried over. currentTrackIndex and currentItem stay, so a later PLAY
        // of the same index compares items with isSameItem.
        if (newPlaylist != null && newPlaylist.isSamePlaylist(playlist)) {
            newPlaylist.playbackState = playbackState;
        }
        playlist = newPlaylist;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * With track status on, the notification also tells the track's place in the playlist.
     */
    public void setTrackStatusEnabled(boolean enabled) {
        trackStatusEnabled = enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The current track comes over the network rather than from the app or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingCachedFile() {
        return playingCachedFile;
    }

    /**
     * The track last started; AudioItem.empty() before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingTitle() {
        if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
            return getString(R.string.no_track);
        }
        return nowPlayingTitle;
    }

    /**
     * In milliseconds; -1 until the track is prepared, which the screens read as no position.
     */
    public int getCurrentPosition() {
        // mediaPlayer is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /**
     * A track still preparing seeks once it is ready.
     */
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            broadcastPosition(position);
        } else if (mediaPlayer != null) {
            // With no player yet the seek is dropped.
            seekWhenPrepared = position;
        }
    }

    /**
     * Plays the track at trackIndex. The current track, paused or preparing, goes on from where it
     * is (or from seekTo, when given); one playing is left alone. A request for a playlist the
     * service doesn't hold sends the playlist's load intent and waits for onPlaylistLoaded. An
     * index outside the playlist plays nothing.
     */
    private void play(int trackIndex, int seekTo, String playlistId, String title, PendingIntent loadIntent) {
        Playlist current = playlist;
        // A load happens only when both the id and the load intent are given and the id differs
        // from the held playlist's.
        if (playlistId != null && loadIntent != null && (current == null || !playlistId.equals(current.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            pendingSeekTo = seekTo;
            pendingTitle = title;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // If the intent was cancelled, the waiting request is dropped and the screens get
                // an error.
                pendingPlaylistId = null;
                broadcastError(getString(R.string.audio_error_no_playlist));
            }
            return;
        }

        if (current == null || !current.isValidIndex(trackIndex)) {
            // No playlist or a bad index: nothing changes and nothing is broadcast.
            return;
        }

        // The same index holding a different item, for example after a refresh, counts as a new
        // track and restarts playback.
        boolean sameTrack = mediaPlayer != null && trackIndex == currentTrackIndex
                && currentItem.isSameItem(current.getItem(trackIndex));
        if (sameTrack && playbackState != PlaybackState.Stopped) {
            // Paused: seek if asked, then resume. Playing or Preparing: nothing is done, and
            // seekTo is ignored.
            if (playbackState == PlaybackState.Paused) {
                if (seekTo >= 0) {
                    seekTo(seekTo);
                }
                resume();
            }
            return;
        }

        // -1, meaning no seek given, starts a new track at 0.
        startTrack(trackIndex, Math.max(seekTo, 0), title);
    }

    private void playPending(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            // The held playlist, with its state, is kept when it is the same playlist as the
            // loaded one.
            if (!loaded.isSamePlaylist(playlist)) {
                setPlaylist(loaded);
            }
            // The id and load intent are null, so this call can't trigger another load.
            play(pendingTrackIndex, pendingSeekTo, null, pendingTitle, null);
        }
    }

    private void resume() {
        if (prepared) {
            mediaPlayer.start();
            setPlaybackState(PlaybackState.Playing);
        } else {
            // Paused while preparing: the start happens in onPrepared.
            startWhenPrepared = true;
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    /**
     * Pausing while the track prepares keeps it from starting once it is ready.
     */
    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            broadcastPosition(getCurrentPosition());
        } else if (playbackState == PlaybackState.Preparing) {
            startWhenPrepared = false;
            setPlaybackState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        // stopSelf doesn't end a service that is still bound; it then stays until unbound.
        stopSelf();
    }

    /**
     * Next and previous follow the playlist's order and repeat mode; at either end of a playlist
     * that doesn't repeat all tracks the current track goes on.
     */
    private void next() {
        Playlist current = playlist;
        // moveToNext returns false at an end that doesn't wrap, and the current track goes on.
        if (current != null && current.moveToNext(Playlist.PlaylistAdvanceMode.MANUAL)) {
            startTrack(current.getCurrentIndex(), 0, null);
        }
    }

    private void previous() {
        Playlist current = playlist;
        if (current != null && current.moveToPrevious()) {
            startTrack(current.getCurrentIndex(), 0, null);
        }
    }

    private void startTrack(int trackIndex, int seekTo, String title) {
        Playlist current = playlist;
        // Released first, so callbacks from the old player fail the player != mediaPlayer check in
        // onPrepared.
        releasePlayer();

        current.setCurrentIndex(trackIndex);
        currentTrackIndex = trackIndex;
        currentItem = current.getItem(trackIndex);
        // A non-empty title from the PLAY intent replaces the item's title in the notification.
        nowPlayingTitle = (title != null && title.length() > 0) ? title : currentItem.title;
        seekWhenPrepared = seekTo;
        startWhenPrepared = true;

        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, trackIndex));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        try {
            // An asset is opened from the assets even when a cached path exists. Any other track
            // prefers the cached file over its uri.
            String cachedPath = getCachedPath(currentItem);
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if (current.basePath != null && current.basePath.length() > 0) {
                    // Example: basePath "audio/ch1" and uri "01.mp3" open "audio/ch1/01.mp3".
                    path = current.basePath + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // Before API 24 there is no setDataSource for an AssetFileDescriptor, so the
                    // descriptor is passed with its offset and length within the APK.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mediaPlayer.setDataSource(afd);
                    } else {
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    afd.close();
                }
            } else if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
                playingCachedFile = true;
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(currentItem.uri));
                // Only an http(s) uri counts as streaming; a FILE track goes through the same
                // call.
                streaming = currentItem.isRemote();
            }
            // Set before prepareAsync, so the Preparing broadcast goes out before onPrepared can
            // send Playing.
            setPlaybackState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while opening releases the player and reports the track as unplayable.
            fail();
        }
    }

    /**
     * The file of a track downloaded into the shared audio cache, or null.
     */
    private static String getCachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        // Only remote items are looked up, by uri. Both the map's file flag and an existing file
        // are needed, so a deleted file falls back to the uri.
        if (cache != null && item.isRemote() && cache.isDownloaded(item.uri)) {
            String path = cache.getFilePath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }

        prepared = true;
        if (seekWhenPrepared > 0) {
            player.seekTo(seekWhenPrepared);
        }
        // Reset so the next prepare doesn't inherit a seek.
        seekWhenPrepared = 0;

        // False after a pause during preparing: the state stays Paused with a prepared player, and
        // resume then starts it directly.
        if (startWhenPrepared) {
            player.start();
            setPlaybackState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist decides what follows (the same track again with ONE_TRACK, the first one after
     * the last with ALL_TRACKS); with nothing to follow playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        Playlist current = playlist;
        // AUTOMATIC lets the repeat mode choose, as opposed to the MANUAL step of next.
        if (current != null && current.moveToNext(Playlist.PlaylistAdvanceMode.AUTOMATIC)) {
            startTrack(current.getCurrentIndex(), 0, null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * The current track can't be played: playback stops and the screens are told why.
     */
    private void fail() {
        // Read before releasePlayer; an empty title falls back to the uri.
        String name = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        releasePlayer();
        // Unlike stop, fail doesn't call stopSelf, so the service keeps running.
        setPlaybackState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_error_cannot_play, name));
    }

    private void releasePlayer() {
        // Leaves playbackState alone; each caller sets it.
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
        playingCachedFile = false;
    }

    /**
     * Every state change is kept in the playlist too, so the screens' lists show it, and goes out
     * with the current track. Playing runs in the foreground, with its notification and position
     * updates every second.
     */
    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Playlist current = playlist;
        if (current != null) {
            current.playbackState = state;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);

        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            // Every switch to Playing posts a fresh notification. Any other state, Paused
            // included, removes it.
            startForeground(R.id.audio_playback_notification, buildNotification());
            handler.postDelayed(positionUpdater, POSITION_UPDATE_INTERVAL);
        } else {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        String text = getString(R.string.audio_notification_playing);
        Playlist current = playlist;
        if (trackStatusEnabled && current != null) {
            // Example: currentTrackIndex 2 in a 10-track playlist is passed as 3 and 10 to the
            // format string.
            text = getString(R.string.audio_notification_track_status, text, currentTrackIndex + 1, current.size());
        }

        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingTitle())
                .setContentText(text)
                .setOngoing(true);

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, RequestCodeGenerator.next(), launchIntent,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        // The uri lets receivers tell which track the position belongs to.
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the default category, so receivers that filter on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
    }
}
