/*
 * Fetches and parses a stream server's status page on the task's background thread. doInBackground
 * builds a STREAM item from the address and fetches the page. It leaves either the parsed stats or
 * an error message and status in fields, and onPostExecute then informs the base callbacks and,
 * when one was given, the TrackListener. Each instance is built for one of the two receivers, and
 * the other stays null.
 */
package com.galrivio.saudshuraim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's status page: the /7.html page at the stream's address, whose body
 * is "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". The stats go to the TrackInfoTask callbacks (with an item for the stream) or to a
 * TrackListener.
 */
final class LiveStreamInfoTask extends TrackInfoTask<String> {
    /**
     * Error statuses passed to TrackListener.onError.
     */
    static final int ERROR_CONNECTION = -1;
    static final int ERROR_HTTP_STATUS = -2;
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    interface TrackListener {
        void onStreamStats(StreamStats streamStats);

        void onError(String message, int errorStatus);
    }

    private final TrackListener listener;
    private String errorMessage;
    private int errorStatus;

    LiveStreamInfoTask(TrackInfoTask.Callbacks callbacks) {
        super(callbacks);
        this.listener = null;
    }

    LiveStreamInfoTask(TrackListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... uris) {
        String uri = uris[0];
        // the stream has no title of its own here; its address stands for it
        item = new AudioItem(uri, uri, null, AudioItem.TrackType.STREAM);

        HttpURLConnection connection = null;
        try {
            // Resolving an absolute path against the stream address keeps its scheme, host and
            // port and replaces only its path.
            URL statusUrl = new URL(new URL(uri), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return fail("HTTP " + responseCode, ERROR_HTTP_STATUS);
            }

            StreamStats parsed = parseStatusPage(readPage(connection.getInputStream()));
            if (parsed == null) {
                return fail(uri, ERROR_NOT_A_STATUS_PAGE);
            }

            // stats is replaced only after a successful parse, so a failure leaves it as it was.
            stats = parsed;
            return true;
        } catch (IOException e) {
            // A connection or read failure reports the exception's message, which may be null,
            // with ERROR_CONNECTION.
            return fail(e.getMessage(), ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean found) {
        super.onPostExecute(found);

        if (listener != null) {
            if (!found) {
                listener.onError(errorMessage, errorStatus);
            }
            // a failed lookup still ends with its stats, empty, after the error
            listener.onStreamStats(stats);
        }
    }

    /**
     * Stores the message and status for onPostExecute and returns false, so callers can return its
     * result directly.
     */
    private boolean fail(String message, int status) {
        errorMessage = message;
        errorStatus = status;
        return false;
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The page is decoded as UTF-8 whatever charset the server names.
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            in.close();
        }
    }

    /**
     * The stats in a status page, or null when the page is not one: its body must hold six
     * numbers and the song title (which may itself contain commas), separated by commas.
     */
    static StreamStats parseStatusPage(String page) {
        String body = page;
        // The tag match ignores case. Without a <body> pair in the right order, the whole page is
        // treated as the body.
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().indexOf("</body>");
        if (start != -1 && end > start) {
            body = page.substring(start + "<body>".length(), end);
        }

        // The limit of 7 keeps commas in the title: "3,1,10,100,5,128,Song, Part 2" gives the
        // seventh value "Song, Part 2".
        String[] values = body.trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }

        try {
            // Each number field is trimmed on its own. The title keeps its inner spacing and is
            // trimmed only at the end, as part of the whole body.
            return new StreamStats(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
