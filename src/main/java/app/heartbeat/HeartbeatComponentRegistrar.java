/*
 * Factory that builds a HeartbeatInfoImpl from a component container, passing it the container's
 * Context and its set of n4.d_2 entries.
 */
package app.heartbeat;

import android.content.Context;

public final class HeartbeatComponentRegistrar implements k4.f_2 {
    public static final HeartbeatComponentRegistrar instance = new HeartbeatComponentRegistrar();

    @Override
    public final Object a(k4.d_2 container) {
        k4.r_2 restrictedContainer = (k4.r_2) container;
        return new HeartbeatInfoImpl(restrictedContainer.a(Context.class), restrictedContainer.b(n4.d_2.class));
    }
}
