/*
 * Builds a read-only, sectioned list of alerts from the response that the activity-scoped
 * AlertsViewModel publishes. A load runs on every resume and on every login broadcast. When signed
 * out it shows the sign-in message; otherwise it shows the spinner and asks the view model to
 * fetch with the current token. The observer then hides the spinner and turns the response into
 * header and row entries, which the adapter shows with two recycled view types. The toolbar is
 * built in code from a centered title, a Settings text and a hamburger.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braravio.library.WFHelper;
import com.calvarix.android.R;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.alerts.SpotAlertHistory;
import com.calvarix.android.alerts.SpotAlertInfo;
import com.calvarix.android.alerts.TopLevelAlertsConfigurationFragment;
import com.calvarix.android.alerts.UserAlertSetting;
import com.calvarix.android.alerts.UserAlertSettingsResponse;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The alerts tab: per spot, the government alerts in force and the alerts sent lately, as the
 * alert system reports them. The toolbar's Settings opens the alerts configuration.
 */
public class AlertsHistoryFragment extends BaseFragment {

    /**
     * These values are the adapter's view types as they stand, so they must stay within 0 and 1 to
     * match getViewTypeCount's 2.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    /**
     * Set in onCreateView. load() reads it together with adapter and spinningWheel, so a load
     * needs the view to exist.
     */
    private AlertsViewModel alertsViewModel;
    private HistoryAdapter adapter;
    private TextView emptyText;
    private View spinningWheel;

    /**
     * One list entry: a header uses only title, while a row uses title, message and time.
     */
    static class HistoryRow {
        int type;
        String title;
        String message;
        String time;

        static HistoryRow header(String title) {
            HistoryRow r = new HistoryRow();
            r.type = TYPE_HEADER;
            r.title = title;
            return r;
        }

        static HistoryRow row(String title, String message, String time) {
            HistoryRow r = new HistoryRow();
            r.type = TYPE_ROW;
            r.title = title;
            r.message = message;
            r.time = time;
            return r;
        }
    }

    public AlertsHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_alerts_history, container, false);

        // The shared action bar is hidden because this screen draws its own toolbar from its
        // layout.
        if (actionBarHolder != null)
            actionBarHolder.actionBarView.setVisibility(View.GONE);

        setupToolbar(view);

        ListView listView = view.findViewById(R.id.alertHistoryList);
        emptyText = view.findViewById(R.id.noAlertHistoryText);
        spinningWheel = view.findViewById(R.id.DetailSpinningWheel);
        // Empty until the first answer, so "no alerts" is not shown while loading.
        emptyText.setText("");
        listView.setEmptyView(emptyText);
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);

        // Shared with the other alert screens of this activity.
        alertsViewModel = new ViewModelProvider(requireActivity()).get(AlertsViewModel.class);
        // Observed with the view's lifecycle, so updates stop when the view is destroyed. A view
        // created later gets the latest response again as soon as it observes.
        alertsViewModel.getAlertsResponse().observe(getViewLifecycleOwner(), response -> {
            spinningWheel.setVisibility(View.GONE);
            emptyText.setText(R.string.NoAlertHistory);
            adapter.setRows(buildRows(response));
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Reloads whenever a "WF_LOGIN_SUCCESS" local broadcast arrives (the side menu's sign-in).
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(loginReceiver,
                new IntentFilter("WF_LOGIN_SUCCESS"));
    }

    @Override
    public void onDetach() {
        // Unregisters the same receiver object that onAttach registered, pairing the two on each
        // attach.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loginReceiver);
        super.onDetach();
    }

    /**
     * Kept in a field so that registering and unregistering use one instance.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume, not only the first.
        load();
    }

    private void load() {
        // Signed out, the alert system knows no user: nothing is fetched and the reason is shown.
        if (!RequestManager.getInstance(getActivity()).isSignedIn()) {
            spinningWheel.setVisibility(View.GONE);
            // Clears earlier rows so that a signed-out user sees only the message.
            adapter.setRows(new ArrayList<HistoryRow>());
            emptyText.setText(R.string.NeedToBeSignedInAlerts);
            return;
        }
        spinningWheel.setVisibility(View.VISIBLE);
        // The answer arrives through the observer set up in onCreateView, not as a return value
        // here.
        alertsViewModel.fetchAlerts(WFHelper.getInstance().getToken(requireContext()));
    }

    private void setupToolbar(View view) {
        View toolbarView = view.findViewById(R.id.toolbar_container);
        CalvaRixToolbarHelper toolbarHelper = new CalvaRixToolbarHelper(getActivity(), toolbarView);

        // The hamburger does nothing unless the host is a SlidingFragmentActivity.
        toolbarHelper.setHamburgerClickListener(v -> {
            if (getActivity() instanceof SlidingFragmentActivity) {
                ((SlidingFragmentActivity) getActivity()).getSlidingMenu().toggle();
            }
        });

        // If the layout has a logo card, it is hidden so the title takes its place.
        View logoCard = toolbarView.findViewById(R.id.toolbar_logo_card);
        if (logoCard != null) {
            logoCard.setVisibility(View.GONE);
        }

        TextView title = new TextView(getContext());
        title.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        // Sized in sp, so it follows the user's font scale.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText(R.string.Alerts);
        toolbarHelper.setCenterView(title);

        TextView settings = new TextView(getContext());
        settings.setText(R.string.Settings);
        settings.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        settings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // setPadding takes raw pixels, not dp.
        settings.setPadding(16, 8, 16, 8);
        // Opens the alerts configuration through BaseFragment's replaceFragment.
        settings.setOnClickListener(v -> replaceFragment(new TopLevelAlertsConfigurationFragment()));
        toolbarHelper.setRightView(settings);
    }

    /**
     * One section per spot name, in the order the server lists them: first the government alerts
     * in force, then the alerts sent. A spot found under several alert types shares one section.
     */
    private List<HistoryRow> buildRows(UserAlertSettingsResponse response) {
        // A LinkedHashMap keeps sections in first-seen order and merges spots by name. Example:
        // gov_alerts with spot Bay (one alert in force) and a wind setting with spot Bay (two
        // sent) give the header Bay, the government row, then the two wind rows.
        Map<String, List<HistoryRow>> sections = new LinkedHashMap<>();
        if (response != null && response.getUserAlertSettings() != null) {
            for (UserAlertSetting setting : response.getUserAlertSettings()) {
                if (setting.getSpots() == null) continue;
                // Any alert type other than gov_alerts gets the wind alerts label.
                String typeLabel = "gov_alerts".equals(setting.getAlertType())
                        ? getString(R.string.GovernmentAlerts) : getString(R.string.WindAlerts);
                for (SpotAlertInfo spot : setting.getSpots()) {
                    // A missing name becomes empty, so all unnamed spots share one section under
                    // an empty header.
                    String name = spot.getName() != null ? spot.getName() : "";
                    List<HistoryRow> rows = new ArrayList<>();
                    if (spot.getActiveGovAlerts() != null) {
                        for (SpotAlertHistory h : spot.getActiveGovAlerts()) {
                            // Without an end time, the time column stays empty.
                            String until = h.getEndTime() != null
                                    ? getString(R.string.AlertUntil, h.getEndTime()) : "";
                            rows.add(HistoryRow.row(h.getEventText(), h.getAlertText(), until));
                        }
                    }
                    if (spot.getHistory() != null) {
                        for (SpotAlertHistory h : spot.getHistory()) {
                            // History rows take the type label as their title and show the sent
                            // time as the server gave it.
                            rows.add(HistoryRow.row(typeLabel, h.getAlertText(), h.getSentTimeLocal()));
                        }
                    }
                    // A spot with nothing to show gets no header.
                    if (rows.isEmpty()) continue;
                    if (!sections.containsKey(name)) {
                        sections.put(name, new ArrayList<HistoryRow>());
                    }
                    sections.get(name).addAll(rows);
                }
            }
        }
        // Flattened as each header followed by its rows. A null or empty response gives an empty
        // list, so the empty text shows.
        List<HistoryRow> result = new ArrayList<>();
        for (Map.Entry<String, List<HistoryRow>> section : sections.entrySet()) {
            result.add(HistoryRow.header(section.getKey()));
            result.addAll(section.getValue());
        }
        return result;
    }

    private class HistoryAdapter extends BaseAdapter {
        /**
         * setRows replaces this list whole; it is never copied.
         */
        private List<HistoryRow> rows = new ArrayList<>();

        void setRows(List<HistoryRow> newRows) {
            rows = newRows;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The stored type is returned as the view type, so convertView arrives already
            // matching the row's kind.
            return rows.get(position).type;
        }

        @Override
        public boolean isEnabled(int position) {
            // No entry can be clicked or selected.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryRow row = rows.get(position);
            // requireContext throws if the fragment is detached, so rows can only be drawn while
            // it is attached.
            LayoutInflater inflater = LayoutInflater.from(requireContext());
            // Headers and rows inflate different layouts. Reuse is possible only because
            // getItemViewType keeps the two kinds apart.
            if (row.type == TYPE_HEADER) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cell_alert_section_header, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.section_title)).setText(row.title);
                return convertView;
            }
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.alert_history_list_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.historyTitle)).setText(row.title);
            TextView message = convertView.findViewById(R.id.historyMessage);
            message.setText(row.message);
            // An empty message hides its view. A recycled view becomes visible again when its new
            // row has text.
            message.setVisibility(TextUtils.isEmpty(row.message) ? View.GONE : View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.historyTime)).setText(row.time);
            return convertView;
        }
    }
}
