/*
 * Lists spots in one of three modes read from the fragment arguments: a search term, a fixed
 * point, or the device's position. Each load cancels the running request and asks the request
 * manager for the first page of spots. The answer arrives off the UI thread, is copied and posted
 * to the UI thread, sorted, shown, and scanned for locked spots, which are kept for the upgrade
 * sheet. items and upgradeSpots are shared by the adapter, the click listener and the sheet; once
 * onDestroyView nulls recyclerView, the show methods do nothing. Subclasses can change the title,
 * screen name and sort order through the protected hooks.
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.SpotRecyclerViewAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The spots nearest to a place, nearest first: the device's location, a given point, or the place
 * a search term names. Spots come through the request layer; tapping one opens its complete
 * report. Stations that need a higher membership are listed locked, and tapping one, or the
 * upgrade bar, shows them in WindListUpgradeFragment.
 */
public class NearByFragment extends BaseFragment {
    /**
     * Modes, the same values StartActivity and SideMenuAdapter keep under "wind_list_mode".
     */
    public static final int MODE_LOCATION = 0;
    public static final int MODE_SEARCH_TERM = 1;
    public static final int MODE_LAT_LON = 2;

    /**
     * Bundle keys read back by getMode, getSearchTerm and getPosition. Latitude and longitude are
     * kept as floats, so a position loses precision beyond what a float holds.
     */
    private static final String ARG_MODE = "wind_list_mode";
    private static final String ARG_SEARCH_TERM = "searchTerm";
    private static final String ARG_LAT = "lat";
    private static final String ARG_LON = "lon";

    /**
     * Spots asked for per request.
     */
    private static final int SPOTS_PER_PAGE = 50;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private TextView upgradeBar;
    /**
     * The request in flight, kept only so cancelRequest can stop it; it is null when no request is
     * running.
     */
    private Request runningRequest;
    /**
     * Refilled in place by showSpots and read by index in spotClickListener, so row tags must be
     * positions in this list.
     */
    private final List<SpotListItem> items = new ArrayList<>();
    /**
     * The loaded spots that need a higher membership; they are also in items.
     */
    private final ArrayList<Spot> upgradeSpots = new ArrayList<>();

    public static NearByFragment newSearchTermInstance(String searchTerm) {
        NearByFragment fragment = new NearByFragment();
        // The latitude and longitude of 0 are unused in this mode.
        fragment.setArguments(listArgs(MODE_SEARCH_TERM, searchTerm, 0f, 0f));
        return fragment;
    }

    public static NearByFragment newUseLatLonInstance(float lat, float lon) {
        NearByFragment fragment = new NearByFragment();
        fragment.setArguments(listArgs(MODE_LAT_LON, null, lat, lon));
        return fragment;
    }

    public static NearByFragment newUseLocationInstance() {
        NearByFragment fragment = new NearByFragment();
        fragment.setArguments(listArgs(MODE_LOCATION, null, 0f, 0f));
        return fragment;
    }

    protected static Bundle listArgs(int mode, String searchTerm, float lat, float lon) {
        // All four keys are always set; the term is null outside search mode.
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putString(ARG_SEARCH_TERM, searchTerm);
        args.putFloat(ARG_LAT, lat);
        args.putFloat(ARG_LON, lon);
        return args;
    }

    /**
     * Without arguments (a plain constructor) the list is around the device's location.
     */
    protected int getMode() {
        // A bundle without the mode key also gives MODE_LOCATION.
        return getArguments() != null ? getArguments().getInt(ARG_MODE, MODE_LOCATION) : MODE_LOCATION;
    }

    protected String getSearchTerm() {
        return getArguments() != null ? getArguments().getString(ARG_SEARCH_TERM) : null;
    }

    /**
     * Title of the screen; the search term when listing a search.
     */
    protected String getTitleText() {
        // A null or empty term falls back to the Nearby title.
        if (getMode() == MODE_SEARCH_TERM && !TextUtils.isEmpty(getSearchTerm())) {
            return getSearchTerm();
        }
        return getString(R.string.Nearby);
    }

    protected String getScreenName() {
        return "Nearby";
    }

    /**
     * Nearest first.
     */
    protected void sortSpots(List<Spot> spots) {
        // Ascending distance: distances 3.2, 0.5, 1.0 become 0.5, 1.0, 3.2. Collections.sort is
        // stable, so spots at equal distance keep the server's order.
        Collections.sort(spots, (lhs, rhs) -> Double.compare(lhs.getDistance(), rhs.getDistance()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_wind_list, container, false);

        setupToolbar(v);

        swipeRefreshLayout = v.findViewById(R.id.wind_list_swipe_refresh);
        recyclerView = v.findViewById(R.id.wind_list_recycler);
        progressBar = v.findViewById(R.id.wind_list_progress);
        emptyView = v.findViewById(R.id.wind_list_empty);
        upgradeBar = v.findViewById(R.id.wind_list_upgrade_bar);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(new SpotRecyclerViewAdapter(getActivity(), R.layout.spot_list_item, items,
                new ArrayList<>(), new ArrayList<>(), null, spotClickListener));

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The bar's own spinner is cleared at once; the progress bar reports the load.
            swipeRefreshLayout.setRefreshing(false);
            loadSpots();
        });
        upgradeBar.setOnClickListener(view -> showUpgradeSheet());

        // The list loads once when the view is created; it loads again only on pull-to-refresh,
        // not on resume.
        loadSpots();
        return v;
    }

    private void setupToolbar(View v) {
        View toolbarRoot = v.findViewById(R.id.toolbar_container);
        CalvaRixToolbarHelper toolbarHelper = new CalvaRixToolbarHelper(getActivity(), toolbarRoot);
        // The hamburger opens the side menu when the host has one.
        toolbarHelper.setHamburgerClickListener(view -> {
            // instanceof is also false when the fragment is detached and getActivity() is null, so
            // the tap then does nothing.
            if (getActivity() instanceof SlidingFragmentActivity) {
                ((SlidingFragmentActivity) getActivity()).getSlidingMenu().toggle();
            }
        });
        View logoCard = toolbarRoot.findViewById(R.id.toolbar_logo_card);
        // The logo card is hidden so the title sits alone in the middle; the null check covers
        // toolbar layouts without the card.
        if (logoCard != null) {
            logoCard.setVisibility(View.GONE);
        }

        TextView title = new TextView(getContext());
        title.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        // A single ellipsized line, so a long search term is cut at its end instead of wrapping
        // the toolbar.
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText(getTitleText());
        toolbarHelper.setCenterView(title);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenView(getScreenName(), requireContext());
    }

    /**
     * Starts the request for the current mode. The answer arrives on a worker thread in
     * spotSetListener.
     */
    protected void loadSpots() {
        Context context = requireContext();
        // When offline, no request starts, and one already running is left alone. showEmpty shows
        // the message only if no rows are listed yet.
        if (!Util.isNetworkConnected(context)) {
            Toast.makeText(context, R.string.NoInternet, Toast.LENGTH_SHORT).show();
            showEmpty(R.string.NoInternet);
            return;
        }
        // Cancelled before the new request starts, so repeated refreshes never have two answers
        // racing to fill the list.
        cancelRequest();

        RequestManager requestManager = RequestManager.getInstance(context);
        // In these wind-list requests the first number is the page and the second the page size,
        // which the search variant names the other way round.
        if (getMode() == MODE_SEARCH_TERM) {
            // A blank term sends no request and shows "no spots" at once.
            if (TextUtils.isEmpty(getSearchTerm())) {
                showEmpty(R.string.NoSpotsFound);
                return;
            }
            showProgress();
            runningRequest = requestManager.getSpotSetBySearch(getSearchTerm(), 1, SPOTS_PER_PAGE,
                    SpotSetRequest.BOTH, spotSetListener);
        } else {
            double[] position = getPosition();
            if (position == null) {
                showEmpty(R.string.LocationUnavailable);
                return;
            }
            showProgress();
            // String.valueOf on the double sends every digit of the float it came from: a stored
            // 37.7f arrives as 37.70000076293945 and is sent as "37.70000076293945".
            runningRequest = requestManager.getSpotSetByLocation(String.valueOf(position[0]),
                    String.valueOf(position[1]), 1, SPOTS_PER_PAGE, SpotSetRequest.BOTH, spotSetListener);
        }
    }

    /**
     * The point to list around: the given one, or the device's last known location, else the last
     * position the app stored. Null when none is known.
     */
    private double[] getPosition() {
        // A fixed point is used as given, and the device and stored positions are not consulted.
        if (getMode() == MODE_LAT_LON && getArguments() != null) {
            return new double[]{getArguments().getFloat(ARG_LAT), getArguments().getFloat(ARG_LON)};
        }
        Location location = getLastKnownLocation();
        if (location != null) {
            return new double[]{location.getLatitude(), location.getLongitude()};
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        float lat = prefs.getFloat("last_lat", 0f);
        float lon = prefs.getFloat("last_lon", 0f);
        // Both values default to 0, so only an exact 0,0 counts as nothing stored; latitude 0 with
        // longitude 12.5 is still used.
        if (lat != 0f || lon != 0f) {
            return new double[]{lat, lon};
        }
        return null;
    }

    /**
     * The newest fix of any enabled provider, or null without a location permission.
     */
    private Location getLastKnownLocation() {
        Context context = requireContext();
        // Either fine or coarse permission is enough; null is returned only when both are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers, and the fix with the largest
            // getTime (the newest) wins; a GPS fix at time 2000 beats a network fix at time 1000.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A permission withdrawn between the check and the call lands here, and the newest fix
            // found so far is still returned.
            e.printStackTrace();
        }
        return best;
    }

    private final SpotSetRequest.IOnSpotSetRequestListener spotSetListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            // Copied on the calling thread before posting, so the posted work does not read the
            // caller's list later.
            final List<Spot> loaded = new ArrayList<>(spots);
            // Nothing is posted once the fragment is detached. A post that runs after the view is
            // gone is stopped by the null check in showSpots.
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> showSpots(loaded));
            }
        }

        @Override
        public void onSpotLoadFailed() {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> showEmpty(R.string.SpotsCouldNotBeLoaded));
            }
        }

        // This list uses neither the info callback nor the marker callback.
        @Override
        public void onInfoLoaded(double[] searchResult) {
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
        }
    };

    private void showSpots(List<Spot> spots) {
        // The view may have been destroyed between the post and this run.
        if (recyclerView == null) return;
        sortSpots(spots);
        // Both lists are rebuilt from this answer alone. Every spot is listed, and a locked one is
        // also kept for the upgrade sheet.
        items.clear();
        upgradeSpots.clear();
        for (Spot spot : spots) {
            items.add(spot);
            if (spot.isUpgradeAvailable()) {
                upgradeSpots.add(spot);
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setText(R.string.NoSpotsFound);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // The count is both the plural quantity and the format argument, so 3 locked spots pick
        // the plural form and show "3".
        upgradeBar.setText(getResources().getQuantityString(R.plurals.LockedStationsNearby,
                upgradeSpots.size(), upgradeSpots.size()));
        upgradeBar.setVisibility(upgradeSpots.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showProgress() {
        // Rows already shown stay visible under the progress bar until the answer replaces them.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmpty(int messageId) {
        if (recyclerView == null) return;
        progressBar.setVisibility(View.GONE);
        // With rows already listed, a failure only hides the progress bar and leaves the old list
        // on screen.
        if (items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setText(messageId);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tags hold the spot's index in items. Locked stations open the upgrade sheet instead of
     * their report.
     */
    private final View.OnClickListener spotClickListener = view -> {
        if (!isAdded()) return;
        int index;
        try {
            // A null tag becomes "null", which fails to parse, so the tap is ignored.
            index = Integer.parseInt(String.valueOf(view.getTag()));
        } catch (NumberFormatException e) {
            return;
        }
        // The index is checked against the current items, and only Spot rows open anything.
        if (index < 0 || index >= items.size() || !(items.get(index) instanceof Spot)) return;
        Spot spot = (Spot) items.get(index);
        if (spot.isUpgradeAvailable()) {
            showUpgradeSheet();
            return;
        }
        // The label joins name and id, so a spot "Pier" with id 17 gives "Pier-17".
        AnalyticsHelper.getInstance().logSpotEvent(getScreenName() + "_Spot_Clicked",
                String.format(Locale.US, "%s-%d", spot.getName(), spot.getSpotId()), requireContext());
        Intent intent = new Intent(getActivity(), SpotDetailActivity.class);
        intent.putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, spot);
        intent.putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, spot.getSpotId());
        intent.putExtra(SpotDetailActivity.KEY_SPOT_IS_FAVORITE, spot.isFavorite());
        // Opens on the report page, with the spot, its id and its favourite flag.
        intent.putExtra(SpotDetailActivity.KEY_PAGE, SpotDetailActivity.PAGE_REPORT);
        startActivity(intent);
    };

    private void showUpgradeSheet() {
        // Nothing opens while no locked spots are loaded; the sheet gets a copy, so a later reload
        // does not change its list.
        if (upgradeSpots.isEmpty() || !isAdded()) return;
        WindListUpgradeFragment.newInstance(new ArrayList<>(upgradeSpots))
                .show(getChildFragmentManager(), "WindListUpgradeFragment");
    }

    private void cancelRequest() {
        if (runningRequest != null) {
            // A cancelled SpotSetRequest drops its listener, so no late answer reaches this screen.
            runningRequest.cancel(true);
            runningRequest = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The request is cancelled before the view is released. A null recyclerView then tells
        // showSpots and showEmpty that the view is gone.
        cancelRequest();
        recyclerView = null;
        super.onDestroyView();
    }
}
