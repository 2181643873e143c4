/*
 * Shows a half-expanded bottom sheet that lists map modes and switches the parent map to the mode
 * the user taps. onCreateView builds the fixed item list. It reads the comma-separated
 * "sstArrayList" preference to decide whether the user's member level unlocks the restricted
 * modes, then hands the list, that flag and the shared click listener to MapTypeAdapter. The
 * listener looks up the tapped row through its view tag and then opens customization, calls
 * setMode on the parent, or shows a membership upgrade dialog, logging analytics along the way.
 * The parent fragment is cast to UniversalMapFragment throughout, so this sheet only works as a
 * child of one, and that parent's setUpMapButtons and resumeFlowIfNeeded run when the sheet goes
 * away.
 */
package com.calvarix.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.MapTypeAdapter;
import com.calvarix.android.MapTypeItem;
import com.calvarix.android.R;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.request.RequestManager;

import java.util.ArrayList;

public class MapModeBottomSheetFragment extends BottomSheetDialogFragment {
    RecyclerView mListView;
    MapTypeAdapter mapTypeAdapter;
    ArrayList<MapTypeItem> mItems;
    /**
     * Boxed flag set in onCreateView, true only when the user's member level is one of the stored
     * sstArrayList entries; the click listener unboxes it to lock item ids 4, 7 and 10.
     */
    Boolean sstAllowed;

    /**
     * One listener shared by every row through the adapter; rows with a null tag are ignored, and
     * any other tag must be an Integer index into mItems.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                int position = (Integer) v.getTag();
                MapTypeItem item = mItems.get(position);
                // Id 20 is the Customize Map row added last by initItems; the sheet is dismissed
                // before the parent is asked to show its customization options.
                if (item.getItemId() == 20) {
                    //Customize Map
                    AnalyticsHelper.getInstance().logReviewPromptEvent("Show_Map_Customization",getContext());
                    dismiss();
                    ((UniversalMapFragment) getParentFragment()).showCustomizeOptions();
                } else if (item.getItemId() == 3) {

                    // Favorite spots (id 3) depend on being signed in rather than on member level;
                    // a signed-out user gets the upgrade dialog and the map mode is left
                    // unchanged.
                    if (getContext() != null && !RequestManager.getInstance(getContext()).isSignedIn()) {
                        AnalyticsHelper.getInstance().logMapEvent("Regional_Product_Requires_Upgrade",analyticsValueForItemId(item.getItemId()),getContext());
                        showMembershipRequiredDialog(analyticsValueForItemId(item.getItemId()));
                    } else if (getContext() != null) {
                        ((UniversalMapFragment) getParentFragment()).setMode(item.getItemId());
                        AnalyticsHelper.getInstance().logMapEvent("Regional_Product_Change",analyticsValueForItemId(item.getItemId()),getContext());
                        dismiss();
                    }
                } else if (!sstAllowed && (item.getItemId()==4 || item.getItemId() == 7 || item.getItemId() == 10)) {
                    if (getContext() != null) {
                        AnalyticsHelper.getInstance().logMapEvent("Regional_Product_Requires_Upgrade",analyticsValueForItemId(item.getItemId()),getContext());
                        showMembershipRequiredDialog(analyticsValueForItemId(item.getItemId()));
                    } else {
                        ((UniversalMapFragment) getParentFragment()).setMode(item.getItemId());
                        AnalyticsHelper.getInstance().logMapEvent("Regional_Product_Change",analyticsValueForItemId(item.getItemId()),getContext());

                        dismiss();
                    }
                } else {
                    ((UniversalMapFragment) getParentFragment()).setMode(item.getItemId());
                    AnalyticsHelper.getInstance().logMapEvent("Regional_Product_Change",analyticsValueForItemId(item.getItemId()),getContext());
                    dismiss();
                }
            }
        }
    };

    /**
     * Turns an item id into the label sent with map events; an id with no case, such as 1 or 11,
     * falls through to the empty string.
     */
    private String analyticsValueForItemId(int itemId) {
        switch (itemId) {
            case 0:
                return "Wind_Observations";
            case 2:
                return "Wind_Forecast";
            case 3:
                return "Favorite_Spots";
            case 4:
                return "Wind_Nowcast";
            case 5:
                return "Radar_Precipitation";
            case 6:
                return "Satellite_Clouds";
            case 7:
                return "Sea_Surface_Temperatures";
            case 8:
                return "Forecast_Temperature";
            case 9:
                return "Forecast_Pressure";
            case 10:
                return "Nautical_Wind";
            case 12:
                return "Flow";
            case 13:
                return "Live_Wind";
            case 14:
                return "Advisories";
            case 20:
                return "Custom";
        }
        return "";
    }

    /**
     * Builds a title-less dialog with a transparent window from membership_upgrade_dialog,
     * offering sign-in, learn more or cancel; it returns without showing anything when the
     * fragment has no context.
     */
    private void showMembershipRequiredDialog(final String analyticsLabel) {
        if (getContext() == null) return;

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.membership_upgrade_dialog);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Sign-in closes both the dialog and this sheet, then casts the host activity to
        // StartActivity to show SettingsFragment.
        dialog.findViewById(R.id.membership_sign_in_button).setOnClickListener(view -> {
            dialog.dismiss();
            dismiss();
            if (getActivity() != null) {
                ((StartActivity)getActivity()).replaceFragment(new SettingsFragment());
            }
        });

        dialog.findViewById(R.id.membership_learn_more_button).setOnClickListener(view -> {

            // Only this button logs the upgrade event, tagged with the label of the locked mode
            // that opened the dialog, before opening the in-app purchase sign-up screen.
            AnalyticsHelper.getInstance().logMapEvent("Regional_Product_Upgrade_To_Membership", analyticsLabel,getContext());

            dialog.dismiss();
            dismiss();
            if (getActivity() != null) {
                startActivity(new Intent(getActivity(), SignUpActivityIAP.class));
            }
        });

        dialog.findViewById(R.id.membership_cancel_button).setOnClickListener(view -> {
            // Cancel closes only the dialog, so the map mode sheet stays open for another choice.
            dialog.dismiss();
        });

        dialog.show();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Each time the dialog is shown, its bottom sheet behavior is moved to the half-expanded
        // state.
        dialog.setOnShowListener(d -> {
            BottomSheetBehavior bottomSheetBehavior = dialog.getBehavior();
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        });
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((View) (view.getParent())).setBackgroundTintMode(PorterDuff.Mode.CLEAR);
        int greyColor = 0x000000; // Transparent
        ((View) (view.getParent())).setBackgroundTintList(ColorStateList.valueOf(greyColor));
        ((View) (view.getParent())).setBackgroundColor(0x000000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null root, so layout attributes on the root of map_mode_view are not
        // applied against the container.
        View convertView = inflater.inflate(R.layout.map_mode_view, null);

        mListView = (RecyclerView) convertView.findViewById(R.id.map_type_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mListView.setLayoutManager(layoutManager);

        // The list is filled before the adapter is created, because the adapter receives this same
        // list.
        mItems = new ArrayList<>();
        initItems();

        //Adding SST restriction
        sstAllowed = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference holds member levels separated by commas; a missing, empty or blank value
        // leaves the list empty, so no level unlocks the restricted modes.
        String sstAllowedString = sharedPreferences.getString("sstArrayList", "");


        ArrayList<String> sstArrayList = new ArrayList<String>();
        // Entries are not trimmed: "A,B" gives ["A", "B"], but "A, B" gives ["A", " B"], and a
        // user at level "B" would then not match.
        String filtersArray[] = sstAllowedString.split(",");
        sstArrayList.clear();
        if (sstAllowedString.trim().length() > 0){
            for (int filter = 0; filter < filtersArray.length; filter++) {
                sstArrayList.add(filtersArray[filter]);
            }

        }

        // List.contains compares each stored entry with equals, so the member level must match one
        // entry exactly.
        if (!sstArrayList.contains(RequestManager.getInstance(getActivity()).getUser().getMemberLevel())) {
            sstAllowed = false;
        } else {
            sstAllowed = true;
        }

        // The adapter receives the same sstAllowed flag along with the listener it attaches to
        // rows.
        mapTypeAdapter = new MapTypeAdapter(getContext(), R.layout.map_mode_item_view, mItems, clickListener,sstAllowed);
        mListView.setAdapter(mapTypeAdapter);

        ImageView close = convertView.findViewById(R.id.close_x);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return convertView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling a dialog also dismisses it, so after a cancel these two parent calls run
        // again from onDismiss.
        super.onCancel(dialog);
        UniversalMapFragment fragment = (UniversalMapFragment) getParentFragment();
        fragment.setUpMapButtons();
        fragment.resumeFlowIfNeeded();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every way the sheet closes, including the dismiss calls in the click listener,
        // so the parent refreshes its buttons after any mode change.
        super.onDismiss(dialog);
        UniversalMapFragment fragment = (UniversalMapFragment) getParentFragment();
        fragment.setUpMapButtons();
        fragment.resumeFlowIfNeeded();
    }

    /**
     * Builds the menu in display order; the click listener gets a list position and reads the id
     * from mItems, so the order here only sets what is shown. It needs an attached context for
     * getString and getContext.
     */
    public void initItems() {

        MapTypeItem item;

        //Flow Mode
        item = new MapTypeItem();
        item.setGraphic(R.drawable.flow_map_graphic);
        item.setIcon(R.drawable.flow_map_icon);
        item.setTitle(getString(R.string.FlowMap));
        item.setItemId(12);
        mItems.add(item);

        //Forecast Wind
        item = new MapTypeItem();
        item.setGraphic(R.drawable.forecast_map_wind);
        item.setIcon(R.drawable.wind_forecast_icon);
        item.setTitle(getString(R.string.WindForecast));
        item.setItemId(2);
        mItems.add(item);


        //Forecast Temperature
        item = new MapTypeItem();
        item.setGraphic(R.drawable.forecast_map_temperature);
        item.setIcon(R.drawable.temp_forecast_icon);
        item.setTitle(getString(R.string.TemperatureForecast));
        item.setItemId(8);
        mItems.add(item);

        //Forecast Pressure
        item = new MapTypeItem();
        item.setGraphic(R.drawable.forecast_map_pressure);
        item.setIcon(R.drawable.pressure_forecast_icon);
        item.setTitle(getString(R.string.PressureForecast));
        item.setItemId(9);
        mItems.add(item);

        //Wind Map
        item = new MapTypeItem();
        item.setGraphic(R.drawable.wind_map);
        item.setIcon(R.drawable.wind_map_icon);
        item.setTitle(getString(R.string.WindMap));
        item.setItemId(0);
        mItems.add(item);

        //Live Wind
        item = new MapTypeItem();
        item.setGraphic(R.drawable.live_wind_graphic);
        item.setIcon(R.drawable.live_wind_icon);
        item.setTitle(getString(R.string.LiveWind));
        item.setItemId(13);
        mItems.add(item);

        //Nowcast Map
        item = new MapTypeItem();
        item.setGraphic(R.drawable.nowcast_map);
        item.setIcon(R.drawable.nowcast_icon);
        item.setTitle(getString(R.string.NowcastMap));
        item.setItemId(4);
        mItems.add(item);

        //Radar Map
        item = new MapTypeItem();
        item.setGraphic(R.drawable.radar_map);
        item.setIcon(R.drawable.radar_map_icon);
        item.setTitle(getString(R.string.Radar));
        item.setItemId(5);
        mItems.add(item);

        //Satellite
        item = new MapTypeItem();
        item.setGraphic(R.drawable.satellite_map);
        item.setIcon(R.drawable.satellite_map_icon);
        item.setTitle(getString(R.string.SatelliteMap));
        item.setItemId(6);
        mItems.add(item);

        //Sea Surface Temperatures
        item = new MapTypeItem();
        item.setGraphic(R.drawable.sst_map);
        item.setIcon(R.drawable.sst_map_icon);
        item.setTitle(getString(R.string.SeaSurfaceTemperatures));
        item.setItemId(7);
        mItems.add(item);

        //Favorite Stations
        item = new MapTypeItem();
        // Favorite Stations reuses the wind map graphic with its own icon.
        item.setGraphic(R.drawable.wind_map);
        item.setIcon(R.drawable.favorites_map_icon);
        item.setTitle(getString(R.string.FavoriteStations));
        item.setItemId(3);
        mItems.add(item);

        //Nautical Mode
        item = new MapTypeItem();
        item.setGraphic(R.drawable.nautical_charts_map);
        item.setIcon(R.drawable.nautical_charts_icon);
        item.setTitle(getString(R.string.NauticalCharts));
        item.setItemId(10);
        mItems.add(item);

        //NWS Advisories
        item = new MapTypeItem();
        item.setGraphic(R.drawable.nws_map);
        item.setIcon(R.drawable.warning_triangle);
        item.setTitle(getString(R.string.Advisories));
        item.setItemId(14);
        mItems.add(item);

        //Customize Map
        item = new MapTypeItem();
        // Customize Map has no graphic or icon, only a title and id 20.
        item.setTitle(getContext().getResources().getString(R.string.CustomizeMap));
        item.setItemId(20);
        mItems.add(item);


    }

}
