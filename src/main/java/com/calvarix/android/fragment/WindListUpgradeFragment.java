/*
 * Shows a bottom sheet listing the spots passed in and sends the user to the sign-up screen with a
 * tier preselected. The list travels from newInstance through the arguments bundle into
 * upgradeSpots in onCreate; onCreateView then builds the adapter over that same list and counts
 * its entries. A spot whose provider is 1 or 1370 is treated as Pro and any other as Plus, in the
 * counts, the row styling and the tier index alike. When the dialog is shown, onCreateDialog sizes
 * the sheet to 90% of the screen height.
 */
package com.calvarix.android.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.data.Spot;

import java.util.ArrayList;
import java.util.List;

public class WindListUpgradeFragment extends BottomSheetDialogFragment {

    /**
     * Filled only in onCreate and never reassigned; the adapter keeps a reference to this same
     * list.
     */
    private List<Spot> upgradeSpots = new ArrayList<>();
    private UpgradeStationsAdapter adapter;

    /**
     * The list is stored under the key "upgradeSpots", so it survives the system re-creating the
     * fragment; onCreate reads it back by the same key.
     */
    public static WindListUpgradeFragment newInstance(ArrayList<Spot> upgradeSpots) {
        WindListUpgradeFragment fragment = new WindListUpgradeFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("upgradeSpots", upgradeSpots);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before onCreateDialog runs, for the sheet to use it.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.UpgradeBottomSheetStyle);
        // With no arguments or no list under the key, upgradeSpots stays empty, so the sheet shows
        // no rows and zero in every count.
        if (getArguments() != null) {
            ArrayList<Spot> args = getArguments().getParcelableArrayList("upgradeSpots");
            if (args != null) {
                upgradeSpots.addAll(args);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade_stations, container, false);
        
        // Analytics
        AnalyticsHelper.getInstance().logScreenView("Upgrade_List", getContext());
        // Both events are logged each time the view is created, not just once per fragment.
        AnalyticsHelper.getInstance().logScreenEvent("Upgrade_List", "Upgrade_List", null, null, getContext());

        RecyclerView recyclerView = view.findViewById(R.id.upgrade_stations_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        
        adapter = new UpgradeStationsAdapter(upgradeSpots, getContext());
        recyclerView.setAdapter(adapter);

        // Calculate counts
        int plusCount = 0;
        int proCount = 0;
        // With providers 1, 1370 and 5, proCount ends at 2 and plusCount at 1, and the title reads
        // "3 Plus & Pro Stations".
        for (Spot spot : upgradeSpots) {
            if (spot.getProvider() == 1 || spot.getProvider() == 1370) {
                proCount++;
            } else {
                plusCount++;
            }
        }

        TextView title = view.findViewById(R.id.upgrade_stations_count);
        title.setText(upgradeSpots.size() + " Plus & Pro Stations");

        TextView plusCountText = view.findViewById(R.id.plus_stations_count);
        plusCountText.setText(plusCount + " Plus Stations");

        TextView proCountText = view.findViewById(R.id.pro_stations_count);
        proCountText.setText(proCount + " Pro Stations");

        // A single Pro spot is enough to choose tier index 2; a list of only Plus spots, or an
        // empty one, gives index 1.
        final boolean hasPro = proCount > 0;
        view.findViewById(R.id.btn_upgrade_now).setOnClickListener(v -> {
            AnalyticsHelper.getInstance().logUpgradeEvent("Upgrade_Clicked", "Wind List Preview Stations", getContext());
            Intent intent = new Intent(getActivity(), SignUpActivityIAP.class);
            intent.putExtra("preselected_tier_index", hasPro ? 2 : 1);
            startActivity(intent);
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet container is looked up when the dialog is shown, and the resizing is skipped
        // if it isn't found.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                // With a screen 2000 pixels tall, the peek height and the sheet height both become
                // 1800.
                int targetHeight = (int) (screenHeight * 0.9);
                behavior.setPeekHeight(targetHeight);
                // The sheet opens fully expanded, and skipCollapsed makes a downward drag dismiss
                // it without stopping at the peek height.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                
                ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
                params.height = targetHeight;
            }
        });
        return dialog;
    }

    /**
     * Static, so it holds no fragment reference; resources come from the context passed in, which
     * is the fragment's context at creation time.
     */
    private static class UpgradeStationsAdapter extends RecyclerView.Adapter<UpgradeStationsAdapter.ViewHolder> {

        private final List<Spot> spots;
        private Context mContext;

        UpgradeStationsAdapter(List<Spot> spots, Context mContext) {
            this.spots = spots;
            this.mContext = mContext;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.upgrade_station_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Spot spot = spots.get(position);
            int arrowIconRes = R.drawable.green_arrow;
            // The same provider test as the counts in onCreateView, so the badges always agree
            // with the Pro and Plus totals.
            if(spot.getProvider() == 1 || spot.getProvider() == 1370) { // Pro provider
                holder.arrowIcon.setBackgroundColor(mContext.getResources().getColor(R.color.pro_station));
                holder.stationSubtitle.setText("Pro/Gold Members");
                holder.tierBadge.setText("Pro");
                holder.tierBadge.setBackgroundColor(mContext.getResources().getColor(R.color.pro_station));
                arrowIconRes = R.drawable.yellow_arrow;
            } else {
                holder.arrowIcon.setBackgroundColor(mContext.getResources().getColor(R.color.plus_station));
                holder.stationSubtitle.setText("Plus/Pro/Gold Members");
                holder.tierBadge.setText("Plus");
                holder.tierBadge.setBackgroundColor(mContext.getResources().getColor(R.color.plus_station));
            }

            // The arrow chosen above is decoded and then turned by the spot's wind direction in
            // degrees through Util.rotateBitmap.
            BitmapDrawable iconToUse = Util.rotateBitmap(BitmapFactory.decodeResource(mContext.getResources(), arrowIconRes), spot.getWindDirectionDeg());
            holder.arrowIcon.setImageDrawable(iconToUse);

            holder.stationName.setText(spot.getName());
            double distance = spot.getDistance();
            // The distance is rounded to a whole number with a fixed "mi" suffix, so 12.6 shows as
            // "13mi".
            String distStr = String.format("%.0fmi", distance);
            holder.stationDistance.setText(distStr);

            holder.itemView.setOnClickListener(v -> {
                // The spot is identified in analytics as name, then "-", then spot id.
                AnalyticsHelper.getInstance().logSpotEvent("Wind_List_Preview_Stations_Spot_Clicked", spot.getName()+"-"+spot.getSpotId(), v.getContext());
                Intent intent = new Intent(v.getContext(), SignUpActivityIAP.class);
                // A tapped row preselects tier 2 for a Pro spot and tier 1 for a Plus spot,
                // whatever the rest of the list holds.
                intent.putExtra("preselected_tier_index", (spot.getProvider() == 1 || spot.getProvider() == 1370) ? 2 : 1);
                v.getContext().startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return spots.size();
        }

        /**
         * Looks up the row's child views once per holder, so binding only sets their contents.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView stationName;
            TextView stationSubtitle;
            TextView tierBadge;
            TextView stationDistance;
            ImageView arrowIcon;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                stationName = itemView.findViewById(R.id.station_name);
                stationSubtitle = itemView.findViewById(R.id.station_subtitle);
                tierBadge = itemView.findViewById(R.id.station_tier_badge);
                stationDistance = itemView.findViewById(R.id.station_distance);
                arrowIcon = itemView.findViewById(R.id.station_icon);
            }
        }
    }
}
