/*
 * On each resume it shows a spinner and runs two requests in sequence. The alert-device handler
 * stores the device id and only then starts the alerts request. The alerts handler filters a
 * shared static alert list by that id and by the active flag, then fills the list. Both handlers
 * run on the main looper and return early once the fragment is no longer added. The empty-text
 * view doubles as the list's empty view.
 */
package com.calvarix.android.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.AllAlertsAdapter;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.R;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;

/**
 * Lists this device's alerts that are active now. Reached from AlertsMenuFragment; the list is
 * reloaded on every resume through the alert device and then the alerts.
 */
public class ActiveAlertsFragment extends BaseFragment {

    private ListView mListView;
    private TextView mEmptyText;
    private View mSpinningWheel;
    /**
     * Stays 0 until the alert device response arrives.
     */
    private int alertDeviceId = 0;

    public ActiveAlertsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_active_alerts, container, false);

        // When the shared action bar exists, it is set to show only the menu button and this
        // screen's title.
        if (actionBarHolder != null) {
            actionBarHolder.btnMenu.setVisibility(View.VISIBLE);
            actionBarHolder.searchBar.setVisibility(View.INVISIBLE);
            actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
            actionBarHolder.btnLocation.setVisibility(View.INVISIBLE);
            actionBarHolder.title.setText(R.string.ActiveAlerts);
            actionBarHolder.title.setVisibility(View.VISIBLE);
        }

        mListView = (ListView) v.findViewById(R.id.activeAlertList);
        mEmptyText = (TextView) v.findViewById(R.id.noActiveAlertsText);
        mSpinningWheel = v.findViewById(R.id.DetailSpinningWheel);
        // Empty until the first answer, so "no alerts" is not shown while loading.
        mEmptyText.setText("");
        mListView.setEmptyView(mEmptyText);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mSpinningWheel.setVisibility(View.VISIBLE);
        UrlBuilder url = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlertDevices");
        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind other AsyncTasks.
        new AlertDevicesRequest(getActivity(), alertDevicesRefreshed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private final Handler alertDevicesRefreshed = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            // The request is expected to put an AlertDevice in msg.obj. Its id is kept for the
            // filter in allAlertsRefreshed, which runs only after this point.
            alertDeviceId = ((AlertDevice) msg.obj).getId();
            UrlBuilder url = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlerts");
            url.addParameter("device_type_ids", 5);
            new AlertRequest(CalvaRixApplication.getInstance(), allAlertsRefreshed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    };

    /**
     * The alerts arrive in AllAlertsFragment.alertsList; only the active ones of this device are
     * shown.
     */
    private final Handler allAlertsRefreshed = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            mSpinningWheel.setVisibility(View.GONE);
            // The text is set before the result check. On a failed answer (what other than 1) the
            // current adapter stays, and the no-alerts text shows if the list is empty.
            mEmptyText.setText(R.string.NoActiveAlerts);
            if (msg.what != 1) {
                return;
            }
            ArrayList<Alert> active = new ArrayList<Alert>();
            for (Alert a : AllAlertsFragment.alertsList) {
                // Example: with alertDeviceId 12, an active alert of device 12 is kept, while an
                // inactive one of device 12 or an active one of device 7 is dropped.
                if (a.isActive() && a.getAlertDeviceId() == alertDeviceId) {
                    active.add(a);
                }
            }
            // A new adapter on each answer replaces the earlier rows outright.
            mListView.setAdapter(new AllAlertsAdapter(getActivity(), R.layout.alert_list_item, active));
        }
    };
}
