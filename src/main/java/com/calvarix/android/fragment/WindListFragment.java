package com.calvarix.android.fragment;

import android.text.TextUtils;

import com.calvarix.android.R;
import com.calvarix.android.data.Spot;

import java.util.List;

/**
 * The wind list tab: the stations around the device's location, around a point, or around the
 * place a search term names, in the server's order. StartActivity and SideMenuAdapter pick the
 * mode from "wind_list_mode". It is a NearByFragment to callers' instanceof tests too, so those
 * test WindListFragment first.
 */
public class WindListFragment extends NearByFragment {

    public static WindListFragment newSearchTermInstance(String searchTerm) {
        WindListFragment fragment = new WindListFragment();
        fragment.setArguments(listArgs(MODE_SEARCH_TERM, searchTerm, 0f, 0f));
        return fragment;
    }

    public static WindListFragment newUseLatLonInstance(float lat, float lon) {
        WindListFragment fragment = new WindListFragment();
        fragment.setArguments(listArgs(MODE_LAT_LON, null, lat, lon));
        return fragment;
    }

    public static WindListFragment newUseLocationInstance() {
        WindListFragment fragment = new WindListFragment();
        fragment.setArguments(listArgs(MODE_LOCATION, null, 0f, 0f));
        return fragment;
    }

    @Override
    protected String getTitleText() {
        if (getMode() == MODE_SEARCH_TERM && !TextUtils.isEmpty(getSearchTerm())) {
            return getSearchTerm();
        }
        return getString(R.string.WindList);
    }

    @Override
    protected String getScreenName() {
        return "Wind_List";
    }

    /**
     * The server's order is kept.
     */
    @Override
    protected void sortSpots(List<Spot> spots) {
    }
}
