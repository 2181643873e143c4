// Stand-in for BaseAdView of the Google Mobile Ads SDK (play-services-ads), which no registry serves.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A banner view that never shows an ad: it keeps the space of its ad size, and each load is
 * answered on the main thread with a no-fill error through the listener.
 */
public abstract class BaseAdView extends ViewGroup {
    private AdSize[] adSizes;
    private String adUnitId;
    private AdListener adListener;

    protected BaseAdView(Context context) {
        super(context);
    }

    protected BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdSize getAdSize() {
        return adSizes == null || adSizes.length == 0 ? null : adSizes[0];
    }

    protected void setSizes(AdSize... sizes) {
        if (sizes == null || sizes.length == 0) {
            throw new IllegalArgumentException("The supported ad sizes must contain at least one valid ad size.");
        }
        adSizes = sizes.clone();
        requestLayout();
    }

    public void loadAd(AdRequest adRequest) {
        if (getAdSize() == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    /** Releases the banner: the answer of a load still pending no longer reaches the listener. */
    public void destroy() {
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AdSize size = getAdSize();
        int width = size == null ? 0 : size.getWidthInPixels(getContext());
        int height = size == null ? 0 : size.getHeightInPixels(getContext());
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
