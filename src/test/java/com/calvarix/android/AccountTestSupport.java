package com.calvarix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calvarix.android.activity.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * What the account and settings tests share: the app started as the launcher starts it, time
 * passing for the screens' delayed work, the fragment a screen shows, and the activities started.
 */
public final class AccountTestSupport {

    private AccountTestSupport() {
    }

    /** Boots the device and starts StartActivity; earlier started activities are forgotten. */
    public static ActivityController<StartActivity> startApp() throws Exception {
        TestHost.bootDevice();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        TestHost.settle();
        forgetStarted();
        return controller;
    }

    /** Runs main-thread work due within millis, then waits for the requests it started. */
    public static void pass(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestHost.settle();
    }

    /** The last added fragment of that type, or null. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) found = type.cast(f);
        }
        return found;
    }

    public static void forgetStarted() {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    /** The next activity started since the last call, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
