package com.calvarix.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calvarix.android.data.Spot;

import java.util.Collections;
import java.util.Locale;

/**
 * Shows one spot in a row of the spot list layout: name, wind, direction and the age of the
 * reading. The map fills its spot preview with fillView.
 */
public class SpotAdapter extends ArrayAdapter<Spot> {

    /**
     * Missing average wind speed, as stored by SpotSetRequest.
     */
    private static final double NO_WIND = 999.99;

    private final int layoutRes;
    private final Spot spot;

    public SpotAdapter(Context context, int layoutRes, Spot spot) {
        super(context, layoutRes, Collections.singletonList(spot));
        this.layoutRes = layoutRes;
        this.spot = spot;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        fillView(view);
        return view;
    }

    /**
     * Writes the spot into the row's views; view may be the row or a layout holding it.
     */
    public void fillView(View view) {
        Context context = getContext();
        ((TextView) view.findViewById(R.id.spot_name)).setText(spot.getName());
        ((TextView) view.findViewById(R.id.spot_wind)).setText(windText(context));
        ((TextView) view.findViewById(R.id.spot_direction)).setText(spot.getWindDirectionTxt() != null ? spot.getWindDirectionTxt() : "");
        ((TextView) view.findViewById(R.id.spot_age)).setText(spot.getTimestamp() != null ? spot.getAge(context) : "");
    }

    private String windText(Context context) {
        // Locked stations show no readings until the member upgrades.
        if (spot.isUpgradeAvailable()) {
            return context.getString(R.string.UpgradeToView);
        }
        double avg = spot.getWindSpeedAvg();
        if (avg == NO_WIND || Double.isNaN(avg)) {
            return context.getString(R.string.NoWindData);
        }
        String unit = Util.prettySpeed(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("wind_speed_unit", "mph"));
        double gust = spot.getWindSpeedGust();
        if (Double.isNaN(gust) || gust <= avg) {
            return String.format(Locale.US, "%.0f %s", avg, unit);
        }
        return String.format(Locale.US, "%.0f - %.0f %s", avg, gust, unit);
    }
}
