package com.calvarix.android;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;

/**
 * Builds the views of the spot widget from the spot data stored on the device (the spot set
 * requests store every spot they load).
 */
public class WidgetBuilder {
    private final Context context;

    public WidgetBuilder(Context context) {
        this.context = context;
    }

    /**
     * Returns the widget's views for the given spot; spot id 0 means no spot was chosen, and the
     * widget then just opens the app. Returns null while the spot's data is not on the device
     * yet, so the widget keeps what it shows.
     */
    public RemoteViews buildWidget(int appWidgetId, int spotId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_spot);

        if (spotId == 0) {
            views.setTextViewText(R.id.widget_spot_name, context.getString(R.string.widget_no_spot));
            views.setTextViewText(R.id.widget_wind_speed, "");
            views.setTextViewText(R.id.widget_wind_direction, "");
            views.setTextViewText(R.id.widget_age, "");
            Intent intent = new Intent(context, StartActivity.class);
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, appWidgetId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return views;
        }

        Spot spot = loadSpot(spotId);
        if (spot == null) {
            return null;
        }

        String unit = PreferenceManager.getDefaultSharedPreferences(context).getString("wind_speed_unit", "mph");
        views.setTextViewText(R.id.widget_spot_name, spot.getName());
        views.setTextViewText(R.id.widget_wind_speed, context.getString(R.string.widget_wind_speed,
                Math.round(spot.getWindSpeedAvg()), Math.round(spot.getWindSpeedGust()), Util.prettySpeed(unit)));
        views.setTextViewText(R.id.widget_wind_direction,
                spot.getWindDirectionTxt() != null ? spot.getWindDirectionTxt() : "");
        views.setTextViewText(R.id.widget_age, spot.getTimestamp() != null ? spot.getAge(context) : "");

        Intent intent = new Intent(context, SpotDetailActivity.class);
        intent.putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, spotId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, appWidgetId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    private Spot loadSpot(int spotId) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(Spot.CONTENT_URI, spotId),
                null, null, null, null);
        if (c == null) return null;
        try {
            if (!c.moveToFirst()) return null;
            Spot spot = new Spot();
            spot.populateFromCursor(c);
            return spot;
        } finally {
            c.close();
        }
    }
}
