// Stand-in for AdListener of the Google Mobile Ads SDK (play-services-ads), which no registry serves.
package com.google.android.gms.ads;

/** Hears what happens to a banner. Every method does nothing unless overridden. */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
