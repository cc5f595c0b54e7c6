package app.rx;

import io.reactivex.exceptions.ProtocolViolationException;

import java.util.concurrent.atomic.AtomicReference;

import app.disposal.DisposeHandle;
import app.helper.SnackbarHelper;
import app.hooks.ErrorHooks;
import app.reactive.ResultObserver;

/**
 * Holds at most one upstream handle; subscribing the same instance twice is a protocol violation.
 */
public abstract class DisposableObserver<T> implements ResultObserver<T>, DisposeHandle {
    public final AtomicReference<DisposeHandle> upstream;

    public DisposableObserver() {
        super();
        this.upstream = new AtomicReference<DisposeHandle>();
    }

    @Override
    public final void onSubscribe(final DisposeHandle next) {
        final AtomicReference<DisposeHandle> upstream = this.upstream;
        final Class<? extends DisposableObserver> clazz = this.getClass();
        if (next == null) {
            throw new NullPointerException("next is null");
        }
        // A second subscription is disposed and reported unless this observer was already disposed.
        if (!upstream.compareAndSet(null, next)) {
            next.dispose();
            // DISPOSED in upstream means dispose() ran before this subscription, so the late
            // handle is dropped without a report. Any other value is reported to ErrorHooks, not
            // thrown.
            if (upstream.get() != SnackbarHelper.DISPOSED) {
                final String name = clazz.getName();
                // 48 only presizes the builder, which grows as needed.
                ErrorHooks.onError(new ProtocolViolationException(new StringBuilder(name.length() + 48).append("It is not allowed to subscribe with a(n) ").append(name).append(" multiple times. Please create a fresh instance of ").append(name).append(" and subscribe that to the target source instead.").toString()));
            }
        }
    }

    @Override
    public final void dispose() {
        // onSubscribe treats a DISPOSED value in upstream as an earlier call to this method.
        SnackbarHelper.dispose(this.upstream);
    }
}
