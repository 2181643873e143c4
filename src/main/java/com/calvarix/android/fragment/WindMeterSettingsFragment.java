/*
 * Shows the wind meter settings menu: it reads four string settings from the default shared
 * preferences, turns each stored code into a display string and shows it in its row. Tapping a row
 * replaces this screen with the sub-screen that edits that setting. The settings are read each
 * time the view is created, so nothing is cached between visits. The public keys and defaults let
 * other code read the same settings.
 */
package com.calvarix.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvarix.android.R;

public class WindMeterSettingsFragment extends BaseFragment {

    /**
     * Shared-preference keys for the four settings.
     */
    public static final String SPEED_UNITS = "wind_meter_speed_units";
    public static final String DIRECTION_DISPLAY = "wind_meter_direction_display";
    public static final String MAGNETIC_DECLINATION = "wind_meter_magnetic_declination";
    public static final String MAXIMUM_SAMPLE_PERIOD = "wind_meter_maximum_sample_period";

    /**
     * Values used when a key has never been written; each one also lands on the fallback label of
     * its mapping below.
     */
    public static final String DEFAULT_SPEED_UNITS = "mph";
    public static final String DEFAULT_DIRECTION_DISPLAY = "text";
    public static final String DEFAULT_MAGNETIC_DECLINATION = "tn";
    public static final String DEFAULT_SAMPLE_PERIOD = "30s";

    /**
     * Stored codes for the declination setting; TRUE_NORTH matches DEFAULT_MAGNETIC_DECLINATION.
     */
    public static final String TRUE_NORTH = "tn";
    public static final String MAGNETIC_NORTH = "mn";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's returned view is ignored; this screen inflates its own layout further
        // down.
        super.onCreateView(inflater, container, savedInstanceState);
        hideProgressBar();

        // The bar is set up only when a holder exists: every control except the left back button
        // and the title is hidden.
        if (actionBarHolder != null) {
            actionBarHolder.btnMenu.setVisibility(View.GONE);
            actionBarHolder.btnLocation.setVisibility(View.GONE);
            actionBarHolder.searchBar.setVisibility(View.GONE);
            actionBarHolder.refresh.setVisibility(View.GONE);
            actionBarHolder.btnRightText.setVisibility(View.GONE);

            actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);
            actionBarHolder.title.setVisibility(View.VISIBLE);
            actionBarHolder.title.setText(R.string.settings);

            actionBarHolder.btnLeftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_arrow_left, 0, 0, 0);
            actionBarHolder.btnLeftText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back goes through the activity's own back handling, which returns from this
                    // settings screen.
                    getActivity().onBackPressed();
                }
            });
        }

        View view = inflater.inflate(R.layout.fragment_wind_meter_settings, container, false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String speedUnits = sharedPreferences.getString(SPEED_UNITS, DEFAULT_SPEED_UNITS);
        String directionDisplay = sharedPreferences.getString(DIRECTION_DISPLAY, DEFAULT_DIRECTION_DISPLAY);
        String magneticDeclination = sharedPreferences.getString(MAGNETIC_DECLINATION, DEFAULT_MAGNETIC_DECLINATION);
        String maximumSamplePeriod = sharedPreferences.getString(MAXIMUM_SAMPLE_PERIOD, DEFAULT_SAMPLE_PERIOD);
        // Only "kts", "kph", "mps" and "bft" get their own labels; "mph", the default and any
        // unknown code all show the mph label.
        String valueSpeedUnits = TextUtils.equals(speedUnits, "kts") ? getString(R.string.kts) : TextUtils.equals(speedUnits, "kph") ? getString(R.string.kph) : TextUtils.equals(speedUnits, "mps") ? getString(R.string.mps) : TextUtils.equals(speedUnits, "bft") ? getString(R.string.bft) : getString(R.string.mph);
        // Only "degrees" shows the degrees label; every other value, including the default "text",
        // shows the text label.
        String valueDirectionDisplay = TextUtils.equals(directionDisplay, "degrees") ? getString(R.string.direction_degrees) : getString(R.string.direction_text);
        // Only "mn" shows magnetic north; "tn" and any other value show true north.
        String valueMagneticDeclination = TextUtils.equals(magneticDeclination, "mn") ? getString(R.string.magnetic_north) : getString(R.string.true_north);
        // The codes compared here are bare numbers such as "3" and "60", so the default "30s"
        // matches none of them and falls through to the s30 label, as does any unknown value.
        String valueMaximumSamplePeriod = TextUtils.equals(maximumSamplePeriod, "3") ? getString(R.string.s3) : TextUtils.equals(maximumSamplePeriod, "5") ? getString(R.string.s5) : TextUtils.equals(maximumSamplePeriod, "10") ? getString(R.string.s10) : TextUtils.equals(maximumSamplePeriod, "15") ? getString(R.string.s15) : TextUtils.equals(maximumSamplePeriod, "20") ? getString(R.string.s20) : TextUtils.equals(maximumSamplePeriod, "45") ? getString(R.string.s45) : TextUtils.equals(maximumSamplePeriod, "60") ? getString(R.string.s60) : getString(R.string.s30);
        TextView valueSpeedUnitsTextView = (TextView) view.findViewById(R.id.valueSpeedUnits);
        TextView valueDirectionDisplayTextView = (TextView) view.findViewById(R.id.valueDirectionDisplay);
        TextView valueMagneticDeclinationTextView = (TextView) view.findViewById(R.id.valueMagneticDeclination);
        TextView valueMaximumSamplePeriodTextView = (TextView) view.findViewById(R.id.valueMaximumSamplePeriod);

        View btnSpeedUnits = view.findViewById(R.id.btnSpeedUnits);
        View btnDirectionDisplay = view.findViewById(R.id.btnDirectionDisplay);
        View btnMagneticDeclination = view.findViewById(R.id.btnMagneticDeclination);
        View btnMaximumSamplePeriod = view.findViewById(R.id.btnMaximumSamplePeriod);

        valueSpeedUnitsTextView.setText(valueSpeedUnits);
        valueDirectionDisplayTextView.setText(valueDirectionDisplay);
        valueMagneticDeclinationTextView.setText(valueMagneticDeclination);
        valueMaximumSamplePeriodTextView.setText(valueMaximumSamplePeriod);

        // All four rows navigate the same way, each with a new sub-screen instance handed to
        // replaceFragment.
        btnSpeedUnits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindMeterSettingsSpeedFragment fragment = new WindMeterSettingsSpeedFragment();
                replaceFragment(fragment);
            }
        });

        btnDirectionDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindMeterSettingsDirectionFragment fragment = new WindMeterSettingsDirectionFragment();
                replaceFragment(fragment);
            }
        });

        btnMagneticDeclination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindMeterSettingsMagneticDeclinationFragment fragment = new WindMeterSettingsMagneticDeclinationFragment();
                replaceFragment(fragment);
            }
        });

        btnMaximumSamplePeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindMeterSettingsSamplePeriodFragment fragment = new WindMeterSettingsSamplePeriodFragment();
                replaceFragment(fragment);
            }
        });

        // Applied to the root view after its rows are filled in and just before it is returned.
        fixBackgroundRepeat(view);
        return view;
    }

}
