/*
 * Checks that SessionParcel survives a write and read through a Parcel. It also checks that its
 * CREATOR reads a SafeParcel header whose fields come in another order and include an id it does
 * not know.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.dynamic.ObjectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionParcelTest {
    @Test
    public void fieldsSurviveAParcelAndUnknownIdsAreSkipped() {
        Context context = RuntimeEnvironment.getApplication();
        Parcel parcel = Parcel.obtain();
        // The context goes in as a binder through ObjectWrapper; assertSame below checks that the
        // same object comes back, not an equal one.
        new SessionParcel("pkg", true, false, ObjectWrapper.wrap(context).asBinder(), true).writeToParcel(parcel, 0);
        // Rewinds to position 0 so the read starts at the header that was just written.
        parcel.setDataPosition(0);
        SessionParcel read = SessionParcel.CREATOR.createFromParcel(parcel);
        assertEquals("pkg", read.name);
        assertTrue(read.firstFlag);
        assertFalse(read.secondFlag);
        assertSame(context, read.context);
        assertTrue(read.thirdFlag);

        // Fields may come in any order, and an unknown id (9) is skipped.
        parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 9, "extra", false);
        SafeParcelWriter.writeBoolean(parcel, 3, true);
        SafeParcelWriter.writeIBinder(parcel, 4, ObjectWrapper.wrap(context).asBinder(), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        read = SessionParcel.CREATOR.createFromParcel(parcel);
        // Only ids 3 and 4 were written, so the name stays null and firstFlag stays false; the
        // true written under id 3 shows up as secondFlag.
        assertNull(read.name);
        assertFalse(read.firstFlag);
        assertTrue(read.secondFlag);
        assertSame(context, read.context);
    }
}
