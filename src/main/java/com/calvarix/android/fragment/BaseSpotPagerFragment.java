package com.calvarix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base for the pages of one spot (report, graph, forecast, tides). A page is keyed either by spot
 * id or by latitude and longitude, given in its arguments, and reloads while resumed whenever
 * SpotDetailActivity sends the "SPOT_DETAIL_REFRESH_PAGE" local broadcast.
 */
public class BaseSpotPagerFragment extends BaseFragment {
    public static final String REFRESH_PAGE_ACTION = "SPOT_DETAIL_REFRESH_PAGE";

    protected static final String ARG_SPOT_ID = "spot_id";
    protected static final String ARG_LAT = "lat";
    protected static final String ARG_LON = "lon";

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPage();
        }
    };

    protected static Bundle spotArgs(int spotId) {
        Bundle args = new Bundle();
        args.putInt(ARG_SPOT_ID, spotId);
        return args;
    }

    protected static Bundle latLonArgs(double lat, double lon) {
        Bundle args = new Bundle();
        args.putDouble(ARG_LAT, lat);
        args.putDouble(ARG_LON, lon);
        return args;
    }

    /**
     * True when the page was made for a spot id, false when it was made for a position.
     */
    protected boolean hasSpotId() {
        return getArguments() != null && getArguments().containsKey(ARG_SPOT_ID);
    }

    protected int getSpotId() {
        return getArguments() != null ? getArguments().getInt(ARG_SPOT_ID, 0) : 0;
    }

    protected double getLat() {
        return getArguments() != null ? getArguments().getDouble(ARG_LAT, 0) : 0;
    }

    protected double getLon() {
        return getArguments() != null ? getArguments().getDouble(ARG_LON, 0) : 0;
    }

    /**
     * Reloads the page's content. Pages with something to reload override this.
     */
    protected void refreshPage() {
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(refreshReceiver,
                new IntentFilter(REFRESH_PAGE_ACTION));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshReceiver);
        super.onPause();
    }
}
