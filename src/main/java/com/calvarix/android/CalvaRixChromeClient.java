/*
 * Lets web pages in a WebView talk to the app through JavaScript alert() calls: onJsAlert splits
 * the alert text on commas, uses the first token as a command and the rest as arguments, and runs
 * native actions such as opening spot details, saving model and tooltip choices to preferences,
 * launching store, login or sign-up screens, and broadcasting a storm id. Commands it handles
 * cancel the JsResult and return true, so the WebView shows no dialog and the script continues;
 * unknown commands fall back to the default alert. The Activity given to the constructor starts
 * screens for result and supplies the Application for the alerts view model.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.preferences.GraphModelIdPreferences;
import com.calvarix.android.data.preferences.SpotForecastIdPreferences;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CalvaRixChromeClient extends WebChromeClient {

    /**
     * Some paths check this for null before use: the spot lookup result and the post-login alerts
     * sign-in are skipped without an activity.
     */
    private final Activity activity;

    /**
     * Receives the result of the lookup started by openSpotDetailActivity; only the first returned
     * spot is opened, and an empty list or a failure does nothing.
     */
    private SpotSetRequest.IOnSpotSetRequestListener spotSetRequestListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            if (spots.size() > 0) {
                if (activity != null) {
                    startSpotDetailActivity(activity, spots.get(0));
                }
            }
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
        }

        @Override
        public void onInfoLoaded(double[] latlng) {
        }

        @Override
        public void onSpotLoadFailed() {
        }
    };

    public CalvaRixChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

        // Example: "modelchanged,123,4" gives ["modelchanged", "123", "4"]. Tokens are not
        // trimmed, so " 123" with a leading space would fail to parse as a number.
        final String[] messageArray = message.split(",");

        Log.d("CustomChromeClient", "Complete report message: " + message);
        Log.d("CustomChromeClient", "Message split " + messageArray );

        // split drops trailing empty strings, so a message made only of commas yields an empty
        // array and goes to the default alert.
        if (messageArray.length > 0) {
            switch (messageArray[0]) {
                case "gotoapp":
                    // open another android app
                    openBrandPage(view.getContext(), messageArray);
                    result.cancel();
                    return true;
                case "detailclicked": {
                    openSpotDetailActivity(view.getContext(), messageArray);
                    result.cancel();
                    return true;
                }
                case "modelchanged": {
                    saveModelId(view.getContext(), messageArray);
                    result.cancel();
                    return true;
                }
                case "graphModelsChanged": {
                    saveGraphModels(view.getContext(), messageArray);
                    result.cancel();
                    return true;
                }
                case "login": {
                    showLoginDialog(view);
                    result.cancel();
                    return true;
                }
                case "membership-required": {
                    showMembershipDialog(view);
                    result.cancel();
                    return true;
                }
                // "mapchanged" and "storm-id" break out of the switch instead of returning, and
                // reach the shared cancel-and-return-true below.
                case "mapchanged":
                    break;
                case "userTipAction": {
                    saveTooltipPreference(view.getContext(), messageArray);
                    result.cancel();
                    return true;
                }
                case "nc_wind_data_enabled":
                    saveNcWindDataPreferenceForSpot(view.getContext(), messageArray);
                    result.cancel();
                    return true;
                // When the page already showing is a complete report, the detail screen is opened
                // with CLEAR_TOP, so activities above an existing detail screen in the task are
                // cleared instead of another one being stacked.
                case "open-complete-report": {
                    String urlTxt = view.getUrl();
                    if (urlTxt.contains("complete-report")) openCompleteReport(view.getContext(), messageArray, true);
                    else openCompleteReport(view.getContext(), messageArray, false);
                    result.cancel();
                    return true;
                }
                case "storm-id": {
                    // Storm message
                    if (messageArray.length > 1) {
                        String stormId = messageArray[1];
                        showStormTracker(view.getContext(), stormId);
                    }
                    break;
                }
                case "learnmore": {
                    Intent intent = new Intent(view.getContext(), SignUpActivityIAP.class);
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                    final int spotProviderId = sharedPreferences.getInt("complete_report_spot_provider", 0);
                    if (spotProviderId > 0) {
                        // Provider ids 1 and 1370 preselect tier index 2, any other positive id
                        // index 1; 0, the default when nothing is saved, adds no extra. Example:
                        // 1370 gives 2, 42 gives 1.
                        int tierIndex = spotProviderId == 1 || spotProviderId == 1370 ? 2 : 1;
                        intent.putExtra("preselected_tier_index", tierIndex);
                    }
                    view.getContext().startActivity(intent);
                    result.cancel();
                    return true;
                }
                case "membership": {
                    // "membership,<spotId>" opens that spot's details; any other token count shows
                    // the upgrade dialog.
                    if (messageArray.length == 2) openSpotDetailActivity(view.getContext(), messageArray);
                    else showMembershipDialog(view);
                    result.cancel();
                    return true;
                }
                // Unhandled commands leave the JsResult to the default implementation, which shows
                // a normal alert.
                default:
                    return super.onJsAlert(view, url, message, result);
            }

            result.cancel();
            return true;
        } else {
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Expects "nc_wind_data_enabled,<value>"; the value is stored under a key equal to the saved
     * complete-report spot name, so with name "Pier" and value "true" the entry "Pier" = "true" is
     * written. Nothing is saved when no spot name is stored, and commit writes synchronously on
     * the calling thread.
     */
    private void saveNcWindDataPreferenceForSpot(Context context, String[] message) {
        if (message.length == 2) {
            String spotNamePref = PreferenceManager.getDefaultSharedPreferences(context).getString("complete_report_spot_name", "");
            if (spotNamePref.length() > 0)
                PreferenceManager.getDefaultSharedPreferences(context).
                        edit().putString(spotNamePref, message[1].toString()).commit();
        }
    }

    /**
     * Only "userTipAction,dismiss,<tipName>" changes anything: the tooltip map stored as JSON is
     * read, that tip is set to "false", and the map is written back. Example:
     * "userTipAction,dismiss,wind" on an empty store saves {"wind":"false"}; other actions and
     * token counts are ignored.
     */
    private void saveTooltipPreference(Context context, String[] message) {
        if (message.length == 3) {
            String action = message[1];
            String tipName = message[2];
            if (action.equals("dismiss")) {
                String tooltipsPref = PreferenceManager.getDefaultSharedPreferences(context).
                        getString("complete_report_tooltips", "");
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                // Gson returns null for an empty string, which is the default read when nothing
                // has been stored yet.
                HashMap<String, String> allTooltips = new Gson().fromJson(tooltipsPref, type);
                // nothing stored yet
                if (allTooltips == null) {
                    allTooltips = new HashMap<>();
                }
                allTooltips.put(tipName.toString(), "false");
                String allTooltipsJson = new Gson().toJson(allTooltips);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("complete_report_tooltips", allTooltipsJson).apply();
            }
        }
    }

    /**
     * Expects "<command>,<spotId>"; the spot is fetched asynchronously and spotSetRequestListener
     * opens it once loaded. A non-numeric id is logged and otherwise ignored.
     */
    private void openSpotDetailActivity(Context context, String[] message) {
        if (message.length == 2) {
            try {
                int spotId = Integer.parseInt(message[1]);
                RequestManager.getInstance(context).getSpotByIdAsync(spotId, spotSetRequestListener);
            } catch (NumberFormatException | NullPointerException e) {
                Log.e("CustomChromeClient", "openSpotDetailActivity", e);
            }
        }
    }

    /**
     * Unlike openSpotDetailActivity, this puts only the numeric id in the intent instead of
     * fetching the spot first.
     */
    private void openCompleteReport(Context context, String[] message, Boolean clearTop) {
                if (message.length == 2) {
                    try {
                        int spotId = Integer.parseInt(message[1]);
                        Intent spotDetailIntent = new Intent(context, SpotDetailActivity.class);
                        spotDetailIntent.putExtra("key_spot_bundle_id", spotId);
                        if (clearTop) spotDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(spotDetailIntent);
                    } catch (NumberFormatException | NullPointerException e) {
                        Log.e("CustomChromeClient", "openCompleteReport", e);
                    }
            }
    }

    private void saveLatLon(Context context, String[] message) {
        if (message.length == 4) {
            try {
                double lat = Double.parseDouble(message[1]);
                double lng = Double.parseDouble(message[2]);
                int zoom = Integer.parseInt(message[3]);
                PreferenceUtils.saveLatLonPreference(context, lat, lng, zoom);
            } catch (NumberFormatException | NullPointerException e) {
                Log.e("CustomChromeClient", "saveLatLon: ", e);
            }
        }
    }

    /**
     * Expects "graphModelsChanged,<conditions>,<id>,<id>..."; the tokens after the second are
     * rejoined with commas and saved under the conditions key. Example:
     * "graphModelsChanged,wind,3,5" saves "3,5" for "wind"; with exactly two tokens an empty
     * string is saved.
     */
    private void saveGraphModels(Context context, String[] message) {
        GraphModelIdPreferences graphModelPreferences = new GraphModelIdPreferences(context);
        try {
            if (message.length >= 2) {
                // first element is the 'graphModelsChanged'
                // and the second one is the conditions
                // so collect the rest into ids list
                String[] modelIdArray = Arrays.copyOfRange(message, 2, message.length);
                String modelIds = String.join(",", modelIdArray);

                Log.d("CustomChromeClient", "Saving model ids: " + modelIds);
                graphModelPreferences.saveGraphModelIds(message[1], modelIds);
            }
        } catch (NullPointerException | IllegalArgumentException | IndexOutOfBoundsException e) {
            Log.e("CustomChromeClient", "saveGraphModelIds: ", e);
        }
    }

    /**
     * Expects "modelchanged,<spotId>,<modelId>"; for "modelchanged,123,4" model 4 is saved for
     * spot 123. Other token counts are ignored and non-numeric values are logged.
     */
    private void saveModelId(Context context, String[] message) {
        SpotForecastIdPreferences spotForecastIdPreferences = new SpotForecastIdPreferences(context);
        if (message.length == 3) {
            try {
                int spotId = Integer.parseInt(message[1]);
                int modelId = Integer.parseInt(message[2]);
                spotForecastIdPreferences.saveModelId(spotId, modelId);
            } catch (NumberFormatException | NullPointerException e) {
                Log.e("CustomChromeClient", "saveModelId: ", e);
            }
        }
    }

    /**
     * Expects "gotoapp,<packageName>"; the store app's details page is tried first and, if no app
     * handles the market link, the same page opens in a browser. A failure of the fallback is
     * logged.
     */
    private void openBrandPage(Context context, String[] splitMessages) {
        if (splitMessages.length == 2) {
            try {
                String brandPackageName = splitMessages[1];

                // try to open brand page in the store app
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" +   brandPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    // if failed, open in the browser
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" +  brandPackageName)));
                }

            } catch (Exception e) {
                Log.e("CustomChromeClient", "openBrandPage: ", e);
            }
        }
    }

    /**
     * Show the login dialog.
     * @param view view that was calling the interface from the Complete report
     */
    private void showLoginDialog(final WebView view) {
        DialogUtils.showLoginDialog(view.getContext(), new IAuthentificationListener() {
            @Override
            public void loadPreferencesData() {

            }

            @Override
            public void loginSuccess() {
                // update interface and enable alerts
                view.reload();
                if (activity != null) {
                    // AndroidViewModelFactory.create builds a new view model on every call, so
                    // each successful login gets a fresh instance that is not tied to the
                    // activity's ViewModelStore.
                    AlertsViewModel alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication())
                            .create(AlertsViewModel.class);
                    AlertsManagerKt.getLocationAndSignIn(activity,alertsViewModel);
                }

            }

            @Override
            public void loginFailed() {

            }

            @Override
            public void logoutSuccess() {

            }
        });
    }

    /**
     * Warning show when Membership is detected to be required
     * @param view   view that was calling the interface from the Complete report
     */
    private void showMembershipDialog(final WebView view) {
        DialogUtils.showUpgradeRequiredDialog(view.getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button leads to the login dialog and the neutral one to the sign-up
                // screen with the same tier preselection as the "learnmore" command; any other
                // button does nothing here.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    showLoginDialog(view);
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    Intent intent = new Intent(view.getContext(), SignUpActivityIAP.class);
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                    final int spotProviderId = sharedPreferences.getInt("complete_report_spot_provider", 0);
                    if (spotProviderId > 0) {
                        int tierIndex = spotProviderId == 1 || spotProviderId == 1370 ? 2 : 1;
                        intent.putExtra("preselected_tier_index", tierIndex);
                    }
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Passes the loaded Spot with page 0 and starts the screen for result with the map's view-spot
     * request code, so the activity can react when details close. The context argument only builds
     * the intent; the activity field starts it.
     */
    private void startSpotDetailActivity(Context context, Spot bundle) {
        Intent complete = new Intent(context, SpotDetailActivity.class);
        complete.putExtra("key_spot_bundle", bundle);
        complete.putExtra("KEY_PAGE", 0);
        activity.startActivityForResult(complete, UniversalMapFragment.VIEW_SPOT_REQUEST);
    }

    private void showStormTracker(Context context, String stormId) {
        // A local broadcast reaches only receivers registered in this process for the
        // "CURRENT_STORM_ID" action.
        Intent i = new Intent("CURRENT_STORM_ID");
        i.putExtra("storm_id", stormId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

}
