package com.calvarix.android.interfaces;

import com.calvarix.android.request.SpotSetRequest;

/**
 * Receives every spot set loaded for the map; the callbacks are those of a spot set request.
 */
public interface IAllSpotsListener extends SpotSetRequest.IOnSpotSetRequestListener {
}
