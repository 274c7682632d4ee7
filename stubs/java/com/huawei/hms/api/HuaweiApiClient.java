/*
 * Stand-in for HMS's client, whose service can't be reached here: connect() connects when the
 * HMS package com.huawei.hwid is installed, else fails with code 1 (not installed).
 */
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class HuaweiApiClient {
    private final Context ctx;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;

    private HuaweiApiClient(Builder builder) {
        ctx = builder.ctx;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public void connect() {
        try {
            ctx.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
        } catch (PackageManager.NameNotFoundException e) {
            failedListener.onConnectionFailed(new ConnectionResult(1));
            return;
        }
        connected = true;
        callbacks.onConnected();
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context ctx;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context ctx) {
            this.ctx = ctx;
        }

        public Builder addApi(Object api) {
            // The api argument is ignored in this stub, unlike HMS, whose builder records each api
            // added so the built client can use it.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(this);
        }
    }
}
