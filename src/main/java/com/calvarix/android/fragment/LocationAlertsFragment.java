/*
 * Shows and edits the wind alerts for one spot. onResume starts a two-stage chain on the thread
 * pool. An alert-devices request reports to a handler that records the device id and starts an
 * alerts request. That request's handler filters the shared static alert list down to this spot
 * and device and rebuilds the cards on the UI thread. Separately, the view takes the
 * activity-scoped AlertsViewModel, fetches its top-level alerts, sets the government-alert switch
 * from them and sends switch changes back through it. Cards and the add button open
 * ConfigureAlertFragment in R.id.root, on the back stack.
 */
package com.calvarix.android.fragment;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.braravio.library.WFHelper;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

import earth.tempest.alertui.model.Spot;
import earth.tempest.alertui.model.TopLevelAlert;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Built through newInstance, so spotId and spotName travel in the arguments Bundle and survive
 * re-creation.
 */
public class LocationAlertsFragment extends Fragment {
    private static final String ARG_SPOT_ID = "spotId";
    private static final String ARG_SPOT_NAME = "name";

    /**
     * Read from the arguments in onCreate, and used to filter both the device alerts and the spots
     * of gov_alerts.
     */
    private int spotId;
    private String spotName;
    private LinearLayout alertsContainer;
    private SwitchCompat govtAlertToggle;
    private AlertsViewModel alertsViewModel;
    /**
     * Set by alertDevicesRefreshed just before the alerts request starts, so allAlertsRefreshed
     * filters with the id from the latest device response.
     */
    private int alertDeviceId;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * msg.obj is cast directly to AlertDevice.
     */
    private Handler alertDevicesRefreshed = new Handler() {
        public void handleMessage(Message msg) {
            AlertDevice alertDevice = (AlertDevice) msg.obj;
            alertDeviceId = alertDevice.getId();

            // The second request is chained here so that the filter in allAlertsRefreshed sees the
            // device id taken from this response.
            UrlBuilder urlBuilder = new UrlBuilder(getContext(), "/wxengine/rest/alert/getAlerts");
            urlBuilder.addParameter("device_type_ids", 5);
            AlertRequest alertRequest = new AlertRequest(CalvaRixApplication.getInstance(), allAlertsRefreshed);
            alertRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
        }
    };

    private Handler allAlertsRefreshed = new Handler() {
        public void handleMessage(Message msg) {
            // Only message code 1 leads to a rebuild, and any other code leaves the existing
            // cards. The isAdded check keeps requireActivity from throwing when a response arrives
            // after the fragment is detached.
            if(msg.what != 1) return;
            if(!isAdded()) return;

            // Keep only the alerts for this spot and the current alert device
            List<Alert> all = AllAlertsFragment.alertsList;
            // The source list is the static field AllAlertsFragment.alertsList, not msg.obj, so
            // the cards reflect whatever that list holds when this message arrives.
            List<Alert> spotAlerts = new ArrayList<>();
            for(Alert a : all) {
                if(a.getSpotId() == spotId && a.getAlertDeviceId() == alertDeviceId) {
                    spotAlerts.add(a);
                }
            }

            // Posts the rebuild to the UI thread because buildAlertCards touches views.
            requireActivity().runOnUiThread(() -> buildAlertCards(spotAlerts));
        }
    };

    /**
     * Keeps the values in the arguments Bundle, which onCreate reads back.
     */
    public static LocationAlertsFragment newInstance(int spotId, String spotName) {
        LocationAlertsFragment fragment = new LocationAlertsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SPOT_ID, spotId);
        args.putString(ARG_SPOT_NAME, spotName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, spotId stays 0 and spotName stays null. A missing name key gives the
        // empty string instead.
        if(getArguments() != null) {
            spotId = getArguments().getInt(ARG_SPOT_ID);
            spotName = getArguments().getString(ARG_SPOT_NAME, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_location_alerts, container, false);

        setupToolbar(root);

        govtAlertToggle = root.findViewById(R.id.govtAlertToggle);
        alertsContainer = root.findViewById(R.id.alertsContainer);

        // Get shared AlertsViewModel from Activity
        alertsViewModel = new ViewModelProvider(requireActivity()).get(AlertsViewModel.class);

        // Fetch alerts
        String token = WFHelper.getInstance().getToken(requireContext());
        // Runs on every view creation, so returning to this fragment fetches again.
        alertsViewModel.fetchAlerts(token);

        // Observe alerts for this spot and set the gov toggle state from them
        alertsViewModel.getAlerts().observe(getViewLifecycleOwner(), alerts -> {
            // Only the first alert of type gov_alerts is examined. If there is none, or it has no
            // spot with this id, the switch shows off. For example, spots 12 (enabled) and 40
            // (disabled) with spotId 40 give false.
            boolean govAlertEnabled = false;
            for(TopLevelAlert alert : alerts) {
                if("gov_alerts".equals(alert.getAlertType())) {
                    for(Spot spot : alert.getSpots()) {
                        if(spot.getSpotId() == spotId) {
                            govAlertEnabled = spot.getEnabled();
                            break;
                        }
                    }
                    break;
                }
            }
            // Null the listener before programmatic state update so it doesn't re-fire
            govtAlertToggle.setOnCheckedChangeListener(null);
            govtAlertToggle.setChecked(govAlertEnabled);
            // On each user change, logs an on/off event labelled name-id, such as Pier-12. It then
            // sends the new gov_alerts state for this spot with a freshly read token.
            govtAlertToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                AnalyticsHelper.getInstance().logSpotEvent(
                        isChecked ? "Spot_Government_Alert_On" : "Spot_Government_Alert_Off",
                        spotName + "-" + spotId,
                        getContext());
                alertsViewModel.updateAlertSettingForSpot(
                        WFHelper.getInstance().getToken(requireContext()),
                        spotId, "gov_alerts", isChecked);
            });
        });

        // Opens the configuration screen with only spot id and name. addToBackStack lets Back
        // return here.
        root.findViewById(R.id.addAlertButton).setOnClickListener(v -> {
            ConfigureAlertFragment f = ConfigureAlertFragment.newInstance(spotId, spotName);
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.root, f)
                    .addToBackStack(null)
                    .commit();
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here, rather than once at creation, refreshes the cards each time the fragment
        // resumes, such as after Back from ConfigureAlertFragment.
        refreshAlerts();
    }

    /**
     * Turns the toolbar's hamburger button into a back chevron whose click finishes the whole
     * activity rather than popping a fragment. It also swaps the logo for a two-line title.
     */
    private void setupToolbar(View root) {
        View toolbar = root.findViewById(R.id.toolbar_container);
        CalvaRixToolbarHelper toolbarHelper = new CalvaRixToolbarHelper(getActivity(), toolbar);

        ImageButton chevron = toolbar.findViewById(R.id.toolbar_hamburger);
        chevron.setImageResource(R.drawable.chevron_left);
        chevron.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // setPadding takes raw pixels, so this is 4 px at every screen density.
        int iconPad = 4;
        chevron.setPadding(iconPad, iconPad, iconPad, iconPad);
        chevron.setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        toolbarHelper.setHamburgerClickListener(v -> requireActivity().finish());

        // Hide logo card since we show text instead
        View logoCard = toolbar.findViewById(R.id.toolbar_logo_card);
        // The null check lets the toolbar layout lack a logo card.
        if(logoCard != null) logoCard.setVisibility(View.GONE);

        // Two-line center view: title + spot name subtitle
        LinearLayout centerContainer = new LinearLayout(getContext());
        centerContainer.setOrientation(LinearLayout.VERTICAL);
        centerContainer.setGravity(android.view.Gravity.CENTER);

        TextView title = new TextView(getContext());
        title.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(android.view.Gravity.CENTER);
        // Single line with end ellipsis cuts a long title to one line ending in an ellipsis; the
        // subtitle below does the same.
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText("Location Alerts");
        centerContainer.addView(title);

        TextView subtitle = new TextView(getContext());
        subtitle.setTextColor(0xFFFFFFFF);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitle.setGravity(android.view.Gravity.CENTER);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        // Shows nothing when spotName is null or empty.
        subtitle.setText(spotName);
        centerContainer.addView(subtitle);

        toolbarHelper.setCenterView(centerContainer);
    }

    /**
     * Starts the first stage of the chain; AlertDevicesRequest reports back to
     * alertDevicesRefreshed.
     */
    private void refreshAlerts() {
        UrlBuilder urlBuilder = new UrlBuilder(getContext(), "/wxengine/rest/alert/getAlertDevices");
        AlertDevicesRequest request = new AlertDevicesRequest(getContext(), alertDevicesRefreshed);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
    }

    private void buildAlertCards(List<Alert> alerts) {
        // Clearing first keeps repeated refreshes from stacking duplicate cards, and an empty list
        // leaves the container empty.
        alertsContainer.removeAllViews();

        for(int i = 0; i < alerts.size(); i++) {
            Alert alert = alerts.get(i);
            View card = LayoutInflater.from(getContext())
                    .inflate(R.layout.alert_config_list_item, alertsContainer, false);

            // Set background via rowContainer according to the card's position
            View rowContainer = card.findViewById(R.id.rowContainer);
            // The single-item case is checked first because index 0 would otherwise take the top
            // background. For example, three alerts at indices 0, 1 and 2 get top, middle and
            // bottom.
            if(alerts.size() == 1) {
                rowContainer.setBackgroundResource(R.drawable.bg_section_single);
            } else if(i == 0) {
                rowContainer.setBackgroundResource(R.drawable.bg_section_top);
            } else if(i == alerts.size() - 1) {
                rowContainer.setBackgroundResource(R.drawable.bg_section_bottom);
            } else {
                rowContainer.setBackgroundResource(R.drawable.bg_section_middle);
            }

            TextView alertName = card.findViewById(R.id.alertName);
            TextView alertDetails = card.findViewById(R.id.alertDetails);
            TextView alertDirections = card.findViewById(R.id.alertDirections);
            TextView alertStatus = card.findViewById(R.id.alertStatus);
            View alertStatusDot = card.findViewById(R.id.alertStatusDot);

            // Alert name
            String models = alert.getModels();
            // A non-empty models string marks an alert that also uses forecasts, while null or
            // empty means observation only.
            String modelName = (models != null && !models.isEmpty())
                    ? "Observation & Forecast"
                    : "Observation";
            alertName.setText(modelName);

            // Details: "8 - 15 mph | Gust | Every 15 min"
            String trigger = alert.getTrigger() == 2 ? "Gust" : "Average";
            // Trigger 2 reads as Gust and any other value as Average. The unit is only a label
            // read from preferences, defaulting to mph, and the speeds are shown as stored.
            String unit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance())
                    .getString("wind_speed_unit", "mph");
            int windMax = alert.getWindMax();
            // A maximum of 0 or less, or 9999 or more, shows as Any. For example, min 5, max 9999,
            // trigger 1 and frequency 30 give "5 - Any mph | Average | Every 30 min".
            String maxLabel = (windMax > 0 && windMax < 9999) ? String.valueOf(windMax) : "Any";
            alertDetails.setText(
                    alert.getWindMin() + " - " + maxLabel + " " + unit
                    + " | " + trigger
                    + " | Every " + alert.getFrequency() + " min");

            // Directions
            alertDirections.setText(buildDirectionString(alert));
            alertDirections.setVisibility(View.VISIBLE);

            // Enabled/disabled status
            boolean enabled = alert.isEnabled();
            alertStatus.setText(enabled ? "Enabled" : "Disabled");
            alertStatusDot.setBackgroundResource(
                    enabled ? R.drawable.status_dot_enabled : R.drawable.status_dot_disabled);

            // Tap to edit
            card.setOnClickListener(v -> {
                // Unlike the add button, this passes every stored field of the alert, including
                // its alertId, to the configuration screen.
                ConfigureAlertFragment f = ConfigureAlertFragment.newInstance(
                        alert.getSpotId(),
                        alert.getAlertId(),
                        spotName,
                        alert.getWindMin(),
                        alert.getWindMax(),
                        alert.getTrigger(),
                        alert.getFrequency(),
                        alert.getFromHour(),
                        alert.getFromMinute(),
                        alert.getToHour(),
                        alert.getToMinute(),
                        alert.getDirections(),
                        alert.getDays(),
                        alert.isEnabled(),
                        alert.getModels(),
                        alert.getModelRange());
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.root, f)
                        .addToBackStack(null)
                        .commit();
            });

            alertsContainer.addView(card);
        }
    }

    /**
     * Turns direction indices 0 to 15 into compass labels clockwise from N, showing at most seven
     * names plus a count of the rest.
     */
    private String buildDirectionString(Alert alert) {
        // Index i of the alert's directions maps to DIRS[i]
        String[] DIRS = {"N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSW","SW","WSW","W","WNW","NW","NNW"};
        ArrayList<Integer> directions = alert.getDirections();
        // Null, empty or exactly 16 entries all read as All Directions. The 16 is the list size,
        // so duplicate entries count toward it.
        if(directions == null || directions.size() == 0 || directions.size() == 16) {
            return "All Directions";
        }
        // The set drops duplicates, and looping over 0 to 15 orders the labels clockwise and skips
        // indices outside that range. For example, [8, 0, 8, 4] gives "N, E, S".
        Set<Integer> active = new HashSet<>(directions);
        List<String> names = new ArrayList<>();
        for(int i = 0; i < 16; i++) {
            if(active.contains(i)) names.add(DIRS[i]);
        }
        // Show up to 7 directions, comma-separated, then a count of the rest
        StringBuilder sb = new StringBuilder();
        int shown = Math.min(names.size(), 7);
        for(int i = 0; i < shown; i++) {
            if(i > 0) sb.append(", ");
            sb.append(names.get(i));
        }
        // For example, indices 0 to 8 (nine names) give "N, NNE, NE, ENE, E, ESE, SE + 2".
        if(names.size() > 7) {
            sb.append(" + ").append(names.size() - 7);
        }
        return sb.toString();
    }
}
