/*
 * Turns the alerts JSON returned by the base Request into a list of data.Alert objects, publishes
 * it on the static AllAlertsFragment.alertsList and then signals the handler with message 1.
 * Parsing runs inside doInBackground after super.doInBackground has made the call, and the handler
 * message is the only notice that the list changed.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calvarix.android.data.Alert;
import com.calvarix.android.fragment.AllAlertsFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertRequest extends Request {

    private Handler mHandler;

    public AlertRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {

        // Built fresh on each call, so the published list replaces the previous one instead of
        // adding to it.
        ArrayList<Alert> alertList = new ArrayList<Alert>();

        // A JSONException at any step ends the loop; alerts parsed before it stay in the list and
        // are still published.
        try {

            JSONObject postAlertResponse = super.doInBackground(params);
            JSONArray alerts = postAlertResponse.getJSONArray("alerts");

            //Log Results
            Log.d("CalvaRix", alerts.toString(4));

            for (int i=0; i<alerts.length(); i++) {
                JSONObject alertJson = alerts.getJSONObject(i);

                Alert alert = new Alert();
                alert.setAlertId(alertJson.getInt("id"));
                alert.setActive(alertJson.getBoolean("active"));

                ArrayList<Integer> daysArr = new ArrayList<Integer>();
                JSONArray daysJsonArr = alertJson.getJSONArray("days");
                for(int j=0;j<daysJsonArr.length();j++)
                    daysArr.add(daysJsonArr.getInt(j));
                alert.setDays(daysArr);

                ArrayList<Integer> directionsArr = new ArrayList<Integer>();
                JSONArray directionsJsonArr = alertJson.getJSONArray("directions");
                for(int j=0;j<directionsJsonArr.length();j++)
                    directionsArr.add(directionsJsonArr.getInt(j));

                alert.setDirections(directionsArr);

                alert.setEnabled(alertJson.getBoolean("enabled"));
                // Times arrive as "HH:MM" strings split on the colon; for example end_time "18:30"
                // gives setToTime(18, 30), and start_time feeds setFromTime the same way.
                alert.setToTime(
                        Integer.valueOf(alertJson.getString("end_time").split(":")[0].toString()),
                        Integer.valueOf(alertJson.getString("end_time").split(":")[1].toString()));
                alert.setFromTime(
                        Integer.valueOf(alertJson.getString("start_time").split(":")[0].toString()),
                        Integer.valueOf(alertJson.getString("start_time").split(":")[1].toString()));
                // A missing frequency key defaults to 60; for the trigger, only "Average" in any
                // letter case gives 1, and every other value, unknown ones included, gives 2.
                alert.setFrequency(alertJson.optInt("frequency", 60));
                // 1 = average trigger, 2 = peak trigger
                if(alertJson.getString("trigger").equalsIgnoreCase("Average"))
                    alert.setTrigger(1);
                else
                    alert.setTrigger(2);
                // The threshold string is parsed as a double and cut toward zero, so "25.7"
                // becomes 25 mph; a missing or non-numeric max falls back to 9999 mph.
                try{
                    alert.setWindMax((int)Double.valueOf(alertJson.getString("max_threshold")).doubleValue(),"mph");
                } catch (Exception e){
                    alert.setWindMax(9999, "mph");
                }
                // A missing or unparsable min threshold falls back to 0 mph.
                try {
                    alert.setWindMin((int)Double.valueOf(alertJson.getString("min_threshold")).doubleValue(),"mph");
                } catch (Exception e){
                    alert.setWindMin(0, "mph");
                }
                alert.setSpotId(alertJson.getInt("spot_id"));
                alert.setAlertName(alertJson.getString("spot_name"));
                // model_ids is optional and defaults to an empty string; is_extended_fx defaults
                // to false, which selects "Short Range".
                alert.setModels(alertJson.optString("model_ids", ""));
                alert.setModelRange(alertJson.optBoolean("is_extended_fx", false) ?
                        "Extended" : "Short Range");
                ArrayList<Integer> deviceIds = new ArrayList<Integer>();
                JSONArray deviceIdsArray = alertJson.getJSONArray("alert_devices");
                // Each device id is handed to setAlertDeviceId in array order, one call per id.
                for (int j=0; j<deviceIdsArray.length(); j++)
                    alert.setAlertDeviceId(deviceIdsArray.getInt(j));

                alertList.add(alert);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Static field shared with the fragment; it is assigned before the handler message so the
        // receiver reads the new list.
        AllAlertsFragment.alertsList = alertList;

        mHandler.sendEmptyMessage(1);

        // Callers get null; results reach them only through alertsList and the handler.
        return null;
    }
}
