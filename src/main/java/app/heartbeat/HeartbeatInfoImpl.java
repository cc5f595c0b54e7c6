/*
 * Answers, for a key, a code from 1 to 4 that joins two checks made by one n4.f_2 controller at
 * the same timestamp: one for the key and one for "fire-global". The controller comes from a
 * k4.e_2 factory wrapped in k4.n_2, and each call fetches it through get().
 */
package app.heartbeat;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import k4.n_2;

public class HeartbeatInfoImpl implements n4.e_2 {
    public static final int version = 0;
    public o4.a_2<n4.f_2> controller;

    public HeartbeatInfoImpl(Context context, Set<n4.d_2> set) {
        k4.e_2 controllerFactory = new k4.e_2(context);
        o4.a_2<n4.f_2> lazyController = new n_2<>(controllerFactory);
        ThreadPoolExecutor threadPoolExecutor =
                new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), HeartbeatThreadFactory.instance);
        this.controller = lazyController;
    }

    @Override
    public int a(String s) {
        long currentTimeMillis = System.currentTimeMillis();
        boolean sdkResult = this.controller.get().a(s, currentTimeMillis);
        n4.f_2 heartbeatController = this.controller.get();
        synchronized (heartbeatController) {
            // Codes: key false and global false gives 1, key true and global false gives 2, key
            // false and global true gives 3, and both true gives 4.
            if (!heartbeatController.a("fire-global", currentTimeMillis)) {
                if (sdkResult) {
                    return 2;
                }
                return 1;
            } else if (sdkResult) {
                return 4;
            } else {
                return 3;
            }
        }
    }
}
