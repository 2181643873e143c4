// Stand-in for AdView of the Google Mobile Ads SDK (play-services-ads), which no registry serves.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/** A banner of one size. It shows no ad (see {@link BaseAdView}). */
public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        setSizes(adSize);
    }
}
