/*
 * Queues a ConcatTask that joins two held segments of 1PlainReplay1 into an MP4, then a
 * ThumbnailCaptureTask pointed at a file that does not exist. It calls CallbackRegistry.process
 * twice and waits for four events. The exact event list shows that the tasks run one after the
 * other, each reporting its start and then its outcome, and that the second process call starts no
 * repeat run. It also shows that the thumbnail's failure arrives through onError. The merged file
 * must begin with an ftyp box, and both tasks must end marked done.
 */
package callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import merge.ConcatTask;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.server.ReplacementServer;
import thumbnail.ThumbnailCaptureTask;

public class CallbackRegistryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void queuedTasksRunInTurnAndReportTheirOutcome() throws Exception {
        File held = new File(ReplacementServer.shared().dataDir(), "1PlainReplay1");
        // The list uses the concat demuxer's "file '<path>'" lines, one per segment, in the order
        // they are joined: chunk_0 then chunk_1.
        File list = tmp.newFile("concat.txt");
        Files.write(list.toPath(), ("file '" + new File(held, "chunk_0.ts") + "'\nfile '" + new File(held, "chunk_1.ts") + "'\n")
                .getBytes(StandardCharsets.UTF_8));
        File mp4 = new File(tmp.getRoot(), "merged.mp4");
        List<String> events = new CopyOnWriteArrayList<>();
        CallbackRegistry<Object> registry = new CallbackRegistry<>();
        registry.tasks.add(new ConcatTask(list, mp4) {
            public void onStart() {
                events.add("concat");
            }

            public void onComplete(String file) {
                events.add(file);
            }

            public void onError(int result) {
                events.add("concat failed");
            }
        });
        registry.tasks.add(new ThumbnailCaptureTask(new File(tmp.getRoot(), "missing.ts"), new File(tmp.getRoot(), "thumb.jpg")) {
            public void onStart() {
                events.add("thumbnail");
            }

            public void onComplete(String file) {
                events.add(file);
            }

            public void onError(int result) {
                events.add("thumbnail failed");
            }
        });
        registry.process();
        registry.process(); // tasks already started are not run again
        // Polls every 20 ms for up to 30 seconds until four events arrive; the extra 100 ms sleep
        // gives any repeated event time to appear before the exact comparison.
        for (long end = System.currentTimeMillis() + 30000; events.size() < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        assertEquals(Arrays.asList("concat", mp4.getAbsolutePath(), "thumbnail", "thumbnail failed"), events);
        byte[] head = Arrays.copyOf(Files.readAllBytes(mp4.toPath()), 8);
        // In an MP4 the first box's 4-byte size is followed by its type, so bytes 4 to 7 reading
        // "ftyp" show an MP4 was written.
        assertEquals("ftyp", new String(head, 4, 4, StandardCharsets.US_ASCII));
        assertTrue(registry.tasks.get(0).done && registry.tasks.get(1).done);
    }
}
