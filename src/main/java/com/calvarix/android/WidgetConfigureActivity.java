package com.calvarix.android;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.calvarix.android.activity.StartActivity;

/**
 * The widget's configuration activity, which the launcher starts for a new widget: the member
 * picks a profile, then one of its spots, which the widget shows from then on. Leaving without a
 * spot answers RESULT_CANCELED.
 */
public class WidgetConfigureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        final int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        ProfileDialogWidget profiles = new ProfileDialogWidget();
        profiles.setListener(new ProfileDialogWidget.WidgetProfileDialogListener() {
            @Override
            public void onProfileChanged(int profileId, String profileName) {
                SpotDialogWidget spots = new SpotDialogWidget();
                spots.setListener(new SpotDialogWidget.WidgetSpotDialogListener() {
                    @Override
                    public void onProfileChanged(int spotId, String spotName) {
                        getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES, MODE_PRIVATE).edit()
                                .putInt(CalvaRixWidgetProvider.WIDGET_KEY_PREFIX + widgetId, spotId).commit();
                        sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null,
                                WidgetConfigureActivity.this, CalvaRixWidgetProvider.class)
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
                        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
                        finish();
                    }

                    @Override
                    public void onSignIn() {
                        StartActivity.openSettings(WidgetConfigureActivity.this);
                        finish();
                    }
                });
                spots.show(WidgetConfigureActivity.this, profileId);
            }

            @Override
            public void onSignIn() {
                StartActivity.openSettings(WidgetConfigureActivity.this);
                finish();
            }
        }, widgetId);
        profiles.show(this);
    }
}
