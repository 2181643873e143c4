package com.calvarix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;

import com.google.android.gms.ads.AdSize;
import com.calvarix.android.request.AdRequest;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small static helpers shared by the screens: connectivity, orientation, unit conversion, ad
 * unit names and a few bitmap and file chores.
 */
public final class Util {
    public static final String MILES_PER_HOUR = "mph";
    public static final String KILOMETERS_PER_HOUR = "kph";
    public static final String KNOTS = "kts";
    public static final String METERS_PER_SECOND = "mps";

    private Util() {
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLandscape(Context context) {
        return context != null
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Converts a wind speed between the unit codes of the wind_speed_unit setting (mph, kph, kts,
     * mps), rounding to the nearest whole number. An unknown unit is taken as mph.
     */
    public static int convertSpeed(String fromUnit, String toUnit, int value) {
        double mps = value * metersPerSecondPer(fromUnit);
        return (int) Math.round(mps / metersPerSecondPer(toUnit));
    }

    private static double metersPerSecondPer(String unit) {
        if (KILOMETERS_PER_HOUR.equalsIgnoreCase(unit)) {
            return 1000.0 / 3600.0;
        } else if (KNOTS.equalsIgnoreCase(unit)) {
            return 1852.0 / 3600.0;
        } else if (METERS_PER_SECOND.equalsIgnoreCase(unit)) {
            return 1.0;
        }
        return 1609.344 / 3600.0;
    }

    /**
     * The label shown after a speed for a unit code, e.g. "kph" gives "km/h".
     */
    public static String prettySpeed(String unit) {
        if (KILOMETERS_PER_HOUR.equalsIgnoreCase(unit)) {
            return "km/h";
        } else if (KNOTS.equalsIgnoreCase(unit)) {
            return "kts";
        } else if (METERS_PER_SECOND.equalsIgnoreCase(unit)) {
            return "m/s";
        }
        return "mph";
    }

    /**
     * Joins the values with commas, e.g. [0, 4, 8] gives "0,4,8"; null or empty gives "".
     */
    public static String createStringList(List<Integer> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return TextUtils.join(",", values);
    }

    /**
     * The ad keyword of the user's primary activity (pref "primary_activity").
     */
    public static String adPa(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return AdRequest.getKeywordByActivity(prefs.getString("primary_activity", null));
    }

    /**
     * The ad unit name for the primary activity: the 320x45 banner when banner is true, the
     * 85x320 skyscraper otherwise.
     */
    public static String bannerAdPa(Context context, boolean banner) {
        return adPa(context) + (banner ? "_320x45" : "_85x320");
    }

    /**
     * A page holding one ad slot of the given size and background colour, named after the ad
     * unit, for a WebView.
     */
    public static String adManagerString(String pa, Integer width, Integer height, String bgColor) {
        return "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>html,body{margin:0;padding:0;background:" + bgColor + ";}</style>"
                + "</head><body>"
                + "<div id=\"ad\" data-ad-unit=\"" + TextUtils.htmlEncode(pa) + "\" style=\"width:" + width
                + "px;height:" + height + "px;margin:0 auto;\"></div>"
                + "</body></html>";
    }

    /**
     * An ad size as wide as the container (its width in pixels turned into dp); 85x320 when sky.
     */
    public static AdSize getAdSizeForContainerView(int containerWidthPx, Context context, boolean sky) {
        if (sky) {
            return new AdSize(85, 320);
        }
        float density = context.getResources().getDisplayMetrics().density;
        int widthDp = (int) (containerWidthPx / density);
        return new AdSize(widthDp > 0 ? widthDp : 320, 45);
    }

    public static int convertDpToPixel(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static BitmapDrawable rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return new BitmapDrawable(CalvaRixApplication.getInstance().getResources(), rotated);
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * The UTC offset ("+02:00", "-05:00") of a report's time zone id now; when the id is unknown,
     * the offset at the end of currentLocalTime ("yyyy-MM-dd HH:mm:ssZ"); "" when neither gives
     * one.
     */
    public static String timeZone(String timezone, String currentLocalTime) {
        int offsetMillis;
        if (timezone != null && TimeZone.getTimeZone(timezone).getID().equals(timezone)) {
            offsetMillis = TimeZone.getTimeZone(timezone).getOffset(System.currentTimeMillis());
        } else if (currentLocalTime != null && currentLocalTime.matches(".*[+-]\\d{4}$")) {
            String tail = currentLocalTime.substring(currentLocalTime.length() - 5);
            int hours = Integer.parseInt(tail.substring(1, 3));
            int mins = Integer.parseInt(tail.substring(3, 5));
            offsetMillis = (tail.charAt(0) == '-' ? -1 : 1) * (hours * 60 + mins) * 60000;
        } else {
            return "";
        }
        int minutes = Math.abs(offsetMillis) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", offsetMillis < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }
}
