/*
 * Shows a half-expanded bottom sheet where the user picks one of six map styles and turns three
 * map overlays on or off, with every choice committed at once to the default shared preferences.
 * Picking a style only moves the white ring to the tapped thumbnail and stores the "map_type"
 * string; the parent UniversalMapFragment is asked to apply the stored style only when the sheet
 * is dismissed. Switch changes take effect immediately: each stores its boolean, copies it into
 * the parent's mSettings and calls the matching toggle method on the parent. The sheet must be
 * shown as a child of a UniversalMapFragment, because every callback casts getParentFragment() to
 * that type.
 */
package com.calvarix.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.imageview.ShapeableImageView;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;

public class MapTypeBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Holds the "map_type" value read while the view is built and is used only to pick the initial
     * ring; the click listeners below never update it.
     */
    String currentSelection;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass builds the dialog, and this method relies on it being a BottomSheetDialog
        // so that getBehavior() is available.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @SuppressWarnings("RestrictedApi")
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The state is set in onShow, once the sheet exists on screen, so the sheet opens
                // half way instead of in the behavior's default state; the suppression silences
                // the lint restricted-API check on this call.
                dialog.getBehavior().setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            }
        });
        return dialog;
    }

    //for transparent background
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((View) view.getParent()).setBackgroundTintMode(PorterDuff.Mode.CLEAR);
        // The sheet's container is the inflated view's parent, and it paints its own background;
        // clearing its tint mode and tint list and setting a transparent color together stop it
        // from drawing behind map_type_view.
        ColorStateList color = ColorStateList.valueOf(Color.TRANSPARENT);
        ((View) view.getParent()).setBackgroundTintList(color);
        ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout is not attached here; the fragment returns it
        // from this method and the framework places it in the sheet.
        final View mapTypeView =  inflater.inflate(R.layout.map_type_view, null);
        ((ImageView) mapTypeView.findViewById(R.id.close_x)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any dismissal, whether from this button, back or a swipe, runs onDismiss below,
                // and that is where the chosen style reaches the map.
                dismiss();
            }
        });
        final ShapeableImageView streetBtn = (ShapeableImageView)  mapTypeView.findViewById(R.id.street_button);
        final ShapeableImageView satBtn = (ShapeableImageView) mapTypeView.findViewById(R.id.sat_button);
        final ShapeableImageView hybridBtn = (ShapeableImageView) mapTypeView.findViewById(R.id.hybrid_button);
        final ShapeableImageView hcLightBtn = (ShapeableImageView) mapTypeView.findViewById(R.id.hc_light_button);
        final ShapeableImageView hcDarkBtn = (ShapeableImageView) mapTypeView.findViewById(R.id.hc_dark_button);
        final ShapeableImageView hcSystemBtn = (ShapeableImageView) mapTypeView.findViewById(R.id.hc_system_button);
        // White marks the selected thumbnail; unselected thumbnails keep the same stroke width in
        // the transparent color, so selecting one changes only the color and never the size.
        final ColorStateList selectedColor = ColorStateList.valueOf(Color.WHITE);
        final ColorStateList unselectedColor = ColorStateList.valueOf(getResources().getColor(R.color.transparent));

        // Converts 5 dp to pixels; for example, a density of 2.0 gives a 10 px stroke and 3.0
        // gives 15 px.
        streetBtn.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
        satBtn.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
        hybridBtn.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
        hcLightBtn.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
        hcDarkBtn.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
        hcSystemBtn.setStrokeWidth(5 * getResources().getDisplayMetrics().density);

        SharedPreferences mapTypePrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // When the key is absent, the HighContrastSystem string is used, so on first open the
        // high-contrast system thumbnail is ringed.
        currentSelection = mapTypePrefs.getString("map_type", getString(R.string.HighContrastSystem));

        // Each branch gives exactly one button selectedColor. If the stored string matches none of
        // the six resource strings, no branch runs and no stroke color is set here. The same
        // six-way pattern is repeated in every click listener, so adding a style means editing all
        // seven places.
        if (currentSelection.equals(getString(R.string.Map))) {
            streetBtn.setStrokeColor(selectedColor);
            satBtn.setStrokeColor(unselectedColor);
            hybridBtn.setStrokeColor(unselectedColor);
            hcSystemBtn.setStrokeColor(unselectedColor);
            hcLightBtn.setStrokeColor(unselectedColor);
            hcDarkBtn.setStrokeColor(unselectedColor);
        } else if (currentSelection.equals(getString(R.string.Satellite))) {
            streetBtn.setStrokeColor(unselectedColor);
            satBtn.setStrokeColor(selectedColor);
            hybridBtn.setStrokeColor(unselectedColor);
            hcSystemBtn.setStrokeColor(unselectedColor);
            hcLightBtn.setStrokeColor(unselectedColor);
            hcDarkBtn.setStrokeColor(unselectedColor);
        } else if (currentSelection.equals(getString(R.string.settings_map_type_terrain))) {
            streetBtn.setStrokeColor(unselectedColor);
            satBtn.setStrokeColor(unselectedColor);
            hybridBtn.setStrokeColor(selectedColor);
            hcSystemBtn.setStrokeColor(unselectedColor);
            hcLightBtn.setStrokeColor(unselectedColor);
            hcDarkBtn.setStrokeColor(unselectedColor);
        } else if (currentSelection.equals(getString(R.string.HighContrastLight))) {
            streetBtn.setStrokeColor(unselectedColor);
            satBtn.setStrokeColor(unselectedColor);
            hybridBtn.setStrokeColor(unselectedColor);
            hcSystemBtn.setStrokeColor(unselectedColor);
            hcLightBtn.setStrokeColor(selectedColor);
            hcDarkBtn.setStrokeColor(unselectedColor);
        } else if (currentSelection.equals(getString(R.string.HighContrastDark))) {
            streetBtn.setStrokeColor(unselectedColor);
            satBtn.setStrokeColor(unselectedColor);
            hybridBtn.setStrokeColor(unselectedColor);
            hcSystemBtn.setStrokeColor(unselectedColor);
            hcLightBtn.setStrokeColor(unselectedColor);
            hcDarkBtn.setStrokeColor(selectedColor);
        } else if (currentSelection.equals(getString(R.string.HighContrastSystem))) {
            streetBtn.setStrokeColor(unselectedColor);
            satBtn.setStrokeColor(unselectedColor);
            hybridBtn.setStrokeColor(unselectedColor);
            hcSystemBtn.setStrokeColor(selectedColor);
            hcLightBtn.setStrokeColor(unselectedColor);
            hcDarkBtn.setStrokeColor(unselectedColor);
        }

        // Each listener repaints all six rings first, then commits the new "map_type" and logs an
        // analytics event; the map itself is updated only from onDismiss.
        streetBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                streetBtn.setStrokeColor(selectedColor);
                satBtn.setStrokeColor(unselectedColor);
                hybridBtn.setStrokeColor(unselectedColor);
                hcSystemBtn.setStrokeColor(unselectedColor);
                hcLightBtn.setStrokeColor(unselectedColor);
                hcDarkBtn.setStrokeColor(unselectedColor);

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("map_type", getString(R.string.Map)).commit();
                String event = "Map_Settings_Map_Type_Change";
                // The analytics label is a fixed English name, separate from the localized
                // resource string that is stored.
                String label = "Map";
                AnalyticsHelper.getInstance().logFavoriteEvent(event, label, getContext());
            }
        });

        satBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                streetBtn.setStrokeColor(unselectedColor);
                satBtn.setStrokeColor(selectedColor);
                hybridBtn.setStrokeColor(unselectedColor);
                hcSystemBtn.setStrokeColor(unselectedColor);
                hcLightBtn.setStrokeColor(unselectedColor);
                hcDarkBtn.setStrokeColor(unselectedColor);

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("map_type", getString(R.string.Satellite)).commit();
                String event = "Map_Settings_Map_Type_Change";
                String label = "Satellite";
                AnalyticsHelper.getInstance().logFavoriteEvent(event, label, getContext());
            }
        });

        hybridBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                streetBtn.setStrokeColor(unselectedColor);
                satBtn.setStrokeColor(unselectedColor);
                hybridBtn.setStrokeColor(selectedColor);
                hcSystemBtn.setStrokeColor(unselectedColor);
                hcLightBtn.setStrokeColor(unselectedColor);
                hcDarkBtn.setStrokeColor(unselectedColor);

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("map_type", getString(R.string.settings_map_type_terrain)).commit();
                String event = "Map_Settings_Map_Type_Change";
                // Analytics reports this choice as "Hybrid" while the stored value is the terrain
                // string.
                String label = "Hybrid";
                AnalyticsHelper.getInstance().logFavoriteEvent(event, label, getContext());
            }
        });

        hcLightBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                streetBtn.setStrokeColor(unselectedColor);
                satBtn.setStrokeColor(unselectedColor);
                hybridBtn.setStrokeColor(unselectedColor);
                hcSystemBtn.setStrokeColor(unselectedColor);
                hcLightBtn.setStrokeColor(selectedColor);
                hcDarkBtn.setStrokeColor(unselectedColor);

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("map_type", getString(R.string.HighContrastLight)).commit();
                String event = "Map_Settings_Map_Type_Change";
                String label = "High_Contrast_Light";
                AnalyticsHelper.getInstance().logFavoriteEvent(event, label, getContext());
            }
        });

        hcDarkBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                streetBtn.setStrokeColor(unselectedColor);
                satBtn.setStrokeColor(unselectedColor);
                hybridBtn.setStrokeColor(unselectedColor);
                hcSystemBtn.setStrokeColor(unselectedColor);
                hcLightBtn.setStrokeColor(unselectedColor);
                hcDarkBtn.setStrokeColor(selectedColor);

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("map_type", getString(R.string.HighContrastDark)).commit();
                String event = "Map_Settings_Map_Type_Change";
                String label = "High_Contrast_Dark";
                AnalyticsHelper.getInstance().logFavoriteEvent(event, label, getContext());
            }
        });

        hcSystemBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                streetBtn.setStrokeColor(unselectedColor);
                satBtn.setStrokeColor(unselectedColor);
                hybridBtn.setStrokeColor(unselectedColor);
                hcSystemBtn.setStrokeColor(selectedColor);
                hcLightBtn.setStrokeColor(unselectedColor);
                hcDarkBtn.setStrokeColor(unselectedColor);

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("map_type", getString(R.string.HighContrastSystem)).commit();
                String event = "Map_Settings_Map_Type_Change";
                String label = "High_Contrast_System";
                AnalyticsHelper.getInstance().logFavoriteEvent(event, label, getContext());
            }
        });

        final Switch zoomToggle = (Switch) mapTypeView.findViewById(R.id.zoom_toggle);
        final Switch mapButtonsToggle = (Switch) mapTypeView.findViewById(R.id.map_buttons_toggle);
        final Switch legendToggle = (Switch) mapTypeView.findViewById(R.id.legend_toggle);
        // All three switches share a fixed mid-gray track, rgb(100, 100, 100), rather than a color
        // taken from the theme.
        int trackColor = Color.rgb(100, 100, 100);
        zoomToggle.setTrackTintList(ColorStateList.valueOf(trackColor));
        mapButtonsToggle.setTrackTintList(ColorStateList.valueOf(trackColor));
        legendToggle.setTrackTintList(ColorStateList.valueOf(trackColor));

        boolean isZoomChecked = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("show_zoom_buttons", true);
        // When the key is absent, the default is true, so zoom controls start shown; both branches
        // amount to setChecked(isZoomChecked). The state is set before the listener is attached,
        // so restoring it neither writes preferences nor logs an event.
        if (Boolean.valueOf(isZoomChecked)) {
            zoomToggle.setChecked(true);
        } else {
            zoomToggle.setChecked(false);
        }
        // On every change, the listener stores the preference, sets the parent's mSettings, logs
        // the show or hide event, and then calls toggleZoom() on the parent whatever the new state
        // is.
        zoomToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("show_zoom_buttons", true)
                            .commit();
                    ((UniversalMapFragment) getParentFragment()).mSettings.setZoomButtons(true);
                    String event = "Map_Settings_Zoom_Control_Show";
                    AnalyticsHelper.getInstance().logReviewPromptEvent(event, getContext());
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("show_zoom_buttons", false)
                            .commit();
                    ((UniversalMapFragment) getParentFragment()).mSettings.setZoomButtons(false);
                    String event = "Map_Settings_Zoom_Control_Hide";
                    AnalyticsHelper.getInstance().logReviewPromptEvent(event, getContext());
                }
                ((UniversalMapFragment) getParentFragment()).toggleZoom();
            }
        });

        // Follows the same rule as the zoom switch: a missing key means the map buttons are shown,
        // and the checked state is restored before the listener exists.
        boolean isButtonChecked = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("show_map_buttons", true);
        if (Boolean.valueOf(isButtonChecked)) {
            mapButtonsToggle.setChecked(true);
        } else {
            mapButtonsToggle.setChecked(false);
        }
        // Follows the same sequence as the zoom listener for "show_map_buttons": preference,
        // mSettings.setMapButtons, event, then toggleMapButtons() on the parent.
        mapButtonsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("show_map_buttons", true)
                            .commit();
                    ((UniversalMapFragment) getParentFragment()).mSettings.setMapButtons(true);
                    String event = "Map_Settings_Pinned_Map_Bar_Show";
                    AnalyticsHelper.getInstance().logReviewPromptEvent(event, getContext());
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("show_map_buttons", false)
                            .commit();
                    ((UniversalMapFragment) getParentFragment()).mSettings.setMapButtons(false);
                    String event = "Map_Settings_Pinned_Map_Bar_Hide";
                    AnalyticsHelper.getInstance().logReviewPromptEvent(event, getContext());
                }
                ((UniversalMapFragment) getParentFragment()).toggleMapButtons();
            }
        });

        // The legend also defaults to shown when "show_top_legend" has never been written.
        boolean isLegendChecked = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("show_top_legend", true);
        if (Boolean.valueOf(isLegendChecked)) {
            legendToggle.setChecked(true);
        } else {
            legendToggle.setChecked(false);
        }
        // Follows the same sequence for the legend: preference, mSettings.setLegend, event, then
        // toggleLegend() on the parent.
        legendToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("show_top_legend", true)
                            .commit();
                    ((UniversalMapFragment) getParentFragment()).mSettings.setLegend(true);
                    String event = "Map_Settings_Legend_Show";
                    AnalyticsHelper.getInstance().logReviewPromptEvent(event, getContext());
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("show_top_legend", false)
                            .commit();
                    ((UniversalMapFragment) getParentFragment()).mSettings.setLegend(false);
                    String event = "Map_Settings_Legend_Hide";
                    AnalyticsHelper.getInstance().logReviewPromptEvent(event, getContext());
                }
                ((UniversalMapFragment) getParentFragment()).toggleLegend();
            }
        });

        return mapTypeView;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Lets the superclass finish its own dismissal before the parent is notified.
        super.onDismiss(dialogInterface);

        UniversalMapFragment mapFrag = (UniversalMapFragment) getParentFragment();
        // Runs on every dismissal, even when the style is unchanged, so the parent reapplies
        // whatever "map_type" now holds and then resumes its flow if needed.
        mapFrag.updateMapType();
        mapFrag.resumeFlowIfNeeded();
    }
}
