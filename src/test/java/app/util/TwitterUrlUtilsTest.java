/*
 * Reads the status id from the REPLAY broadcast.json held by the ReplacementServer and builds a
 * Twitter status link from it. It checks that TwitterUrlUtils tells Twitter links from watch
 * links, including a watch link inside other text. It then resolves the status link asynchronously
 * and expects only the REPLAY watch link. Finally it checks that
 * PeriscopeStreamRecorder.fetchLinks returns exactly the ENCRYPTED, LIVE and REPLAY watch links,
 * in that order.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.AppTesting.ENCRYPTED;
import static testing.AppTesting.LIVE;
import static testing.AppTesting.REPLAY;
import static testing.AppTesting.watchUrl;

import app.playlist.PeriscopeStreamRecorder;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ReplacementServer;
import testing.AppTesting;

@RunWith(RobolectricTestRunner.class)
public class TwitterUrlUtilsTest {
    @Test
    public void statusLinkResolvesToItsWatchLinkAndTheListingToAll() throws Exception {
        ReplacementServer server = AppTesting.server();
        File json = new File(new File(server.dataDir(), REPLAY), "broadcast.json");
        String statusId = new JsonParser().parse(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().get("status_id").getAsString();
        // The trailing "?s=20" query shows that a status link is still recognised when a query
        // string follows it.
        String status = "https://twitter.com/harbor_cam/status/" + statusId + "?s=20";
        assertTrue(TwitterUrlUtils.isTwitterUrl(status));
        assertFalse(TwitterUrlUtils.isPeriscopeUrl(status));
        assertTrue(TwitterUrlUtils.isPeriscopeUrl("Look: " + watchUrl(REPLAY)));
        assertFalse(TwitterUrlUtils.isTwitterUrl(watchUrl(REPLAY)));
        assertFalse(TwitterUrlUtils.isPeriscopeUrl("https://example.com/w/" + REPLAY));
        assertFalse(TwitterUrlUtils.isTwitterUrl("https://example.com/w/" + REPLAY));

        // The callback may run on another thread, so a CopyOnWriteArrayList collects its result
        // and waitFor polls for up to 10 seconds; only the first link of each array is recorded.
        List<String> found = new CopyOnWriteArrayList<>();
        TwitterUrlUtils.resolveTwitterUrl(status, links -> {
            found.add(links[0]);
            return null;
        });
        AppTesting.waitFor(() -> !found.isEmpty(), 10000);
        assertEquals(Arrays.asList(watchUrl(REPLAY)), found);

        assertEquals(Arrays.asList(watchUrl(ENCRYPTED), watchUrl(LIVE), watchUrl(REPLAY)), new PeriscopeStreamRecorder().fetchLinks());
    }
}
