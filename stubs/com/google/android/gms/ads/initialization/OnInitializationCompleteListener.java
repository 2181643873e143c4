// Stand-in for OnInitializationCompleteListener of the Google Mobile Ads SDK (play-services-ads),
// which no registry serves.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
