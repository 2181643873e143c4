/*
 * Parses the reports array on the background thread into a new list and stores it in a field.
 * onPostExecute then hands that field to the listener on the main thread. Cancelling drops the
 * listener, so a late result reaches nobody.
 */
package com.calvarix.android.request;

import android.content.Context;

import com.derektrauger.library.imaging.ImageManager;
import com.calvarix.android.data.OnsiteReportGet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the onsite (human) reports of a map area (report/getOnsiteReportSet) and hands the list to
 * the listener on the main thread; an entry without a position is skipped.
 */
public class GetOnsiteReportsRequest extends Request {

    public interface IOnGetOnsiteReportsListener {
        void onGetOnsiteReports(List<OnsiteReportGet> reports);

        void onOnsiteReportLoaded(OnsiteReportGet report);
    }

    private ImageManager imageManager;
    private IOnGetOnsiteReportsListener listener;
    /**
     * Replaced as a whole in doInBackground; it starts empty so the field is never null.
     */
    private List<OnsiteReportGet> reports = new ArrayList<OnsiteReportGet>();

    public GetOnsiteReportsRequest(Context context, ImageManager imageManager, IOnGetOnsiteReportsListener listener) {
        super(context);
        this.imageManager = imageManager;
        this.listener = listener;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        JSONObject response = super.doInBackground(params);
        // Built in a local list and assigned once at the end, so the field holds either the old
        // list or the complete new one.
        List<OnsiteReportGet> result = new ArrayList<OnsiteReportGet>();
        JSONArray array = response.optJSONArray("reports");
        // A response without a reports array gives an empty list.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Only object entries with both lat and lon are kept. For example, from
                // [{lat,lon}, {lat}, 5] only the first stays, because optJSONObject gives null for
                // the non-object entry.
                if (item == null || !item.has("lat") || !item.has("lon")) {
                    continue;
                }
                OnsiteReportGet report = new OnsiteReportGet();
                report.setLat(item.optDouble("lat"));
                report.setLon(item.optDouble("lon"));
                // A missing avg or dir defaults to 0, and missing narrative or notes to an empty
                // string.
                report.setAvg(item.optDouble("avg", 0));
                report.setWindDir(item.optInt("dir", 0));
                report.setNarrative(item.optString("narrative", ""));
                report.setNotes(item.optString("notes", ""));
                // A JSON null becomes Java null here, not the text "null" that optString would
                // return.
                report.setTimestampLocal(item.isNull("timestamp_local") ? null : item.optString("timestamp_local"));
                report.setTimezone(item.optString("timezone", null));
                report.setCurrentLocalTime(item.optString("current_time_local", null));
                result.add(report);
            }
        }
        reports = result;
        return response;
    }

    @Override
    public void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onGetOnsiteReports(reports);
        }
    }

    @Override
    protected void onCancelled(JSONObject result) {
        super.onCancelled(result);
        // Clearing the listener here keeps onPostExecute's call from happening after the request
        // was cancelled.
        listener = null;
    }
}
