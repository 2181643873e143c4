/*
 * Shows the favorite spots of the active profile as a RecyclerView list, with ad rows, forecast
 * containers and forecaster photos mixed in. refreshAll is where data enters. When signed in, it
 * asks RequestManager for favorites. The favoritesListener then collects the active profile's
 * operational forecast containers, applies any stored user-defined order, and calls fillList on
 * the UI thread. When signed out, refreshAll goes straight to fillList with local favorites.
 * fillList rebuilds the item list and a new adapter, then fetchProForecastData and
 * getProfilePhotosJson fill two caches that are handed to that adapter. The sort menu and edit
 * mode share the default SharedPreferences key profile_view_state, and a Handler repeats
 * refreshAll every 30 seconds between onResume and onPause.
 */
package com.calvarix.android.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.braravio.library.data.Container;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.AdUtils;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.ProfileBottomSheet;
import com.calvarix.android.R;
import com.calvarix.android.SpotRecyclerViewAdapter;
import com.calvarix.android.SpotTransformer;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.ProForecast;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.support.ItemMoveCallback;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListFragment extends BaseFragment implements AdapterView.OnItemLongClickListener, StartDragListener {

    /**
     * Read by favoritesListener after each load: while true, refreshAds is called and then applies
     * its own 20-second gate. Being static, one value is shared by every instance.
     */
    public static boolean refreshAds = true;
    /**
     * Static so the 2-second analytics throttle in onResume holds across fragment instances;
     * starting at 0 means the first resume always logs.
     */
    private static long lastFavoritesLogTime = 0;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    private ImageButton dotsButton;
    private View emptyView;
    public static String sstDate = "";

    /**
     * Key value for onSaveInstanceState
     */
    private static final String SPOT_IDS = "spot_ids";
    private static final int PROFILES_ID = Menu.FIRST;
    private static final int CREATE_PROFILE_ID = Menu.FIRST + 1;
    private static final int DELETE_ALERTS = Menu.FIRST + 2;
    public static String activeProfileName = "";
    public static int profileListIndex;
    public static int profileListPosition;
    /**
     * Overwritten with the display's densityDpi each time onCreateView runs with an attached
     * activity.
     */
    public static int screenDensity = 0;
    /**
     * Filled by the getProfileById replies in updateTitle and fillList; while it is null,
     * favoritesListener collects no forecast containers.
     */
    public List<Profile> mProfiles;
    /**
     * Set to 1 in onResume and 0 in onPause, so it tells other code whether this screen is in the
     * foreground.
     */
    public static int isActive = 1;
    private int selectedSpotID;
    /**
     * Seconds since the epoch of the last ad refresh; starting at 0 lets the first refreshAds call
     * pass its 20-second check.
     */
    public long refreshAdTimeStamp;
    private boolean selectedSpotIsFav;
    private String selectedSpotName;
    private ProgressDialog dialog;
    private ProgressBar mDetailSpinningWheel;
    private String mUsername;
    private ProfileBottomSheet mCreateProfile;
    private ProfileBottomSheet mChangeProfile;
    private ProgressBar mLoaderItem;
    /**
     * Holds the refresh button's visibility as it was when showProgressBar hid it, so
     * hideProgressBar can put it back exactly.
     */
    private int refreshLastVisibilityState;
    private RecyclerView mSpotListView;
    private SpotRecyclerViewAdapter mSpotAdapter;
    private CalvaRixToolbarHelper toolbarHelper;
    private boolean listNeedsToBeInitialized = true;
    /**
     * Replaced as a whole by each favorites load and sorted in place afterwards, so any reference
     * kept from an earlier load sees an old list.
     */
    public List<Spot> favList = new ArrayList<>();
    /**
     * Operational forecast containers of the active profile, one per name; this same list object
     * is passed to every adapter created here and is cleared on sign-out.
     */
    private List<Container> forecastList = new ArrayList<>();
    private List<Spot> extrasList = new ArrayList<>();
    /**
     * Circular forecaster photos keyed by the forecaster id string from the JSON feed; it is only
     * added to, on the main thread, and is shared with each adapter.
     */
    private final HashMap<String, Bitmap> photoBitmapCache = new HashMap<>();
    /**
     * ProForecast entries keyed by the integer forecastId taken from container options; cleared
     * when the user is not signed in.
     */
    private final HashMap<Integer, ProForecast> proForecastCache = new HashMap<>();
    /**
     * True for normal browsing, false while edit mode shows delete buttons; saved in the bundle so
     * a recreated view comes back in the same mode.
     */
    private boolean mViewMode = true;
    /**
     * Rows of the current adapter; adapterListener indexes into it by the tapped view's tag, so it
     * must be the list the current adapter was built from.
     */
    private List<SpotListItem> items = new ArrayList<>();
    /**
     * Row positions handed to AdUtils.addAds and rollMedRectAds; fillList also compares the list
     * length with the first entry. onCreateView moves the first entry to 3 on short screens.
     */
    private List<Integer> adLocations = new ArrayList<>(Arrays.asList(5, 16, 27, 44, 61));
    /**
     * Same positions as adLocations minus its third entry; onCreateView swaps its first entry the
     * same way.
     */
    private List<Integer> reducedAdLocations = new ArrayList<>(Arrays.asList(5, 16, 44, 61));
    /**
     * Filled by rollMedRectAds and handed to each new adapter through setAdRowSets; both sets
     * always end up with the same rows.
     */
    private Set<Integer> medRectAdRows = new HashSet<>();
    private Set<Integer> googleAdRows = new HashSet<>();
    int favReqCount = 0;

    View rootView;
    private boolean dragEnabled = true;

    /**
     * Created without an explicit Looper, so it posts to the thread that constructs the fragment;
     * it carries the periodic refresh and is cleared in onPause, onStop and onDestroy.
     */
    Handler handler = new Handler();
    /**
     * Milliseconds between automatic refreshes.
     */
    int delay = 30 * 1000; // 30 seconds
    /**
     * Recreated with every adapter, so requestDrag always drives the helper built for the adapter
     * currently on screen.
     */
    ItemTouchHelper touchHelper;

    /**
     * Builds the view, picks ad positions from the screen height, wires pull-to-refresh and the
     * toolbar, creates the first adapter and restores edit mode. initList has to run before the
     * saved-state block because that block calls into mSpotAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.favorite_list_fragment, container, false);

        if (isAdded() && getActivity() != null) {

            // Full screen is applied only in portrait; landscape keeps the status bar.
            if (!Util.isLandscape(getActivity())) {
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            //get screen density
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenDensity = displaymetrics.densityDpi;

            // Example: a display 1920 pixels tall is under 2000, so the first ad slot moves from
            // row 5 to row 3 in both position lists.
            if (displaymetrics.heightPixels < 2000) {
                adLocations = new ArrayList<>(Arrays.asList(3, 16, 27, 44, 61));
                reducedAdLocations = new ArrayList<>(Arrays.asList(3, 16, 44, 61));
            }
        }

        final SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // refreshAll only starts the load; the swipe spinner is stopped at once,
                        // and the fragment's own progress indicators follow the request until the
                        // listener hides them.
                        refreshAll();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        // Must come before updateTitle and before anything touches dotsButton, toolbarTitle or
        // toolbarSubtitle, since setupToolbar creates them.
        setupToolbar(v, swipeRefreshLayout);
        emptyView = v.findViewById(R.id.emptyListView);

        mSpotListView = v.findViewById(R.id.favorites_recycler);
        // requireContext throws if the fragment is not attached, so the list is only set up with a
        // real context.
        Context context = requireContext();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        mSpotListView.setLayoutManager(linearLayoutManager);
        mSpotListView.setLongClickable(true);
        mSpotListView.setVisibility(View.VISIBLE);

        mDetailSpinningWheel = v.findViewById(R.id.DetailSpinningWheel);
        // Keep the soft keyboard hidden
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Initially set progress bar as visible.
        showProgressBar();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Initialize (fill) the list
        initList();

        if (savedInstanceState != null) {
            mViewMode = savedInstanceState.getBoolean("mViewMode");
            // In edit mode the delete buttons are shown again on the new adapter; dragging is
            // enabled in both branches.
            if (!mViewMode){
                mSpotAdapter.setDeleteButtonVisibility(true);
                mSpotAdapter.notifyDataSetChanged();
                dragEnabled = true;
            } else {
                dragEnabled = true;
            }

        }
        // Starts an asynchronous profile fetch whose reply also fills mProfiles, which
        // favoritesListener needs to collect forecast containers.
        updateTitle();

        rootView = v;
        return v;
    }

    /**
     * Called by the adapter when a row's drag handle is used; it forwards to the helper attached
     * in initList or fillList.
     */
    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Shows a popup with Sort and Edit. Tapping Sort expands six sort options inline beneath it;
     * picking one stores its code under profile_view_state and rebuilds the list, while Edit
     * enters edit mode.
     */
    private void showOverflowMenu(View anchor) {
        // Parallel arrays indexed together: label i is stored as code i, for example "Rank" as "4"
        // and "User Defined" as "6"; both must keep the same length and order.
        String[] sortItems = {"Rank", "User Defined", "Wind Speed", "Update Time", "Alphabetical", "Provider"};
        String[] sortValues = {"4", "6", "5", "1", "2", "3"};

        // Read once when the popup opens and used only to place the check mark; the default here
        // is "5".
        String currentSort = PreferenceManager.getDefaultSharedPreferences(
                CalvaRixApplication.getInstance()).getString("profile_view_state", "5");

        // Holds either [Sort, Edit] or, while expanded, [Sort, six sort labels, Edit]; the click
        // handler inserts and removes the labels in place.
        List<String> menuItems = new ArrayList<>();
        menuItems.add("Sort");
        menuItems.add("Edit");

        // A one-element array so the anonymous adapter and the click lambda can both read and flip
        // the flag, which a plain local could not allow.
        boolean[] sortExpanded = {false};

        ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(anchor);
        // 200 dp converted to pixels with the display density.
        popup.setWidth((int) (200 * getResources().getDisplayMetrics().density));
        popup.setModal(true);

        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(android.graphics.Color.parseColor("#F0F0F0"));
        bg.setCornerRadius(16 * getResources().getDisplayMetrics().density);
        popup.setBackgroundDrawable(bg);

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() { return menuItems.size(); }
            @Override
            public Object getItem(int pos) { return menuItems.get(pos); }
            @Override
            public long getItemId(int pos) { return pos; }
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                // Each call builds a new row containing an inner horizontal line for the text and
                // an optional divider.
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.VERTICAL);

                LinearLayout inner = new LinearLayout(getContext());
                inner.setOrientation(LinearLayout.HORIZONTAL);
                inner.setGravity(android.view.Gravity.CENTER_VERTICAL);

                String text = menuItems.get(pos);

                // Indent sort sub-items
                boolean isSubItem = sortExpanded[0] && pos >= 1 && pos < sortItems.length + 1;
                // Padding is in raw pixels, with sub-items indented twice as far as top-level
                // rows.
                inner.setPadding(isSubItem ? 96 : 48, 32, 48, 32);

                TextView tv = new TextView(getContext());
                tv.setText(text);
                tv.setTextSize(17);
                tv.setTextColor(android.graphics.Color.BLACK);
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                inner.addView(tv, tvParams);

                // Arrow for Sort item
                if (pos == 0) {
                    TextView arrow = new TextView(getContext());
                    arrow.setText(sortExpanded[0] ? "\u25B2" : "\u25BC");
                    arrow.setTextSize(12);
                    arrow.setTextColor(android.graphics.Color.GRAY);
                    arrow.setPadding(24, 0, 0, 0);
                    inner.addView(arrow);
                }

                // Check mark for active sort sub-item
                if (isSubItem) {
                    // Example: position 2 gives sortIdx 1, code "6", so the check appears only if
                    // profile_view_state currently holds "6".
                    int sortIdx = pos - 1;
                    if (sortValues[sortIdx].equals(currentSort)) {
                        TextView check = new TextView(getContext());
                        check.setText("\u2713");
                        check.setTextSize(20);
                        check.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
                        check.setPadding(24, 0, 0, 0);
                        inner.addView(check);
                    }
                }

                row.addView(inner);

                // Every row except the last gets a 1-pixel divider indented to match its text.
                if (pos < menuItems.size() - 1) {
                    android.view.View divider = new android.view.View(getContext());
                    divider.setBackgroundColor(android.graphics.Color.parseColor("#C8C8C8"));
                    LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    dp.setMarginStart(isSubItem ? 96 : 48);
                    divider.setLayoutParams(dp);
                    row.addView(divider);
                }

                return row;
            }
        };
        popup.setAdapter(adapter);

        popup.setOnItemClickListener((parent, view, position, id) -> {
            // Tapping Sort toggles the six labels instead of closing the popup.
            if (position == 0) {
                // Toggle sort sub-items
                if (sortExpanded[0]) {
                    // Removing index 1 six times takes out the whole inserted block because the
                    // list shifts after each removal, leaving Sort and Edit.
                    for (int i = 0; i < sortItems.length; i++) {
                        menuItems.remove(1);
                    }
                    sortExpanded[0] = false;
                } else {
                    // Inserting at 1 + i keeps the labels in array order right after Sort.
                    for (int i = 0; i < sortItems.length; i++) {
                        menuItems.add(1 + i, sortItems[i]);
                    }
                    sortExpanded[0] = true;
                }
                // The adapter is notified and the popup shown again so it is measured for the new
                // row count.
                adapter.notifyDataSetChanged();
                popup.setHeight(ListPopupWindow.WRAP_CONTENT);
                popup.show();
            } else if (sortExpanded[0] && position >= 1 && position < sortItems.length + 1) {
                // Example: with the menu expanded, position 3 gives idx 2, which is "Wind Speed"
                // and stores "5". fillList then re-sorts using the new value.
                int idx = position - 1;
                // Records the chosen label before the preference changes.
                AnalyticsHelper.getInstance().logSortEvent("Favorite_Spot_Sort_Change",
                        sortItems[idx], getContext());
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        CalvaRixApplication.getInstance()).edit();
                // apply updates the in-memory preferences at once, so the fillList call below
                // already sorts with the new code.
                editor.putString("profile_view_state", sortValues[idx]);
                editor.apply();
                popup.dismiss();
                fillList();
            } else {
                popup.dismiss();
                AnalyticsHelper.getInstance().logScreenEvent("Favorite_Spots_Edit",
                        "Favorite_Spots_Edit", null, null, getContext());
                enterEditMode();
            }
        });

        popup.show();
    }

    /**
     * Shows delete buttons, enables dragging and forces the user-defined sort code "6". It then
     * turns the dots button into a 48 dp check button whose tap calls exitEditMode. The list is
     * not re-sorted here; the new code takes effect on the next fillList.
     */
    private void enterEditMode() {
        mViewMode = false;
        mSpotAdapter.setDeleteButtonVisibility(true);
        dragEnabled = true;
        mSpotAdapter.notifyDataSetChanged();

        // Switch to user-defined sort for arbitrary drag ordering
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                CalvaRixApplication.getInstance()).edit();
        // "6" is the code of "User Defined" in the overflow menu and the value favoritesListener
        // checks before applying local_favorite_sort.
        editor.putString("profile_view_state", "6");
        editor.apply();

        // Change to checkmark button
        dotsButton.setImageResource(R.drawable.ic_check);
        dotsButton.setColorFilter(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        int sizePx = (int) (48 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(sizePx, sizePx);
        dotsButton.setLayoutParams(params);
        // Replacing the listener lets the same button leave edit mode.
        dotsButton.setOnClickListener(v -> exitEditMode());
    }

    /**
     * Hides delete buttons, disables dragging and restores the 40 dp dots button with its overflow
     * menu. The sort code stays at "6", so the user-defined order remains active.
     */
    private void exitEditMode() {
        mViewMode = true;
        mSpotAdapter.setDeleteButtonVisibility(false);
        dragEnabled = false;
        mSpotAdapter.notifyDataSetChanged();

        // Change back to three-dots button
        dotsButton.setImageResource(R.drawable.vertical_dots);
        dotsButton.setColorFilter(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        int sizePx = (int) (40 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(sizePx, sizePx);
        dotsButton.setLayoutParams(params);
        dotsButton.setOnClickListener(v -> showOverflowMenu(v));
    }

    /**
     * Sets the title to the Favorites string and the subtitle to the active profile's name, once
     * getProfileById replies. With no network it only shows a toast and leaves the toolbar text as
     * it is.
     */
    private void updateTitle() {
        if (getActivity() != null) {
            int activeProfileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();

            // Update toolbar with profile name
            if (!Util.isNetworkConnected(getActivity())) {
                Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
            } else if (Util.isNetworkConnected(getActivity())) {
                com.braravio.library.request.RequestManager.getInstance().getProfileById(getActivity(), WFConfig.apiKey,
                        RequestManager.getInstance(getActivity()).getUser().getToken(),
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // The reply can arrive after the fragment has been detached;
                                // returning early avoids touching resources or views then.
                                if (!isAdded()) {
                                    return;
                                }
                                // The reply carries a Profiles object; every profile is kept in
                                // mProfiles even if none matches the active id.
                                Profiles profiles = (Profiles) msg.obj;
                                mProfiles = profiles.getProfiles();
                                // Stops at the first profile whose id equals the active one; if
                                // none matches, title and subtitle keep their previous text.
                                for (Profile profile : mProfiles) {
                                    if (activeProfileId == profile.getProfileID()) {
                                        if (toolbarTitle != null)
                                            toolbarTitle.setText(getContext().getResources().getString(R.string.Favorites));
                                        if (toolbarSubtitle != null)
                                            toolbarSubtitle.setText(profile.getName());
                                        break;
                                    }
                                }
                            }
                        }, activeProfileId);
            } else {
                Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStart() {
        Log.d("CalvaRix", "Search activity is started");
        super.onStart();
        if (getActivity() != null) {
            try {
                // Turns getCanToggleAds into adsDisabled: "true", in any letter case, gives
                // "False" and anything else gives "True"; any exception, such as a missing user,
                // is caught and ignored.
                String adsDisabled = (RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true")) ? "False" : "True";
                if (adsDisabled.equalsIgnoreCase("True") || (PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext())
                        .getString("hide_ads", "0").equalsIgnoreCase("1"))) {
                } else {
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * For request code 1337 with result code 1, reads a spot id from the intent, looks the spot up
     * locally and searches spots around its coordinates. It also records a GPS search with those
     * coordinates in preferences and shows the progress indicators until the listener replies.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1337 && resultCode == 1) {
            // Look up the returned spot locally and search around its location
            int sid = intent.getIntExtra("_id", 0);
            Spot spot = RequestManager.getInstance(getActivity()).getSpotById(sid);
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(spot.getLatitude());
            loc.setLongitude(spot.getLongitude());
            // The results go to favoritesListener, so they replace favList the same way a
            // favorites load does.
            RequestManager.getInstance(getActivity()).getSpotSetByLocation(loc, SpotSetRequest.BOTH, favoritesListener);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putString("search_type_state", "GPS");
            editor.putString("search_parameter_lat", String.valueOf(loc.getLatitude()));
            editor.putString("search_parameter_lon", String.valueOf(loc.getLongitude()));
            // commit writes synchronously, so the stored search is on disk before the method
            // continues.
            editor.commit();

            if (mLoaderItem != null) {
                mLoaderItem.setVisibility(View.VISIBLE);
            }
            showProgressBar();
            mDetailSpinningWheel.setVisibility(View.VISIBLE);
        }
        Log.d("onActivityResult", "true");
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Sorts favList with the comparator selected by profile_view_state when it has entries, then
     * builds an adapter from it with the shared forecast list and an empty extras list. It also
     * attaches a drag helper for that adapter.
     */
    private void initList() { //first creation of the list.
        if (favList.size() > 0) {
            Collections.sort(favList, Spot.getComparator(requireContext(), "profile_view_state"));
            SpotTransformer.transformList(favList);

            extrasList.clear();
        }

        mSpotAdapter = new SpotRecyclerViewAdapter(getActivity(), R.layout.spot_list_item, SpotTransformer.transformList(favList), forecastList, SpotTransformer.transformList(extrasList), this, adapterListener);
        // Hands over both caches so rows can use photos and forecasts that were fetched earlier.
        mSpotAdapter.setPhotoBitmapCache(photoBitmapCache);
        mSpotAdapter.setProForecastCache(proForecastCache);
        // ALLOW lets the RecyclerView restore its saved scroll state as soon as this adapter is
        // attached.
        mSpotAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.ALLOW);

        ItemTouchHelper.Callback callback =
                new ItemMoveCallback(mSpotAdapter);
        // ItemMoveCallback wraps the adapter so drag gestures reach it; the helper is kept for
        // requestDrag.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mSpotListView);

        mSpotListView.setAdapter(mSpotAdapter);

        mSpotAdapter.notifyDataSetChanged();
    }

    /**
     * Receives favorites lists from RequestManager for refreshAll and onActivityResult. On success
     * it updates favList, rebuilds forecastList, applies the local sort, and rebuilds the list on
     * the UI thread. On failure it only clears the progress indicators.
     */
    private SpotSetRequest.IOnSpotSetRequestListener favoritesListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(List<Spot> list) {
            Log.d(" getfa CalvaRix", "Dataset has changed!");
            // favList is replaced before the isAdded check, so a reply that arrives while detached
            // still updates the data.
            favList = list;
            if (isAdded() && getActivity() != null) {

                int activeProfileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
                // Collect the active profile's operational forecasts, one per name
                forecastList.clear();
                List<String> addedForecasts = new ArrayList<>();
                // If profiles have not arrived yet, forecastList stays empty and
                // fetchProForecastData will return without requesting anything.
                if (mProfiles != null) {
                    for (Profile pi : mProfiles) {
                        // Only containers of the active profile are considered.
                        if (activeProfileId != pi.getProfileID()) continue;
                        for (Container container : pi.getContainers()) {
                            // Deduplicates by name: of two operational forecast containers with
                            // the same name, only the first is kept.
                            if (container.getContainerTypeId().equals("Operational Forecast") &&
                                    !addedForecasts.contains(container.getContainerName())) {
                                forecastList.add(container);
                                addedForecasts.add(container.getContainerName());
                            }
                        }
                    }
                }

                // Apply the locally stored user-defined sort order
                String profileViewState = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("profile_view_state", "6");
                if (profileViewState.equals("6")) {
                    // Expected to be a JSON object mapping favSpotId, as a string key, to an
                    // integer position.
                    String localSortOrder = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("local_favorite_sort", "");
                    JSONObject jsonObject = null;
                    HashMap<Integer, Integer> hm = new HashMap<>();
                    try {
                        // If the stored text does not parse as a JSON object, the JSONException is
                        // caught and favList keeps the order it arrived in.
                        jsonObject = new JSONObject(localSortOrder);
                        Iterator<String> keys = jsonObject.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object val = jsonObject.get(key);
                            // Keys are parsed as ints to match getFavSpotId, and values are taken
                            // as Integer positions.
                            hm.put(Integer.parseInt(key), (Integer) val);
                        }

                        // Spots with no stored position keep whatever favoriteSortOrder they
                        // already carry.
                        for (int i = 0; i < favList.size(); i++) {
                            if (hm.containsKey(favList.get(i).getFavSpotId())) {
                                favList.get(i).setFavoriteSortOrder(hm.get(favList.get(i).getFavSpotId()));
                            }
                        }

                        // Ascending by stored position. Example: orders 2 and 0 put the spot with
                        // 0 first.
                        Collections.sort(favList, new Comparator<Spot>() {
                            @Override
                            public int compare(Spot lhs, Spot rhs) {
                                return lhs.getFavoriteSortOrder() - rhs.getFavoriteSortOrder();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (isAdded() && getActivity() != null) {
                    // The listener may run off the main thread, so all view work is posted to the
                    // UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // fillList rebuilds the rows and creates a new adapter from the
                            // updated favList.
                            fillList();

                            // The adapter fillList just created is told again to show delete
                            // buttons, so edit mode survives a refresh.
                            if (!mViewMode) {
                                mSpotAdapter.setDeleteButtonVisibility(true);
                                mSpotAdapter.notifyDataSetChanged();
                                dragEnabled = true;
                            } else {
                                dragEnabled = false;
                            }

                            // refreshAds only clears ads when more than 20 seconds have passed
                            // since the last refresh.
                            if (refreshAds)
                                refreshAds();

                            hideProgressBar();
                            mDetailSpinningWheel.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }

        @Override
        public void onSpotLoadFailed() {
            if (isAdded() && getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        mDetailSpinningWheel.setVisibility(View.GONE);
                    }
                });
        }

        @Override
        public void onInfoLoaded(double[] favSpot) {
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
        }
    };


    /**
     * Stores the last search ids, a restored flag and mViewMode; onCreateView reads back only
     * mViewMode.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("CalvaRix", "Saving instance state.");
        // Save in a key called SPOT_IDS the list of all the spot IDs
        savedInstanceState.putIntArray(SPOT_IDS, RequestManager.getInstance(getActivity()).getLastSearchIDs());
        savedInstanceState.putBoolean("restored", true);
        savedInstanceState.putBoolean("mViewMode", mViewMode);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The framework calls this each time the view is created, with or without a saved bundle, so
     * every new view starts a full load here.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d("CalvaRix restored", "Instance state will be restored.");
        super.onViewStateRestored(savedInstanceState);
        refreshAll();
    }

    /**
     * Fills the shared toolbar. The hamburger toggles the sliding menu, and the center title,
     * subtitle and chevron open the profile bottom sheet. The dots button on the right opens the
     * overflow menu. After the first layout pass it reserves space at the bottom of the list.
     */
    private void setupToolbar(View v, SwipeRefreshLayout swipeRefreshLayout) {
        View toolbarRoot = v.findViewById(R.id.toolbar_container);
        toolbarHelper = new CalvaRixToolbarHelper(getActivity(), toolbarRoot);

        toolbarHelper.setHamburgerClickListener(view -> {
            // The toggle only acts when the host is a SlidingFragmentActivity; with any other host
            // the tap does nothing.
            if (getActivity() instanceof SlidingFragmentActivity) {
                ((SlidingFragmentActivity) getActivity()).getSlidingMenu().toggle();
            }
        });

        LinearLayout textContainer = new LinearLayout(getContext());
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setGravity(android.view.Gravity.CENTER);

        toolbarTitle = new TextView(getContext());
        toolbarTitle.setTextColor(getResources().getColor(R.color.brand_accent_color));
        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        toolbarTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        toolbarTitle.setGravity(android.view.Gravity.CENTER);
        toolbarTitle.setSingleLine(true);
        toolbarTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // The subtitle is left empty here; updateTitle fills it with the active profile's name.
        toolbarSubtitle = new TextView(getContext());
        toolbarSubtitle.setTextColor(getResources().getColor(R.color.White));
        toolbarSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        toolbarSubtitle.setGravity(android.view.Gravity.CENTER);
        toolbarSubtitle.setSingleLine(true);
        toolbarSubtitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        textContainer.addView(toolbarTitle);
        textContainer.addView(toolbarSubtitle);

        LinearLayout centerContainer = new LinearLayout(getContext());
        centerContainer.setOrientation(LinearLayout.HORIZONTAL);
        centerContainer.setGravity(android.view.Gravity.CENTER);
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        centerParams.gravity = android.view.Gravity.CENTER;
        centerContainer.setLayoutParams(centerParams);
        centerContainer.addView(textContainer);

        float dp = getResources().getDisplayMetrics().density;
        // 16 dp converted to pixels for a square chevron.
        int chevronSize = (int) (16 * dp);
        ImageView chevron = new ImageView(getContext());
        chevron.setImageResource(R.drawable.ic_chevron_down);
        // Tints the chevron with opaque white using SRC_IN, so only its shape is kept.
        chevron.setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
        chevron.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(chevronSize, chevronSize);
        chevronParams.gravity = android.view.Gravity.CENTER_VERTICAL;
        chevronParams.setMarginStart((int) (4 * dp));
        chevron.setLayoutParams(chevronParams);
        centerContainer.addView(chevron);

        // A new bottom sheet is created on each tap and kept in mChangeProfile so onDestroyView
        // can dismiss it.
        View.OnClickListener profileClick = view -> {
            mChangeProfile = new ProfileBottomSheet();
            mChangeProfile.setListener(new ProfileBottomSheet.IProfileDialogListener() {
                @Override
                public void onProfileChanged() {
                    // After a profile switch the title is refreshed and the favorites of the new
                    // profile are loaded.
                    updateTitle();
                    refreshAll();
                }
                @Override
                public void onSignIn() {
                    // Opens StartActivity with CLEAR_TOP and passes change_fragment_key naming
                    // SettingsFragment.
                    Intent intent = new Intent(getActivity(), StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("change_fragment_key", "SettingsFragment");
                    getActivity().startActivity(intent);
                }
            });
            mChangeProfile.show(getParentFragmentManager(), "ProfileBottomSheet");
        };
        // The chevron gets the same listener because it takes its own clicks, and would otherwise
        // swallow taps on that part of the center area.
        centerContainer.setOnClickListener(profileClick);
        chevron.setOnClickListener(profileClick);

        toolbarHelper.setCenterView(centerContainer);

        // Right: three-dots menu button
        dotsButton = new ImageButton(getContext());
        dotsButton.setImageResource(R.drawable.vertical_dots);
        dotsButton.setColorFilter(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        dotsButton.setBackground(null);
        // 40 dp, matching the size exitEditMode restores.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout.LayoutParams dotsParams = new android.widget.FrameLayout.LayoutParams(size, size);
        dotsButton.setLayoutParams(dotsParams);
        dotsButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        dotsButton.setOnClickListener(view -> showOverflowMenu(view));
        toolbarHelper.setRightView(dotsButton);

        toolbarTitle.setText(getResources().getString(R.string.Favorites));

        // Adjust list view padding after layout
        toolbarRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        toolbarRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        toolbarRoot.getHeight();
                        RecyclerView rv = v.findViewById(R.id.favorites_recycler);
                        if (rv != null) {
                            // reserve bottom space
                            int bannerHeight = (int) (56 * getResources().getDisplayMetrics().density);
                            rv.setPadding(rv.getPaddingLeft(), 0,
                                    rv.getPaddingRight(), bannerHeight);
                            // With clipping off, rows scroll through the padded area, so the last
                            // row can still be scrolled above the reserved space.
                            rv.setClipToPadding(false);
                        }
                    }
                });
    }

    /**
     * Hides the action bar, marks the screen active, stores last_state as PROFILE and logs the
     * screen view at most once every 2 seconds. It then starts the periodic refresh cycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        Log.d("CalvaRix on resume", "Search activity is resumed");

        isActive = 1;
        if (isAdded() && getActivity() != null && getContext() != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putString("last_state", "PROFILE");
            editor.commit();
            long now = System.currentTimeMillis();
            // Example: a resume at 10,000 ms and another at 11,500 ms differ by 1,500, which is
            // not over 2,000, so the second is not logged.
            if (now - lastFavoritesLogTime > 2000) {
                lastFavoritesLogTime = now;
                AnalyticsHelper.getInstance().logScreenEvent("Favorites", "Favorites", null, null, getContext());
                AnalyticsHelper.getInstance().logScreenView("Favorites", requireContext());
            }
        }
        // Begin the cycle of refreshes
        handler.postDelayed(new Runnable() {
            public void run() {
                refreshAll();
                handler.postDelayed(this, delay);
            }
        }, delay);
    }

    @Override
    public void onStop() {
        Log.d("CalvaRix", "Search activity is stopped");
        // Removes the refresh runnable and any pending messages on this handler.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("CalvaRix", "Search activity is destroyed");
        handler.removeCallbacksAndMessages(null);
        try {
            favList.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        isActive = 0;
        handler.removeCallbacksAndMessages(null);
        super.onPause();

    }

    /**
     * Shows the progress indicators and reloads. When signed out, it clears forecasts and the
     * forecast cache and rebuilds from local favorites at once. When signed in, it starts an
     * asynchronous favorites request, and favoritesListener hides the indicators when it replies.
     */
    public void refreshAll() {
        //Initially set progress bar as visible.
        showProgressBar();
        mDetailSpinningWheel.setVisibility(View.VISIBLE);
        // The signed-out path finishes synchronously, so the indicators are hidden right away.
        if (!RequestManager.getInstance(getActivity()).isSignedIn()) {
            hideProgressBar();
            mDetailSpinningWheel.setVisibility(View.GONE);
            forecastList.clear();
            proForecastCache.clear();
            if (getActivity() != null) {
                fillList();
            }
        } else {
            RequestManager.getInstance(getActivity()).getFavorites(favoritesListener);
        }
    }

    /**
     * AdapterView long-click callback. While the action bar's progress bar is visible it consumes
     * the event and does nothing. Otherwise it records the spot's id, name and favorite flag, and
     * returns false so other handlers still receive the event.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

        if (actionBarHolder != null) {
            if (actionBarHolder.progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
        }

        Log.d("longClickEvent", "true");

        Object currentObject = adapterView.getItemAtPosition(position);
        if (currentObject instanceof Spot) {
            Spot spot = (Spot) currentObject;
            selectedSpotID = spot.getSpotId();
            selectedSpotName = spot.getName();
            selectedSpotIsFav = spot.isFavorite();

        }

        return false;
    }


    /**
     * Throttled to once per 20 seconds. Example: last refresh at 1,000 s and now 1,015 s gives 15,
     * so nothing happens; at 1,021 s the ad views are cleared and rows rebind. Math.abs also lets
     * a clock that moved backwards by more than 20 seconds pass.
     */
    public void refreshAds() {
        if (Math.abs(refreshAdTimeStamp - (System.currentTimeMillis() / 1000)) > 20) {
            Log.d("CalvaRix", "refreshAds");
            refreshAdTimeStamp = System.currentTimeMillis() / 1000;
            mSpotAdapter.clearAdViews();
            mSpotAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rolls 0 to 99 for each ad row and skips rows that roll under 10, roughly one in ten. The
     * remaining rows go into both the med-rect and Google sets, which are cleared first, so each
     * call starts fresh.
     */
    private void rollMedRectAds(List<Integer> adRows) {
        medRectAdRows.clear();
        googleAdRows.clear();

        Random rnd = new Random();
        for (Integer index : adRows) {
            int medRectAdsNeeded = rnd.nextInt(100);
            if (medRectAdsNeeded < 10) {
                continue;
            }
        medRectAdRows.add(index);
        googleAdRows.add(index);
        }
    }

    /**
     * Returns false only when the user may toggle ads and the hide_ads preference is "1"; with no
     * activity, or if reading the user throws, ads are shown.
     */
    private boolean showAllAds(){
        if (getActivity() != null) {
            try {
                boolean adsDisabled = (RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true") &&
                        PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext())
                        .getString("hide_ads", "0").equalsIgnoreCase("1"));
                if (adsDisabled) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * dismissAllowingStateLoss is used because the view can be torn down after the state has
     * already been saved, when a plain dismiss could throw.
     */
    @Override
    public void onDestroyView() {
        if (mChangeProfile != null) mChangeProfile.dismissAllowingStateLoss();
        if (mCreateProfile != null) mCreateProfile.dismissAllowingStateLoss();
        super.onDestroyView();
    }

    /**
     * Rebuilds the rows and a new adapter. Signed out, the rows are local favorites; signed in,
     * they are favList sorted by the comparator chosen in profile_view_state. It then inserts ads,
     * makes sure profiles are loading, toggles the empty view and starts the forecast and photo
     * fetches.
     */
    private void fillList(){
        if (isAdded() && getActivity() != null) {
            // Rebuild the list items
            items = new ArrayList<>();
            if (favList.size() == 0) {
                Log.d("CalvaRix", "no spots in profile - fillList");
            }
            if (!RequestManager.getInstance(getActivity()).isSignedIn()) {
                Log.d("CalvaRix", "inside not signed in!");
                // Local favorites are shown in the order RequestManager returns them; no
                // comparator is applied.
                items = SpotTransformer.transformList(RequestManager.getInstance(getActivity()).getLocalFavorites());
            } else {
                //Sort the list
                Collections.sort(items = SpotTransformer.transformList(favList), Spot.getComparator(requireContext(), "profile_view_state"));
            }

            if (showAllAds()){
                // Count rows of type 0 before inserting ads
                int countBefore = items.size();
                int plainRowCount = 0;
                for (SpotListItem item : items) {
                    if (item.getListItemType() == 0) {
                        plainRowCount++;
                    }
                }

                //adds advertisements for Profile based on an array
                AdUtils.addAds(adLocations, items);

                // Append a type-4 placeholder row when nothing was inserted into a short list
                if (items.size() == countBefore && plainRowCount > 0 && countBefore < adLocations.get(0)) {
                    SpotListItem emptyLine =
                            new SpotListItem() {
                                // An anonymous SpotListItem whose only override makes it report
                                // row type 4.
                                public int getListItemType(){
                                    return 4;
                                }
                            };
                    items.add(emptyLine);
                }

                // Pick which ad rows get filled
                rollMedRectAds(adLocations);
            }

            // Clear extras list
            extrasList.clear();

            // Each rebuild creates a fresh adapter with the new rows, the shared forecast list and
            // an empty extras list, then hands it the ad row sets and the photo cache.
            mSpotAdapter = new SpotRecyclerViewAdapter(getActivity(), R.layout.spot_list_item, items, forecastList, SpotTransformer.transformList(extrasList), this, adapterListener);
            mSpotAdapter.setAdRowSets(medRectAdRows, googleAdRows);
            mSpotAdapter.setPhotoBitmapCache(photoBitmapCache);
            mSpotAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.ALLOW);

            ItemTouchHelper.Callback callback =
                    new ItemMoveCallback(mSpotAdapter);
            // A new drag helper is attached for the new adapter and kept in touchHelper for
            // requestDrag.
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(mSpotListView);

            mSpotListView.setAdapter(mSpotAdapter);

        }
        mSpotAdapter.notifyDataSetChanged();

        if (getActivity() != null) {
            try {
                int activeProfileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
                // Profiles are fetched only when none are loaded yet, a profile is active (id not
                // 0) and the network is up; the next favorites load can then collect forecast
                // containers.
                if (mProfiles == null && activeProfileId != 0 && Util.isNetworkConnected(getActivity())) {
                    com.braravio.library.request.RequestManager.getInstance().getProfileById(getActivity(), WFConfig.apiKey,
                            RequestManager.getInstance(getActivity()).getUser().getToken(),
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    Profiles profiles = (Profiles) msg.obj;
                                    mProfiles = profiles.getProfiles();
                                }
                            }, activeProfileId);
                }
            } catch (NumberFormatException nfe) {
            }
        }
        // Toggle empty view visibility based on list content
        if (emptyView != null) {
            // The empty view is shown exactly when the rebuilt list has no rows at all, ad and
            // placeholder rows included.
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }

        // Fetch ProForecast data for forecast display
        fetchProForecastData();
    }

    @Override
    public void showProgressBar() {

        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (actionBarHolder != null) {
                    actionBarHolder.progressBar.setVisibility(View.VISIBLE);
                    refreshLastVisibilityState = actionBarHolder.refresh.getVisibility();
                    actionBarHolder.refresh.setVisibility(View.GONE);
                }
            }
        });


    }

    /**
     * Posts to the UI thread: hides the progress bar and puts the refresh button back to the
     * visibility saved by showProgressBar.
     */
    @Override
    public void hideProgressBar() {

        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (actionBarHolder != null) {
                    actionBarHolder.progressBar.setVisibility(View.GONE);
                    actionBarHolder.refresh.setVisibility(refreshLastVisibilityState);
                }
            }
        });
    }

    /**
     * Row click handler. The view's tag holds the row index as text, and tags that do not parse as
     * an int are ignored. When that row of items is a Spot, SpotDetailActivity opens for it.
     */
    private View.OnClickListener adapterListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isAdded()) {
                return;
            }
            if (!TextUtils.isEmpty(view.getTag().toString())) {
                try {
                    Integer.parseInt(view.getTag().toString());
                } catch (NumberFormatException e) {
                    return;
                }

                if (items.get(Integer.parseInt(view.getTag().toString())) instanceof Spot) {
                    Spot spot = (Spot) items.get(Integer.parseInt(view.getTag().toString()));
                    Intent intent = new Intent(getActivity(), SpotDetailActivity.class);
                    // Spots whose id is 0 are also passed whole under key_spot_bundle; every spot
                    // is passed by id.
                    if (spot.getSpotId() == 0) {
                        intent.putExtra("key_spot_bundle", spot);
                    }
                    intent.putExtra("key_spot_bundle_id", spot.getSpotId());

                    intent.putExtra("KEY_PAGE", 0);

                    if (getActivity() != null) {
                        // The request is started on the host activity, with
                        // UniversalMapFragment.VIEW_SPOT_REQUEST as its code.
                        requireActivity().startActivityForResult(intent, UniversalMapFragment.VIEW_SPOT_REQUEST);
                    }
                }
            }
        }
    };


    /**
     * Returns at once when there are no forecast containers or no context. Otherwise it requests
     * the available operational forecasts. When the reply arrives, it matches each container's
     * forecastId option against the loaded ProForecast list and caches the hits by integer id. It
     * then starts the photo download.
     */
    private void fetchProForecastData() {
        if (forecastList.isEmpty() || getContext() == null) return;

        RequestManager rm = RequestManager.getInstance(getContext());
        if (rm == null) return;

        // Created on the calling thread, the main thread when reached through fillList, so the
        // reply and the adapter update run there.
        rm.getAvailableOperationalForecasts(new Handler(msg -> {
            // The matches are read from the static list ProForecastRequest keeps, not from the
            // message itself.
            List<ProForecast> proForecasts = com.calvarix.android.request.ProForecastRequest.forecastsList;

            // Build cache mapping forecast ID -> ProForecast using forecast options
            for (Container container : forecastList) {
                HashMap<String, Object> options = null;
                if (container.getOptions() != null) {
                    options = container.getOptions().getOptions();
                }
                // Containers without options or without a forecastId option are skipped.
                if (options == null) continue;
                Object forecastIdObj = options.get("forecastId");
                if (forecastIdObj == null) continue;
                // String.valueOf makes a numeric option comparable with pf.forecastId. Example:
                // option 12 becomes "12", matches a ProForecast with id "12", and is cached under
                // key 12.
                String forecastId = String.valueOf(forecastIdObj);

                for (ProForecast pf : proForecasts) {
                    if (forecastId.equals(pf.forecastId)) {
                        proForecastCache.put(Integer.valueOf(forecastId), pf);
                        break;
                    }
                }
            }

            if (mSpotAdapter != null) {
                mSpotAdapter.setProForecastCache(proForecastCache);
                mSpotAdapter.notifyDataSetChanged();
            }
            // Returning true marks the message as handled by this callback.
            return true;
        }));

        // Fetch profile photos
        getProfilePhotosJson();
    }

    /**
     * On a background thread, downloads the forecasters JSON, maps each forecaster id to a photo
     * URL, downloads and crops each photo, and merges the results into photoBitmapCache on the UI
     * thread. Nothing is retried.
     */
    private void getProfilePhotosJson() {
        new Thread(() -> {
            // Get photos json
            try {
                // The host comes from the forecasters_host string resource; the same host is used
                // for the photo URLs below.
                java.net.URL jsonUrl = new java.net.URL(CalvaRixApplication.getInstance().getString(R.string.forecasters_host) + "/pro-forecasts/forecasters/json-api/forecasters.json");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) jsonUrl.openConnection();
                StringBuilder response = new StringBuilder();
                try {
                    conn.setRequestMethod("GET");

                    java.io.InputStream in = conn.getInputStream();
                    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in));
                    try {
                        String line;
                        // readLine drops line breaks, which does not change the meaning of the
                        // JSON text.
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    } finally {
                        reader.close();
                    }
                } finally {
                    conn.disconnect();
                }

                org.json.JSONObject jsonObject = new org.json.JSONObject(response.toString());
                // optJSONArray returns null when there is no forecasters array, and then nothing
                // is downloaded.
                org.json.JSONArray dataArray = jsonObject.optJSONArray("forecasters");
                HashMap<String, Bitmap> downloaded = new HashMap<>();

                if (dataArray != null) {
                    // Keyed by forecaster id, so when an id appears twice the later photo filename
                    // wins.
                    HashMap<String, String> linkMap = new HashMap<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        org.json.JSONObject obj = dataArray.getJSONObject(i);
                        linkMap.put(obj.optString("id"), CalvaRixApplication.getInstance().getString(R.string.forecasters_host) + "/pro-forecasts/forecasters/photos/" + obj.optString("photo_filename"));
                    }

                    for (Map.Entry<String, String> entry : linkMap.entrySet()) {
                        try {
                            java.net.URL imgUrl = new java.net.URL(entry.getValue());
                            // Photos are downloaded one after another on this same background
                            // thread.
                            java.io.InputStream imgStream = imgUrl.openStream();
                            Bitmap bmp = BitmapFactory.decodeStream(imgStream);
                            imgStream.close();
                            // decodeStream gives null for data it cannot decode, and those entries
                            // are skipped.
                            if (bmp != null) {
                                downloaded.put(entry.getKey(), getCircularBitmap(bmp));
                            }
                        } catch (Exception e) {
                            // skip failed downloads
                        }
                    }
                }

                // If the fragment has been detached by now, getActivity is null and the downloaded
                // photos are dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // The map is only written on the main thread, where fillList and the
                        // adapter setup also use it.
                        photoBitmapCache.putAll(downloaded);
                        if (mSpotAdapter != null) {
                            mSpotAdapter.setPhotoBitmapCache(photoBitmapCache);
                            mSpotAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Crops the centered square of the image and draws it as a circle with a black 4-pixel
     * outline. Example: a 300 by 200 image gives size 200 and is cropped from x 50, y 0; radius is
     * 100, and the outline is drawn at radius 98 so its 4-pixel stroke stays inside the 200-pixel
     * bitmap.
     */
    private Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap circleBitmap = Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2,
                size, size);
        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output);
        final android.graphics.Paint paint = new android.graphics.Paint();
        // CLAMP only matters at the edges; the shader covers the square crop exactly, since the
        // circle fits inside it.
        final android.graphics.BitmapShader shader = new android.graphics.BitmapShader(circleBitmap,
                android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        android.graphics.Paint border = new android.graphics.Paint();
        border.setStyle(android.graphics.Paint.Style.STROKE);
        border.setStrokeWidth(4f);
        border.setColor(android.graphics.Color.BLACK);
        border.setAntiAlias(true);
        canvas.drawCircle(radius, radius, radius - 2f, border);
        return output;
    }
}
