/*
 * Lists the tide stations near a latitude and longitude and opens the detail screen for the tapped
 * one. loadTides checks the network and sends the request. tideHandler, on the main thread,
 * rebuilds the rows and the tideNames list together. The click listener reads tideNames by row
 * position, so both must keep the same order. refreshPage and the handler act only while listView
 * is set, and onDestroyView clears it.
 */
package com.calvarix.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.braravio.library.data.Spot;
import com.calvarix.android.R;
import com.calvarix.android.RowItem;
import com.calvarix.android.TwoLabelListViewAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.activity.TideDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The nearby-tides page of one spot: the tide stations around the spot's position with their
 * distance. Tapping a station opens TideDetailActivity, as in TideListActivity.
 */
public class TideListFragment extends BaseSpotPagerFragment {
    private ListView listView;
    private View progress;
    private View emptyView;
    /**
     * Station names in row order, rebuilt with each answer; a row's position is its index here.
     */
    private final List<String> tideNames = new ArrayList<>();

    public static TideListFragment newInstance(double lat, double lon) {
        TideListFragment fragment = new TideListFragment();
        fragment.setArguments(latLonArgs(lat, lon));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_tide_list, container, false);
        listView = v.findViewById(R.id.tide_list);
        progress = v.findViewById(R.id.tide_progress);
        emptyView = v.findViewById(R.id.tide_empty);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), TideDetailActivity.class);
            intent.putExtra("tideName", tideNames.get(position));
            startActivity(intent);
        });

        loadTides();
        return v;
    }

    private void loadTides() {
        // When offline, no request is sent: the spinner is hidden and the empty view is shown.
        if (!Util.isNetworkConnected(requireContext())) {
            Toast.makeText(getContext(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
            progress.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        progress.setVisibility(View.VISIBLE);
        com.braravio.library.request.RequestManager.getInstance().getTideSpotSetByLatLon(requireContext(),
                WFConfig.apiKey, getLat(), getLon(), tideHandler);
    }

    @Override
    protected void refreshPage() {
        if (listView != null) {
            loadTides();
        }
    }

    /**
     * A station list arrives as ["SpotSetRequest", ArrayList of tide spots]; any other message
     * leaves the list empty.
     */
    private final Handler tideHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Answers that arrive after the fragment is detached or its view is destroyed are
            // dropped.
            if (!isAdded() || listView == null) return;
            // Cleared first so that a new answer replaces the names from the last load instead of
            // adding to them.
            tideNames.clear();
            List<RowItem> rowItems = new ArrayList<>();
            // Distances are labelled with the stored unit, which defaults to "mi"; a spot at
            // distance 2.5 shows as "2.5 mi".
            String unit = PreferenceManager.getDefaultSharedPreferences(requireContext())
                    .getString("distance_unit", "mi");
            if (msg.obj instanceof ArrayList) {
                ArrayList<?> data = (ArrayList<?>) msg.obj;
                if (data.size() > 1 && "SpotSetRequest".equals(data.get(0)) && data.get(1) instanceof ArrayList) {
                    for (Object item : (ArrayList<?>) data.get(1)) {
                        // Entries that are not Spot objects are skipped, which keeps tideNames and
                        // rowItems in step.
                        if (item instanceof Spot) {
                            Spot spot = (Spot) item;
                            tideNames.add(spot.getName());
                            rowItems.add(new RowItem(spot.getName(), spot.getDistance() + " " + unit));
                        }
                    }
                }
            }
            // A new adapter is set for every answer, even an empty one, so an unusable answer
            // clears the old rows.
            listView.setAdapter(new TwoLabelListViewAdapter(requireContext(), R.layout.two_label_list_item, rowItems));
            progress.setVisibility(View.GONE);
            // Exactly one of the empty view and the list is shown.
            emptyView.setVisibility(rowItems.isEmpty() ? View.VISIBLE : View.GONE);
            listView.setVisibility(rowItems.isEmpty() ? View.GONE : View.VISIBLE);
        }
    };

    @Override
    public void onDestroyView() {
        // Cleared so that late answers and refreshPage calls leave the destroyed views alone.
        listView = null;
        super.onDestroyView();
    }
}
