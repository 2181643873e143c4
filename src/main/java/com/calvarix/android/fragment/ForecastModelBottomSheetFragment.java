package com.calvarix.android.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braravio.library.data.Models;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.ForecastModelAdapter;
import com.calvarix.android.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Bottom sheet listing the forecast models the map offers. Models the member may not use are
 * listed apart and open the upgrade prompt; picking another model makes it the map's model and
 * reloads the forecast map. The sheet must be shown as a child of UniversalMapFragment.
 */
public class ForecastModelBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Sent with the analytics events: the map centre and zoom as "lat,lon,zoom", and the map mode
     * the list was opened from.
     */
    public String forecastMapLocation;
    public String forecastInitiator;

    private ArrayList<Models> models = new ArrayList<>();

    private final View.OnClickListener modelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String modelId = (String) v.getTag();
            UniversalMapFragment map = (UniversalMapFragment) getParentFragment();
            if (modelId == null || map == null || map.mSettings == null) {
                dismiss();
                return;
            }
            for (Models model : models) {
                if (modelId.equals(model.getModelID())) {
                    AnalyticsHelper.getInstance().logForecastEvent("Forecast_Change", model.getModelShortName(), modelId,
                            forecastInitiator, forecastMapLocation, getContext());
                    break;
                }
            }
            map.mSettings.setLastForecastId(modelId);
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putString("map_settings", new Gson().toJson(map.mSettings)).apply();
            dismiss();
            map.forceFMRefresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forecast_model_view, container, false);
        view.findViewById(R.id.close_x).setOnClickListener(v -> dismiss());

        UniversalMapFragment map = (UniversalMapFragment) getParentFragment();
        models = map != null && map.forecastModels != null ? new ArrayList<>(map.forecastModels) : new ArrayList<>();
        ArrayList<Models> freeModels = new ArrayList<>();
        ArrayList<Models> premiumModels = new ArrayList<>();
        for (Models model : models) {
            if (model.getUpgradeAvailable()) {
                premiumModels.add(model);
            } else {
                freeModels.add(model);
            }
        }

        RecyclerView list = view.findViewById(R.id.forecast_model_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new ForecastModelAdapter(getContext(), freeModels, premiumModels, modelClickListener,
                forecastInitiator, forecastMapLocation));
        return view;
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
