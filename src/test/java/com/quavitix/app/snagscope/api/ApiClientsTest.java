/*
 * Checks that the Periscope and Twitter API clients turn the replacement server's answers into
 * parsed objects, and that unknown broadcasts or sessions come back as errors. Each test reads the
 * three sample broadcasts that AppTesting names (REPLAY, ENCRYPTED, LIVE). Results are compared
 * with URLs built from server.url() or with the broadcast.json held on disk. The signed-in part
 * depends on call order: loginTwitter yields the cookie that accessVideo, the following feed and
 * the key request then send.
 */
package com.quavitix.app.snagscope.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testing.AppTesting.ENCRYPTED;
import static testing.AppTesting.LIVE;
import static testing.AppTesting.REPLAY;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavitix.app.snagscope.api.data.AccessVideo;
import com.quavitix.app.snagscope.api.data.AccessVideoPublic;
import com.quavitix.app.snagscope.api.data.Broadcast;
import com.quavitix.app.snagscope.api.data.BroadcastPublic;
import com.quavitix.app.snagscope.api.data.LiveVideoStreamStatus;
import com.quavitix.app.snagscope.api.data.LoginTwitter;
import com.quavitix.app.snagscope.api.data.Session;

import app.util.HexUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.HttpException;
import stubs.server.ReplacementServer;
import testing.AppTesting;

@RunWith(RobolectricTestRunner.class)
public class ApiClientsTest {
    private ReplacementServer server;

    @Before
    public void setUp() {
        // Every test needs the shared server running and the app pointed at it before any API call
        // is made.
        server = AppTesting.server();
    }

    /**
     * Reads a broadcast's metadata straight from the server's data folder, so expected values such
     * as the key or status_id come from disk rather than through the client being tested.
     */
    private JsonObject held(String id) throws Exception {
        File json = new File(new File(server.dataDir(), id), "broadcast.json");
        return new JsonParser().parse(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void periscopeEndpointsAnswerWithParsedObjects() throws Exception {
        Periscope api = Periscope.api;
        AccessVideoPublic replay = api.accessVideoPublic(REPLAY).blockingGet();
        assertEquals("StreamTypeReplay", replay.getType());
        assertEquals(server.url() + "/hls/" + REPLAY + "/master.m3u8", replay.getReplayUrl());
        // The first cookie must be the session sent back as "sid=<session>", the same form the
        // signed-in calls below pass by hand.
        assertEquals("sid=" + replay.getSession(), replay.getCookies().get(0).toString());
        assertEquals("harbor_cam", replay.getBroadcast().getUsername());
        AccessVideoPublic live = api.accessVideoPublic(LIVE, false, true).blockingGet();
        assertEquals("StreamTypeWeb", live.getType());
        assertEquals(server.url() + "/hls/" + LIVE + "/live/playlist.m3u8", live.getHttpsHlsUrl());
        assertEquals(server.url() + "/hls/" + LIVE + "/replay/playlist.m3u8", live.getReplayUrl());
        assertEquals(server.url() + "/hls/" + LIVE + "/live/playlist.m3u8", api.getAccessPublic(LIVE).blockingGet().getHlsUrl());

        BroadcastPublic crypt = api.getBroadcastPublic(ENCRYPTED).blockingGet();
        assertEquals("Snow on the pass \uD83C\uDFD4", crypt.getBroadcast().getStatus());
        // The encrypted sample is made with 45 viewers, and the live sample with 310; only a live
        // sample gets a nonzero n_watching.
        assertEquals(45, crypt.getBroadcast().getNumTotalWatching());
        assertEquals("alpine_view", crypt.getUser().getUsername());
        assertEquals(310, api.getBroadcastPublic(LIVE).blockingGet().getNumWatching());

        LoginTwitter login = new LoginTwitter();
        login.setUserName("snag_user");
        login.setSessionKey("key");
        login.setSessionSecret("secret");
        // The returned cookie is sent as "sid=" + cookie in the accessVideo and key calls, but
        // without a prefix inside Session for the feed.
        String cookie = api.loginTwitter(login).blockingGet().getCookie();
        assertEquals(server.url() + "/hls/" + ENCRYPTED + "/master.m3u8",
                api.accessVideo("sid=" + cookie, new AccessVideo(ENCRYPTED)).blockingGet().getReplayUrl());
        List<String> feed = new ArrayList<>();
        for (Broadcast b : api.followingBroadcastFeed(new Session(cookie)).blockingGet()) feed.add(b.getId());
        // The expected order is LIVE then REPLAY, which is how BroadcastStore.all sorts these ids
        // ("1L" before "1P").
        assertEquals(Arrays.asList(LIVE, REPLAY), feed); // snag_user follows city_live and harbor_cam
        // The key stored in broadcast.json is hex, so it is decoded before being compared with the
        // raw bytes of the key response body.
        assertArrayEquals(HexUtils.decodeHex(held(ENCRYPTED).get("key").getAsString()),
                api.hlsEncryptionKey("sid=" + cookie, ENCRYPTED).execute().body().bytes());
    }

    @Test
    public void twitterEndpointsAnswerWithParsedObjects() throws Exception {
        Map<String, Broadcast> shown = Twitter.api.showBroadcasts(REPLAY + "," + LIVE).blockingGet().getBroadcasts();
        assertEquals(2, shown.size());
        assertEquals("Morning at the harbor", shown.get(REPLAY).getStatus());
        assertEquals("City Live", shown.get(LIVE).getUserDisplayName());
        assertEquals("RUNNING", shown.get(LIVE).getState());

        // The status_id is taken from disk because the store derives it from the id's hash, not
        // from a fixed value.
        LiveVideoStreamStatus status = Twitter.api.liveVideoStreamStatus(held(LIVE).get("status_id").getAsString()).blockingGet();
        assertEquals("LIVE_PUBLIC", status.getSource().getStatus());
        assertEquals(server.url() + "/hls/" + LIVE + "/live/playlist.m3u8", status.getSource().getLocation());
    }

    @Test
    public void unknownBroadcastOrSessionIsAnError() {
        List<String> reported = new ArrayList<>();
        // The loader's callbacks only record what happened; the test expects both error messages
        // in this order and never "ready".
        new BroadcastStreamLoader("1NotHeld", null) {
            public void onError(String problem, Throwable cause) {
                reported.add(problem);
            }

            public void onStreamReady() {
                reported.add("ready");
            }
        }.loadBroadcast("1NotHeld");
        assertEquals(Arrays.asList("Unable to retrieve broadcast data", "Periscope request failed"), reported);

        // test() subscribes at once; the predicate casts to HttpException, so any other error type
        // fails the assertion with a ClassCastException.
        Periscope.api.getBroadcastPublic("1NotHeld").test().assertError(e -> ((HttpException) e).code() == 404);
        Periscope.api.accessVideo("sid=unknown", new AccessVideo(REPLAY)).test().assertError(e -> ((HttpException) e).code() == 401);
    }
}
