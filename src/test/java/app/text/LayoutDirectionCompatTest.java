/*
 * Checks that layoutDirection returns 1 for the Arabic and Hebrew locales, including the legacy iw
 * code, and 0 for a left-to-right locale or null.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutDirectionCompatTest {
    @Test
    public void rightToLeftOnlyForRightToLeftLocales() {
        assertEquals(1, LayoutDirectionCompat.layoutDirection(new Locale("ar", "EG")));
        assertEquals(1, LayoutDirectionCompat.layoutDirection(new Locale("iw")));
        assertEquals(0, LayoutDirectionCompat.layoutDirection(Locale.US));
        assertEquals(0, LayoutDirectionCompat.layoutDirection(null));
    }
}
