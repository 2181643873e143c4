/*
 * onCreate fills each spinner through fill with display labels and a parallel array of stored
 * values, preselecting whatever is already saved or a default. The Done listener reads each
 * spinner's position back into the matching values array. Labels and values are matched by index,
 * so the order in each pair of arrays must agree. After saving, the activity finishes itself.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * First-run setup, shown once by StartActivity. The user picks a primary activity and the units
 * for wind speed, temperature and distance; Done stores them under the same keys and values the
 * settings screen uses. Leaving without Done keeps the defaults.
 */
public class InitialSetupDialog extends Activity {

    private Spinner activitySpinner;
    private Spinner speedSpinner;
    private Spinner temperatureSpinner;
    private Spinner distanceSpinner;
    /**
     * Stored values indexed like the spinner rows; they are kept as fields because the Done
     * listener reads them after onCreate returns.
     */
    private String[] activityValues;
    private String[] speedValues;
    private String[] temperatureValues;
    private String[] distanceValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initial_setup_dialog);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        activitySpinner = findViewById(R.id.InitialSetupActivity);
        speedSpinner = findViewById(R.id.InitialSetupSpeed);
        temperatureSpinner = findViewById(R.id.InitialSetupTemperature);
        distanceSpinner = findViewById(R.id.InitialSetupDistance);

        // Each activity's name is also the value stored.
        activityValues = getResources().getStringArray(R.array.primary_activity_values);
        // The same labels and stored values as the settings screen's unit dialogs.
        speedValues = new String[]{"kph", "kts", "mps", "mph"};
        temperatureValues = new String[]{"C", "F"};
        distanceValues = new String[]{"km", "mi"};

        // Activity labels double as stored values, so the same array is passed twice; the default
        // is the fishing activity's string.
        fill(activitySpinner, activityValues, activityValues,
                prefs.getString("primary_activity", getString(R.string.settings_activity_fish)));
        // These four labels must stay in the order of speedValues: km/h, knots, m/s, mph.
        fill(speedSpinner, new String[]{getString(R.string.settings_speed_kmh), getString(R.string.settings_speed_knots),
                        getString(R.string.settings_speed_ms), getString(R.string.settings_speed_mph)}, speedValues,
                prefs.getString("wind_speed_unit", "mph"));
        fill(temperatureSpinner, new String[]{getString(R.string.settings_temperature_celsius),
                        getString(R.string.settings_temperature_fahrenheit)}, temperatureValues,
                prefs.getString("temperature_unit", "F"));
        fill(distanceSpinner, new String[]{getString(R.string.settings_distance_kilometers),
                        getString(R.string.settings_distance_miles)}, distanceValues,
                prefs.getString("distance_unit", "mi"));

        findViewById(R.id.InitialSetupDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the values are stored before finish() closes
                // the activity.
                PreferenceManager.getDefaultSharedPreferences(InitialSetupDialog.this).edit()
                        .putString("primary_activity", activityValues[activitySpinner.getSelectedItemPosition()])
                        .putString("wind_speed_unit", speedValues[speedSpinner.getSelectedItemPosition()])
                        .putString("temperature_unit", temperatureValues[temperatureSpinner.getSelectedItemPosition()])
                        .putString("distance_unit", distanceValues[distanceSpinner.getSelectedItemPosition()])
                        .commit();
                finish();
            }
        });
    }

    /**
     * Shows the labels and selects the row whose value matches the current one, ignoring case.
     */
    private void fill(Spinner spinner, String[] labels, String[] values, String current) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A stored "KTS" still selects knots because the match ignores case; if no value matches,
        // no selection is made and the spinner keeps its first row, which Done would then store.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(current)) {
                spinner.setSelection(i);
                break;
            }
        }
    }
}
