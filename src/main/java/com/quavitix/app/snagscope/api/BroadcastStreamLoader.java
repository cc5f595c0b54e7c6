/*
 * Loads the public broadcast and access video for an id and reports the outcome through
 * onStreamReady or onError, which subclasses implement. Its static helpers read a key file from a
 * folder or fetch a key from the API using the stream_name in a url. The broadcast and accessVideo
 * fields are filled by loadBroadcast or by combiners such as BroadcastResponseCombiner. isLive
 * reads accessVideo, so it needs one of those to have succeeded first.
 */
package com.quavitix.app.snagscope.api;

import com.quavitix.app.snagscope.api.data.AccessVideoPublic;
import com.quavitix.app.snagscope.api.data.BroadcastPublic;

import app.util.HexUtils;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

public abstract class BroadcastStreamLoader {

    /**
     * Fallback functions return this exact instance for failed requests, and combiners detect it
     * with ==. A real response must therefore never be this object.
     */
    public static final AccessVideoPublic EMPTY_ACCESS_VIDEO = new AccessVideoPublic();
    public static final Pattern STREAM_NAME_PATTERN = Pattern.compile("http.*[?|&]stream_name=([^&]+).*", Pattern.CASE_INSENSITIVE);

    public final String broadcastId;
    public final String secondaryId;
    public BroadcastPublic broadcast;
    public AccessVideoPublic accessVideo;
    public byte[] encryptionKey;

    public BroadcastStreamLoader(String broadcastId, String secondaryId) {
        this.broadcastId = broadcastId;
        this.secondaryId = secondaryId;
    }

    public abstract void onError(String problem, Throwable cause);

    public abstract void onStreamReady();

    /**
     * Any type other than "StreamTypeReplay", including null, counts as live.
     */
    public boolean isLive() {
        return !"StreamTypeReplay".equals(accessVideo.getType());
    }

    /**
     * Reads the encryption key stored in the given folder.
     *
     * @param folder the folder holding "encrypt.key"
     * @return the key bytes, or null if missing or unreadable
     */
    public static byte[] loadEncryptionKey(File folder) {
        // The key file has the fixed name "encrypt.key". A missing file skips all reading and
        // returns null.
        File keyFile = new File(folder, "encrypt.key");
        byte[] key = null;
        if (keyFile.exists()) {
            Source source = null;
            BufferedSource bufferedSource = null;
            try {
                source = Okio.source(keyFile);
                bufferedSource = Okio.buffer(source);
                key = bufferedSource.readByteArray();
            } catch (Exception e) {
                // an unreadable key file yields no key
            } finally {
                // Both the raw source and its buffer are closed whether or not reading succeeded,
                // and close failures are swallowed.
                if (source != null) {
                    try {
                        source.close();
                    } catch (IOException ignored) {
                    }
                }
                if (bufferedSource != null) {
                    try {
                        bufferedSource.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return key;
    }

    /**
     * Fetches the hls encryption key for the stream named in the given uri.
     *
     * @param playlistText a uri carrying the stream_name parameter
     * @param cookie the session cookie
     * @return the key bytes, or null on failure
     */
    public static byte[] fetchEncryptionKey(String playlistText, String cookie) {
        byte[] result = null;
        Matcher streamNameMatcher = STREAM_NAME_PATTERN.matcher(playlistText);
        // The pattern has one group, so matches() is the real test. A url without stream_name
        // returns null without sending any request.
        if (streamNameMatcher.matches() && streamNameMatcher.groupCount() > 0) {
            String streamName = streamNameMatcher.group(1);
            try {
                // execute() runs synchronously on the calling thread. Any failure, including a
                // missing body, leaves result null.
                result = Periscope.api.hlsEncryptionKey(cookie, streamName).execute().body().bytes();
                HexUtils.toHex(result);
            } catch(Exception ignored) {}
        }
        return result;
    }

    /**
     * Obtains the public broadcast and access video data for a broadcast
     * and reports either a ready stream or an error.
     *
     * @param broadcastId the broadcast id
     */
    public final void loadBroadcast(String broadcastId) {
        Periscope periscope = Periscope.api;
        // zip waits for both requests and then passes both results to the combiner. Each request
        // has its own handler that reports its failure through onError.
        Single result = Single.zip(
                periscope.getBroadcastPublic(broadcastId).onErrorReturn(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        Throwable error = (Throwable) o;
                        onError("Unable to retrieve broadcast data", error);
                        return null;
                    }
                }),
                periscope.accessVideoPublic(broadcastId).onErrorReturn(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        Throwable error = (Throwable) o;
                        onError("Unable to retrieve access video data", error);
                        return null;
                    }
                }),
                new BiFunction() {
                    @Override
                    public Object apply(Object o, Object o1) throws Exception {
                        BroadcastPublic broadcast = (BroadcastPublic) o;
                        AccessVideoPublic accessVideo = (AccessVideoPublic) o1;
                        // Success depends only on the access video; the broadcast is stored as
                        // received.
                        if (accessVideo != null) {
                            BroadcastStreamLoader.this.broadcast = broadcast;
                            BroadcastStreamLoader.this.accessVideo = accessVideo;
                            onStreamReady();
                            return Boolean.TRUE;
                        }
                        onError("Insufficient Periscope response", null);
                        return Boolean.FALSE;
                    }
                }).onErrorReturn(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                // Any error escaping the zip becomes a single "Periscope request failed" report
                // and false.
                Throwable error = (Throwable) o;
                onError("Periscope request failed", error);
                return Boolean.FALSE;
            }
        });
        // blockingGet holds the calling thread until the combined result arrives. By the time
        // loadBroadcast returns, onStreamReady or onError has already run.
        Scheduler scheduler = Schedulers.io();
        ((Boolean) result.subscribeOn(scheduler).observeOn(scheduler).blockingGet()).booleanValue();
    }
}
