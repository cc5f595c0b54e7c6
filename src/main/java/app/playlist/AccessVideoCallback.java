/*
 * Passes the outcome of an access-video request to its ReplayDataRequest: a success value is cast
 * to AccessVideoPublic, stored in the owner's accessVideo field and announced with onLoaded, while
 * an error goes to reportError with a fixed message. Both paths then dispose the upstream.
 */
package app.playlist;

import com.quavitix.app.snagscope.api.data.AccessVideoPublic;

import app.rx.DisposableObserver;
import io.reactivex.internal.disposables.DisposableHelper;

public class AccessVideoCallback extends DisposableObserver<Object> {

    public final ReplayDataRequest owner;

    public AccessVideoCallback(ReplayDataRequest owner) {
        this.owner = owner;
    }

    @Override
    public void onError(Throwable t) {
        owner.reportError("Unable to retrieve access video replay data", t);

        DisposableHelper.dispose(upstream);
    }

    @Override
    public void onSuccess(Object o) {
        AccessVideoPublic accessVideoPublic = (AccessVideoPublic) o;
        owner.accessVideo = accessVideoPublic;
        owner.onLoaded();

        DisposableHelper.dispose(upstream);
    }
}
