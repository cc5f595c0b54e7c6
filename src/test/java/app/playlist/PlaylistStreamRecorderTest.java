/*
 * Robolectric tests of PlaylistStreamRecorder against the test server. Most tests load access data
 * as a capture without a session would, build the recorder with a Cookie header, and record into a
 * temporary folder. They then compare the listener's event strings and the written segments with
 * the server's files. The remaining tests check single rules: the EXTINF pattern, the sort order
 * of segment names, a failed decryption, and a body that is not a playlist.
 */
package app.playlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static testing.AppTesting.ENCRYPTED;
import static testing.AppTesting.REPLAY;
import static testing.AppTesting.app;

import com.quavitix.app.snagscope.api.BroadcastStreamLoader;
import com.quavitix.app.snagscope.api.HlsPlaylistParser;
import com.quavitix.app.snagscope.api.MediaSegment;
import com.quavitix.app.snagscope.api.ProcessState;
import com.quavitix.app.snagscope.api.data.AccessVideoPublic;

import app.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ReplacementServer;
import testing.AppTesting;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStreamRecorderTest {
    /**
     * Events of a full three-segment capture: a start, one entry per segment giving its 1-based
     * index over the total, then completion.
     */
    private static final List<String> THREE_SEGMENTS = Arrays.asList("started", "chunk_0.ts 1/3", "chunk_1.ts 2/3", "chunk_2.ts 3/3", "completed");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReplacementServer server;

    @Before
    public void setUp() {
        server = AppTesting.server();
    }

    /** The access data as a capture without a session loads it (BroadcastStreamLoader.loadBroadcast). */
    private static AccessVideoPublic access(String id) {
        // The one-element array lets the anonymous loader pass accessVideo out. The assert below
        // relies on onStreamReady having run before loadBroadcast returns; onError does nothing,
        // so a failure shows up as null.
        AccessVideoPublic[] ready = new AccessVideoPublic[1];
        new BroadcastStreamLoader(id, null) {
            public void onError(String problem, Throwable cause) {
            }

            public void onStreamReady() {
                ready[0] = accessVideo;
            }
        }.loadBroadcast(id);
        assertNotNull(ready[0]);
        return ready[0];
    }

    /** The recorder as BroadcastPreparer builds it for a replay. */
    private static PlaylistStreamRecorder recorder(AccessVideoPublic access) {
        HashMap<String, String> headers = new HashMap<>();
        // The Cookie header comes from SlotTable.buildCookieHeader applied to the access data.
        headers.put("Cookie", new SlotTable(1).buildCookieHeader(access));
        return new PlaylistStreamRecorder(app(), access.getReplayUrl(), headers);
    }

    /**
     * Compares chunk_0.ts to chunk_2.ts byte for byte with the server's files, found in a folder
     * named after the id under the server's data directory.
     */
    private void assertHeldSegments(String id, File dir) throws Exception {
        for (int i = 0; i < 3; i++) {
            String name = "chunk_" + i + ".ts";
            assertArrayEquals(name, Files.readAllBytes(new File(new File(server.dataDir(), id), name).toPath()), Files.readAllBytes(new File(dir, name).toPath()));
        }
    }

    @Test
    public void encryptedReplayIsRecordedAndEachSegmentDecrypted() throws Exception {
        PlaylistStreamRecorder recorder = recorder(access(ENCRYPTED));
        File dir = tmp.newFolder();
        // fetched keeps the last key fetched over the network; the asserts below compare it with
        // the key stored in dir.
        byte[][] fetched = new byte[1][];
        RecordedEvents events = new RecordedEvents() {
            @Override
            public void onSegmentCaptured(File segment, int index, int total) {
                super.onSegmentCaptured(segment, index, total);
                // As BroadcastPreparer does: the key from encrypt.key once written, else fetched.
                HlsPlaylistParser playlist = recorder.getPlaylist();
                byte[] key = BroadcastStreamLoader.loadEncryptionKey(segment.getParentFile());
                if (key == null) {
                    key = fetched[0] = BroadcastStreamLoader.fetchEncryptionKey(playlist.currentEntry.uri, "sid=x");
                }
                // Decrypts the newest segment in its folder with that key, inside the listener, so
                // each segment is decrypted as soon as it is written.
                playlist.lastSegment.decrypt(segment.getParentFile(), key);
            }
        };
        recorder.addListener(events).capture(dir);

        assertEquals(ProcessState.DONE, recorder.getState());
        assertEquals(THREE_SEGMENTS, events.events);
        assertHeldSegments(ENCRYPTED, dir);
        // 16 bytes is the AES-128 key size used by HLS; the key saved in dir must equal the
        // fetched one.
        assertEquals(16, fetched[0].length);
        assertArrayEquals(fetched[0], BroadcastStreamLoader.loadEncryptionKey(dir));
        // duration.list holds one line per segment. The third line must start with the name and
        // duration separated by semicolons: "chunk_2.ts;1.0;" is exactly its first 15 characters.
        List<String> durations = Files.readAllLines(new File(dir, "duration.list").toPath());
        assertEquals(3, durations.size());
        assertEquals("chunk_2.ts;1.0;", durations.get(2).substring(0, 15));
    }

    @Test
    public void plainReplayFollowsTheWidestVariant() throws Exception {
        AccessVideoPublic access = access(REPLAY);
        HlsPlaylistParser parser = new HlsPlaylistParser(access.getReplayUrl(), new HashMap<>());
        parser.loadPlaylist(parser.playlistUrl);
        parser.close();
        // Loading the master playlist moves playlistUrl to a variant, and the expected URL shows
        // that main, not narrow, was chosen.
        assertEquals(server.url() + "/hls/" + REPLAY + "/main/playlist.m3u8", parser.playlistUrl);

        PlaylistStreamRecorder recorder = recorder(access);
        RecordedEvents events = new RecordedEvents();
        File dir = tmp.newFolder();
        recorder.addListener(events).capture(dir);
        assertEquals(THREE_SEGMENTS, events.events);
        assertHeldSegments(REPLAY, dir);
        // The narrow variant's first segment differs from the held one, so the bytes came from
        // main.
        assertFalse(Arrays.equals(Files.readAllBytes(new File(server.dataDir(), REPLAY + "/narrow/chunk_0.ts").toPath()),
                Files.readAllBytes(new File(dir, "chunk_0.ts").toPath())));
    }

    @Test
    public void segmentWhoseRequestsAllFailIsSkipped() throws Exception {
        // A copy of the replay whose second segment is gone once the playlist has been read.
        File copy = new File(server.dataDir(), "1GapReplay04");
        copy.mkdirs();
        // Only plain files are copied from the replay's folder.
        for (File f : new File(server.dataDir(), REPLAY).listFiles(File::isFile)) {
            Files.copy(f.toPath(), new File(copy, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            PlaylistStreamRecorder recorder = recorder(access(copy.getName()));
            File dir = tmp.newFolder();
            RecordedEvents events = new RecordedEvents() {
                @Override
                public void onSegmentCaptured(File segment, int index, int total) {
                    super.onSegmentCaptured(segment, index, total);
                    // Deleting chunk_1.ts after each captured segment makes every request for the
                    // second segment fail. Later deletes find no file and do nothing.
                    new File(copy, "chunk_1.ts").delete();
                }
            };
            recorder.addListener(events).capture(dir);
            // The skipped segment leaves no entry: chunk_2.ts is reported as 2/3, so the index
            // counts captured segments while the total stays 3.
            assertEquals(Arrays.asList("started", "chunk_0.ts 1/3", "chunk_2.ts 2/3", "completed"), events.events);
            assertFalse(new File(dir, "chunk_1.ts").exists());
        } finally {
            // Runs even when an assert fails, so the copied folder does not stay in the server's
            // data directory.
            FileUtils.deleteRecursively(copy);
        }
    }

    @Test
    public void segmentRulesReadDurationsSequencesAndKeys() throws Exception {
        // extinfPattern captures the duration text between "#EXTINF:" and the comma, here 10.000.
        Matcher duration = BaseStreamRecorder.extinfPattern.matcher("#EXTINF:10.000,");
        assertTrue(duration.matches());
        assertEquals("10.000", duration.group(1));

        // Millisecond-stamped names sort by number, and a non-segment file comes last.
        File[] names = {new File("chunk_1700000000010.ts"), new File("playlist.m3u8"), new File("chunk_1700000000009.ts"), new File("chunk_2.ts")};
        FileUtils.VersionedFile[] files = new FileUtils.VersionedFile[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new FileUtils.VersionedFile(names[i]);
        }
        // VersionedFile orders by the number in the name, 2 < 1700000000009 < 1700000000010. A
        // plain text sort would put "chunk_1700000000009.ts" before "chunk_2.ts".
        Arrays.sort(files);
        assertEquals(Arrays.asList("chunk_2.ts", "chunk_1700000000009.ts", "chunk_1700000000010.ts", "playlist.m3u8"),
                Arrays.stream(files).map(f -> f.file.getName()).collect(Collectors.toList()));

        // A decryption that fails (a key of the wrong length) leaves the segment in place, and says so.
        MediaSegment segment = new MediaSegment("chunk_1700000000009.ts", "1.0", "000102030405060708090a0b0c0d0e0f");
        File dir = tmp.newFolder();
        // store writes the stream into a file in dir and returns it; that file is read back after
        // the failed decrypt.
        File stored = segment.store(dir, new ByteArrayInputStream("segment".getBytes()));
        assertThrows(IllegalStateException.class, () -> segment.decrypt(dir, new byte[5]));
        assertEquals("segment", new String(Files.readAllBytes(stored.toPath())));
    }

    @Test
    public void bodyThatIsNoPlaylistEndsInError() throws Exception {
        // The listing page is HTML: no #EXTM3U first line, so no segments.
        PlaylistStreamRecorder recorder = new PlaylistStreamRecorder(app(), server.url() + "/", new HashMap<>());
        RecordedEvents events = new RecordedEvents();
        recorder.addListener(events).capture(tmp.newFolder());
        // With no #EXTM3U first line, hasSegments stays false. The single "failed null" event
        // shows that no started event came before the failure.
        assertFalse(recorder.getPlaylist().hasSegments);
        assertEquals(ProcessState.ERROR, recorder.getState());
        assertEquals(Arrays.asList("failed null"), events.events);
    }
}
