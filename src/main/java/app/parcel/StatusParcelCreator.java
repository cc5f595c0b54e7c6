/*
 * Rebuilds a com.google.android.gms.common.d_2 from a parcel until the end position from q. Field
 * 1 is read into the boolean with j, field 2 into the string with e and field 3 into the int with
 * m, and other ids are passed to p.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.q(parcel);
        String str = null;
        int i = 0;
        boolean flag = false;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            char c = (char) readInt;
            if (c == 1) {
                flag = SafeParcelReader.j(parcel, readInt);
            } else if (c == 2) {
                str = SafeParcelReader.e(parcel, readInt);
            } else if (c != 3) {
                SafeParcelReader.p(parcel, readInt);
            } else {
                i = SafeParcelReader.m(parcel, readInt);
            }
        }
        SafeParcelReader.i(parcel, end);
        // Arguments go in the order boolean, string, int; missing fields stay false, null and 0.
        return new com.google.android.gms.common.d_2(flag, str, i);
    }

    @Override
    public final Object[] newArray(int i) {
        return new com.google.android.gms.common.d_2[i];
    }
}
