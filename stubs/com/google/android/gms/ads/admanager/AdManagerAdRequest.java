// Stand-in for AdManagerAdRequest of the Google Mobile Ads SDK (play-services-ads), which no
// registry serves.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

/** A request for an Ad Manager ad. Like every request here, it is never filled. */
public final class AdManagerAdRequest extends AdRequest {

    private AdManagerAdRequest() {
    }

    public static final class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
