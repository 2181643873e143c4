package com.calvarix.android.radar;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.fragment.UniversalMapFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time strings, working folders and frame URLs shared by the radar and satellite layers.
 */
public class Utils {

    /**
     * Radar frames are made every 5 minutes; satellite frames every 15 minutes.
     */
    private static final int RADAR_STEP_MINUTES = 5;
    private static final int SATELLITE_STEP_MINUTES = 15;
    /**
     * Number of satellite frames in one animation; the map loads the same number of files.
     */
    private static final int SATELLITE_FRAMES = 12;

    /**
     * The form the radar server names its frames in, the same as the radar dates service sends.
     */
    public static String getFormattedRadarTimeString(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /**
     * The frame time as shown to the user, in the device's time zone, e.g. "Tue 3:45 PM".
     */
    public static String getVisibleFormattedRadarTimeString(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat("EEE h:mm a", Locale.getDefault());
        return formatter.format(date);
    }

    /**
     * The newest radar frame time that can exist now: the current time rounded down to the radar
     * step, e.g. 15:47:30 gives 15:45:00.
     */
    public static Date getCurrentRadarTimeValue() {
        return floorToMinutes(new Date(), RADAR_STEP_MINUTES);
    }

    /**
     * Builds one URL per satellite frame for the visible area, oldest first, and records the frame
     * times in UniversalMapFragment.dateValues and their labels in dateStrings, so the slider and
     * the date label follow the frames by index.
     */
    public static String[] getSatelliteUrlArray(double lat, double lon, double zoom, int height, int width) {
        String baseUrl = CalvaRixApplication.getInstance().getString(R.string.satellite_frames_url);
        Date newest = new Date(floorToMinutes(new Date(), SATELLITE_STEP_MINUTES).getTime()
                - SATELLITE_STEP_MINUTES * 60 * 1000L);

        ArrayList<Date> dates = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        String[] urls = new String[SATELLITE_FRAMES];
        for (int i = 0; i < SATELLITE_FRAMES; i++) {
            Date frameDate = new Date(newest.getTime() - (SATELLITE_FRAMES - 1 - i) * SATELLITE_STEP_MINUTES * 60 * 1000L);
            dates.add(frameDate);
            labels.add(getVisibleFormattedRadarTimeString(frameDate));
            urls[i] = String.format(Locale.US, "%s?centerLat=%.5f&centerLon=%.5f&zoom=%d&width=%d&height=%d&date=%s",
                    baseUrl, lat, lon, (int) Math.round(zoom), width, height, getFormattedRadarTimeString(frameDate));
        }
        UniversalMapFragment.dateValues = dates;
        UniversalMapFragment.dateStrings = labels;
        return urls;
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file is ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        Util.deleteRecursive(fileOrDirectory);
    }

    /**
     * Creates the folder "Wind Alert/<subDirectory>" in the app's external files folder, with any
     * missing parents.
     */
    public static void createWorkingDirectory(String subDirectory) {
        File directory = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "Wind Alert/" + subDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    private static Date floorToMinutes(Date date, int stepMinutes) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / stepMinutes * stepMinutes);
        return calendar.getTime();
    }
}
