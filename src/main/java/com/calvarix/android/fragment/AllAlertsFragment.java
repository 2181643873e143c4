/*
 * Shows the signed-in user's alerts grouped under their alert names, with a government-alert
 * switch closing each group. Loading is a chain of callbacks: refreshAlerts asks for the alert
 * device, alertDevicesRefreshed stores its id and requests the alerts, allAlertsRefreshed builds a
 * comma-separated spot list, and alertsRefreshed (or the empty-list branch) calls buildSections
 * and then ConfigAdapter.rebuildRows on the UI thread. The switch states come separately, from the
 * activity-scoped AlertsViewModel, into govAlertStates. The adapter reads that map each time it
 * draws a switch. Tapping an alert row opens ConfigureAlertFragment with every field of that
 * alert.
 */
package com.calvarix.android.fragment;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.braravio.library.WFHelper;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

import earth.tempest.alertui.model.TopLevelAlert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Registers itself as the list's item-click listener, so rows the adapter reports as enabled are
 * routed to onItemClick.
 */
public class AllAlertsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    // item list for active alerts
    public static ArrayList<SpotListItem> activeAlerts;
    /**
     * Static, so every instance of this fragment shares it; both the spot-list step and the
     * section build read it after the alerts request succeeds.
     */
    public static ArrayList<Alert> alertsList;
    /**
     * Stays 0 until the device response arrives; allAlertsRefreshed only puts alerts with this
     * device id into the spot list.
     */
    public int alertDeviceId = 0;
    /**
     * Set to true whenever an alert is opened for editing.
     */
    public boolean isDirty = false;
    private TextView noResultTxt;
    private ListView mAlertsListView;
    private ConfigAdapter adapter;
    private View view;
    private CalvaRixToolbarHelper toolbarHelper;

    /**
     * Rebuilt by buildSections and turned into flat rows by ConfigAdapter.rebuildRows; the second
     * step must follow the first, or the list shows the previous sections.
     */
    private List<ConfigSection> sections = new ArrayList<>();

    /**
     * These values are also the adapter's view types, so they must stay within 0 to
     * getViewTypeCount() - 1.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW    = 1;
    private static final int TYPE_GOVT   = 2;
    private AlertsViewModel alertsViewModel;
    /**
     * Maps a spot id to whether government alerts are on for it; a spot with no entry shows its
     * switch off.
     */
    private Map<Integer, Boolean> govAlertStates = new HashMap<>();

    /**
     * One group of alerts that share an alert name; spotName holds that alert name, which becomes
     * the header title.
     */
    static class ConfigSection {
        String spotName;
        List<Alert> alerts;
        ConfigSection(String spotName, List<Alert> alerts) {
            this.spotName = spotName;
            this.alerts = alerts;
        }
    }

    /**
     * One flat list row: a header row uses headerTitle, an alert row uses alert, and a government
     * row uses both spotId and headerTitle.
     */
    static class ConfigRow {
        int type;
        String headerTitle;
        Alert alert;
        int spotId;

        static ConfigRow header(String title) {
            ConfigRow r = new ConfigRow();
            r.type = TYPE_HEADER;
            r.headerTitle = title;
            return r;
        }
        static ConfigRow govt(int spotId, String name) {
            ConfigRow r = new ConfigRow();
            r.type = TYPE_GOVT;
            r.spotId = spotId;
            r.headerTitle = name;
            return r;
        }
        static ConfigRow row(Alert alert) {
            ConfigRow r = new ConfigRow();
            r.type = TYPE_ROW;
            r.alert = alert;
            return r;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide action bar
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.hide();
        }

        Log.d("Alerts", "onResume");
        // showProgressBar and the view lookup sit in a try block so that a failure there is only
        // logged and the reload below still starts.
        try {
            showProgressBar();
            view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the request chain again on every resume, so edits made in ConfigureAlertFragment
        // appear when the user returns.
        refreshAlerts();

        // Screen analytics are sent only while the fragment is attached and has a context.
        if (isAdded() && getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView(
                    "Alerts",
                    requireContext()
            );

            AnalyticsHelper.getInstance().logScreenEvent(
                    "Alerts",
                    "Alerts",
                    null,
                    null,
                    getContext()
            );
        }
    }

    public AllAlertsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.allalerts, container, false);

        // The shared action bar view is hidden because this screen draws its own toolbar in
        // setupToolbar.
        if (actionBarHolder != null)
            actionBarHolder.actionBarView.setVisibility(View.GONE);

        // The bottom navigation is hidden while this screen is shown; onDestroyView makes it
        // visible again.
        BottomNavigationView bottomNav = getActivity().findViewById(R.id.bottom_navigation);
        if (bottomNav != null) {
            bottomNav.setVisibility(View.GONE);
        }
        setupToolbar(view);

        mAlertsListView = view.findViewById(R.id.alertList);
        mAlertsListView.setOnItemClickListener(this);
        mAlertsListView.setEmptyView(view.findViewById(R.id.noActiveAlertsText));
        noResultTxt = view.findViewById(R.id.noActiveAlertsText);
        // Cleared so the empty view shows no "no alerts" text while loading; it is set to
        // R.string.NoAlerts only after a load completes.
        noResultTxt.setText("");
        // The adapter starts with no rows; rows appear only once rebuildRows runs after a load.
        adapter = new ConfigAdapter();
        mAlertsListView.setAdapter(adapter);

        // Fetch gov alert states from server for the toggles
        alertsViewModel = new ViewModelProvider(requireActivity())
                .get(AlertsViewModel.class);

        // The ViewModel comes from requireActivity(), so other fragments in the same activity
        // share it and its cached alerts.
        String token = WFHelper.getInstance().getToken(requireContext());
        alertsViewModel.fetchAlerts(token);

        // Observe alerts from server and populate govAlertStates map
        alertsViewModel.getAlerts().observe(getViewLifecycleOwner(), alerts -> {
            // The map is cleared before refilling, so a spot dropped from the server response
            // loses its saved switch state.
            govAlertStates.clear();
            for (TopLevelAlert alertGroup : alerts) {
                // Only the first group whose type is "gov_alerts" is read; the break below skips
                // any later groups.
                if (!"gov_alerts".equals(alertGroup.getAlertType())) continue;

                for (earth.tempest.alertui.model.Spot spot : alertGroup.getSpots()) {
                    govAlertStates.put(spot.getSpotId(), spot.getEnabled());
                }
                break;
            }

            // Refresh list after gov statuses are mapped
            adapter.notifyDataSetChanged();
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the hiding done in onCreateView, so other screens get their bottom navigation
        // back.
        BottomNavigationView bottomNav = getActivity().findViewById(R.id.bottom_navigation);
        if (bottomNav != null) {
            bottomNav.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar(View view) {
        View toolbarView = view.findViewById(R.id.toolbar_container);

        // Use the helper to bind and set up everything
        toolbarHelper = new CalvaRixToolbarHelper(getActivity(), toolbarView);

        // === Left Button: Back Arrow ===
        ImageButton backButton = toolbarView.findViewById(R.id.toolbar_hamburger);
        backButton.setImageResource(R.drawable.chevron_left);
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backButton.setPadding(4, 4, 4, 4);
        backButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        toolbarHelper.setHamburgerClickListener(v -> {
            // Pops only when the back stack has an entry; on an empty stack the back arrow does
            // nothing.
            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                getParentFragmentManager().popBackStack();
            }
        });

        // === Logo ===
        View logoCard = toolbarView.findViewById(R.id.toolbar_logo_card);
        // The logo card may be absent from the toolbar layout, so it is only hidden when the
        // lookup finds it.
        if (logoCard != null) {
            logoCard.setVisibility(View.GONE);
        }

        // === Center: Manage Alerts Title ===
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        TextView title = new TextView(getContext());
        title.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText("Manage Alerts");

        container.addView(title);
        toolbarHelper.setCenterView(container);

        // === Padding adjustment for scroll ===
        toolbarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the padding change runs once, after the
                // first layout pass.
                toolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int toolbarHeightPx = toolbarView.getHeight();
                // Keeps the list's left, right and bottom padding and sets its top padding to 0.
                mAlertsListView.setPadding(
                        mAlertsListView.getPaddingLeft(),
                        0,
                        mAlertsListView.getPaddingRight(),
                        mAlertsListView.getPaddingBottom()
                );
            }
        });
    }

    private void buildSections(List<Alert> alerts) {
        // Replaces any previous grouping, so calling this twice does not duplicate sections.
        sections.clear();
        // LinkedHashMap preserves insertion order; then sort by name
        Map<String, List<Alert>> grouped = new LinkedHashMap<>();
        // Groups by exact alert name; two alerts named "Morning" land in one section in the order
        // they appear in the list.
        for (Alert alert : alerts) {
            String name = alert.getAlertName();
            if (!grouped.containsKey(name)) {
                grouped.put(name, new ArrayList<Alert>());
            }
            grouped.get(name).add(alert);
        }
        // Sort section names alphabetically
        Set<String> sortedNames = new TreeSet<>(grouped.keySet());
        // The TreeSet orders names by String.compareTo, which is case-sensitive, so "Zeta" sorts
        // before "alpha".
        for (String name : sortedNames) {
            sections.add(new ConfigSection(name, grouped.get(name)));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns a String for header and government rows, so only real alert rows pass
        // the check below.
        Object item = adapter.getItem(position);
        if (!(item instanceof Alert)) return;
        Alert alert = (Alert) item;
        // Every editable field of the alert is handed over one by one, so the editor opens already
        // filled in.
        replaceFragment(ConfigureAlertFragment.newInstance(alert.getSpotId(), alert.getAlertId(), String.valueOf(alert.getAlertName()),
                alert.getWindMin(), alert.getWindMax(), alert.getTrigger(), alert.getFrequency(), alert.getFromHour(), alert.getFromMinute(),
                alert.getToHour(), alert.getToMinute(), alert.getDirections(), alert.getDays(), alert.isEnabled(), alert.getModels(), alert.getModelRange()));
        isDirty = true;
    }

    /**
     * Asynchronously makes a getAlertDevices call.
     * Its handler then requests the alerts for the returned device.
     */
    public void refreshAlerts() {
        // The first request of the loading chain; its result arrives at alertDevicesRefreshed.
        UrlBuilder url = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlertDevices");
        new AlertDevicesRequest(getActivity(), alertDevicesRefreshed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Receives the AlertDevice from AlertDevicesRequest in msg.obj and starts the alerts request.
     */
    private Handler alertDevicesRefreshed = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stops the chain once the fragment is detached, since the steps below need
            // getActivity().
            if (!isAdded()) {
                return;
            }
            Log.d("Alerts","alertDevicesRefreshed");
            AlertDevice alertDevice = (AlertDevice) msg.obj;
            Integer aId = alertDevice.getId();
            Log.d("Alerts", "AlertDeviceID: " + aId);
            // Stored so allAlertsRefreshed can keep only the alerts that belong to this device.
            alertDeviceId = aId;
            UrlBuilder url = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlerts");
            // Asks only for alerts with device type id 5.
            url.addParameter("device_type_ids", 5);
            new AlertRequest(CalvaRixApplication.getInstance(), allAlertsRefreshed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    };

    /**
     * msg.what == 1 marks success; any other value is handled as a failed alerts request.
     */
    private Handler allAlertsRefreshed = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("Alerts","allAlertsRefreshed");
            if (msg.what == 1) {
                Log.d("Alerts","getAlertsSuccess");
                // Built as ids each followed by a comma, for example "12,3,", and sent as the
                // spot_list parameter.
                String spotList = "";
                // Build spot list from the alerts of this device
                for (Alert a : alertsList) {
                    if (a.getAlertDeviceId() == alertDeviceId) {
                        // Adding a leading comma makes every id sit between commas, so for "12,3,"
                        // the id 3 matches ",3," while the id 2 does not falsely match inside
                        // ",12,".
                        if (!("," + spotList).contains("," + a.getSpotId() + ",")) {
                            spotList += String.valueOf(a.getSpotId());
                            spotList += ",";
                        }
                    }
                }
                // Checked only after the list scan, because the branches below use getActivity()
                // and the adapter.
                if (!isAdded()) {
                    return;
                }
                // If the spot list is empty, build the sections right away
                if (spotList.isEmpty()) {
                    // With no spots to load, the sections are built straight from alertsList and
                    // shown without the spot-set request.
                    buildSections(alertsList);
                    getActivity().runOnUiThread(() -> {
                        adapter.rebuildRows();
                        hideProgressBar();
                        view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.INVISIBLE);
                        noResultTxt.setText(R.string.NoAlerts);
                    });
                }
                else {
                    // Otherwise load the spot set for the listed spots first
                    UrlBuilder url = new UrlBuilder(getActivity(), "/wxengine/rest/spot/getSpotSetByList");
                    url.addParameter("spot_list", spotList);
                    url.addParameter("alertRequest", "true");
                    // SpotSetRequest reports to alertsRefreshed, which builds and shows the
                    // sections.
                    SpotSetRequest task = new SpotSetRequest(getActivity(), SpotSetRequest.BOTH, alertsRefreshed);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                }
            } else {
                // Alerts request failed
                Log.d("Alerts","getAlertsFailed");
                // On failure the progress indicators are hidden and the list keeps its previous
                // rows.
                if (isAdded() && getActivity() != null) {
                    //We are attached to the activity and our UI is still around
                    hideProgressBar();
                    view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * The last step of the loading chain; it receives the result of the spot-set request.
     */
    private SpotSetRequest.IOnSpotSetRequestListener alertsRefreshed = new SpotSetRequest.IOnSpotSetRequestListener() {

        public void onSpotsLoaded(List<Spot> spotSet) {
            if (!isAdded()) {
                return;
            }
            // A signed-out user gets no rebuilt list; the method returns before touching sections.
            if (!RequestManager.getInstance(getActivity()).isSignedIn()) {
                return;
            }
            // Sections are built from the shared alertsList; the spotSet passed in is not read
            // here.
            List<Alert> temp = alertsList;
            buildSections(temp);
            // update UI after building the sections
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.rebuildRows();
                    hideProgressBar();
                    view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.INVISIBLE);
                    noResultTxt.setText(R.string.NoAlerts);
                }
            });
        }

        // Hides the progress indicators; the sections and rows stay as they were.
        public void onSpotLoadFailed() {
            if (!isAdded()) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                hideProgressBar();
                view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.INVISIBLE);
            });
        }

        // This callback and onInfoLoaded are left empty.
        public void onSpotMarkerLoaded(com.calvarix.android.data.Spot spot) {}

        public void onInfoLoaded(double[] info) {}
    };

    /**
     * Flattens sections into rows: a header, then that section's alerts, then one government-alert
     * row per section.
     */
    private class ConfigAdapter extends BaseAdapter {

        /**
         * Rows are rebuilt only in rebuildRows; a plain notifyDataSetChanged redraws them without
         * regrouping.
         */
        private List<ConfigRow> rows = new ArrayList<>();

        void rebuildRows() {
            rows.clear();
            for (ConfigSection section : sections) {
                rows.add(ConfigRow.header(section.spotName));
                for (Alert alert : section.alerts) {
                    rows.add(ConfigRow.row(alert));
                }
                // Use the first alert's spotId, or 0 if no alerts exist
                int spotId = section.alerts.isEmpty() ? 0 : section.alerts.get(0).getSpotId();
                // The government row takes its spot id from the section's first alert, so a
                // section whose alerts span several spots controls only that first spot.
                rows.add(ConfigRow.govt(spotId, section.spotName));
            }
            // Tells the ListView that the row count and types changed, so it redraws every row.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            ConfigRow row = rows.get(position);
            // Header and government rows both return their headerTitle, which onItemClick ignores.
            return row.type == TYPE_ROW ? row.alert : row.headerTitle;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Three types match TYPE_HEADER, TYPE_ROW and TYPE_GOVT, so the ListView recycles
            // views only within one type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers cannot be clicked; government rows can, but onItemClick ignores them because
            // their item is a String.
            int type = rows.get(position).type;
            return type == TYPE_ROW || type == TYPE_GOVT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConfigRow row = rows.get(position);
            LayoutInflater inflater = LayoutInflater.from(requireContext());

            // ── Section header ──────────────────────────────────────────
            if (row.type == TYPE_HEADER) {
                // The string tag marks which layout a recycled view holds, so a view from another
                // row type is inflated fresh instead of reused.
                if (convertView == null || convertView.getTag() == null ||
                        !convertView.getTag().equals("header")) {
                    convertView = inflater.inflate(
                            R.layout.cell_alert_section_header, parent, false);
                    convertView.setTag("header");
                }
                ((TextView) convertView.findViewById(R.id.section_title))
                        .setText(row.headerTitle);
                return convertView;
            }

            // ── Govt alerts row ─────────────────────────────────────────
            if (row.type == TYPE_GOVT) {
                if (convertView == null || convertView.getTag() == null ||
                        !convertView.getTag().equals("govt")) {
                    convertView = inflater.inflate(
                            R.layout.alert_govt_list_item, parent, false);
                    convertView.setTag("govt");
                }

                // Rounding for first row
                boolean isFirstInSection = (position == 0) ||
                        (rows.get(position - 1).type == TYPE_HEADER);
                // A government row directly after its header means the section has no alert rows,
                // so it takes the single-row background; otherwise it closes the section.
                View govtContainer = convertView.findViewById(R.id.rowContainer);
                if (isFirstInSection) {
                    govtContainer.setBackgroundResource(R.drawable.bg_section_single);
                } else {
                    govtContainer.setBackgroundResource(R.drawable.bg_section_bottom);
                }

                // Hide/show divider below govt alerts — not needed on first row
                View govtDivider = convertView.findViewById(R.id.govtDivider);
                // The divider separates the government row from the alert rows above it, so it is
                // hidden when there are none.
                govtDivider.setVisibility(isFirstInSection ? View.GONE : View.VISIBLE);

                SwitchCompat toggle = (SwitchCompat) convertView.findViewById(R.id.govtAlertToggle);

                // Capture spotId stored on the row
                final int spotId = row.spotId;
                // A missing entry, for example before the ViewModel has answered, shows the switch
                // as off.
                Boolean savedState = govAlertStates.get(spotId);

                // The old listener is removed first, because setChecked on a recycled view would
                // otherwise fire it and send an update for a different spot.
                toggle.setOnCheckedChangeListener(null);
                toggle.setChecked(savedState != null && savedState);
                toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // The local map is updated at once, so scrolling the row away and back keeps
                    // the new position before the server is read again.
                    govAlertStates.put(spotId, isChecked);
                    String event = isChecked ? "Spot_Government_Alert_On" : "Spot_Government_Alert_Off";
                    // The analytics label joins title and spot id, for example "Morning-42".
                    AnalyticsHelper.getInstance().logSpotEvent(event, row.headerTitle + "-" + spotId, getContext());
                    // Save the setting for this spot
                    alertsViewModel.updateAlertSettingForSpot(
                            WFHelper.getInstance().getToken(requireContext()),
                            spotId,
                            "gov_alerts",
                            isChecked
                    );
                });

                return convertView;
            }

            // ── Normal alert row ────────────────────────────────────────
            if (convertView == null || convertView.getTag() == null ||
                    !convertView.getTag().equals("row")) {
                convertView = inflater.inflate(
                        R.layout.alert_config_list_item, parent, false);
                convertView.setTag("row");
            }

            // With the rows built by rebuildRows, each alert row is followed by another alert row
            // or by the section's government row.
            boolean isFirstInSection = (position == 0) ||
                    (rows.get(position - 1).type == TYPE_HEADER);
            boolean isLastInSection  = (position == rows.size() - 1) ||
                    (rows.get(position + 1).type == TYPE_HEADER);

            View rowContainer = convertView.findViewById(R.id.rowContainer);
            // The four backgrounds round the corners of the first and last cells so each section
            // looks like one card.
            if (isFirstInSection && isLastInSection) {
                rowContainer.setBackgroundResource(R.drawable.bg_section_single);
            } else if (isFirstInSection) {
                rowContainer.setBackgroundResource(R.drawable.bg_section_top);
            } else if (isLastInSection) {
                rowContainer.setBackgroundResource(R.drawable.bg_section_bottom);
            } else {
                rowContainer.setBackgroundResource(R.drawable.bg_section_middle);
            }

            Alert alert = row.alert;
            TextView alertName       = convertView.findViewById(R.id.alertName);
            TextView alertDetails    = convertView.findViewById(R.id.alertDetails);
            TextView alertDirections = convertView.findViewById(R.id.alertDirections);
            TextView alertStatus     = convertView.findViewById(R.id.alertStatus);
            View alertStatusDot      = convertView.findViewById(R.id.alertStatusDot);

            // An alert with a non-empty models string is shown as "Observation & Forecast"; a null
            // or empty one as "Observation".
            String models = alert.getModels();
            if (models != null && !models.isEmpty()) {
                alertName.setText("Observation & Forecast");
            } else {
                alertName.setText("Observation");
            }

            // Trigger value 2 means gust; every other value is shown as average.
            String trigger = alert.getTrigger() == 2 ? "Gust" : "Average";
            // The unit label comes from the "wind_speed_unit" preference and falls back to "mph"
            // when it is unset.
            String unit = PreferenceManager
                    .getDefaultSharedPreferences(CalvaRixApplication.getInstance())
                    .getString("wind_speed_unit", "mph");
            // A maximum of 0 or less, or 9999 and up, shows as "Any"; for example, min 10, max 25
            // in mph gives "10 - 25 mph".
            String maxWind = (alert.getWindMax() > 0 && alert.getWindMax() < 9999)
                    ? String.valueOf(alert.getWindMax()) : "Any";
            // For example, windMin 10, maxWind "Any", trigger 2 and frequency 30 give "10 - Any
            // mph | Gust | Every 30 min".
            String details = alert.getWindMin() + " - " + maxWind + " " + unit
                    + " | " + trigger + " | Every " + alert.getFrequency() + " min";
            alertDetails.setText(details);

            // The direction text is rebuilt on every bind, so a recycled view never keeps another
            // alert's directions.
            String directions = buildDirectionDetailsString(alert);
            alertDirections.setText(directions);
            alertDirections.setVisibility(View.VISIBLE);

            // The status text and dot are both taken from isEnabled, so they always agree.
            boolean enabled = alert.isEnabled();
            alertStatus.setText(enabled ? "Enabled" : "Disabled");
            alertStatusDot.setBackgroundResource(
                    enabled ? R.drawable.status_dot_enabled : R.drawable.status_dot_disabled);

            return convertView;
        }
    }

    /**
     * Turns the alert's direction indices (0 to 15, clockwise from north) into a short
     * compass-point summary.
     */
    private String buildDirectionDetailsString(Alert a) {
        String[] directionStrings = new String[]{
                "N", "NNE", "NE", "ENE",
                "E", "ESE", "SE", "SSE",
                "S", "SSW", "SW", "WSW",
                "W", "WNW", "NW", "NNW"};

        ArrayList<Integer> directions = a.getDirections();
        // A null or empty list, or a list with exactly 16 entries, is shown as "All Directions".
        if (directions == null || directions.size() == 0 || directions.size() == 16) {
            return "All Directions";
        }
        // The set removes duplicate indices, so each direction is printed at most once.
        Set<Integer> dirSet = new HashSet<>(directions);
        List<String> dirItems = new ArrayList<>();
        // Scanning indices 0 to 15 prints the points in compass order, whatever their order in the
        // list; indices outside that range are skipped.
        for (int i = 0; i < 16; i++) {
            if (dirSet.contains(i)) {
                dirItems.add(directionStrings[i]);
            }
        }
        StringBuilder result = new StringBuilder();
        // Up to seven points are listed in full, for example indices 0, 4 and 8 give "N, E, S".
        if (dirItems.size() <= 7) {
            for (int i = 0; i < dirItems.size(); i++) {
                if (i > 0) result.append(", ");
                result.append(dirItems.get(i));
            }
        } else {
            for (int i = 0; i < 7; i++) {
                if (i > 0) result.append(", ");
                result.append(dirItems.get(i));
            }
            // Beyond seven, the first seven are listed and the rest counted; indices 0 to 8 give
            // "N, NNE, NE, ENE, E, ESE, SE + 2".
            result.append(" + ").append(dirItems.size() - 7);
        }
        // If every index was out of range, no points were added and an empty string is returned.
        return result.toString();
    }
}
