// Stand-in for Play services' ActivityRecognition: only its API token.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {
    public static final Api API = new Api();

    private ActivityRecognition() {}
}
