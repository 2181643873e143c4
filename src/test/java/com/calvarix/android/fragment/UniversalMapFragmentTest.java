/*
 * Tests the map tab of StartActivity against the server at localhost:8443: spot markers, layers
 * and camera restore, radar playback, premium locks, base-map settings, forecast and flow maps,
 * advisories, onsite reports, saved custom maps, favorites and station detail. setUp boots the
 * device and stores preferences so the app opens on the map tab. open() builds StartActivity, and
 * attachMap finds the UniversalMapFragment in R.id.root and its GoogleMap. The remaining helpers
 * tap rows, sheets, text and map points, and read what was drawn through reflection on the map's
 * private fields. run advances the main looper's clock in 100 ms steps and waits for background
 * work, so every UI action is followed by a run before its results are read. attachMap must run
 * again whenever the root fragment may have been replaced.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.OnsiteReportActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The map tab (StartActivity shows UniversalMapFragment.instance(0)) against the stand-in server:
 * markers, layers, gating, saving, legend, advisories, onsite reports and station detail.
 */
@RunWith(RobolectricTestRunner.class)
public class UniversalMapFragmentTest {
    /**
     * Tapping here hits the spot whose card shows "Gullwing Point".
     */
    private static final LatLng GULLWING_POINT = new LatLng(36.952, -122.026);

    /**
     * Set by open() and attachMap(). map is cleared on each attach and filled by the async
     * callback.
     */
    private StartActivity activity;
    private UniversalMapFragment fragment;
    private GoogleMap map;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Retrofit picks its callback thread by VM name; on a phone (Dalvik) it is the main thread.
        String vm = System.getProperty("java.vm.name");
        // Loading retrofit2.Platform while the name reads "Dalvik" runs its static setup under
        // that name. Class setup happens only once, so the name can be restored right afterwards
        // in finally.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.bootDevice());
        // lastSelectedTabId makes StartActivity open on the map tab, and hide_onboarding keeps
        // onboarding screens out of the way.
        prefs.edit().putString("primary_activity", "Fishing").putBoolean("hide_onboarding", true)
                .putInt("lastSelectedTabId", R.id.tab_map).commit();
    }

    @Test
    public void spotMarkersOfTheVisibleBoxOpenTheSpotCardAndItsDetail() throws Exception {
        open();
        // At least one marker is drawn for the starting camera box.
        assertTrue(markers().size() > 0);

        List<String> legend = texts(fragment.getView().findViewById(R.id.rl_legend));
        assertTrue(legend.toString(), legend.contains("Plus") && legend.contains("Station is late"));

        tap(GULLWING_POINT);
        View card = fragment.getView().findViewById(R.id.view_spot);
        assertTrue(card.isShown());
        assertTrue(texts(card).toString(), texts(card).contains("Gullwing Point"));

        // Tapping the card's wrapper starts SpotDetailActivity. The intent is read from the shadow
        // instead of being launched.
        card.findViewById(R.id.cell_wrapper).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void theMapComesBackWithTheLayerAndCameraTheUserLeft() throws Exception {
        open();
        fragment.getView().findViewById(R.id.zoom_in_button).performClick();
        // Two seconds let the zoom camera move finish before the layer changes.
        run(2);
        pickMode("Radar");
        LatLng target = map.getCameraPosition().target;
        float zoom = map.getCameraPosition().zoom;

        // Leaving the tab stores the zoom as last_zoom, which is checked before coming back.
        selectTab(R.id.tab_windlist);
        assertEquals(zoom, prefs.getFloat("last_zoom", 0), 0.01);
        selectTab(R.id.tab_map);
        // The map fragment is looked up again after the tab switch, because the one shown may be a
        // different instance.
        attachMap();

        // The camera must come back within 1e-4 degrees and 0.01 zoom levels.
        assertEquals(target.latitude, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(target.longitude, map.getCameraPosition().target.longitude, 1e-4);
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01);
        assertEquals("[Radar]", texts(fragment.getView().findViewById(R.id.map_type_text)).toString());
        assertTrue(fragment.mSettings.isRadar());
    }

    @Test
    public void radarDrawsServerTilesAndPlaysItsFrames() throws Exception {
        open();
        pickMode("Radar");
        // Radar adds exactly one tile overlay, and a tile at x 41, y 98, zoom 8 must be served.
        Collection<TileOverlayOptions> tiles = shapes("tileOverlays");
        assertEquals(1, tiles.size());
        assertNotNull(tiles.iterator().next().getTileProvider().getTile(41, 98, 8));
        TextView date = fragment.getView().findViewById(R.id.dateLabel);
        String latest = date.getText().toString();
        assertFalse(latest.isEmpty());

        // Play loads a frame per radar time, then steps through them from the oldest.
        fragment.getView().findViewById(R.id.play_pause_button).performClick();
        SeekBar seek = fragment.getView().findViewById(R.id.seek);
        // Waits at most 100 steps of 0.2 s, about 20 s, for the seek bar to move off 24 once
        // playback starts.
        for (int i = 0; i < 100 && seek.getProgress() == 24; i++) {
            run(0.2);
        }
        String frame = date.getText().toString();
        run(0.5);
        // The label must differ from the latest time and then change again 0.5 s later, proving
        // the frames step.
        assertFalse(latest.equals(frame) || frame.equals(date.getText().toString()));
        // Playback has added more than the single overlay present before Play.
        assertTrue(shapes("tileOverlays").size() > 1);
    }

    @Test
    public void premiumModesStayLockedForAFreeMember() throws Exception {
        open();
        fragment.getView().findViewById(R.id.map_type_button).performClick();
        run(1);
        RecyclerView list = sheet(MapModeBottomSheetFragment.class).getDialog().findViewById(R.id.map_type_list_view);
        View sst = row(list, "Sea surface temperatures");
        // Sea surface temperatures shows its lock for a free member, while Radar does not.
        assertTrue(sst.findViewById(R.id.lock_background).isShown());
        assertFalse(row(list, "Radar").findViewById(R.id.lock_background).isShown());

        // Both pinning and selecting a locked mode are refused: the membership dialog shows, the
        // mode stays 0 and the pin set stays without it.
        sst.findViewById(R.id.map_type_pin).performClick();
        sst.performClick();
        run(1);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.membership_learn_more_button));
        assertEquals(0, prefs.getInt("observation_map_mode", -1));
        assertFalse(prefs.getStringSet("ButtonPins", null).contains("Sea surface temperatures"));
        ShadowDialog.getLatestDialog().dismiss();
        // Favorite stations asks the user to sign in rather than to upgrade.
        row(list, "Favorite stations").performClick();
        run(1);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.membership_sign_in_button));
        assertEquals(0, prefs.getInt("observation_map_mode", -1));

        // A pinned Radar button joins the bar and switches the map.
        row(list, "Radar").findViewById(R.id.map_type_pin).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        sheet(MapModeBottomSheetFragment.class).dismiss();
        run(1);
        // The pinned Radar button is found by view id 5, and tapping it stores map mode 5.
        View radarButton = fragment.getView().findViewById(5);
        assertTrue(radarButton.isShown());
        radarButton.performClick();
        run(3);
        assertEquals(5, prefs.getInt("observation_map_mode", -1));
    }

    @Test
    public void mapTypeSheetChangesTheBaseMapAndHidesZoomButtons() throws Exception {
        open();
        fragment.getView().findViewById(R.id.map_settings_button).performClick();
        run(1);
        DialogFragment sheet = sheet(MapTypeBottomSheetFragment.class);
        // The street button sets the normal map type, and the zoom toggle hides the zoom buttons
        // once the sheet closes.
        sheet.getDialog().findViewById(R.id.street_button).performClick();
        sheet.getDialog().findViewById(R.id.zoom_toggle).performClick();
        sheet.getDialog().findViewById(R.id.close_x).performClick();
        run(1);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertFalse(fragment.getView().findViewById(R.id.zoom_in_button).isShown());
    }

    @Test
    public void forecastMapShowsTheModelImageSwitchesModelAndFlows() throws Exception {
        open();
        pickMode("Wind forecast");
        // The wind forecast draws one ground overlay with model GFM and shows a legend image.
        assertEquals(1, shapes("groundOverlays").size());
        TextView model = fragment.getView().findViewById(R.id.map_model_text);
        assertEquals("GFM", model.getText().toString());
        assertTrue(fragment.getView().findViewById(R.id.rl_legend).isShown());
        assertNotNull(((ImageView) fragment.getView().findViewById(R.id.legend_image)).getDrawable());

        model.performClick();
        run(1);
        RecyclerView list = sheet(ForecastModelBottomSheetFragment.class).getDialog().findViewById(R.id.forecast_model_list);
        row(list, "RHR").performClick();
        run(6);
        assertEquals("RHR", model.getText().toString());
        // Switching to RHR replaces the overlay instead of adding a second one.
        assertEquals(1, shapes("groundOverlays").size());

        // The flow map animates the area forecast's wind over the forecast image.
        pickMode("Flow map");
        // The flow view's private grid and running flag are read by reflection.
        assertNotNull(field(fragment.overlayFlowView, "gridU"));
        assertTrue((Boolean) field(fragment.overlayFlowView, "running"));
    }

    @Test
    public void advisoriesAreDrawnAndOpenTheirText() throws Exception {
        // The whole world is queried straight from the server to find an advisory to aim at.
        JSONArray alerts = new JSONObject(get("/wxengine/rest/bulletins/getGovAlerts?lat_min=-90&lat_max=90&lon_min=-180&lon_max=180"))
                .getJSONArray("alerts");
        // The stand-in issues advisories only while one of its storms blows hard enough.
        assumeTrue("no advisory in force at this hour", alerts.length() > 0);
        JSONObject alert = alerts.getJSONObject(0);
        open();
        // The camera is moved to the advisory's centre at zoom 5 before the mode is picked, so its
        // polygon is inside the loaded box.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new LatLng(alert.getDouble("c_lat"), alert.getDouble("c_lon")), 5));
        run(2);
        pickMode("Advisories");
        assertFalse(shapes("polygons").isEmpty());

        tap(new LatLng(alert.getDouble("c_lat"), alert.getDouble("c_lon")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the advisory's centre opens a dialog titled with its event.
        assertEquals(alert.getString("event"), ((TextView) dialog.findViewById(R.id.advisory_title)).getText().toString());
    }

    @Test
    public void anOnsiteReportSentFromTheMapShowsInOnsiteMode() throws Exception {
        open();
        pickMode("Customize map");
        sheet(MapCustomizeFragment.class).getDialog().findViewById(R.id.customize_add_report).performClick();
        run(2);
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnsiteReportActivity.class.getName(), start.getComponent().getClassName());

        OnsiteReportActivity report = Robolectric.buildActivity(OnsiteReportActivity.class, start).setup().get();
        report.findViewById(R.id.onsite_report_submit).performClick();
        // Submitting without a wind speed shows the missing-speed toast.
        assertEquals(report.getString(R.string.onsite_wind_speed_missing), ShadowToast.getTextOfLatestToast());
        String narrative = "Map test report " + System.nanoTime();
        ((EditText) report.findViewById(R.id.onsite_report_wind_speed)).setText("14");
        ((Spinner) report.findViewById(R.id.onsite_report_wind_direction)).setSelection(2);
        ((EditText) report.findViewById(R.id.onsite_report_narrative)).setText(narrative);
        report.findViewById(R.id.onsite_report_submit).performClick();
        run(3);
        assertTrue(report.isFinishing());
        String held = get("/wxengine/rest/report/getOnsiteReportSet?wf_apikey=&report_type=human");
        // The report must be on the server with speed 14.0, direction 90 and this run's unique
        // narrative.
        assertTrue(held, held.contains("\"avg\":14.0,\"dir\":90,\"narrative\":\"" + narrative + "\""));
        // Hands the report's result back to StartActivity as if it had returned, then waits and
        // reattaches the map.
        shadowOf(activity).receiveResult(start, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        run(8);
        attachMap();

        // Returning from the report switches the map to mode 1.
        assertEquals(1, prefs.getInt("observation_map_mode", -1));
        // Reports cluster below zoom 15; zoomed in, the new one is a marker of its own at the centre.
        while (map.getCameraPosition().zoom < 15) {
            fragment.getView().findViewById(R.id.zoom_in_button).performClick();
            run(1);
        }
        tap(map.getCameraPosition().target);
        // The info window opened by the tap is read from the map's private field.
        View window = (View) field(map, "infoWindowView");
        assertTrue(texts(window).toString(), texts(window).get(0).startsWith(narrative));
    }

    @Test
    public void aCustomisedMapIsSavedToTheProfileOnLeaving() throws Exception {
        open();
        signUp();

        pickMode("Customize map");
        DialogFragment customize = sheet(MapCustomizeFragment.class);
        customize.getDialog().findViewById(R.id.customize_radar).performClick();
        customize.getDialog().findViewById(R.id.customize_apply).performClick();
        run(3);
        activity.findViewById(R.id.btnMenu).performClick();
        run(1);
        // Leaving the customised map through the menu's "Wind List" opens the save dialog, which
        // offers "Map 0".
        click(activity.getWindow().getDecorView(), "Wind List");
        run(1);
        Dialog save = ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R.id.save_map_txt);
        assertEquals("Map 0", name.getText().toString());
        name.setText("Radar coast");
        ((android.app.AlertDialog) save).getButton(Dialog.BUTTON_POSITIVE).performClick();
        run(3);
        // After saving, the root fragment is no longer the map.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof UniversalMapFragment);

        String profiles = get("/wxengine/rest/profile/getProfiles?wf_apikey=&wf_token="
                + RequestManager.getInstance(activity).getUser().getToken());
        // The saved profile on the server carries the new name and radar set to 1.
        assertTrue(profiles, profiles.contains("\"container_name\":\"Radar coast\""));
        assertTrue(profiles, profiles.contains("\"radar\":1"));
    }

    @Test
    public void favoritesModeShowsTheMembersFavoriteSpots() throws Exception {
        open();
        signUp();
        Spot favorite = new Spot();
        favorite.setSpotId(1002);
        // Spot 1002 is added to the new member's profile before Favorites mode is picked.
        RequestManager.getInstance(activity).addSpotToProfile(favorite, new android.os.Handler());
        run(2);

        pickMode("Favorite stations");
        assertEquals("Favorites", ((TextView) fragment.getView().findViewById(R.id.map_model_text)).getText().toString());
        List<String> titles = new ArrayList<>();
        for (MarkerOptions marker : markers()) {
            titles.add(marker.getTitle());
        }
        // Exactly one marker is drawn, and its title is the spot id 1002.
        assertEquals("[1002]", titles.toString());
    }

    @Test
    public void stationDetailShowsTheStationTheMapNames() throws Exception {
        // Opens station 1002 in mode 0 straight from an intent, without going through the map.
        Intent intent = new Intent().putExtra("_id", 1002).putExtra("station_mode", 0);
        StationDetailActivity station = Robolectric.buildActivity(StationDetailActivity.class, intent).setup().get();
        run(3);
        assertEquals("Harrow Beach", ((TextView) station.findViewById(R.id.station_name)).getText().toString());
    }

    // ----- driving the screen -----

    private void open() throws Exception {
        // Ten seconds let the first load finish before the map is attached.
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        run(10);
        attachMap();
    }

    private void attachMap() throws Exception {
        // Cast to UniversalMapFragment, so this throws if another screen holds R.id.root.
        fragment = (UniversalMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root);
        // Cleared first, so the assertNotNull below proves that getMapAsync answered within
        // run(1).
        map = null;
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.MultiFlipperMap))
                .getMapAsync(m -> map = m);
        run(1);
        assertNotNull(map);
    }

    /** A new free member, signed in. */
    private void signUp() throws Exception {
        // nanoTime makes each address unique, so the new account never collides with an existing
        // one.
        RequestManager.getInstance(activity).createFreeAccount("map" + System.nanoTime() + "@example.com",
                "map-pass-1", false, null, new android.os.Handler());
        run(3);
        assertTrue(RequestManager.getInstance(activity).isSignedIn());
    }

    private void selectTab(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Four seconds let the tab's fragment swap and its saves finish.
        run(4);
    }

    /** Opens the mode sheet and taps the row with this title. */
    private void pickMode(String title) throws Exception {
        fragment.getView().findViewById(R.id.map_type_button).performClick();
        run(1);
        RecyclerView list = sheet(MapModeBottomSheetFragment.class).getDialog().findViewById(R.id.map_type_list_view);
        row(list, title).performClick();
        // Six seconds let the new layer load before the caller checks it.
        run(6);
    }

    private <T extends DialogFragment> T sheet(Class<T> type) {
        // Searches only the map fragment's child fragments and returns the first of the type. If
        // none matches it throws, so a sheet that never opened fails the test.
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row of a sheet's list showing this text, scrolled into view. */
    private static View row(RecyclerView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView keeps views only for rows on screen, so each position is scrolled into
            // view before its children are searched.
            list.scrollToPosition(i);
            run(0.2);
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                // Only rows with a tag count, and the first one whose visible texts include this
                // text is returned.
                if (row.getTag() != null && texts(row).contains(text)) {
                    return row;
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void click(View root, String text) {
        // The search keeps going after a match, so every shown TextView in the tree with exactly
        // this text is clicked.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** A finger tap on the map just above where this point shows (a pin's tip ends there). */
    private void tap(LatLng at) throws Exception {
        // The map container's first child receives the touch events.
        View view = ((ViewGroup) fragment.getView().findViewById(R.id.MultiFlipperMap)).getChildAt(0);
        Point p = map.getProjection().toScreenLocation(at);
        // Aims 3 pixels above the point, where a pin's tip meets it.
        p.y -= 3;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // The up event comes 50 ms after the down event at the same point, so the map sees a tap
        // and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        run(2);
    }

    private Collection<MarkerOptions> markers() throws Exception {
        return shapes("markers");
    }

    /** What the app has put on the map, by kind (the map keeps no public list of them). */
    @SuppressWarnings("unchecked")
    private <T> Collection<T> shapes(String kind) throws Exception {
        // Copies the map field's values into a new list, so later drawing does not change what the
        // caller holds. The unchecked cast fails only when an element is used as the wrong type.
        return new ArrayList<>(((Map<?, T>) field(map, kind)).values());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, and
        // throws NoSuchFieldException if the field is missing.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A node that is not VISIBLE is skipped together with all of its children; the rest are
        // collected depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL("https://localhost:8443" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper with its clock for this long; the clock waits while background work is out. */
    private static void run(double seconds) throws InterruptedException {
        // Takes seconds × 10 steps of 100 ms. For example, run(0.2) takes 2 steps and run(0.25)
        // takes 3, because i < 2.5 lets 0, 1 and 2 through.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (TestHost.working()) {
                TestHost.settle();
            }
        }
        // Settles once more even when no step ran, as with run(0).
        TestHost.settle();
    }
}
