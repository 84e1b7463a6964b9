/*
 * A process-wide Otto bus that delivers every event on the main thread. getInstance returns the
 * single instance made through a holder class, and post sends events from other threads to a
 * Handler on the main looper.
 */
package com.example.taimu.application;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public final class MainThreadBus extends Bus {
    private Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadBus() {
    }

    public static MainThreadBus getInstance() {
        return BusHolder.INSTANCE;
    }

    /**
     * The JVM initializes BusHolder only once, on the first getInstance call, so even concurrent
     * first callers share one instance.
     */
    private static class BusHolder {
        private static final MainThreadBus INSTANCE = new MainThreadBus();
    }

    // Events posted off the main thread are re-posted on it
    @Override
    public void post(final Object event) {
        // On the main thread the event is delivered before post returns. From any other thread it
        // is queued and delivered later, after the caller has moved on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
