/*
 * Supplies the pages of a spot's detail screen by building every fragment and title once, in the
 * constructor, from the spot's type. Types 101 and -1 get three pages built from latitude and
 * longitude: report, forecast table and nearby tides. Every other type gets four pages, where the
 * report, graph and forecast table are keyed by spot id and the tides page still uses coordinates.
 * getItem, getCount and getPageTitle all read two parallel arrays, so title i always names
 * fragment i.
 */
package com.calvarix.android;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.CompleteReportFragment;
import com.calvarix.android.fragment.ScrollingForecastTableViewFragment;
import com.calvarix.android.fragment.ScrollingGraphViewFragment;
import com.calvarix.android.fragment.TideListFragment;

public class SpotDetailPagerAdapter extends FragmentPagerAdapter {
    private String[] pageTitles;
    private Fragment[] fragments;

    public SpotDetailPagerAdapter(FragmentManager fm, Spot spot) {
        super(fm);
        // Tides are looked up by coordinates in both branches, and this one fragment is always the
        // last page.
        TideListFragment tideFragment = TideListFragment.newInstance(spot.getLatitude(), spot.getLongitude());
        // A type of 101 fails this test and takes the three-page branch, which has no graph page.
        // A type of 5 passes and gets four pages.
        if (spot.getType() != 101 && spot.getType() != -1) {
            fragments = new Fragment[4];
            fragments[0] = CompleteReportFragment.newInstance(spot.getSpotId());
            fragments[1] = ScrollingGraphViewFragment.newInstance(spot.getSpotId());
            fragments[2] = ScrollingForecastTableViewFragment.newInstance(spot.getSpotId());
            fragments[3] = tideFragment;

            pageTitles = new String[4];
            pageTitles[0] = CalvaRixApplication.getInstance().getString(R.string.CompleteReport);
            pageTitles[1] = CalvaRixApplication.getInstance().getString(R.string.graph);
            pageTitles[2] = CalvaRixApplication.getInstance().getString(R.string.Forecast);
            pageTitles[3] = CalvaRixApplication.getInstance().getString(R.string.nearby_tides);
        } else {
            fragments = new Fragment[3];
            fragments[0] = CompleteReportFragment.newInstance(spot.getLatitude(), spot.getLongitude());
            fragments[1] = ScrollingForecastTableViewFragment.newInstance(spot.getLatitude(), spot.getLongitude());
            fragments[2] = tideFragment;

            pageTitles = new String[3];
            pageTitles[0] = CalvaRixApplication.getInstance().getString(R.string.CompleteReport);
            pageTitles[1] = CalvaRixApplication.getInstance().getString(R.string.Forecast);
            pageTitles[2] = CalvaRixApplication.getInstance().getString(R.string.nearby_tides);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The position must lie in 0 to getCount() - 1. The same instance is returned each time,
        // because the fragments are not re-created on demand.
        return fragments[position];
    }

    @Override
    public int getCount() {
        // This is 4 or 3, fixed at construction by the spot type.
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // This is indexed in step with fragments, so both arrays must stay the same length.
        return pageTitles[position];
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every object makes the ViewPager drop and re-add each page
        // whenever notifyDataSetChanged is called, instead of keeping the existing ones.
        return POSITION_NONE;
    }
}
