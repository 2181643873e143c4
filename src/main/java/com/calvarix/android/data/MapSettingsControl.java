/*
 * Holds the map's layer switches, display options and forecast-model choices. Screens change it
 * through setters and save it whole. equals and hashCode look only at the user's choices, so
 * comparing a saved copy with the current one shows whether the user changed anything. The result
 * does not depend on the model lists or profiles from the server.
 */
package com.calvarix.android.data;

import com.braravio.library.data.Models;
import com.braravio.library.data.Profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The layers and options of the map. It is kept in the instance state (Serializable) and, as
 * Gson JSON, in the preference "map_settings". Zoom buttons and the pinned map bar are on until
 * the user switches them off.
 */
public class MapSettingsControl implements Serializable {

    /**
     * Compared with Objects.equals, so a null map type is allowed.
     */
    private String mapType;
    /**
     * Onsite report look-back: 0 is 72 hours, 1 is 48 hours, 2 is 24 hours.
     */
    private int duration;
    /**
     * Forecast map parameter, as in the preference "forecast_map_parameter".
     */
    private int parameter;
    /**
     * Forecast overlay opacity, as in the preference "forecast_map_overlay_opacity".
     */
    private int opacity;
    /**
     * Only written here; it still counts in equals and hashCode.
     */
    private int mode;

    private boolean weatherStation;
    private boolean nowcastSpots;
    /**
     * Only written here; it still counts in equality.
     */
    private boolean poi;
    private boolean onsiteReports;
    private boolean radar;
    private boolean satellite;
    private boolean sst;
    private boolean windforecast;
    private boolean tempforecast;
    private boolean pressureforecast;
    private boolean nautical;
    private boolean nws;
    private boolean legend;
    /**
     * These two start true for every newly constructed instance, while all other switches start
     * false.
     */
    private boolean mapButtons = true;
    private boolean zoomButtons = true;
    private boolean loadSettingsFragment;

    /**
     * The constructor sets this list; it is left out of equality.
     */
    private List<String> forecastModel;
    private List<String> forecastIds;
    /**
     * Left out of equals and hashCode, like forecastIds and profiles.
     */
    private ArrayList<Models> forecastModelObjects;
    private String lastForecastId;
    private String activeModelTimeStep;
    /**
     * Only set here; it is left out of equality.
     */
    private ArrayList<Profile> profiles;

    /**
     * Only these five fields are set; forecastIds, forecastModelObjects, lastForecastId,
     * activeModelTimeStep and profiles stay null until set.
     */
    public MapSettingsControl(String mapType, int duration, int parameter, int opacity, List<String> forecastModel) {
        this.mapType = mapType;
        this.duration = duration;
        this.parameter = parameter;
        this.opacity = opacity;
        this.forecastModel = forecastModel;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getDuration() {
        return duration;
    }

    public int getParameter() {
        return parameter;
    }

    public int getOpacity() {
        return opacity;
    }

    public boolean isWeatherStation() {
        return weatherStation;
    }

    public void setWeatherStation(boolean weatherStation) {
        this.weatherStation = weatherStation;
    }

    public boolean isNowcastSpots() {
        return nowcastSpots;
    }

    public void setNowcastSpots(boolean nowcastSpots) {
        this.nowcastSpots = nowcastSpots;
    }

    public void setPoi(boolean poi) {
        this.poi = poi;
    }

    public boolean isOnsiteReports() {
        return onsiteReports;
    }

    public void setOnsiteReports(boolean onsiteReports) {
        this.onsiteReports = onsiteReports;
    }

    public boolean isRadar() {
        return radar;
    }

    public void setRadar(boolean radar) {
        this.radar = radar;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
    }

    public boolean isSst() {
        return sst;
    }

    public void setSst(boolean sst) {
        this.sst = sst;
    }

    public boolean isWindforecast() {
        return windforecast;
    }

    public void setWindforecast(boolean windforecast) {
        this.windforecast = windforecast;
    }

    public boolean isTempforecast() {
        return tempforecast;
    }

    public void setTempforecast(boolean tempforecast) {
        this.tempforecast = tempforecast;
    }

    public boolean isPressureforecast() {
        return pressureforecast;
    }

    public void setPressureforecast(boolean pressureforecast) {
        this.pressureforecast = pressureforecast;
    }

    public boolean isNautical() {
        return nautical;
    }

    public void setNautical(boolean nautical) {
        this.nautical = nautical;
    }

    public boolean isNws() {
        return nws;
    }

    public void setNws(boolean nws) {
        this.nws = nws;
    }

    public boolean isLegend() {
        return legend;
    }

    public void setLegend(boolean legend) {
        this.legend = legend;
    }

    public boolean isMapButtons() {
        return mapButtons;
    }

    public void setMapButtons(boolean mapButtons) {
        this.mapButtons = mapButtons;
    }

    public boolean isZoomButtons() {
        return zoomButtons;
    }

    public void setZoomButtons(boolean zoomButtons) {
        this.zoomButtons = zoomButtons;
    }

    public boolean isLoadSettingsFragment() {
        return loadSettingsFragment;
    }

    public void setLoadSettingsFragment(boolean loadSettingsFragment) {
        this.loadSettingsFragment = loadSettingsFragment;
    }

    public List<String> getForecastModel() {
        // Returns the stored list itself, so changes made by the caller change this object.
        return forecastModel;
    }

    public void setForecastModel(List<String> forecastModel) {
        this.forecastModel = forecastModel;
    }

    public List<String> getForecastIds() {
        return forecastIds;
    }

    public void setForecastIds(List<String> forecastIds) {
        this.forecastIds = forecastIds;
    }

    public ArrayList<Models> getForecastModelObjects() {
        return forecastModelObjects;
    }

    public void setForecastModelObjects(ArrayList<Models> forecastModelObjects) {
        this.forecastModelObjects = forecastModelObjects;
    }

    /**
     * The id of the forecast model the user picked last, or null for the first model offered.
     */
    public String getLastForecastId() {
        return lastForecastId;
    }

    public void setLastForecastId(String lastForecastId) {
        this.lastForecastId = lastForecastId;
    }

    public String getActiveModelTimeStep() {
        return activeModelTimeStep;
    }

    public void setActiveModelTimeStep(String activeModelTimeStep) {
        this.activeModelTimeStep = activeModelTimeStep;
    }

    public void setProfiles(ArrayList<Profile> profiles) {
        this.profiles = profiles;
    }

    /**
     * Equal when every layer and option is the same; the model lists and profiles, which only
     * mirror the server, are left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapSettingsControl)) {
            return false;
        }
        MapSettingsControl other = (MapSettingsControl) o;
        // The 20 ints and booleans are compared directly and the three strings with
        // Objects.equals, so picking another model or time step makes two settings unequal.
        return duration == other.duration
                && parameter == other.parameter
                && opacity == other.opacity
                && mode == other.mode
                && weatherStation == other.weatherStation
                && nowcastSpots == other.nowcastSpots
                && poi == other.poi
                && onsiteReports == other.onsiteReports
                && radar == other.radar
                && satellite == other.satellite
                && sst == other.sst
                && windforecast == other.windforecast
                && tempforecast == other.tempforecast
                && pressureforecast == other.pressureforecast
                && nautical == other.nautical
                && nws == other.nws
                && legend == other.legend
                && mapButtons == other.mapButtons
                && zoomButtons == other.zoomButtons
                && loadSettingsFragment == other.loadSettingsFragment
                && Objects.equals(mapType, other.mapType)
                && Objects.equals(lastForecastId, other.lastForecastId)
                && Objects.equals(activeModelTimeStep, other.activeModelTimeStep);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal settings hash equally; a field
        // added to one method must be added to the other.
        return Objects.hash(mapType, duration, parameter, opacity, mode, weatherStation, nowcastSpots, poi,
                onsiteReports, radar, satellite, sst, windforecast, tempforecast, pressureforecast, nautical,
                nws, legend, mapButtons, zoomButtons, loadSettingsFragment, lastForecastId, activeModelTimeStep);
    }
}
