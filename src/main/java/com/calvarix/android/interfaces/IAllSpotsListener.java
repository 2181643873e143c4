package com.calvarix.android.interfaces;

import com.calvarix.android.request.GetOnsiteReportsRequest;
import com.calvarix.android.request.SpotSetRequest;

/**
 * Receives every spot set and onsite report set loaded for the map; the callbacks are those of
 * the two requests.
 */
public interface IAllSpotsListener extends SpotSetRequest.IOnSpotSetRequestListener,
        GetOnsiteReportsRequest.IOnGetOnsiteReportsListener {
}
