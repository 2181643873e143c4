package com.calvarix.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import server.StandInServer;

/**
 * What a phone gives the app before it starts: the stand-in server on loopback, location
 * permission and a fix on the stand-in's coast, and the libraries' start-up provider.
 */
public final class TestHost {

    public static final double LAT = 36.95;
    public static final double LON = -122.05;

    /** Classes whose frames show background work: the app's, its stand-ins', AsyncTask's, OkHttp's calls, image loads. */
    private static final Pattern WORK = Pattern.compile("com\\.calvarix\\.|com\\.braravio\\.|com\\.derektrauger\\."
            + "|com\\.google\\.android\\.gms\\.maps\\.|android\\.os\\.AsyncTask|okhttp3\\.RealCall"
            + "|com\\.nostra13\\.universalimageloader\\.core\\.(LoadAndDisplayImageTask|ProcessAndDisplayImageTask|ImageLoaderEngine)");

    private TestHost() {
    }

    public static Application bootDevice() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        return app;
    }

    /**
     * Runs the main looper until the app's background work (requests, images, map tiles) has come
     * back: no other thread runs it, checked three times in a row. A minute at most, so that a
     * stuck test still ends.
     */
    public static void settle() throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        for (int quiet = 0; quiet < 3 && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = working() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether another thread is in the app's code or in the libraries that its requests and images run through. */
    public static boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (WORK.matcher(frame.getClassName()).lookingAt()) {
                    return true;
                }
            }
        }
        return false;
    }
}
