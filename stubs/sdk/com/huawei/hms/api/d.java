/*
 * Stand-in for the Huawei HMS SDK's HuaweiApiClient (obfuscated as d; not served here). It
 * connects locally: connect() marks it connected and calls onConnected on the callbacks.
 */
package com.huawei.hms.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class d {

    /** An API the client is built with (Api). */
    public static final class Api {
        private final String name;

        public Api(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Builder */
    public static class a {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<b> connectionCallbacks = new ArrayList<b>();
        private final List<c> failedListeners = new ArrayList<c>();

        public a(Context context) {
            this.context = context;
        }

        /** addApi */
        public a a(Api api) {
            apis.add(api);
            return this;
        }

        /** addConnectionCallbacks */
        public a a(b callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** addOnConnectionFailedListener */
        public a a(c listener) {
            failedListeners.add(listener);
            return this;
        }

        /** build */
        public d a() {
            return new d(context, apis, connectionCallbacks, failedListeners);
        }
    }

    /** ConnectionCallbacks */
    public interface b {
        /** onConnected */
        void b();

        /** onConnectionSuspended */
        void a(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c {
        /** onConnectionFailed */
        void b(com.huawei.hms.api.b result);
    }

    private final Context context;
    private final List<Api> apis;
    private final List<b> connectionCallbacks;
    private final List<c> failedListeners;
    private volatile boolean connected;

    private d(Context context, List<Api> apis, List<b> connectionCallbacks, List<c> failedListeners) {
        this.context = context;
        this.apis = new ArrayList<Api>(apis);
        this.connectionCallbacks = new ArrayList<b>(connectionCallbacks);
        this.failedListeners = new ArrayList<c>(failedListeners);
    }

    /** connect */
    public void a() {
        if (connected) {
            return;
        }
        connected = true;
        for (b callbacks : connectionCallbacks) {
            callbacks.b();
        }
    }

    /** disconnect */
    public void b() {
        connected = false;
    }

    /** isConnected */
    public boolean c() {
        return connected;
    }

    /** The context the client was built with (the push stand-in sends its answers through it). */
    public Context getContext() {
        return context;
    }
}
