package com.calvarix.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.request.RequestManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

/**
 * Bottom sheet for the custom map (mode 11): the user picks the layers to show together. Nowcast
 * spots, sea surface temperatures and nautical charts stay off and cannot be picked unless the
 * member level is among those allowed them (preference "sstArrayList", as in the map mode sheet).
 * Only one forecast layer can be on at a time. The sheet must be shown as a child of
 * UniversalMapFragment. Its last row asks the map for an onsite report.
 */
public class MapCustomizeFragment extends BottomSheetDialogFragment {

    private Switch stations;
    private Switch nowcast;
    private Switch onsite;
    private Switch radar;
    private Switch satellite;
    private Switch sst;
    private Switch windForecast;
    private Switch tempForecast;
    private Switch pressureForecast;
    private Switch nautical;
    private Switch nws;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_customize_view, container, false);
        view.findViewById(R.id.close_x).setOnClickListener(v -> dismiss());

        stations = view.findViewById(R.id.customize_stations);
        nowcast = view.findViewById(R.id.customize_nowcast);
        onsite = view.findViewById(R.id.customize_onsite);
        radar = view.findViewById(R.id.customize_radar);
        satellite = view.findViewById(R.id.customize_satellite);
        sst = view.findViewById(R.id.customize_sst);
        windForecast = view.findViewById(R.id.customize_wind_forecast);
        tempForecast = view.findViewById(R.id.customize_temp_forecast);
        pressureForecast = view.findViewById(R.id.customize_pressure_forecast);
        nautical = view.findViewById(R.id.customize_nautical);
        nws = view.findViewById(R.id.customize_nws);

        MapSettingsControl settings = getMapSettings();
        if (settings != null) {
            stations.setChecked(settings.isWeatherStation());
            nowcast.setChecked(settings.isNowcastSpots());
            onsite.setChecked(settings.isOnsiteReports());
            radar.setChecked(settings.isRadar());
            satellite.setChecked(settings.isSatellite());
            sst.setChecked(settings.isSst());
            windForecast.setChecked(settings.isWindforecast());
            tempForecast.setChecked(settings.isTempforecast());
            pressureForecast.setChecked(settings.isPressureforecast());
            nautical.setChecked(settings.isNautical());
            nws.setChecked(settings.isNws());
        }

        boolean membersLayersAllowed = isMembersLayersAllowed();
        for (Switch gated : Arrays.asList(nowcast, sst, nautical)) {
            if (!membersLayersAllowed) {
                gated.setChecked(false);
                gated.setEnabled(false);
            }
        }
        view.findViewById(R.id.customize_members_only).setVisibility(membersLayersAllowed ? View.GONE : View.VISIBLE);

        final List<Switch> forecastLayers = Arrays.asList(windForecast, tempForecast, pressureForecast);
        CompoundButton.OnCheckedChangeListener oneForecast = (button, isChecked) -> {
            if (isChecked) {
                for (Switch other : forecastLayers) {
                    if (other != button) {
                        other.setChecked(false);
                    }
                }
            }
        };
        for (Switch forecastLayer : forecastLayers) {
            forecastLayer.setOnCheckedChangeListener(oneForecast);
        }

        view.findViewById(R.id.customize_apply).setOnClickListener(v -> applyChoices());
        view.findViewById(R.id.customize_add_report).setOnClickListener(v -> addOnsiteReport());
        return view;
    }

    private MapSettingsControl getMapSettings() {
        UniversalMapFragment map = (UniversalMapFragment) getParentFragment();
        return map != null ? map.mSettings : null;
    }

    /**
     * The member level must be one of the comma-separated levels stored for the gated layers.
     */
    private boolean isMembersLayersAllowed() {
        String allowedLevels = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("sstArrayList", "");
        if (allowedLevels.trim().length() == 0) {
            return false;
        }
        String memberLevel = RequestManager.getInstance(requireContext()).getUser().getMemberLevel();
        return Arrays.asList(allowedLevels.split(",")).contains(memberLevel);
    }

    /**
     * Writes the picked layers into the map's settings and switches the map to the custom mode,
     * which keeps the layers as set here.
     */
    private void applyChoices() {
        UniversalMapFragment map = (UniversalMapFragment) getParentFragment();
        MapSettingsControl settings = getMapSettings();
        if (map == null || settings == null) {
            dismiss();
            return;
        }
        // A changed layer set is offered for saving when the user leaves the map.
        MapSettingsControl before = new Gson().fromJson(new Gson().toJson(settings), MapSettingsControl.class);
        boolean membersLayersAllowed = isMembersLayersAllowed();
        settings.setWeatherStation(stations.isChecked());
        settings.setNowcastSpots(membersLayersAllowed && nowcast.isChecked());
        settings.setOnsiteReports(onsite.isChecked());
        settings.setRadar(radar.isChecked());
        settings.setSatellite(satellite.isChecked());
        settings.setSst(membersLayersAllowed && sst.isChecked());
        settings.setWindforecast(windForecast.isChecked());
        settings.setTempforecast(tempForecast.isChecked());
        settings.setPressureforecast(pressureForecast.isChecked());
        settings.setNautical(membersLayersAllowed && nautical.isChecked());
        settings.setNws(nws.isChecked());
        if (!settings.equals(before)) {
            UniversalMapFragment.sSettingsChanged = true;
        }

        AnalyticsHelper.getInstance().logMapEvent("Regional_Product_Change", "Custom", getContext());
        dismiss();
        map.setMode(UniversalMapFragment.MODE_CUSTOM);
    }

    /**
     * Hands the map what a 444 result asking for an onsite report hands it, then the resume that
     * follows such a result, in which the map opens the report form.
     */
    private void addOnsiteReport() {
        UniversalMapFragment map = (UniversalMapFragment) getParentFragment();
        dismiss();
        map.onActivityResult(444, Activity.RESULT_OK, new Intent().putExtra("onsite_report", true));
        map.onResume();
    }

    /**
     * The flow animation paused while the sheet was open plays on.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        UniversalMapFragment map = (UniversalMapFragment) getParentFragment();
        if (map != null) {
            map.resumeFlowIfNeeded();
        }
    }
}
