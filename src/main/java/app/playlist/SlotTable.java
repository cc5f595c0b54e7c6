/*
 * Keeps one untyped storage field read either as an int array of slots or as a weak Context
 * reference, plus a bitmask of which slots were written; it also joins a video's cookies into one
 * header string.
 */
package app.playlist;

import android.content.Context;

import com.quavitix.app.snagscope.api.data.AccessVideoPublic;
import com.quavitix.app.snagscope.api.data.Cookie;

import java.lang.ref.WeakReference;
import java.util.List;

public class SlotTable {

    public Object storage;
    public int flags = 0;

    public SlotTable setSlot(final int slot, final int value) {

        if(slot >= 0 && slot < ((int[])this.storage).length) {
            // Bit n of flags marks slot n as written; slot 7, for example, sets bit 128, which
            // getLimit checks.
            this.flags = 1 << slot | this.flags;
            ((int[])this.storage)[slot] = value;
        }
        return this;
    }

    public String buildCookieHeader(AccessVideoPublic video) {
        StringBuilder builder = new StringBuilder();
        List<Cookie> cookies = video.getCookies();
        if (cookies != null) {
            for (Cookie cookie: cookies) {
                // Each cookie is followed by a semicolon, so the result ends with one; an empty
                // list gives an empty string and a null list gives null.
                builder.append(cookie.toString());
                builder.append(";");
            }
            return builder.toString();
        }
        return null;
    }

    public Context getContext() {
        return ((WeakReference<Context>)this.storage).get();
    }
    public int getLimit() {
        // Returns 65535 when slot 7 was never written.
        if((this.flags & 128) != 0) {
            return ((int[])this.storage)[7];
        } else {
            return 65535;
        }
    }

    public SlotTable(final int mode) {
        // Only mode 1 allocates the ten-slot array; any other mode leaves storage null.
        if (mode != 1) {
            return;
        }
        this.storage = new int[10];
    }
}
