// Stand-in for Play services' GoogleApiClient: connects to the account set up for this device, read from the
// class-path resource /google-account.properties (keys account.name, account.email); a system property of the
// same key overrides the file. With account.signInRequired=true the account must first be confirmed on the system's
// account screen: the connection fails with SIGN_IN_REQUIRED and that screen as its resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected;
    private GoogleSignInAccount account;

    private GoogleApiClient(Builder b) {
        callbacks = new ArrayList<>(b.callbacks);
        failedListeners = new ArrayList<>(b.failedListeners);
    }

    public void connect() {
        if (connected) return;
        Properties settings = new Properties();
        try (InputStream in = GoogleApiClient.class.getResourceAsStream("/google-account.properties")) {
            if (in != null) settings.load(in);
        } catch (IOException e) {
            // Unreadable settings mean no account.
        }
        String name = System.getProperty("account.name", settings.getProperty("account.name", ""));
        String email = System.getProperty("account.email", settings.getProperty("account.email", ""));
        Handler main = new Handler(Looper.getMainLooper());
        boolean signInRequired = Boolean.parseBoolean(
                System.getProperty("account.signInRequired", settings.getProperty("account.signInRequired", "false")));
        if (name.isEmpty() || email.isEmpty() || signInRequired) {
            ConnectionResult failure = name.isEmpty() || email.isEmpty()
                    ? new ConnectionResult(ConnectionResult.SIGN_IN_FAILED)
                    : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent("com.google.android.gms.SIGN_IN"));
            main.post(() -> {
                for (OnConnectionFailedListener l : failedListeners) l.onConnectionFailed(failure);
            });
            return;
        }
        account = new GoogleSignInAccount(name, email);
        connected = true;
        main.post(() -> {
            for (ConnectionCallbacks c : callbacks) c.onConnected(null);
        });
    }

    public void disconnect() {
        connected = false;
        account = null;
    }

    public boolean isConnected() { return connected; }

    /** The connected account, or null; read by the Plus stand-in. */
    public GoogleSignInAccount getAccount() { return account; }

    /** Forgets the connected account; used by the Plus stand-in's clearDefaultAccount. */
    public void clearAccount() { account = null; }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {}

        public Builder addConnectionCallbacks(ConnectionCallbacks c) { callbacks.add(c); return this; }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) { failedListeners.add(l); return this; }

        /** The stand-in serves no APIs or scopes beyond the device account, so these are not kept. */
        public Builder addApi(Api api) { return this; }

        public Builder addScope(Scope scope) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }
}
