// Stand-in for Play services' Auth entry point: only Auth.GoogleSignInApi.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {}

    public static final class SignInApi {
        /** An intent for the sign-in screen; there is no such screen on this device. */
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        /** No sign-in screen ever answers, so the result never holds an account. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(null);
        }
    }
}
