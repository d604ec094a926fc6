// Stand-in for Play services' ConnectionResult: an error code, and for SIGN_IN_REQUIRED a resolution (the system's
// account screen, started for a result).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_FAILED = 17;

    private final int errorCode;
    private final Intent resolution;

    public ConnectionResult(int errorCode) { this(errorCode, null); }

    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() { return errorCode; }

    public boolean hasResolution() { return resolution != null; }

    /** Starts the resolution, if there is one, for a result to the activity. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) activity.startActivityForResult(resolution, requestCode);
    }
}
