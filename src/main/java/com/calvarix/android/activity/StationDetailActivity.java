/*
 * Loads one station by the id in the "_id" extra and fills the detail views with it. onCreate
 * shows the loading text and asks RequestManager for the spot. The listener runs off the main
 * thread: it picks the spot with a matching id from the returned list, or null, and posts
 * showStation to the UI thread; a failed load posts showStation(null). showStation writes the
 * title, name, wind line, age and status message, and windText builds the wind line from the
 * upgrade lock, missing-value checks and the unit preference.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.util.List;
import java.util.Locale;

/**
 * StationDetailActivity.java - the station (camera) detail screen opened from a map info window.
 * The station id arrives in the "_id" extra; the station is fetched by id and its name, current
 * wind and age are shown.
 */
public class StationDetailActivity extends CalvaRixActivity {

    /**
     * Sentinel wind average meaning there is no reading; windText compares it exactly.
     */
    private static final double NO_WIND = 999.99;

    private TextView tvName;
    private TextView tvWind;
    private TextView tvUpdated;
    private TextView tvMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_detail);
        setMarginToTitle();
        setTitle(R.string.StationDetail);

        tvName = (TextView) findViewById(R.id.station_name);
        tvWind = (TextView) findViewById(R.id.station_wind);
        tvUpdated = (TextView) findViewById(R.id.station_updated);
        tvMessage = (TextView) findViewById(R.id.station_message);

        // A missing extra gives 0, which is still requested and matched like any other id.
        final int stationId = getIntent().getIntExtra("_id", 0);

        // Replaced by the station or by the no-data text once the request answers.
        tvMessage.setText(R.string.Loading);
        // The listener is called on the request's worker thread.
        RequestManager.getInstance(this).requestSpotById(stationId, new SpotSetRequest.IOnSpotSetRequestListener() {
            @Override
            public void onSpotsLoaded(List<Spot> spots) {
                // The reply is searched by id rather than taking its first element; an empty list
                // or one with no matching spot leaves found null and leads to the no-data text.
                Spot found = null;
                for (Spot spot : spots) {
                    if (spot.getSpotId() == stationId) {
                        found = spot;
                        break;
                    }
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final Spot station = found;
                // Views may only be changed on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStation(station);
                    }
                });
            }

            @Override
            public void onSpotLoadFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStation(null);
                    }
                });
            }

            @Override
            public void onInfoLoaded(double[] searchResult) {
            }

            @Override
            public void onSpotMarkerLoaded(Spot spot) {
            }
        });
    }

    private void showStation(Spot station) {
        // The reply can arrive after the user has left the screen; a finishing activity is not
        // updated.
        if (isFinishing()) return;
        // On a failed or unmatched load, only the message line changes, and the name, wind and age
        // views keep their layout text.
        if (station == null) {
            tvMessage.setText(R.string.station_no_data);
            return;
        }
        String name = station.getName();
        setTitle(name);
        tvName.setText(name);
        tvWind.setText(getString(R.string.station_wind, windText(station)));
        // The age is shown only for an unlocked station with a known timestamp; otherwise
        // tvUpdated keeps its layout text.
        if (station.getTimestamp() != null && !station.isUpgradeAvailable()) {
            tvUpdated.setText(getString(R.string.station_updated, station.getAge(this)));
        }
        tvMessage.setText(station.getStatusMessage());
    }

    private String windText(Spot station) {
        // Locked stations show no readings until the member upgrades.
        if (station.isUpgradeAvailable()) {
            return getString(R.string.UpgradeToView);
        }
        double avg = station.getWindSpeedAvg();
        // NaN needs its own check because NaN never compares equal to anything, the sentinel
        // included.
        if (avg == NO_WIND || Double.isNaN(avg)) {
            return getString(R.string.NoWindData);
        }
        // The unit preference defaults to "mph" and is passed through Util.prettySpeed to get the
        // label printed after the number.
        String unit = Util.prettySpeed(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("wind_speed_unit", "mph"));
        String direction = station.getWindDirectionTxt() != null ? station.getWindDirectionTxt() : "";
        // Locale.US keeps the digits independent of the device locale. An average of 12.6 with a
        // label "mph" and direction "NW" gives "13 mph NW"; with no direction, the trailing space
        // is trimmed to give "13 mph".
        return String.format(Locale.US, "%.0f %s %s", avg, unit, direction).trim();
    }

    @Override
    int getAppStateKey() {
        return 0;
    }
}
