/*
 * Groups static one-line wrappers, each passing its arguments straight to one platform method on
 * the given object and returning its result. The class keeps no state, so the calls are
 * independent and can be made in any order.
 */
package com.calvarix.android.data;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RenderEffect;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.activity.StartActivity;

public final class SpotApiHelper {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    /**
     * notExportedCode is passed as the flags argument. The platform returns the latest matching
     * sticky intent, or null.
     */
    public static Intent registerReceiver(StartActivity startActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int notExportedCode) {
        return startActivity.registerReceiver(broadcastReceiver, intentFilter, notExportedCode);
    }

    /**
     * The platform returns null when the class is not a supported system service.
     */
    public static Object getSystemService(CalvaRixApplication context, Class serviceClass) {
        return context.getSystemService(serviceClass);
    }

    public static void setRenderEffect(BottomNavigationView viewToRenderEffectOn, RenderEffect renderEffect) {
        viewToRenderEffectOn.setRenderEffect(renderEffect);
    }

    /**
     * The result comes back to the activity's onRequestPermissionsResult with the same
     * requestCode.
     */
    public static void requestPermissions(AlertSetupActivity alertSetupActivity, String[] permissions, int requestCode) {
        alertSetupActivity.requestPermissions(permissions, requestCode);
    }
}
