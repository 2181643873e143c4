/*
 * Collects a report with wind speed, wind direction, narrative and notes for one position and
 * posts it through RequestManager. onCreate first settles the position, falling back to the
 * device's newest last known fix and closing with a toast when there is none, and then wires the
 * submit button. Submitting parses the wind speed, fills an OnsiteReportData, disables the button
 * and shows the progress dialog from CalvaRixActivity until the post listener answers. On failure
 * the button is enabled again so the user can retry.
 */
package com.calvarix.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.OnsiteReportData;
import com.calvarix.android.request.PostOnsiteReportRequest;
import com.calvarix.android.request.RequestManager;

/**
 * OnsiteReportActivity.java - the add-an-onsite-report screen. The report is placed at the
 * position passed in; -1000, -1000 means the device's last known location is used. When the
 * server takes the report the screen ends with RESULT_OK and the position in the
 * onsite_report_lat_key / onsite_report_lon_key extras.
 */
public class OnsiteReportActivity extends CalvaRixActivity {

    /**
     * The same keys are used for the outgoing extras in startForResult and for the result intent,
     * so the caller reads the returned position with these constants.
     */
    public static final String LAT_KEY = "onsite_report_lat_key";
    public static final String LON_KEY = "onsite_report_lon_key";
    /**
     * -1000 lies outside every latitude and longitude range, so it cannot clash with a real
     * coordinate.
     */
    private static final double NO_LOCATION = -1000;

    /**
     * Settled once in onCreate, then read by the submit listener both for the report and for the
     * result intent.
     */
    private double lat;
    private double lon;

    /**
     * Pass -1000 for both lat and lon to have the screen use the device position instead.
     */
    public static void startForResult(Activity activity, double lat, double lon, int requestCode) {
        Intent intent = new Intent(activity, OnsiteReportActivity.class);
        intent.putExtra(LAT_KEY, lat);
        intent.putExtra(LON_KEY, lon);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onsite_report);
        // super.onCreate has already found mTitle in the custom bar, so it can be used here.
        // setTitle with a resource id ends in the CharSequence override of CalvaRixActivity, which
        // also writes the custom title view.
        setMarginToTitle();
        setTitle(R.string.AddOnsiteReport);

        // A missing extra defaults to the sentinel, so starting the screen without extras behaves
        // like passing -1000 for both.
        lat = getIntent().getDoubleExtra(LAT_KEY, NO_LOCATION);
        lon = getIntent().getDoubleExtra(LON_KEY, NO_LOCATION);
        // Both values must be the sentinel; lat -1000 with lon 5 is kept as given.
        if (lat == NO_LOCATION && lon == NO_LOCATION) {
            Location location = getDeviceLocation();
            if (location == null) {
                Toast.makeText(this, R.string.unnable_determine_location, Toast.LENGTH_SHORT).show();
                // finish() does not stop onCreate, so the return keeps the form from being set up
                // with lat and lon still at -1000.
                finish();
                return;
            }
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        TextView position = (TextView) findViewById(R.id.onsite_report_position);
        // The format string receives lat and then lon as doubles.
        position.setText(getString(R.string.onsite_report_position, lat, lon));

        final EditText etWindSpeed = (EditText) findViewById(R.id.onsite_report_wind_speed);
        final Spinner spWindDir = (Spinner) findViewById(R.id.onsite_report_wind_direction);
        final EditText etNarrative = (EditText) findViewById(R.id.onsite_report_narrative);
        final EditText etNotes = (EditText) findViewById(R.id.onsite_report_notes);
        final Button btnSubmit = (Button) findViewById(R.id.onsite_report_submit);

        // Without a stored preference the hint uses the unit "mph".
        String unit = PreferenceManager.getDefaultSharedPreferences(this).getString("wind_speed_unit", "mph");
        etWindSpeed.setHint(getString(R.string.onsite_wind_speed_hint, Util.prettySpeed(unit)));

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double windSpeed;
                try {
                    // An empty field or text such as abc makes parseDouble throw, so nothing is
                    // sent and the form stays as typed.
                    windSpeed = Double.parseDouble(etWindSpeed.getText().toString());
                } catch (NumberFormatException nfe) {
                    Toast.makeText(OnsiteReportActivity.this, R.string.onsite_wind_speed_missing, Toast.LENGTH_SHORT).show();
                    return;
                }

                OnsiteReportData data = new OnsiteReportData();
                data.setLat(lat);
                data.setLon(lon);
                data.setWindSpeed(windSpeed);
                // The direction list has one entry per 45 degrees, starting at north.
                data.setWindDir(spWindDir.getSelectedItemPosition() * 45);
                data.setNarrative(etNarrative.getText().toString());
                data.setNotes(etNotes.getText().toString());

                // With the button disabled before the post, a second tap cannot send the same
                // report twice while the first is pending.
                btnSubmit.setEnabled(false);
                showProgressDialog(getString(R.string.Loading));
                RequestManager.getInstance(OnsiteReportActivity.this).postOnsiteReport(data,
                        new PostOnsiteReportRequest.IOnRequestPostedListener() {
                            @Override
                            public void onRequestPosted(boolean success) {
                                // hideProgressDialog goes through runOnUiThread, so this works
                                // whichever thread runs the callback.
                                hideProgressDialog();
                                if (success) {
                                    Toast.makeText(OnsiteReportActivity.this, R.string.onsite_report_sent, Toast.LENGTH_SHORT).show();
                                    Intent result = new Intent();
                                    // The result carries the settled position, which is the device
                                    // fix when -1000 was passed in.
                                    result.putExtra(LAT_KEY, lat);
                                    result.putExtra(LON_KEY, lon);
                                    setResult(RESULT_OK, result);
                                    finish();
                                } else {
                                    // Enabled again only on failure; on success the activity
                                    // finishes instead.
                                    btnSubmit.setEnabled(true);
                                    Toast.makeText(OnsiteReportActivity.this, R.string.onsite_report_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
    }

    /**
     * The newest last known fix of the enabled providers; null without location permission or
     * without any fix.
     */
    private Location getDeviceLocation() {
        // Either the fine or the coarse permission is enough; null comes back here only when both
        // are missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        // getProviders(true) lists only enabled providers. Each cached fix is compared by
        // getTime() and the newest wins: fixes with times 1000 and 5000 ms give the 5000 one.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        // Null when no enabled provider has a cached fix.
        return best;
    }

    @Override
    int getAppStateKey() {
        // CalvaRixActivity declares this method abstract; this screen returns 0.
        return 0;
    }
}
