/*
 * Records the LIVE broadcast from the AppTesting server into a temporary folder, then checks the
 * recorder's final state, the ordered listener events and every segment's bytes. Access details
 * come from the API call, and the Cookie header is built from them by a one-slot SlotTable. The
 * assertions run right after capture(dir) and expect the recording to be finished by then.
 */
package app.playlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testing.AppTesting.LIVE;
import static testing.AppTesting.app;

import com.quavitix.app.snagscope.api.Periscope;
import com.quavitix.app.snagscope.api.ProcessState;
import com.quavitix.app.snagscope.api.data.AccessVideoPublic;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ReplacementServer;
import testing.AppTesting;

@RunWith(RobolectricTestRunner.class)
public class SegmentRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void liveBroadcastIsRecordedUntilItsLastSegmentRepeats() throws Exception {
        ReplacementServer server = AppTesting.server();
        server.resetLive();
        AccessVideoPublic access = Periscope.api.accessVideoPublic(LIVE).blockingGet();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cookie", new SlotTable(1).buildCookieHeader(access));
        SegmentRecorder recorder = new SegmentRecorder(app(), access.getHlsUrl(), headers, 2);
        RecordedEvents events = new RecordedEvents();
        File dir = tmp.newFolder();
        recorder.addListener(events).capture(dir);

        assertEquals(ProcessState.DONE, recorder.getState());
        // The total always equals the index, so the count known so far grows by one with each of
        // the four chunks, and "completed" comes only after the last one.
        assertEquals(Arrays.asList("started", "chunk_0.ts 1/1", "chunk_1.ts 2/2", "chunk_2.ts 3/3", "chunk_3.ts 4/4", "completed"), events.events);
        for (int i = 0; i < 4; i++) {
            String name = "chunk_" + i + ".ts";
            // A byte-for-byte comparison with the server's copy under dataDir/LIVE shows that each
            // chunk was saved whole under its playlist name.
            assertArrayEquals(Files.readAllBytes(new File(new File(server.dataDir(), LIVE), name).toPath()), Files.readAllBytes(new File(dir, name).toPath()));
        }
    }
}
