// Stand-in for Play services' GooglePlayServicesUtil: only the error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    /**
     * This stub ignores requestCode and builds the same plain message dialog for any error code,
     * where the Play services dialog depends on the error.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google sign-in")
                .setMessage("Google sign-in is not available on this device (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
