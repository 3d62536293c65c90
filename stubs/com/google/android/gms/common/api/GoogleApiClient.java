// Stand-in of Google Play services (api): a client that connects with the Google account the user
// chose for this app (AccountChooserActivity keeps it) while the device still holds it. Until then
// the connection fails with SIGN_IN_REQUIRED, resolved by AccountChooserActivity, or with no
// resolution when the device holds no Google account. Callbacks come on the main thread.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    /** Where AccountChooserActivity keeps the chosen account; Plus.AccountApi reads and clears it. */
    public static final String PREFS_NAME = "com.google.android.gms.signin";
    public static final String KEY_DEFAULT_ACCOUNT = "defaultAccount";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connecting;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = builder.connectionCallbacks;
        this.failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Each call posts a new attempt, so a connected client hears onConnected again; Play services
     * does nothing when already connected.
     */
    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                String chosen = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_DEFAULT_ACCOUNT, null);
                for (Account account : accounts) {
                    if (account.name.equals(chosen)) {
                        connected = true;
                        for (ConnectionCallbacks callbacks : connectionCallbacks) {
                            callbacks.onConnected(null);
                        }
                        return;
                    }
                }

                PendingIntent resolution = null;
                if (accounts.length > 0) {
                    resolution = PendingIntent.getActivity(context, 0, new Intent(context, AccountChooserActivity.class), PendingIntent.FLAG_IMMUTABLE);
                }
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution);
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API is ignored, and build never checks that one was added; Play services' builder
         * throws when none was.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * Scopes are ignored; connecting needs only the chosen account.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
