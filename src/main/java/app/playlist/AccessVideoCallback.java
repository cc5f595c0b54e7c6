package app.playlist;

import com.quavitix.app.snagscope.api.data.AccessVideoPublic;

import app.rx.a_2;
import v5.b_2;

public class AccessVideoCallback extends a_2 {

    public final ReplayDataRequest owner;

    public AccessVideoCallback(ReplayDataRequest owner) {
        this.owner = owner;
    }

    @Override
    public void a(Throwable t) {
        owner.reportError("Unable to retrieve access video replay data", t);

        b_2.a(b);
    }

    @Override
    public void onSuccess(Object o) {
        // The result is stored on owner before onLoaded, so onLoaded can read accessVideo.
        AccessVideoPublic accessVideoPublic = (AccessVideoPublic) o;
        owner.accessVideo = accessVideoPublic;
        owner.onLoaded();

        b_2.a(b);
    }
}
