// Stand-in for the Facebook SDK's ShareLinkContent: the title and link to share.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final String contentTitle;
    private final Uri contentUrl;

    private ShareLinkContent(Builder b) {
        contentTitle = b.contentTitle;
        contentUrl = b.contentUrl;
    }

    public String getContentTitle() { return contentTitle; }

    public Uri getContentUrl() { return contentUrl; }

    public static final class Builder {
        private String contentTitle;
        private Uri contentUrl;

        public Builder setContentTitle(String title) { contentTitle = title; return this; }

        /** A plain text share carries only the title and the link, so the description and image are not kept. */
        public Builder setContentDescription(String description) { return this; }

        public Builder setImageUrl(Uri imageUrl) { return this; }

        public Builder setContentUrl(Uri url) { contentUrl = url; return this; }

        public ShareLinkContent build() { return new ShareLinkContent(this); }
    }
}
