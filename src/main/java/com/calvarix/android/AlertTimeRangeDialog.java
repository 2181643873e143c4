package com.calvarix.android;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

/** A dialog used to select the desired range for time-of-day in which an
 * alert should be active. Users can arbitrarily select the hour and minute
 * from which an alert may range.
 *
 */
public class AlertTimeRangeDialog extends Activity {
    /** Extra sourced from the starting hour. */
    public static final String EXTRA_FROM_HOUR = "fromHour";
    /** Extra sourced from the starting minute. */
    public static final String EXTRA_FROM_MINUTE = "fromMinute";
    /** Extra sourced from the ending hour. */
    public static final String EXTRA_TO_HOUR = "toHour";
    /** Extra sourced from the ending minute. */
    public static final String EXTRA_TO_MINUTE = "toMinute";

    /** The hour representing the starting time for alerts to take effect. */
    private int fromHour = 6;
    /** The hour representing the ending time in which alerts are active. */
    private int toHour = 18;
    /** The minute representing the starting time for alerts to take effect. */
    private int fromMinute = 0;
    /** The minute representing the ending time in which alerts are active. */
    private int toMinute = 0;

    /**
     * Both buttons are used by updateButtonText, so they must be found before it first runs.
     */
    private Button fromButton;
    private Button toButton;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alert_time_range);

        // Grab the passed extras.
        if (getIntent().getExtras() != null) {
            // Once any extras are present, a missing key reads as 0. That replaces the 6:00 and
            // 18:00 defaults with 00:00.
            fromHour = getIntent().getExtras().getInt(EXTRA_FROM_HOUR);
            fromMinute = getIntent().getExtras().getInt(EXTRA_FROM_MINUTE);
            toHour = getIntent().getExtras().getInt(EXTRA_TO_HOUR);
            toMinute = getIntent().getExtras().getInt(EXTRA_TO_MINUTE);
        }

        // Times picked before a recreation take precedence over the original extras.
        if (savedInstanceState != null) {
            fromHour = savedInstanceState.getInt(EXTRA_FROM_HOUR, fromHour);
            fromMinute = savedInstanceState.getInt(EXTRA_FROM_MINUTE, fromMinute);
            toHour = savedInstanceState.getInt(EXTRA_TO_HOUR, toHour);
            toMinute = savedInstanceState.getInt(EXTRA_TO_MINUTE, toMinute);
        }

        // Default result is 'canceled'
        setResult(RESULT_CANCELED);

        fromButton = (Button) findViewById(R.id.AlertTimeRangeButtonFrom);
        fromButton.setOnClickListener(fromButtonOnClickListener);

        toButton = (Button) findViewById(R.id.AlertTimeRangeButtonTo);
        toButton.setOnClickListener(toButtonOnClickListener);

        // OK is the only path that returns RESULT_OK. Back or cancel keeps the RESULT_CANCELED set
        // above. The start is not required to precede the end, so 22:00 to 06:00 is returned as
        // is.
        findViewById(R.id.AlertTimeRangeButtonOK).setOnClickListener(new View.OnClickListener() {
            /** {@inheritDoc} */
            public void onClick(View v) {
                Intent resultIntent = new Intent();

                resultIntent.putExtra(AlertTimeRangeDialog.EXTRA_FROM_HOUR, fromHour);
                resultIntent.putExtra(AlertTimeRangeDialog.EXTRA_TO_HOUR, toHour);
                resultIntent.putExtra(AlertTimeRangeDialog.EXTRA_FROM_MINUTE, fromMinute);
                resultIntent.putExtra(AlertTimeRangeDialog.EXTRA_TO_MINUTE, toMinute);

                // Finish the activity and pass back the hour and minute values
                // for which the alert can be active.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // Shows the initial times; this requires fromButton and toButton to be assigned already.
        this.updateButtonText();
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_FROM_HOUR, fromHour);
        outState.putInt(EXTRA_FROM_MINUTE, fromMinute);
        outState.putInt(EXTRA_TO_HOUR, toHour);
        outState.putInt(EXTRA_TO_MINUTE, toMinute);
    }

    /**
     * Field initializers run at construction, before onCreate, so this listener exists when it is
     * attached.
     */
    View.OnClickListener fromButtonOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hour, int minutes) {
                    fromHour = hour;
                    fromMinute = minutes;
                    updateButtonText();
            }};

            (new TimePickerDialog(AlertTimeRangeDialog.this, R.style.Theme_AppCompat_Light_Dialog, listener, fromHour, fromMinute, false)).show();
        }

    };

    View.OnClickListener toButtonOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hour, int minutes) {
                    toHour = hour;
                    toMinute = minutes;

                    updateButtonText();
            }};

            (new TimePickerDialog(AlertTimeRangeDialog.this, R.style.Theme_AppCompat_Light_Dialog, listener, toHour, toMinute, false)).show();
        }

    };

    /** Updates the start and end times for the user. */
    void updateButtonText() {
        // %02d zero-pads each part, so hour 6 and minute 5 show as "06:05" in 24-hour form.
        fromButton.setText(String.format("%02d:%02d", fromHour, fromMinute));
        toButton.setText(String.format("%02d:%02d", toHour, toMinute));
    }
}
