/*
 * Checks that FilenamePatternFilter accepts a name only when the whole name matches its regular
 * expression, so an extra prefix or trailing suffix makes the match fail; the directory argument
 * plays no part here.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilenameFilterTest {
    @Test
    public void segmentFilterMatchesWholeNamesOnly() {
        FilenamePatternFilter filter = new FilenamePatternFilter("chunk_\\d+\\.ts");
        File dir = new File(".");
        assertTrue(filter.accept(dir, "chunk_12.ts"));
        assertFalse(filter.accept(dir, "xchunk_12.ts"));
        assertFalse(filter.accept(dir, "chunk_12.ts.part"));
    }
}
