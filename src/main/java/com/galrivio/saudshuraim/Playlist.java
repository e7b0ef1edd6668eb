/*
 * Keeps an ordered list of AudioItem tracks with a cursor, currentIndex, which moveToNext and
 * moveToPrevious step through according to the order and repeat modes. PlaylistExpander collects
 * tracks from resource arrays and from feeds read for their item and enclosure tags, and build()
 * copies the gathered fields into a new Playlist. PlaylistLoader writes a playlist as one JSON
 * object through toJson and reads it back through fromJson. Both hold the class-wide FILE_LOCK
 * while touching the file, and ensureLoaded waits on the same lock. Loader and expander each keep
 * a small state, and none of their own methods overwrites CANCELLED once it is set.
 */
package com.galrivio.saudshuraim;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its metadata, its current track and how playback moves through it. A
 * PlaylistExpander builds one from the track arrays (fetching the episodes of feed entries); a
 * PlaylistLoader saves it to and reads it from a file in the app's files folder.
 */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL: the user asked for the next track; AUTOMATIC: the current track ended.
     */
    public enum PlaylistAdvanceMode { MANUAL, AUTOMATIC }

    /**
     * MANUAL: built from the tracks the app lists.
     */
    public enum PlaylistSource { MANUAL }

    /**
     * Held while a playlist file is read or written.
     */
    private static final Object FILE_LOCK = new Object();
    /**
     * One generator is shared by the shuffle of every playlist.
     */
    private static final Random random = new Random();

    /**
     * The id stays the same when the playlist is expanded again, so isSamePlaylist tells copies
     * of one playlist from other playlists.
     */
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /**
     * Folder of the playlist's own files (bundled tracks are opened under it in the assets).
     */
    public String basePath;
    public String fileExtension;
    public String trackType;
    /**
     * The class that shows a track of this playlist, and the name its owning screens contain.
     */
    public String trackClassName;
    public String ownerName;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson does not write playbackState, so it is neither saved nor compared by isIdenticalTo.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Is -1 when no track is current. setCurrentIndex keeps it inside the list, while fromJson
     * takes the saved value as it is.
     */
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Returns once no playlist file is being read or written, so a playlist is not compared while
     * its file is still in use.
     */
    public static void ensureLoaded() {
        synchronized (FILE_LOCK) {
            // nothing to do: holding the lock is the wait
        }
    }

    /**
     * True when one of the tracks listed in the arrays is a feed, whose episodes have to be
     * fetched.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so extra entries in either one are ignored.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.TrackType.fromName(types[i], files[i]).isFeed()) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, -1 included, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * An index outside the list leaves the current index as it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).isSameItem(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
            // has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the track after the current one and returns whether there is one to play. When a
     * track ends with repeat mode ONE_TRACK it stays current; past the last track only ALL_TRACKS
     * starts again from the first. In SHUFFLE order any other track may come next.
     */
    public boolean moveToNext(PlaylistAdvanceMode mode) {
        if (items.isEmpty()) return false;
        // Only an automatic advance repeats the track; a manual next under ONE_TRACK moves on as
        // usual. The index stays where it is, and the result is false when no track is current yet
        // (-1).
        if (repeatMode == RepeatMode.ONE_TRACK && mode == PlaylistAdvanceMode.AUTOMATIC) {
            return isValidIndex(currentIndex);
        }
        int next = currentIndex + 1;
        if (playbackOrder == PlaybackOrder.SHUFFLE && items.size() > 1) {
            // Picks among the other tracks, never the current one: with 5 tracks and current 2,
            // the offsets 1 to 4 give 3, 4, 0 or 1. The modulo keeps next below size, so in
            // SHUFFLE with two or more tracks the end check below never fires and the method
            // always returns true.
            next = (Math.max(currentIndex, 0) + 1 + random.nextInt(items.size() - 1)) % items.size();
        }
        // Sequential end: with 3 tracks and current 2, next is 3, so the method returns false
        // unless the mode is ALL_TRACKS, which starts again at 0.
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the track before the current one; before the first track only ALL_TRACKS goes
     * round to the last one.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) return false;
        // Ignores shuffle and steps back by position. From -1 the previous index is -2, so with no
        // current track only ALL_TRACKS gives one, the last.
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            previous = items.size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two null ids count as the same playlist.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Equal in every saved part: metadata, modes, current index and every field of every track.
     */
    public boolean isIdenticalTo(Playlist other) {
        // Compares the JSON text both sides produce, so only what toJson writes is compared.
        return other != null && toJson().toString().equals(other.toJson().toString());
    }

    private JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // A null value makes JSONObject.put drop the key, and on reading optString turns the
            // missing key back into null, so null fields survive a save and load.
            json.put("id", id).put("title", title).put("description", description).put("imageUrl", imageUrl)
                    .put("author", author).put("link", link).put("basePath", basePath)
                    .put("fileExtension", fileExtension).put("trackType", trackType)
                    .put("trackClassName", trackClassName).put("ownerName", ownerName)
                    .put("playbackOrder", playbackOrder.name()).put("repeatMode", repeatMode.name())
                    .put("currentIndex", currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album)
                        .put("releaseDate", item.releaseDate).put("duration", item.duration));
            }
            return json.put("items", array);
        } catch (JSONException e) {
            // A JSONException here is turned into an unchecked exception, so callers of toJson
            // need no exception handling.
            throw new IllegalStateException(e);
        }
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(optString(json, "id"), optString(json, "title"));
        playlist.description = optString(json, "description");
        playlist.imageUrl = optString(json, "imageUrl");
        playlist.author = optString(json, "author");
        playlist.link = optString(json, "link");
        playlist.basePath = optString(json, "basePath");
        playlist.fileExtension = optString(json, "fileExtension");
        playlist.trackType = optString(json, "trackType");
        playlist.trackClassName = optString(json, "trackClassName");
        playlist.ownerName = optString(json, "ownerName");
        // valueOf throws IllegalArgumentException for a name that is not in the enum;
        // PlaylistLoader.load treats it as a failed load.
        playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(optString(o, "uri"), optString(o, "title"), optString(o, "description"),
                    AudioItem.TrackType.valueOf(o.getString("type")));
            item.artist = optString(o, "artist");
            item.album = optString(o, "album");
            item.releaseDate = optString(o, "releaseDate");
            // getInt and getString throw JSONException when the key is missing, so these fields
            // must be present in the file.
            item.duration = o.getInt("duration");
            playlist.items.add(item);
        }
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    private static String optString(JSONObject json, String key) {
        // JSONObject.optString on its own would give an empty string for a missing or null key.
        // This helper returns null instead, so an unset field reads back as unset.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Saves a playlist with the time of saving, and loads it back, from a file in the app's files
     * folder. A load can be cancelled by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by one thread is seen by another thread that is running
         * load or save.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded file was saved (milliseconds since the epoch).
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none. A file that is not a
         * playlist leaves the loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader that is already cancelled does nothing and leaves playlist as it was.
            if (!begin()) return;
            String text;
            try {
                // The lock covers only the file access, so a save and a load of playlist files
                // never overlap; parsing runs outside the lock.
                synchronized (FILE_LOCK) {
                    InputStream in = context.openFileInput(fileName);
                    try {
                        text = readAll(in);
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
            // A cancel that arrived during the read throws the text away unparsed, and the state
            // stays CANCELLED.
            if (isCancelled()) return;
            try {
                JSONObject json = new JSONObject(text);
                // savedAt is read before the playlist, so a file without it fails here as a JSON
                // error.
                timestamp = json.getLong("savedAt");
                playlist = fromJson(json);
                end(LoadState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                // Both exceptions mean the file is not a playlist. The loader only records the
                // failure, so no exception reaches the caller.
                end(LoadState.FAILED);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            if (!begin()) return;
            try {
                // The timestamp is set before the write, so it holds the time of saving even when
                // the write then fails.
                timestamp = System.currentTimeMillis();
                byte[] bytes = playlist.toJson().put("savedAt", timestamp).toString().getBytes(StandardCharsets.UTF_8);
                synchronized (FILE_LOCK) {
                    // MODE_PRIVATE replaces any earlier file with that name.
                    OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                }
                end(LoadState.FINISHED);
            } catch (JSONException e) {
                end(LoadState.FAILED);
                // A JSON failure is rethrown as an IOException, so callers handle a single
                // exception type.
                throw new IOException(e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private boolean begin() {
            // CANCELLED is final for this loader: begin refuses to run, and end refuses to
            // overwrite it.
            if (state == LoadState.CANCELLED) return false;
            state = LoadState.RUNNING;
            return true;
        }

        private void end(LoadState endState) {
            if (state != LoadState.CANCELLED) state = endState;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, track types). A
     * feed entry is fetched over HTTP and its items become the episodes; the feed's channel fills
     * in the playlist's metadata. build() gives null when the expansion failed or was cancelled.
     */
    public static class PlaylistExpander {

        /**
         * Applies both to connecting and to each read of a feed.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String basePath;
        public String fileExtension;
        /**
         * The type of tracks whose type entry is empty.
         */
        public String trackType;
        public String trackClassName;
        public PlaylistSource source;
        public PlaybackOrder playbackOrder;
        public RepeatMode repeatMode;

        private final String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, together with connection, so a cancel() called on another thread is seen by
         * the loops that check isCancelled, and the open feed can be disconnected.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile HttpURLConnection connection;

        /**
         * For a playlist of the app's own tracks: its id is its base path.
         */
        public PlaylistExpander(Context context) {
            // Both id and title are null, so build falls back to basePath for the id, and a feed's
            // channel title becomes the title.
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources r = context.getResources();
            return expand(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                    r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander ignores further tracks. Otherwise each call appends to the
            // tracks gathered so far.
            if (state == PlaylistLoader.LoadState.CANCELLED) return this;
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); ++i) {
                    // A missing or empty type entry takes the expander's trackType, so the type
                    // array may be shorter than the files.
                    String type = i < trackTypes.length && !TextUtils.isEmpty(trackTypes[i]) ? trackTypes[i] : trackType;
                    AudioItem.TrackType trackKind = AudioItem.TrackType.fromName(type, files[i]);
                    if (trackKind.isFeed()) {
                        readFeed(files[i]);
                    } else {
                        String file = files[i];
                        // Only local names with no dot get the extension, with a dot added if it
                        // lacks one: "track1" and "mp3" give "track1.mp3". The dot test covers the
                        // whole path, so a dot in a folder name also leaves the file unchanged.
                        if (!TextUtils.isEmpty(fileExtension) && !AudioItem.isRemoteUri(file) && file.indexOf('.') < 0) {
                            file += fileExtension.startsWith(".") ? fileExtension : "." + fileExtension;
                        }
                        // A missing title or description becomes null rather than throwing.
                        items.add(new AudioItem(file, i < titles.length ? titles[i] : null,
                                i < descriptions.length ? descriptions[i] : null, trackKind));
                    }
                }
                // Checked rather than set outright, so a cancel that came during the loop keeps
                // CANCELLED.
                if (state == PlaylistLoader.LoadState.RUNNING) state = PlaylistLoader.LoadState.FINISHED;
            } catch (IOException | XmlPullParserException e) {
                // A cancel disconnects the feed, which can show up here as an IOException, and
                // that is not counted as a failure.
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoadState.FAILED;
                }
            }
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before any network work, so cancel() on another thread can disconnect it
            // and end a blocked connect or read with an exception.
            connection = c;
            try {
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(c.getInputStream(), null);
                String channelTitle = null;
                AudioItem episode = null;
                boolean inImage = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // Rebuilds the qualified name, so tags compare as "itunes:duration" whether or
                    // not the parser splits off prefixes.
                    String tag = parser.getPrefix() == null ? parser.getName() : parser.getPrefix() + ":" + parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        // An item is kept only if it had an enclosure url. Its artist falls back
                        // to the channel author read so far, and its album is this feed's channel
                        // title as known at that point.
                        if ("item".equals(tag) && episode != null && episode.uri != null) {
                            if (episode.artist == null) episode.artist = author;
                            episode.album = channelTitle;
                            items.add(episode);
                        }
                        // Cleared at every item end, kept or not, so the tags that follow count as
                        // channel tags again.
                        if ("item".equals(tag)) episode = null;
                        if ("image".equals(tag)) inImage = false;
                    } else if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.URL);
                        } else if ("enclosure".equals(tag) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && episode == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if (episode != null) {
                            if ("title".equals(tag)) episode.title = parser.nextText();
                            else if ("description".equals(tag)) episode.description = parser.nextText();
                            else if ("pubDate".equals(tag)) episode.releaseDate = parser.nextText();
                            else if ("itunes:duration".equals(tag)) episode.duration = parseDuration(parser.nextText());
                            else if ("itunes:author".equals(tag)) episode.artist = parser.nextText();
                        } else if ("image".equals(tag)) {
                            inImage = true;
                        } else if (inImage) {
                            if ("url".equals(tag)) imageUrl = parser.nextText();
                        } else if ("title".equals(tag)) {
                            // Link, description, author and image are expander fields, so a later
                            // feed's values overwrite an earlier one's, while channelTitle belongs
                            // to each feed.
                            channelTitle = parser.nextText();
                        } else if ("link".equals(tag)) {
                            link = parser.nextText();
                        } else if ("description".equals(tag)) {
                            description = parser.nextText();
                        } else if ("itunes:author".equals(tag)) {
                            author = parser.nextText();
                        }
                    }
                }
                // Only the first title is kept: a title passed to the constructor, or an earlier
                // feed's channel title, wins.
                if (TextUtils.isEmpty(title)) title = channelTitle;
            } finally {
                // Cleared before disconnecting, so a later cancel() does not touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * "h:mm:ss", "mm:ss" or seconds; 0 when unreadable.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the sum so far by 60 and adds itself: "1:02:03" gives
                // (1*60+2)*60+3 = 3723, "45:30" gives 2730 and "90" gives 90. An empty text fails
                // the parse and gives 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * Stops the expansion; a feed being read is disconnected.
         */
        public void cancel() {
            // The state is set first so the loops see the cancel. The connection is read once into
            // a local, because readFeed may clear the field at the same time.
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public Playlist build() {
            // An expander that was never expanded (PENDING) still builds an empty playlist.
            if (isCancelled() || state == PlaylistLoader.LoadState.FAILED) return null;
            // An explicit id wins; otherwise basePath serves as the id.
            Playlist playlist = new Playlist(id != null ? id : basePath, title);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.basePath = basePath;
            playlist.fileExtension = fileExtension;
            playlist.trackType = trackType;
            playlist.trackClassName = trackClassName;
            // The owner's name is the first part of the base path ("Podcast23055/..."), so every
            // screen of that owner finds it in its class name.
            String owner = basePath != null ? basePath : playlist.id;
            // Keeps the text before the first "/", or the whole value when it has none.
            playlist.ownerName = owner == null ? null : owner.split("/")[0];
            // Modes left null keep the playlist defaults, SEQUENTIAL and OFF.
            if (playbackOrder != null) playlist.playbackOrder = playbackOrder;
            if (repeatMode != null) playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // A built playlist starts on its first track, or with no current track when it is
            // empty.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at the end of the stream. The bytes are decoded as UTF-8 all
        // at once, so a character split across two buffers stays intact.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
