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
    }

    /** Builder */
    public static class a {
        private final Context context;
        private final List<b> connectionCallbacks = new ArrayList<b>();

        public a(Context context) {
            this.context = context;
        }

        /** addApi: this stand-in serves push alone */
        public a a(Api api) {
            return this;
        }

        /** addConnectionCallbacks */
        public a a(b callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** addOnConnectionFailedListener: the local connection never fails */
        public a a(c listener) {
            return this;
        }

        /** build */
        public d a() {
            return new d(context, connectionCallbacks);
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
    private final List<b> connectionCallbacks;
    private volatile boolean connected;

    private d(Context context, List<b> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = new ArrayList<b>(connectionCallbacks);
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
