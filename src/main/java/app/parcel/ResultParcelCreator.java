/*
 * Rebuilds a com.google.android.gms.common.e_2 from a parcel by walking its fields up to the end
 * position given by SafeParcelReader.q and dispatching on each field id: 1 is a string, 2 a
 * binder, and 3 and 4 are two booleans, while other ids go to p.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResultParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.q(parcel);
        String str = null;
        IBinder iBinder = null;
        boolean firstFlag = false;
        boolean secondFlag = false;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The char cast keeps the low 16 bits as the field id, so a header int of 0x00040003
            // selects field 3.
            char c = (char) readInt;
            if (c == 1) {
                str = SafeParcelReader.e(parcel, readInt);
            } else if (c == 2) {
                iBinder = SafeParcelReader.l(parcel, readInt);
            } else if (c == 3) {
                firstFlag = SafeParcelReader.j(parcel, readInt);
            } else if (c != 4) {
                SafeParcelReader.p(parcel, readInt);
            } else {
                secondFlag = SafeParcelReader.j(parcel, readInt);
            }
        }
        SafeParcelReader.i(parcel, end);
        // Fields absent from the parcel keep null or false.
        return new com.google.android.gms.common.e_2(str, iBinder, firstFlag, secondFlag);
    }

    @Override
    public final Object[] newArray(int i) {
        return new com.google.android.gms.common.e_2[i];
    }
}
