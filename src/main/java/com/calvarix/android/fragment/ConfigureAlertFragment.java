/*
 * Lets the user create or edit one wind alert for one spot. onCreate copies the argument bundle
 * into plain setting fields, and the adapter turns those fields into a flat list of Row
 * descriptors drawn as grouped cells. Toggles and dialogs write straight into the fields and then
 * call adapter.refresh(), which rebuilds the rows so the shown values and the optional Forecast
 * section follow the new state. Save builds an Alert from the fields, looks up the alert device,
 * and then adds or updates the alert through RequestManager; a changed Enabled flag on an existing
 * alert is sent in a second request. The screen hides the bottom navigation and the action bar
 * while shown, and forwards lifecycle calls to the satellite map behind the compass.
 */
package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.AvailableModelsRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;
import com.calvarix.android.widgets.WindCompassView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;

public class ConfigureAlertFragment extends Fragment {

    /**
     * Bundle keys written by both newInstance overloads and read back in onCreate; the update
     * handler in saveAlert also rewrites ARG_ENABLED to record the last enabled state it sent.
     */
    private static final String ARG_SPOT_ID = "spot_id";
    private static final String ARG_ALERT_ID = "alert_id";
    private static final String ARG_STATION_NAME = "station_name";
    private static final String ARG_MIN_THRESHOLD = "min_threshold";
    private static final String ARG_MAX_THRESHOLD = "max_threshold";
    private static final String ARG_TRIGGER = "trigger";
    private static final String ARG_FREQUENCY = "frequency";
    private static final String ARG_BEGIN_HOUR = "begin_hour";
    private static final String ARG_BEGIN_MIN = "begin_min";
    private static final String ARG_END_HOUR = "end_hour";
    private static final String ARG_END_MIN = "end_min";
    private static final String ARG_DIRECTIONS = "directions";
    private static final String ARG_DAYS = "days";
    private static final String ARG_ENABLED = "enabled";
    private static final String ARG_MODELS = "models";
    private static final String ARG_MODEL_RANGE = "model_range";

    private static final String[] DIRECTION_NAMES = {
            "N", "NNE", "NE", "ENE",
            "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW",
            "W", "WNW", "NW", "NNW"
    };

    /**
     * Shown as the TYPE_FOOTNOTE row that closes the Send On group.
     */
    private static final String FOOTNOTE_TEXT = "Alerts will be sent on observed and/or forecasted values that fall within the wind thresholds, forecast, and observation settings.";

    private static final String[] SECTION_TITLES = {"", "Send On", "Wind Threshold Settings", "Delivery Settings", "Observations Settings", "Forecast Settings", "Recent Alert History (Past 7 Days)"};

    // Section indices
    private static final int SECTION_ENABLED = 0;
    /**
     * These values go into Row.section and, with rowInSection, pick which field a toggle or
     * disclosure cell binds to; the Delete Alert row uses -1, outside every section here.
     */
    private static final int SECTION_SEND_ON = 1;
    private static final int SECTION_WIND_THRESHOLD = 2;
    private static final int SECTION_DELIVERY = 3;
    private static final int SECTION_OBSERVATIONS = 4;
    private static final int SECTION_FORECAST = 5;
    private static final int SECTION_HISTORY = 6;

    // Row types
    private static final int TYPE_HEADER = 0;
    /**
     * Row types double as ListView view-type ids, so they must stay in the range 0 to TYPE_COUNT -
     * 1 for BaseAdapter recycling to hand back a matching layout.
     */
    private static final int TYPE_TOGGLE = 1;
    private static final int TYPE_DISCLOSURE = 2;
    private static final int TYPE_DIRECTION = 3;
    private static final int TYPE_FOOTNOTE = 4;
    /**
     * Must stay one more than the highest TYPE_ value, because getViewTypeCount returns it.
     */
    private static final int TYPE_COUNT = 5;

    private int spotId;
    /**
     * 0 means the alert does not exist on the server yet; onCreate derives isNew from it and
     * deleteAlert refuses to run with it.
     */
    private int alertId;
    private String stationName = "";
    /**
     * Looked up once in onCreate and may stay null, for example when there are no arguments; every
     * later use checks it for null first.
     */
    private Spot spot;

    // Alert settings
    private int minimumWind = 10, maximumWind = 9999, windTrigger = 1, frequency = 60;
    /**
     * Observation window in 24-hour clock values, matching the TimePicker getHour and getMinute
     * results; the defaults are 6:00 to 18:00.
     */
    private int fromHour = 6, fromMinute = 0, toHour = 18, toMinute = 0;
    /**
     * Indexed Sunday first, 0 = Sunday through 6 = Saturday, the same order as weekDayNames;
     * onCreate and saveAlert convert to and from the server's numbering.
     */
    private boolean[] selectedDays = {true,true,true,true,true,true,true};
    /**
     * One flag per compass point, 0 to 15; all false until onCreate fills them from the arguments,
     * or sets all 16 when none are given.
     */
    private boolean[] selectedDirections = new boolean[16];
    /**
     * forecastOn decides whether the Forecast Settings rows exist and whether models are sent on
     * save; enabled is compared with the stored argument after an update.
     */
    private boolean enabled = true, observationsOn = true, forecastOn = true;
    /**
     * Chooses the toolbar title, whether the Delete Alert row appears, and whether saving adds or
     * updates.
     */
    private boolean isNew = true;

    private static final int WIND_SPEED_REQUEST = 1;
    private static final int TIME_RANGE_REQUEST = 2;

    // Dynamic lists
    private ArrayList<String> availableModelIds = new ArrayList<>();
    /**
     * availableModelIds, availableModelNames and availableModelShortNames are parallel lists, so
     * index i in each describes the same model; fetchAvailableModels replaces all three together.
     */
    private ArrayList<String> availableModelNames = new ArrayList<>();
    private ArrayList<String> availableModelShortNames = new ArrayList<>();
    /**
     * Model ids kept as strings in the order they were added; saveAlert joins them with commas.
     */
    private ArrayList<String> selectedModelIds = new ArrayList<>();

    /**
     * Filled in onCreate with localized names, Sunday first, so index i labels selectedDays[i].
     */
    private String[] weekDayNames;
    /**
     * Unit read once in onCreate and passed to setWindMin and setWindMax on save; the cell text
     * reads the preference again on every bind.
     */
    private String lastUnit;
    private CalvaRixToolbarHelper toolbarHelper;

    /**
     * Packs an existing alert into arguments. A null models string becomes "" and a null
     * modelRange becomes "Short Range", so onCreate always finds usable strings.
     */
    public static ConfigureAlertFragment newInstance(int spotId, int alertId,
            String stationName, int minThreshold, int maxThreshold, int trigger,
            int frequency, int beginHour, int beginMin, int endHour, int endMin,
            ArrayList<Integer> directions, ArrayList<Integer> days, boolean enabled,
            String models, String modelRange) {
        ConfigureAlertFragment fragment = new ConfigureAlertFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SPOT_ID, spotId);
        args.putInt(ARG_ALERT_ID, alertId);
        args.putString(ARG_STATION_NAME, stationName);
        args.putInt(ARG_MIN_THRESHOLD, minThreshold);
        args.putInt(ARG_MAX_THRESHOLD, maxThreshold);
        args.putInt(ARG_TRIGGER, trigger);
        args.putInt(ARG_FREQUENCY, frequency);
        args.putInt(ARG_BEGIN_HOUR, beginHour);
        args.putInt(ARG_BEGIN_MIN, beginMin);
        args.putInt(ARG_END_HOUR, endHour);
        args.putInt(ARG_END_MIN, endMin);
        args.putIntegerArrayList(ARG_DIRECTIONS, directions);
        args.putIntegerArrayList(ARG_DAYS, days);
        args.putBoolean(ARG_ENABLED, enabled);
        args.putString(ARG_MODELS, models != null ? models : "");
        args.putString(ARG_MODEL_RANGE, modelRange != null ? modelRange : "Short Range");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used for a new alert: only the spot and the station name are stored, so onCreate falls back
     * to its getInt defaults and alertId reads as 0, which makes isNew true.
     */
    public static ConfigureAlertFragment newInstance(int spotId, String stationName) {
        ConfigureAlertFragment fragment = new ConfigureAlertFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SPOT_ID, spotId);
        args.putString(ARG_STATION_NAME, stationName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DateFormatSymbols.getWeekdays is indexed by the Calendar day constants (SUNDAY is 1), so
        // reading them from SUNDAY to SATURDAY gives the names at indices 0 to 6 in Sunday-first
        // order.
        weekDayNames = new String[] {
            new DateFormatSymbols(Locale.getDefault()).getWeekdays()[Calendar.SUNDAY],
            new DateFormatSymbols(Locale.getDefault()).getWeekdays()[Calendar.MONDAY],
            new DateFormatSymbols(Locale.getDefault()).getWeekdays()[Calendar.TUESDAY],
            new DateFormatSymbols(Locale.getDefault()).getWeekdays()[Calendar.WEDNESDAY],
            new DateFormatSymbols(Locale.getDefault()).getWeekdays()[Calendar.THURSDAY],
            new DateFormatSymbols(Locale.getDefault()).getWeekdays()[Calendar.FRIDAY],
            new DateFormatSymbols(Locale.getDefault()).getWeekdays()[Calendar.SATURDAY],
        };
        // Unit preference with "mph" as the fallback when the user never chose one.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        lastUnit = prefs.getString("wind_speed_unit", "mph");

        Bundle args = getArguments();
        // Without arguments every field keeps its declared default and spot stays null.
        if (args == null) return;

        spotId = args.getInt(ARG_SPOT_ID);
        spot = RequestManager.getInstance(requireContext()).getSpotById(spotId);
        alertId = args.getInt(ARG_ALERT_ID, 0);
        stationName = args.getString(ARG_STATION_NAME, "");
        // An id of 0, whether passed in or defaulted, marks a new alert.
        isNew = (alertId == 0);
        minimumWind = args.getInt(ARG_MIN_THRESHOLD, 10);
        maximumWind = args.getInt(ARG_MAX_THRESHOLD, 9999);
        windTrigger = args.getInt(ARG_TRIGGER, 1);
        frequency = args.getInt(ARG_FREQUENCY, 60);
        fromHour = args.getInt(ARG_BEGIN_HOUR, 6);
        fromMinute = args.getInt(ARG_BEGIN_MIN, 0);
        toHour = args.getInt(ARG_END_HOUR, 18);
        toMinute = args.getInt(ARG_END_MIN, 0);
        enabled = args.getBoolean(ARG_ENABLED, true);

        // Parse selected models
        String modelsStr = args.getString(ARG_MODELS, "");
        // Strips square brackets and then splits on commas; for example "[12, 7]" becomes "12, 7",
        // then "12" and " 7", trimmed to "12" and "7". Empty pieces, as in "12,,7", are skipped.
        if (modelsStr != null && !modelsStr.isEmpty()) {
            modelsStr = modelsStr.replaceAll("[\\[\\]]", "");
            String[] parts = modelsStr.split(",");
            for (String p : parts) {
                p = p.trim();
                if (!p.isEmpty()) selectedModelIds.add(p);
            }
        }

        String modelRange = args.getString(ARG_MODEL_RANGE, "Short Range");
        // Only "Extended", in any letter case, selects the extended range; any other text,
        // including the default, means short range.
        modelRangeExtended = "Extended".equalsIgnoreCase(modelRange);
        // Forecast follows whether any models were stored, so a new alert, which has no models
        // argument, starts with forecast off even though the field defaults to true.
        forecastOn = !selectedModelIds.isEmpty();

        // Out-of-range direction indices are ignored; a missing list, as for a new alert, selects
        // all 16 points.
        ArrayList<Integer> dirs = args.getIntegerArrayList(ARG_DIRECTIONS);
        if (dirs != null) {
            for (int d : dirs) {
                if (d >= 0 && d < 16) selectedDirections[d] = true;
            }
        } else {
            for (int i = 0; i < 16; i++) selectedDirections[i] = true;
        }

        // When the days list is missing, the field default with all seven days selected stays.
        // Worked case: server days [0, 6] map to index 1 (Monday) and index 0 (Sunday).
        ArrayList<Integer> days = args.getIntegerArrayList(ARG_DAYS);
        if (days != null) {
            selectedDays = new boolean[7];
            for (int day : days) {
                // Shift: server day 6 (Sunday) → index 0, other server days move up by one
                int idx = (day == 6) ? 0 : day + 1;
                if (idx >= 0 && idx < 7) selectedDays[idx] = true;
            }
        }
    }

    /**
     * Both are created in onCreateView; the dialog callbacks call adapter.refresh() and so run
     * only after the view exists.
     */
    private ListView listView;
    private AlertSectionAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Runs after onCreate, so the adapter's first buildRows already sees the loaded settings.
        View v = inflater.inflate(R.layout.fragment_configure_alert, container, false);

        // Hide the bottom navigation bar for this full-screen page
        BottomNavigationView bnv =
                (BottomNavigationView) getActivity().findViewById(R.id.bottom_navigation);
        if (bnv != null) bnv.setVisibility(View.GONE);

        listView = v.findViewById(R.id.alert_list);
        adapter = new AlertSectionAdapter();
        listView.setAdapter(adapter);

        setupToolbar(v);

        // Started on every view creation; the answer arrives later through the Handler and updates
        // the model lists and the list display.
        fetchAvailableModels();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Google Maps MapView needs its host's lifecycle calls forwarded; compassMapView is null
        // until the direction cell has been bound once.
        if (compassMapView != null) compassMapView.onResume();
        // Keep the bottom nav hidden while this detail screen is visible
        if (getActivity() != null) {
            BottomNavigationView bnv =
                    getActivity().findViewById(R.id.bottom_navigation);
            if (bnv != null) bnv.setVisibility(View.GONE);
        }
        // Keep the action bar hidden for this detail screen
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar ab =
                    ((AppCompatActivity) getActivity()).getSupportActionBar();
            // Hidden again on every resume, because another screen may have shown the action bar
            // while this one was in the background.
            if (ab != null) ab.hide();
        }
    }

    @Override
    public void onPause() {
        // Map paused before the fragment, the reverse of the order used in onResume.
        if (compassMapView != null) compassMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Nulling the field lets getDirectionView set up a fresh map the next time a view is
        // created and the direction cell is bound.
        if (compassMapView != null) {
            compassMapView.onDestroy();
            compassMapView = null;
        }
        super.onDestroyView();
        // Re-show the bottom navigation bar when leaving this page
        if (getActivity() != null) {
            BottomNavigationView bnv =
                    getActivity().findViewById(R.id.bottom_navigation);
            // Undoes the hiding done in onCreateView and onResume once this page's view is gone.
            if (bnv != null) bnv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (compassMapView != null) compassMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (compassMapView != null) compassMapView.onSaveInstanceState(outState);
    }

    /**
     * Builds the custom toolbar: a stacked title and station name in the center, a Save text on
     * the right, and the hamburger button turned into a back chevron.
     */
    private void setupToolbar(View rootView) {
        View toolbarContainer = rootView.findViewById(R.id.toolbar_container);
        toolbarHelper = new CalvaRixToolbarHelper(requireContext(), toolbarContainer);

        // Center view: title + station name stacked
        TextView titleText = new TextView(requireContext());
        titleText.setText(isNew ? "New Alert" : "Edit Alert");
        titleText.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        titleText.setTextSize(14);
        titleText.setSingleLine(true);
        titleText.setGravity(Gravity.CENTER);

        TextView subtitleText = new TextView(requireContext());
        subtitleText.setText(stationName);
        subtitleText.setTextColor(getResources().getColor(R.color.White));
        subtitleText.setTextSize(12);
        subtitleText.setSingleLine(true);
        subtitleText.setGravity(Gravity.CENTER);

        LinearLayout titleLayout = new LinearLayout(requireContext());
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setGravity(Gravity.CENTER);
        titleLayout.addView(titleText);
        titleLayout.addView(subtitleText);
        toolbarHelper.setCenterView(titleLayout);

        // Right view: Save text in brand accent color
        TextView saveText = new TextView(requireContext());
        saveText.setText("Save");
        saveText.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        saveText.setTextSize(15);
        saveText.setPadding(16, 8, 16, 8);
        // Save is the only path that sends the settings; leaving any other way drops the edits
        // held in the fields.
        saveText.setOnClickListener(v -> saveAlert());
        toolbarHelper.setRightView(saveText);

        // Hamburger → close/back
        ImageButton hamburger = toolbarContainer.findViewById(R.id.toolbar_hamburger);
        hamburger.setImageResource(R.drawable.chevron_left);
        hamburger.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        hamburger.setPadding(4, 4, 4, 4);
        hamburger.setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        toolbarHelper.setHamburgerClickListener(v -> {
            // Pops only when there is a back-stack entry, so with an empty stack the button does
            // nothing.
            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                getParentFragmentManager().popBackStack();
            }
        });

        // Hide logo card
        View logoCard = toolbarContainer.findViewById(R.id.toolbar_logo_card);
        if (logoCard != null) logoCard.setVisibility(View.GONE);

        // Clear the ListView top padding once the toolbar is laid out
        toolbarContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so it runs on the first layout pass only, and
                // then clears the list's top padding while keeping the other sides.
                toolbarContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                toolbarContainer.getHeight();
                listView.setPadding(listView.getPaddingLeft(), 0, listView.getPaddingRight(), listView.getPaddingBottom());
            }
        });
    }

    // ===== Build rows for a given section =====

    private static class Row {
        /**
         * type is a TYPE_ value, section a SECTION_ value or -1, and rowInSection the row's place
         * inside its section, or -1 for headers, footnotes and the Delete Alert row.
         */
        int type;
        String title;
        int section;
        int rowInSection;
        Row(int type, String title, int section, int rowInSection) {
            this.type = type; this.title = title; this.section = section; this.rowInSection = rowInSection;
        }
    }

    /**
     * Produces the flat, ordered row list from the current fields: 16 rows always, 3 more when
     * forecastOn, and 1 more for an existing alert, so 16 to 20 rows. The binding code finds rows
     * by section and rowInSection, so moving a row means changing the matching case there as well.
     */
    private ArrayList<Row> buildRows() {
        ArrayList<Row> rows = new ArrayList<>();
        // Section 0: Enabled
        rows.add(new Row(TYPE_TOGGLE, "Enabled", SECTION_ENABLED, 0));
        // Section 1: Send On
        rows.add(new Row(TYPE_HEADER, "Send On", SECTION_SEND_ON, -1));
        rows.add(new Row(TYPE_TOGGLE, "Observations", SECTION_SEND_ON, 0));
        rows.add(new Row(TYPE_TOGGLE, "Forecast Models", SECTION_SEND_ON, 1));
        rows.add(new Row(TYPE_FOOTNOTE, FOOTNOTE_TEXT, SECTION_SEND_ON, -1));
        // Section 2: Wind Threshold Settings
        rows.add(new Row(TYPE_HEADER, "Wind Threshold Settings", SECTION_WIND_THRESHOLD, -1));
        rows.add(new Row(TYPE_DIRECTION, "Wind Direction", SECTION_WIND_THRESHOLD, 0));
        rows.add(new Row(TYPE_DISCLOSURE, "Minimum Threshold", SECTION_WIND_THRESHOLD, 1));
        rows.add(new Row(TYPE_DISCLOSURE, "Maximum Threshold", SECTION_WIND_THRESHOLD, 2));
        rows.add(new Row(TYPE_DISCLOSURE, "Trigger On", SECTION_WIND_THRESHOLD, 3));
        // Section 3: Delivery Settings
        rows.add(new Row(TYPE_HEADER, "Delivery Settings", SECTION_DELIVERY, -1));
        rows.add(new Row(TYPE_DISCLOSURE, "Frequency", SECTION_DELIVERY, 0));
        rows.add(new Row(TYPE_DISCLOSURE, "Days", SECTION_DELIVERY, 1));
        // Section 4: Observations Settings
        rows.add(new Row(TYPE_HEADER, "Observations Settings", SECTION_OBSERVATIONS, -1));
        rows.add(new Row(TYPE_DISCLOSURE, "Observation Start Time", SECTION_OBSERVATIONS, 0));
        rows.add(new Row(TYPE_DISCLOSURE, "Observation End Time", SECTION_OBSERVATIONS, 1));
        // Section 5: Forecast Settings (only when forecastOn)
        if (forecastOn) {
            rows.add(new Row(TYPE_HEADER, "Forecast Settings", SECTION_FORECAST, -1));
            rows.add(new Row(TYPE_DISCLOSURE, "Models", SECTION_FORECAST, 0));
            rows.add(new Row(TYPE_DISCLOSURE, "Model Range", SECTION_FORECAST, 1));
        }

        // Delete Alert (existing alerts only)
        if (!isNew) {
            // The binding code recognizes this row by its title text, not by section, so the title
            // string must match the check in getDisclosureView.
            rows.add(new Row(TYPE_DISCLOSURE, "Delete Alert", -1, -1));
        }
        return rows;
    }

    // ===== Adapter =====

    private class AlertSectionAdapter extends BaseAdapter {
        /**
         * Built when the adapter is created in onCreateView, after onCreate has loaded the fields.
         */
        private ArrayList<Row> rows = buildRows();

        /**
         * Every setting change goes through here, so the rows are rebuilt and every displayed
         * value is computed again from the fields.
         */
        void refresh() {
            rows = buildRows();
            notifyDataSetChanged();
        }

        @Override public int getCount() { return rows.size(); }
        @Override public Row getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return TYPE_COUNT; }
        /**
         * Because the view type equals the row type, a recycled convertView passed to a builder
         * always comes from that builder's own layout.
         */
        @Override public int getItemViewType(int position) { return rows.get(position).type; }

        @Override
        public boolean isEnabled(int position) {
            int type = rows.get(position).type;
            // Headers and footnotes are not enabled, so they take no taps and show no selection
            // state.
            return type == TYPE_DISCLOSURE || type == TYPE_TOGGLE || type == TYPE_DIRECTION;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            LayoutInflater inflater = LayoutInflater.from(requireContext());
            View result;
            switch (row.type) {
                case TYPE_HEADER:
                    result = getHeaderView(row, convertView, parent, inflater);
                    break;
                case TYPE_TOGGLE:
                    result = getToggleView(row, convertView, parent, inflater);
                    // The background depends on the neighboring rows, so it is set again on every
                    // bind rather than only when the cell is inflated.
                    applyRoundedBackground(result, position, rows);
                    break;
                case TYPE_DISCLOSURE:
                    result = getDisclosureView(row, convertView, parent, inflater);
                    applyRoundedBackground(result, position, rows);
                    break;
                case TYPE_DIRECTION:
                    result = getDirectionView(row, convertView, parent, inflater);
                    applyRoundedBackground(result, position, rows);
                    break;
                case TYPE_FOOTNOTE:
                    result = getFootnoteView(row, convertView, parent, inflater);
                    break;
                default:
                    result = convertView != null ? convertView : new View(requireContext());
                    break;
            }
            return result;
        }
    }

    private View getHeaderView(Row row, View convertView, ViewGroup parent, LayoutInflater inflater) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_alert_section_header, parent, false);
        }
        TextView title = convertView.findViewById(R.id.section_title);
        title.setText(row.title);
        // An empty title hides the text view entirely instead of leaving a blank line.
        title.setVisibility(row.title.isEmpty() ? View.GONE : View.VISIBLE);
        return convertView;
    }

    private View getToggleView(Row row, View convertView, ViewGroup parent, LayoutInflater inflater) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_alert_toggle, parent, false);
        }
        TextView title = convertView.findViewById(R.id.toggle_title);
        SwitchCompat toggle = convertView.findViewById(R.id.toggle_switch);
        title.setText(row.title);
        // Clearing the listener before setChecked stops a recycled switch from firing the listener
        // of the row it showed before and writing into the wrong field.
        toggle.setOnCheckedChangeListener(null);

        if (row.section == SECTION_ENABLED) {
            toggle.setChecked(enabled);
            toggle.setOnCheckedChangeListener((btn, checked) -> enabled = checked);
        } else if (row.section == SECTION_SEND_ON && row.rowInSection == 0) {
            toggle.setChecked(observationsOn);
            toggle.setOnCheckedChangeListener((btn, checked) -> observationsOn = checked);
        } else if (row.section == SECTION_SEND_ON && row.rowInSection == 1) {
            toggle.setChecked(forecastOn);
            // The refresh adds or removes the Forecast Settings rows to match the new value.
            toggle.setOnCheckedChangeListener((btn, checked) -> {
                forecastOn = checked;
                adapter.refresh();
            });
        }
        return convertView;
    }

    private View getDisclosureView(Row row, View convertView, ViewGroup parent, LayoutInflater inflater) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_alert_value_disclosure, parent, false);
        }
        TextView title = convertView.findViewById(R.id.disclosure_title);
        // The first time a title view is seen, its original colors are saved in its tag, so a cell
        // recycled after showing the red Delete Alert text can get its normal colors back below.
        if (title.getTag() == null) title.setTag(title.getTextColors());
        TextView value = convertView.findViewById(R.id.disclosure_value);
        title.setText(row.title);

        String displayValue = "";
        View.OnClickListener clickListener = null;

        // The delete row sets its red color and its own listener and returns early, skipping the
        // value lookup below.
        if (row.title.equals("Delete Alert")) {
            title.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            value.setText("");
            clickListener = v -> showDeleteDialog();
            convertView.setOnClickListener(clickListener);
            return convertView;
        }
        title.setTextColor((ColorStateList) title.getTag());

        if (row.section == SECTION_WIND_THRESHOLD) {
            switch (row.rowInSection) {
                case 1:
                    displayValue = windSpeedDisplay(minimumWind);
                    clickListener = v -> showMinThresholdDialog();
                    break;
                case 2:
                    // 9999 means no upper limit; it is shown as "Any mph" and matches option 0 of
                    // the maximum dialog.
                    displayValue = (maximumWind == 9999) ? "Any mph" : windSpeedDisplay(maximumWind);
                    clickListener = v -> showMaxThresholdDialog();
                    break;
                case 3:
                    // Trigger code 2 means gust; any other code is shown as average.
                    displayValue = (windTrigger == 2) ? "Gust" : "Average";
                    clickListener = v -> showTriggerDialog();
                    break;
            }
        } else if (row.section == SECTION_DELIVERY) {
            switch (row.rowInSection) {
                case 0:
                    displayValue = frequencyDisplay(frequency);
                    clickListener = v -> showFrequencyDialog();
                    break;
                case 1:
                    displayValue = daysDisplay();
                    clickListener = v -> showDaysDialog();
                    break;
            }
        } else if (row.section == SECTION_OBSERVATIONS) {
            switch (row.rowInSection) {
                case 0:
                    displayValue = formatTime12(fromHour, fromMinute);
                    clickListener = v -> showTimePicker(true);
                    break;
                case 1:
                    displayValue = formatTime12(toHour, toMinute);
                    clickListener = v -> showTimePicker(false);
                    break;
            }
        } else if (row.section == SECTION_FORECAST) {
            switch (row.rowInSection) {
                case 0: {
                    // Build display: show short name if available, fall back to full name
                    if (selectedModelIds.isEmpty()) {
                        displayValue = "None";
                    } else {
                        List<String> names = new ArrayList<>();
                        for (String modelId : selectedModelIds) {
                            int idx = availableModelIds.indexOf(modelId);
                            // Uses the short name when the short-name list reaches that index,
                            // otherwise the full name at the same index.
                            if (idx >= 0 && idx < availableModelShortNames.size()) {
                                names.add(availableModelShortNames.get(idx));
                            } else if (idx >= 0) {
                                names.add(availableModelNames.get(idx));
                            }
                        }
                        displayValue = TextUtils.join(", ", names);
                    }
                    clickListener = v -> showModelsDialog();
                    break;
                }
                case 1:
                    displayValue = modelRangeExtended ? "Extended" : "Short Range";
                    clickListener = v -> showModelRangeDialog();
                    break;
            }
        }

        value.setText(displayValue);
        // Rows with no matching case get a null listener, which also clears any listener left on a
        // recycled cell.
        convertView.setOnClickListener(clickListener);
        return convertView;
    }

    private View getDirectionView(Row row, View convertView, ViewGroup parent, LayoutInflater inflater) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_alert_wind_direction, parent, false);
        }

        // The field tracks the compass in the most recently bound direction cell.
        compassView = convertView.findViewById(R.id.compass_view);
        Set<Integer> dirs = new HashSet<>();
        for (int i = 0; i < 16; i++) {
            if (selectedDirections[i]) dirs.add(i);
        }
        compassView.setSelectedDirections(dirs);

        // The compass reports the whole selected set, so all 16 flags are rewritten on each change
        // and indices not in the set become false.
        compassView.setOnDirectionChangedListener(selected -> {
            for (int i = 0; i < 16; i++) {
                selectedDirections[i] = selected.contains(i);
            }
        });

        // Setup MapView background
        MapView mapView = convertView.findViewById(R.id.compass_map_view);
        // Runs once per view lifetime, because compassMapView is non-null afterwards. onCreate and
        // onResume are called by hand since the map appears after the fragment has already
        // resumed.
        if (mapView != null && compassMapView == null) {
            compassMapView = mapView;
            compassMapView.onCreate(null);
            compassMapView.onResume();
            compassMapView.getMapAsync(googleMap -> {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                // Disable all map interaction
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                if (spot != null) {
                    // Centers the map on the spot at zoom 13; without a spot the map keeps its
                    // default camera.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(spot.getLatitude(), spot.getLongitude()), 13f));
                }
            });

            // Clip to circle
            compassMapView.setClipToOutline(true);
            // An oval outline plus clipToOutline crops the map to a circle of the view's current
            // width and height, so it sits behind the round compass.
            compassMapView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });

            // Make compass view background transparent so map shows through
            compassView.setBackgroundTransparent(true);
        }

        return convertView;
    }

    private View getFootnoteView(Row row, View convertView, ViewGroup parent, LayoutInflater inflater) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_alert_footnote, parent, false);
        }
        TextView footnote = convertView.findViewById(R.id.footnote_text);
        footnote.setText(row.title);
        return convertView;
    }

    // ===== Value display helpers =====

    private String windSpeedDisplay(int speed) {
        // Reads the unit preference on each call, so the label follows any change made while the
        // screen is open.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        String unit = prefs.getString("wind_speed_unit", "mph");
        return speed + " " + Util.prettySpeed(unit);
    }

    /**
     * Frequencies are in minutes: 1440 or more is once a day, 120 gives every 2 hours, 90 gives
     * every 1 hour through integer division, and 30 gives every 30 minutes.
     */
    private String frequencyDisplay(int freq) {
        if (freq >= 1440) return getString(R.string.OnceADay);
        else if (freq >= 60) return getString(R.string.EveryValueHour, freq / 60);
        else return getString(R.string.EveryValueMinute, freq);
    }

    /**
     * Lists the checked days in Sunday-first order; all seven or none are shown as fixed phrases
     * instead of a list.
     */
    private String daysDisplay() {
        List<String> active = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            if (selectedDays[i]) active.add(weekDayNames[i]);
        }
        if (active.size() == 7) return "Every Day";
        if (active.isEmpty()) return "None";
        return TextUtils.join(", ", active);
    }

    // ===== Dialogs — TextView-based centered option lists =====

    private void showMinThresholdDialog() {
        // 46 options for 0 to 45, so each option index equals its speed value; the highlight is
        // capped at 45 when the stored minimum is higher.
        String[] options = new String[46];
        for (int i = 0; i <= 45; i++) options[i] = i + " mph";
        int selected = Math.min(minimumWind, 45);
        showSingleChoiceDialog("Minimum Threshold", options, selected, result -> {
            minimumWind = result;
            // Keeps a set maximum above the new minimum; for example, with a maximum of 20 and a
            // new minimum of 25 the maximum resets to 9999, no limit.
            if (maximumWind != 9999 && maximumWind <= minimumWind) maximumWind = 9999;
            adapter.refresh();
        });
    }

    private void showMaxThresholdDialog() {
        // Options are shifted by one: index 0 is no limit and index i is i - 1, so the speeds run
        // from 0 to 45. A maximum of 20 is highlighted at index 21.
        String[] options = new String[47];
        options[0] = "Any mph";
        for (int i = 1; i <= 46; i++) options[i] = (i - 1) + " mph";
        int selected = (maximumWind == 9999) ? 0 : (maximumWind + 1);
        showSingleChoiceDialog("Maximum Threshold", options, selected, result -> {
            if (result == 0) maximumWind = 9999;
            else {
                maximumWind = result - 1;
                // A chosen maximum at or below the minimum is not kept; it reverts to no limit and
                // a toast tells the user why.
                if (maximumWind <= minimumWind) {
                    maximumWind = 9999;
                    Toast.makeText(requireContext(), "Maximum must be greater than minimum", Toast.LENGTH_SHORT).show();
                }
            }
            adapter.refresh();
        });
    }

    /**
     * Shows one centered TextView per option with thin separators between them and the current
     * option in the accent color. A tap passes the option's index to onSelect and closes the
     * dialog; Cancel closes it without a call. A selection outside the options range simply
     * highlights nothing.
     */
    private void showSingleChoiceDialog(String title, String[] options, int currentSelection, IntConsumer onSelect) {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_single_choice, null);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(title);

        LinearLayout container = dialogView.findViewById(R.id.dialog_options);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();
        // Transparent dialog window background
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());

        for (int i = 0; i < options.length; i++) {
            TextView tv = new TextView(requireContext());
            tv.setText(options[i]);
            tv.setTextSize(16);
            tv.setTextColor(currentSelection == i
                    ? ContextCompat.getColor(requireContext(), R.color.brand_accent_color)
                    : Color.BLACK);
            tv.setPadding(0, 28, 0, 28);
            tv.setGravity(Gravity.CENTER);
            final int idx = i;
            tv.setOnClickListener(v -> {
                onSelect.accept(idx);
                dialog.dismiss();
            });
            container.addView(tv);

            // Add separator between items
            if (i < options.length - 1) {
                View sep = new View(requireContext());
                sep.setBackgroundColor(Color.parseColor("#C8C8C8"));
                LinearLayout.LayoutParams sepLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                sep.setLayoutParams(sepLp);
                container.addView(sep);
            }
        }

        // The window is sized only after show(), once the dialog has laid itself out.
        dialog.show();

        // Limit the dialog height when there are many options
        if (dialog.getWindow() != null && options.length > 10) {
            int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.WRAP_CONTENT, maxHeight);
        }
    }

    private void showTriggerDialog() {
        String[] opts = {"Average", "Gust"};
        int sel = (windTrigger == 2) ? 1 : 0;
        showSingleChoiceDialog("Trigger On", opts, sel, result -> {
            // Maps option index 1 back to trigger code 2 (gust) and index 0 to code 1 (average).
            windTrigger = (result == 1) ? 2 : 1;
            adapter.refresh();
        });
    }

    private void showFrequencyDialog() {
        String[] options = {
                getString(R.string.EveryValueMinute, 30),
                getString(R.string.EveryValueHour, 1),
                getString(R.string.EveryValueHour, 2),
                getString(R.string.EveryValueHour, 6),
                getString(R.string.EveryValueHour, 12),
                getString(R.string.OnceADay),
        };
        // Runs parallel to options, in minutes. A stored frequency that is not in this list
        // highlights the hourly option, but the field changes only when an option is tapped.
        int[] freqs = {30, 60, 120, 360, 720, 1440};
        int selected = 1;
        for (int i = 0; i < freqs.length; i++) {
            if (freqs[i] == frequency) { selected = i; break; }
        }
        showSingleChoiceDialog("Frequency", options, selected, result -> {
            frequency = freqs[result];
            adapter.refresh();
        });
    }

    private void showTimePicker(boolean isFrom) {
        int hour = isFrom ? fromHour : toHour;
        int min = isFrom ? fromMinute : toMinute;

        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_time_picker, null);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(isFrom ? "Start Time" : "End Time");

        TimePicker picker = dialogView.findViewById(R.id.time_picker);
        // The picker takes 24-hour values, the same form the fields hold.
        picker.setHour(hour);
        picker.setMinute(min);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();
        // Transparent dialog window background
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Done copies the picker into the start or end fields; Cancel leaves them unchanged.
        dialogView.findViewById(R.id.btn_done).setOnClickListener(v -> {
            if (isFrom) { fromHour = picker.getHour(); fromMinute = picker.getMinute(); }
            else { toHour = picker.getHour(); toMinute = picker.getMinute(); }
            adapter.refresh();
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void showDaysDialog() {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_multi_choice, null);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText("Days");

        LinearLayout container = dialogView.findViewById(R.id.dialog_options);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();
        // Transparent dialog window background
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        CheckBox[] checks = new CheckBox[weekDayNames.length];
        for (int i = 0; i < weekDayNames.length; i++) {
            CheckBox cb = new CheckBox(requireContext());
            cb.setText(weekDayNames[i]);
            cb.setTextSize(16);
            cb.setTextColor(Color.BLACK);
            cb.setChecked(selectedDays[i]);
            cb.setPadding(0, 20, 0, 20);
            final int idx = i;
            // Each box writes straight into selectedDays, so the array changes while the dialog is
            // open; Done only redraws the list.
            cb.setOnCheckedChangeListener((btn, checked) -> selectedDays[idx] = checked);
            checks[i] = cb;
            container.addView(cb);
        }

        dialogView.findViewById(R.id.btn_done).setOnClickListener(v -> {
            adapter.refresh();
            dialog.dismiss();
        });

        dialog.show();
    }

    // ===== Dynamic models fetch =====

    private void fetchAvailableModels() {
        // Created on the main thread from onCreateView, so messages arrive there. A what of 1
        // means the static lists in AvailableModelsRequest are ready; they are copied into new
        // lists, and isAdded skips the update once the fragment is detached.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1 && isAdded()) {
                    availableModelIds = new ArrayList<>(AvailableModelsRequest.modelIds);
                    availableModelNames = new ArrayList<>(AvailableModelsRequest.modelNames);
                    availableModelShortNames = new ArrayList<>(AvailableModelsRequest.modelShortNames);
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        };
        // The fetch is keyed by spotId, so the offered models belong to this spot's station.
        RequestManager.getInstance(requireContext()).getAvailableModels(spotId, handler);
    }

    private void showModelsDialog() {
        // Nothing is offered before the model fetch has filled the list.
        if (availableModelNames.isEmpty()) {
            Toast.makeText(requireContext(), "No models available for this station", Toast.LENGTH_SHORT).show();
            return;
        }

        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_multi_choice, null);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText("Select Models");

        LinearLayout container = dialogView.findViewById(R.id.dialog_options);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        CheckBox[] checks = new CheckBox[availableModelNames.size()];
        for (int i = 0; i < availableModelNames.size(); i++) {
            final String modelId = availableModelIds.get(i);
            CheckBox cb = new CheckBox(requireContext());
            cb.setText(availableModelNames.get(i));
            cb.setTextSize(16);
            cb.setTextColor(Color.BLACK);
            cb.setChecked(selectedModelIds.contains(modelId));
            cb.setPadding(0, 20, 0, 20);
            // Adding checks for an existing entry so an id is not listed twice; removal deletes
            // the matching string. Like the days dialog, changes take effect at once and Done only
            // redraws.
            cb.setOnCheckedChangeListener((btn, checked) -> {
                if (checked) {
                    if (!selectedModelIds.contains(modelId)) selectedModelIds.add(modelId);
                } else {
                    selectedModelIds.remove(modelId);
                }
            });
            checks[i] = cb;
            container.addView(cb);
        }

        dialogView.findViewById(R.id.btn_done).setOnClickListener(v -> {
            adapter.refresh();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Initialized in onCreate from the model range argument and written only by the Model Range
     * dialog.
     */
    private boolean modelRangeExtended = false;

    private void showModelRangeDialog() {
        String[] opts = {"Short Range", "Extended"};
        int sel = modelRangeExtended ? 1 : 0;
        showSingleChoiceDialog("Model Range", opts, sel, result -> {
            modelRangeExtended = (result == 1);
            adapter.refresh();
        });
    }

    private void showDeleteDialog() {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_confirm, null);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText("Delete Alert");
        ((TextView) dialogView.findViewById(R.id.dialog_message)).setText("Are you sure you want to delete this alert?");
        ((TextView) dialogView.findViewById(R.id.btn_confirm)).setText("Delete");

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();
        // Transparent dialog window background
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Confirming logs the analytics event, closes the dialog, and then starts the delete
        // request.
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            String location;
            // The location label prefers the spot name, then its coordinates when both are
            // non-zero, then the station name, each followed by "-" and the spot id; for example
            // name "Pier" and id 42 give "Pier-42".
            if (spot != null && spot.getName() != null && !spot.getName().isEmpty()) {
                location = spot.getName() + "-" + spotId;
            } else if (spot != null && spot.getLatitude() != 0 && spot.getLongitude() != 0) {
                location = spot.getLatitude() + "," + spot.getLongitude() + "-" + spotId;
            } else {
                location = stationName + "-" + spotId;
            }
            AnalyticsHelper.getInstance().logSpotEvent("Wind_Alert_Delete", location, getContext());
            dialog.dismiss();
            deleteAlert();
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // ===== Save Alert =====

    private void saveAlert() {
        // Same location label as in the delete dialog: spot name, else non-zero coordinates, else
        // station name, then "-" and the spot id.
        String location;
        if (spot != null && spot.getName() != null && !spot.getName().isEmpty()) {
            location = spot.getName() + "-" + spotId;
        } else if (spot != null && spot.getLatitude() != 0 && spot.getLongitude() != 0) {
            location = spot.getLatitude() + "," + spot.getLongitude() + "-" + spotId;
        } else {
            location = stationName + "-" + spotId;
        }
        AnalyticsHelper.getInstance().logSpotEvent(isNew ? "Wind_Alert_Add" : "Wind_Alert_Edit", location, getContext());
        try {
            RequestManager rm = RequestManager.getInstance(requireContext());
            // The spot is looked up again here rather than reusing the one cached in onCreate.
            Spot currentSpot = rm.getSpotById(spotId);
            final Alert alert = new Alert();

            alert.setFromTime(fromHour, fromMinute);
            alert.setToTime(toHour, toMinute);
            alert.setFrequency(frequency);
            alert.setSpot(currentSpot);
            alert.setTrigger(windTrigger);
            alert.setSpotId(spotId);
            // Both thresholds go out with the unit read in onCreate; the no-limit maximum of 9999
            // is passed on as is.
            alert.setWindMin(minimumWind, lastUnit);
            alert.setWindMax(maximumWind, lastUnit);

            // Models & range
            if (forecastOn) {
                // With forecast on and no model chosen, "-1" is sent in place of an empty list;
                // with forecast off both models and range are sent as empty strings.
                String modelsStr = TextUtils.join(",", selectedModelIds);
                alert.setModels(modelsStr.isEmpty() ? "-1" : modelsStr);
                alert.setModelRange(modelRangeExtended ? "Extended" : "Short Range");
            } else {
                alert.setModels("");
                alert.setModelRange("");
            }

            // Directions
            for (int i = 0; i < 16; i++) {
                // Directions are added in ascending index order, 0 to 15.
                if (selectedDirections[i]) alert.getDirections().add(i);
            }

            // Days: index 0 (Sunday) maps to server day 6, the others move down by one
            for (int i = 0; i < 7; i++) {
                if (selectedDays[i]) {
                    // Worked case: Sunday at index 0 becomes 6, Monday at index 1 becomes 0, and
                    // Saturday at index 6 becomes 5, the reverse of the mapping in onCreate.
                    int serverDay = (i == 0) ? 6 : (i - 1);
                    alert.getDays().add(serverDay);
                }
            }

            // Both paths first fetch the alert device and only then add or update, because the
            // Alert needs the device id; the final Alert is captured and filled in inside the
            // handlers.
            if (isNew) {
                UrlBuilder urlBuilder = new UrlBuilder(requireContext(), "/wxengine/rest/alert/getAlertDevices");
                AlertDevicesRequest deviceRequest = new AlertDevicesRequest(requireContext(), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        AlertDevice device = (AlertDevice) msg.obj;
                        alert.setAlertDeviceId(device.getId());
                        alert.setSpotId(spotId);
                        // Checked before requireContext, which throws once the fragment is no
                        // longer attached.
                        if (!isAdded()) return;
                        RequestManager.getInstance(requireContext()).addAlert(alert, new Handler() {
                            @Override
                            public void handleMessage(Message msg2) {
                                if (!isAdded()) return;
                                if (msg2.what == 1) {
                                    Toast.makeText(requireContext(), R.string.SuccessfullyAddedAlert, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(requireContext(), R.string.AlertCouldNotBeAdded, Toast.LENGTH_LONG).show();
                                }
                                // The screen closes after the add answer whether it succeeded or
                                // failed.
                                if (getActivity() != null) getActivity().onBackPressed();
                            }
                        });
                    }
                });
                deviceRequest.execute(urlBuilder);
            } else {
                // The update path sends the existing id so the server changes this alert rather
                // than creating a new one.
                alert.setAlertId(alertId);

                UrlBuilder urlBuilder = new UrlBuilder(requireContext(), "/wxengine/rest/alert/getAlertDevices");
                AlertDevicesRequest deviceRequest = new AlertDevicesRequest(requireContext(), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        AlertDevice device = (AlertDevice) msg.obj;
                        alert.setAlertDeviceId(device.getId());
                        alert.setAlertId(alertId);

                        if (!isAdded()) return;
                        RequestManager.getInstance(requireContext()).updateAlert(alert, new Handler() {
                            @Override
                            public void handleMessage(Message msg2) {
                                if (!isAdded()) return;
                                // The update carries no on/off state, so a changed Enabled toggle
                                // is sent after it; its answer comes back to this handler.
                                if (msg2.what == 1 && enabled != requireArguments().getBoolean(ARG_ENABLED, true)) {
                                    requireArguments().putBoolean(ARG_ENABLED, enabled);
                                    RequestManager.getInstance(requireContext()).changeAlertStatus(alertId, enabled, this);
                                    return;
                                }
                                if (msg2.what == 1) {
                                    Toast.makeText(requireContext(), R.string.SuccessfullyUpdatedAlert, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(requireContext(), R.string.AlertCouldNotBeUpdated, Toast.LENGTH_LONG).show();
                                }
                                if (getActivity() != null) getActivity().onBackPressed();
                            }
                        });
                    }
                });
                deviceRequest.execute(urlBuilder);
            }
        } catch (Exception e) {
            // A failure while building or dispatching the requests is only logged; no message is
            // shown and the screen stays open.
            Log.e("ConfigureAlert", "Save failed", e);
        }
    }

    private void deleteAlert() {
        // A new alert has no server id, so there is nothing to remove.
        if (alertId == 0) return;
        RequestManager.getInstance(requireContext()).removeAlert(alertId, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) return;
                if (msg.what == 1) {
                    Toast.makeText(requireContext(), R.string.SuccessfullyDeletedAlert, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(requireContext(), R.string.AlertCouldNotBeDeleted, Toast.LENGTH_LONG).show();
                }
                // The screen closes whether the removal succeeded or failed.
                if (getActivity() != null) getActivity().onBackPressed();
            }
        });
    }
    /**
     * Set when the direction cell is first bound and cleared in onDestroyView; the lifecycle
     * overrides forward calls only while it is non-null.
     */
    private MapView compassMapView;
    private WindCompassView compassView;

    // ===== Rounded background helper for section cells =====
    private void applyRoundedBackground(View view, int position, List<Row> rows) {
        // A cell starts a group when it is first in the list or follows a header or footnote, and
        // ends one when it is last or precedes one. In the wind group, Wind Direction gets the top
        // shape, Trigger On the bottom shape, and the two thresholds the middle shape; the lone
        // Enabled row gets the single shape.
        boolean isFirstInSection = (position == 0 || rows.get(position - 1).type == TYPE_HEADER || rows.get(position - 1).type == TYPE_FOOTNOTE);
        boolean isLastInSection = (position == rows.size() - 1 || rows.get(position + 1).type == TYPE_HEADER || rows.get(position + 1).type == TYPE_FOOTNOTE);

        if (isFirstInSection && isLastInSection) {
            view.setBackgroundResource(R.drawable.bg_section_single);
        } else if (isFirstInSection) {
            view.setBackgroundResource(R.drawable.bg_section_top);
        } else if (isLastInSection) {
            view.setBackgroundResource(R.drawable.bg_section_bottom);
        } else {
            view.setBackgroundResource(R.drawable.bg_section_middle);
        }
    }

    // ===== Format time in 12-hour format =====
    private String formatTime12(int hour24, int minute) {
        String ampm = hour24 >= 12 ? "PM" : "AM";
        // 0 maps to 12 AM and 12 to 12 PM; for example 18:05 becomes "6:05 PM". Locale.US keeps
        // ASCII digits whatever the device locale.
        int hour12 = hour24 % 12;
        if (hour12 == 0) hour12 = 12;
        return String.format(Locale.US, "%d:%02d %s", hour12, minute, ampm);
    }
}
