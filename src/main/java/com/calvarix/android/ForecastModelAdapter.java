/*
 * Shows forecast models in a RecyclerView as two sections: a premium header followed by the
 * premium list, then a free header followed by the regular list. getItemViewType marks the two
 * header positions, onCreateViewHolder inflates a header or model row from that type, and
 * onBindViewHolder maps each position back into the right list. Models that need no upgrade share
 * the caller's click listener. Models that need one open a membership dialog that logs analytics
 * events and can lead to settings or the in-app sign-up screen.
 */
package com.calvarix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braravio.library.data.Models;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.activity.StartActivity;

import java.util.ArrayList;

public class ForecastModelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private ArrayList<Models> regularModels;
    private ArrayList<Models> premiumModels;
    private Context context;
    private View.OnClickListener listener;
    /**
     * These two values are only passed through to the analytics events logged from the upgrade
     * dialog.
     */
    private String forecastInitiator;
    private String forecastMapLocation;

    /**
     * Both lists are stored as given, without copying, so later changes to them change what the
     * adapter reports.
     */
    public ForecastModelAdapter(Context context, ArrayList<Models> regularModels, ArrayList<Models> premiumModels, View.OnClickListener listener, String forecastInitiator, String forecastMapLocation) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
        this.regularModels = regularModels;
        this.premiumModels = premiumModels;
        this.forecastInitiator = forecastInitiator;
        this.forecastMapLocation = forecastMapLocation;
    }

    @Override
    public int getItemCount() {
        // The two extra rows are the section headers, present even when both lists are empty; for
        // example, 3 premium and 4 regular models give 9 rows.
        return this.regularModels.size() + this.premiumModels.size() + 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // The header rows are position 0 and the row right after the last premium model, which is
        // position 4 when there are 3 premium models. Every other position returns -1, meaning a
        // model row.
        if (position == 0 || position == premiumModels.size() + 1) {
            return 2;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -1){
            // Any type other than -1 gets a section header, which matches the two values
            // getItemViewType returns.
            final View view = mInflater.inflate(R.layout.forecast_model_item, null);
            return new ForecastModelRecyclerHolder(view);
        }
        final View view = mInflater.inflate(R.layout.map_mode_section_header, null);
        return new ForecastModelSectionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Premium rows map to list index position - 1, and free rows to position -
        // premiumModels.size() - 2. With 3 premium models, position 1 is premium index 0, position
        // 5 is regular index 0, and position 8 is regular index 3.
        Models model;

        // The first row is the header "Premium Models"
        if (position == 0) {
            ((ForecastModelSectionHolder) holder).sectionTitle.setText(context.getResources().getString(R.string.PremiumModels));

        } else if (position == premiumModels.size() + 1) {
            // The next row after the premium models is the header "Free Models"
            ((ForecastModelSectionHolder) holder).sectionTitle.setText(context.getResources().getString(R.string.FreeModels));

        } else {
            // These rows are forecast models
            if (position < premiumModels.size() + 1) {
                // This is a row containing a premium model
                model = premiumModels.get(position - 1);

                // This decrement is necessary because of the header row above
                holder.itemView.setTag(position - 1);

                // This forecast model is premium, so display the premium icon
                ((ForecastModelRecyclerHolder) holder).premiumIcon.setVisibility(View.VISIBLE);
            } else {
                // This is a row containing a free model
                model = regularModels.get(position - premiumModels.size() - 2);

                // This forecast model is free, so hide the premium icon
                ((ForecastModelRecyclerHolder) holder).premiumIcon.setVisibility(View.INVISIBLE);

                // Offset by the two header rows above
                holder.itemView.setTag(position - 2);
            }

            ((ForecastModelRecyclerHolder) holder).title.setText(model.getModelShortName());
            ((ForecastModelRecyclerHolder) holder).subtitle.setText(model.getModelName());
            // This replaces the index tag set in either branch above, so the View handed to the
            // click listener carries the model ID.
            holder.itemView.setTag(model.getModelID());

            // Rows are recycled, so both branches set a click listener on every bind, replacing
            // whatever a previous model left on the view.
            if (!model.getUpgradeAvailable()) {
                holder.itemView.setOnClickListener(listener);
            } else {
                Models upgradeItem = model;
                // This model requires an upgrade, so notify the user of that
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This event is logged on every tap of a locked model, before the dialog
                        // appears. A second event is logged only if Learn More is pressed.
                        AnalyticsHelper.getInstance().logForecastEvent("Forecast_Requires_Upgrade", upgradeItem.getModelShortName(), upgradeItem.getModelID(), forecastInitiator, forecastMapLocation, context);
                        final Dialog dialog = new Dialog(context);

                        // This must be requested before setContentView below, because Android
                        // refuses feature requests once content is set.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog.setContentView(R.layout.membership_upgrade_dialog);
                        dialog.setCancelable(true);
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }

                        dialog.findViewById(R.id.membership_sign_in_button).setOnClickListener(viewHome -> {
                            dialog.dismiss();
                            // Settings (with sign-in) is opened only from an Activity context; otherwise
                            // the button just closes the dialog.
                            if (context instanceof Activity) {
                                StartActivity.openSettings(context);
                            }
                        });

                        // Wire up Learn More button
                        dialog.findViewById(R.id.membership_learn_more_button).setOnClickListener(viewHome -> {
                            AnalyticsHelper.getInstance().logForecastEvent("Forecast_Requires_Upgrade_To_Membership", upgradeItem.getModelShortName(), upgradeItem.getModelID(), forecastInitiator, forecastMapLocation, context);
                            dialog.dismiss();
                            context.startActivity(new Intent(context, SignUpActivityIAP.class));
                        });

                        dialog.findViewById(R.id.membership_cancel_button).setOnClickListener(viewHome -> {
                            dialog.dismiss();
                        });

                        dialog.show();
                    }
                });
            }
        }
    }



    /**
     * Holder for both section headers; only the title text differs between the two.
     */
    public class ForecastModelSectionHolder extends RecyclerView.ViewHolder {
        public TextView sectionTitle;

        public ForecastModelSectionHolder(@NonNull final View itemView) {
            super(itemView);
            sectionTitle = itemView.findViewById(R.id.section_header_title);
        }
    }

    /**
     * Holder for a model row. For free models, premiumIcon is hidden with INVISIBLE rather than
     * GONE, so it still takes up its space in the row.
     */
    public class ForecastModelRecyclerHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView subtitle;
        public ImageView premiumIcon;

        public ForecastModelRecyclerHolder(final View v) {
            super(v);

            title = v.findViewById(R.id.forecast_title);
            subtitle = v.findViewById(R.id.forecast_subtitle);
            premiumIcon = v.findViewById(R.id.premium_icon);
        }
    }
}
