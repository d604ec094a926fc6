// Stand-in for the Facebook SDK's ShareDialog: hands the link to the system's share chooser, no network.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    private ShareDialog() {}

    public static void show(Activity activity, ShareLinkContent content) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()))
                .putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        activity.startActivity(Intent.createChooser(send, "Share on Facebook"));
    }
}
