// Stand-in for InitializationStatus of the Google Mobile Ads SDK (play-services-ads), which no
// registry serves. The app reads nothing from it.
package com.google.android.gms.ads.initialization;

/** The state of the ads SDK once started. */
public interface InitializationStatus {
}
