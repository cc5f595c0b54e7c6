/*
 * Downloads an HLS playlist through the shared HTTP client. When the playlist is a master
 * playlist, it follows the variant with the largest width until it reaches a media playlist. A
 * media playlist is left rewound to its first line, with hasSegments set, for the caller to read.
 * Segments come in through enqueueSegment, which rejects names already queued or already finished.
 * nextSegment takes them out in order and marks them finished.
 */
package com.quavitix.app.snagscope.api;

import app.collection.BoundedCollection;
import app.login.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Parses an http live stream playlist and produces a list of pending download segments.
 */
public class HlsPlaylistParser {

    /**
     * Group 1 is the width and group 2 the height; only the width is compared. For example,
     * "#EXT-X-STREAM-INF:RESOLUTION=1280x720" gives 1280.
     */
    public final static Pattern RESOLUTION_PATTERN = Pattern.compile("#EXT-X-STREAM-INF.*RESOLUTION=([0-9]+)x([0-9]+).*", Pattern.CASE_INSENSITIVE);

    public final Map<String, String> headers;
    public Response response;
    public BufferedReader reader;
    public InputStream stream;
    public boolean hasSegments;
    /**
     * segmentNames mirrors the names in this queue for duplicate checks, so the two must be
     * cleared together.
     */
    public final LinkedBlockingQueue<MediaSegment> segmentQueue = new LinkedBlockingQueue<>();
    public final TreeSet<String> segmentNames = new TreeSet<>();
    /**
     * Holds names handed out by nextSegment, created with a bound of 200, so a name listed again
     * in a refreshed playlist is not queued twice.
     */
    public final BoundedCollection<String> completedSegments = new BoundedCollection<>(200);
    public PlaylistEntry currentEntry;
    public MediaSegment lastSegment;
    public String playlistUrl;

    public HlsPlaylistParser(String playlistUrl, Map<String, String> headers) {
        this.playlistUrl = playlistUrl;
        this.headers = headers;
    }

    /**
     * Enqueues a segment being read from the playlist, unless it is already
     * queued or already completed.
     *
     * @param entry the segment name
     */
    public void enqueueSegment(String entry, String iv, String fragment) {
        MediaSegment segment = new MediaSegment(entry, iv, fragment);
        // Finished names are rejected first. A false result from TreeSet.add then drops a name
        // that is already queued.
        if (completedSegments.contains(entry)) return;
        if (segmentNames.add(entry)) {
            try {
                // If put is interrupted, the name is removed again so that a later listing can
                // still queue it.
                segmentQueue.put(segment);
            } catch (InterruptedException e) {
                segmentNames.remove(entry);
            }
        }
    }

    /** Clears the segment queue */
    public void reset() {
        // Completed names are kept, so segments already handed out stay excluded after a reset.
        segmentQueue.clear();
        segmentNames.clear();
        hasSegments = false;
    }

    /**
     * Loads the playlist; a master playlist is followed to its highest resolution variant.
     */
    public final void loadPlaylist(String playlistUrl) throws IOException {
        // response, stream and reader are kept in fields so that close can release them, and each
        // recursive load overwrites them.
        response = fetchPlaylist(playlistUrl).execute();
        if (response.code() == HttpURLConnection.HTTP_OK) {
            ResponseBody responseBody = response.body();
            if (null != responseBody) {
                stream = responseBody.byteStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                // The mark lets a media playlist be rewound to its first line.
                // BufferedReader.reset throws if more than 32768 characters were read before the
                // first #EXTINF.
                reader.mark(32768);
                String entry = reader.readLine();
                // A body whose first line is not "#EXTM3U" leaves hasSegments false and returns
                // without error.
                if ("#EXTM3U".equals(entry)) {
                    int indexOfLastSlash;
                    while (null != (entry = reader.readLine())) {
                        if (entry.startsWith("#EXT-X-STREAM-INF")) {
                            Matcher resolutionMatcher = RESOLUTION_PATTERN.matcher(entry);
                            if (resolutionMatcher.matches() && resolutionMatcher.groupCount() > 0) {
                                String selectedUrl;
                                // The first variant's width and the uri on the following line
                                // start the search. A later variant replaces it only with a
                                // strictly larger width, so a tie keeps the earlier one.
                                int selectedResolution = Integer.parseInt(resolutionMatcher.group(1));
                                selectedUrl = reader.readLine();
                                String next = null;
                                while (null != (next = reader.readLine())) {
                                    Matcher matcher2 = RESOLUTION_PATTERN.matcher(next);
                                    if (matcher2.matches() && matcher2.groupCount() > 0) {
                                        int nextResolution = Integer.parseInt(matcher2.group(1));
                                        next = reader.readLine();
                                        if (nextResolution > selectedResolution) {
                                            selectedResolution = nextResolution;
                                            selectedUrl = next;
                                        }
                                    }
                                }
                                responseBody.close();

                                // keeps the scheme and host of the current url
                                StringBuilder builder = new StringBuilder();
                                indexOfLastSlash = playlistUrl.indexOf("/");
                                int slashesToFind = 3;
                                while (--slashesToFind > 0 && indexOfLastSlash != -1) {
                                    indexOfLastSlash = playlistUrl.indexOf("/", indexOfLastSlash + 1);
                                }
                                // A relative variant URI is taken from the current playlist's directory.
                                if (!selectedUrl.startsWith("/")) selectedUrl = playlistUrl.substring(indexOfLastSlash, playlistUrl.lastIndexOf("/") + 1) + selectedUrl;
                                // The resolved url goes into the field so that getBaseUrl later
                                // works from the chosen variant.
                                this.playlistUrl = builder.append(playlistUrl.substring(0, indexOfLastSlash)).append(selectedUrl).toString();
                                loadPlaylist(this.playlistUrl);
                            }
                        } else {
                            if (entry.startsWith("#EXTINF")) {
                                hasSegments = true;
                                reader.reset();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    public String getBaseUrl() {
        boolean proceedOk = playlistUrl != null && playlistUrl.length() > 8;
        if (proceedOk) return playlistUrl.substring(0, playlistUrl.lastIndexOf("/") + 1);
        else return null;
    }

    public boolean hasCurrentEntry() {
        return currentEntry != null && currentEntry.uri != null;
    }

    public void logQueues() {
        new StringBuilder().append("streamSegmentsQueue = ").append(segmentQueue);
        new StringBuilder().append("streamSegmentNames = ").append(segmentNames);
        new StringBuilder().append("completedSegments = ").append(completedSegments);
    }

    public MediaSegment nextSegment() {
        // poll does not block, so an empty queue gives null. A returned segment is recorded as
        // completed as soon as it is handed out.
        lastSegment = segmentQueue.poll();
        if (null != lastSegment) {
            completedSegments.add(lastSegment.fileName);
        }
        return lastSegment;
    }

    public Call fetchPlaylist(String playlistUrl) {
        Request.Builder builder = new Request.Builder();
        builder.url(playlistUrl);
        // The fixed headers are sent first, then every caller header with a non-null key and
        // value. headers itself must not be null.
        builder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64)");
        builder.addHeader("Cache-Control", "no-cache");
        Set<Map.Entry<String, String>> headersToAdd = headers.entrySet();
        for (Map.Entry<String, String> header : headersToAdd) {
            if (header.getKey() != null && header.getValue() != null) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        return AppConstants.httpClient.newCall(builder.build());
    }

    public void close() {
        if (response != null) response.close();
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Rebuilds the queue in reverse order after a reset.
     */
    public void rebuildQueue() {
        // Draining into a stack and popping back reverses the order, so s1, s2, s3 becomes s3, s2,
        // s1. reset also empties segmentNames, so the requeued segments are no longer tracked
        // there.
        Stack<MediaSegment> buf = new Stack<>();
        while (!segmentQueue.isEmpty()) {
            buf.push(segmentQueue.poll());
        }
        reset();
        while (!buf.isEmpty()) {
            segmentQueue.add(buf.pop());
        }
    }

    /**
     * Holds the uri of a playlist entry.
     */
    public class PlaylistEntry {

        public final String uri;

        public PlaylistEntry(String entry, String iv) {
            this.uri = iv;
        }
    }
}
