package com.calvarix.android.fragment;

import android.os.Handler;

import com.calvarix.android.request.RequestManager;

/**
 * The forecast page of one spot: the server's forecast for the coming days, scrolled sideways. A
 * spot id gives the forecast table; a position (spots without a station) gives the forecast graph
 * for that point.
 */
public class ScrollingForecastTableViewFragment extends ScrollingGraphViewFragment {
    private static final int FORECAST_START_OFFSET_HOURS = 0;
    private static final int FORECAST_DURATION_HOURS = 72;

    public static ScrollingForecastTableViewFragment newInstance(int spotId) {
        ScrollingForecastTableViewFragment fragment = new ScrollingForecastTableViewFragment();
        fragment.setArguments(spotArgs(spotId));
        return fragment;
    }

    public static ScrollingForecastTableViewFragment newInstance(double lat, double lon) {
        ScrollingForecastTableViewFragment fragment = new ScrollingForecastTableViewFragment();
        fragment.setArguments(latLonArgs(lat, lon));
        return fragment;
    }

    @Override
    protected void requestGraph(Handler handler) {
        int orientation = getResources().getConfiguration().orientation;
        if (hasSpotId()) {
            RequestManager.getInstance(requireContext()).getForecastTableImage(getSpotId(), false,
                    FORECAST_START_OFFSET_HOURS, FORECAST_DURATION_HOURS, orientation, handler);
        } else {
            RequestManager.getInstance(requireContext()).getScrollingDetailedGraphByLatLon(getLat(), getLon(),
                    FORECAST_START_OFFSET_HOURS, FORECAST_DURATION_HOURS, orientation, handler);
        }
    }
}
