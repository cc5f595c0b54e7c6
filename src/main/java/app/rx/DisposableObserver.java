package app.rx;

import io.reactivex.exceptions.ProtocolViolationException;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Holds at most one upstream handle; subscribing the same instance twice is a protocol violation.
 */
public abstract class DisposableObserver<T> implements SingleObserver<T>, Disposable {
    public final AtomicReference<Disposable> upstream;

    public DisposableObserver() {
        super();
        this.upstream = new AtomicReference<Disposable>();
    }

    @Override
    public final void onSubscribe(final Disposable next) {
        final AtomicReference<Disposable> upstream = this.upstream;
        final Class<? extends DisposableObserver> clazz = this.getClass();
        if (next == null) {
            throw new NullPointerException("next is null");
        }
        // A second subscription is disposed and reported unless this observer was already disposed.
        if (!upstream.compareAndSet(null, next)) {
            next.dispose();
            // DISPOSED in upstream means dispose() ran before this subscription, so the late
            // handle is dropped without a report. Any other value is reported to RxJavaPlugins, not
            // thrown.
            if (upstream.get() != DisposableHelper.DISPOSED) {
                final String name = clazz.getName();
                // 48 only presizes the builder, which grows as needed.
                RxJavaPlugins.onError(new ProtocolViolationException(new StringBuilder(name.length() + 48).append("It is not allowed to subscribe with a(n) ").append(name).append(" multiple times. Please create a fresh instance of ").append(name).append(" and subscribe that to the target source instead.").toString()));
            }
        }
    }

    @Override
    public final void dispose() {
        // onSubscribe treats a DISPOSED value in upstream as an earlier call to this method.
        DisposableHelper.dispose(this.upstream);
    }

    @Override
    public final boolean isDisposed() {
        return this.upstream.get() == DisposableHelper.DISPOSED;
    }
}
