/*
 * Names every thread it makes "heartbeat-information-executor"; HeartbeatInfoImpl hands the shared
 * instance to its single-thread pool.
 */
package app.heartbeat;

import java.util.concurrent.ThreadFactory;

public final class HeartbeatThreadFactory implements ThreadFactory {
    public static final HeartbeatThreadFactory instance = new HeartbeatThreadFactory();

    @Override
    public final Thread newThread(Runnable runnable) {
        int version = HeartbeatInfoImpl.version;
        return new Thread(runnable, "heartbeat-information-executor");
    }
}
