/*
 * Carries a name, three flags and a Context across a parcel. The Context travels as a binder:
 * writeToParcel wraps it with ObjectWrapper, and the constructor, which SessionParcelCreator
 * calls, unwraps it and casts it back. Field ids 1 to 5 written here must match the ids that
 * SessionParcelCreator reads.
 */
package app.parcel;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

public final class SessionParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SessionParcel> CREATOR = new SessionParcelCreator();
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final Context context;
    public final String name;
    public final boolean thirdFlag;

    public SessionParcel(String name, boolean firstFlag, boolean secondFlag, IBinder iBinder, boolean thirdFlag) {
        this.name = name;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        // Throws ClassCastException if the wrapped object is not a Context.
        this.context = (Context) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(iBinder));
        this.thirdFlag = thirdFlag;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.name, false);
        boolean first = this.firstFlag;
        // Field headers are written by hand: 262146 is (4 << 16) | 2, meaning field id 2 with a
        // four-byte payload, followed by the flag as 0 or 1; 262147 and 262149 do the same for ids
        // 3 and 5.
        parcel.writeInt(262146);
        parcel.writeInt(first ? 1 : 0);
        boolean second = this.secondFlag;
        parcel.writeInt(262147);
        parcel.writeInt(second ? 1 : 0);
        SafeParcelWriter.writeIBinder(parcel, 4, ObjectWrapper.wrap(this.context).asBinder(), false);
        boolean third = this.thirdFlag;
        parcel.writeInt(262149);
        parcel.writeInt(third ? 1 : 0);
        // Needs the position returned by beginObjectHeader, and must run after every field is
        // written.
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
