package com.braravio.library.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A forecast model the forecast map can show, with its runs. upgrade_available is true when the
 * member's level does not include the model.
 */
public class Models {
    @SerializedName("model_id")
    private String modelID;
    @SerializedName("model_name")
    private String modelName;
    @SerializedName("model_short_name")
    private String modelShortName;
    @SerializedName("upgrade_available")
    private boolean upgradeAvailable;
    @SerializedName("local_timezone")
    private String localTimeZone;
    @SerializedName("model_runs")
    private ArrayList<ModelRuns> modelRuns;

    public String getModelID() {
        return modelID;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelShortName() {
        return modelShortName;
    }

    public boolean getUpgradeAvailable() {
        return upgradeAvailable;
    }

    /**
     * A time zone id, e.g. "America/Denver".
     */
    public String getLocalTimeZone() {
        return localTimeZone;
    }

    public ArrayList<ModelRuns> getModelRuns() {
        return modelRuns != null ? modelRuns : new ArrayList<ModelRuns>();
    }
}
