package com.braravio.library.data;

import com.google.gson.annotations.SerializedName;

/**
 * One run of a forecast model: its name, the span it covers ("yyyy-MM-dd HH:mm:ssZ", UTC) and
 * its time step in hours.
 */
public class ModelRuns {
    @SerializedName("model_run_name")
    private String modelRunName;
    @SerializedName("start_time_utc")
    private String startTimeUtc;
    @SerializedName("end_time_utc")
    private String endTimeUtc;
    @SerializedName("time_step")
    private int timeStep;

    public String getModelRunName() {
        return modelRunName;
    }

    public String getStartTimeUtc() {
        return startTimeUtc;
    }

    public String getEndTimeUtc() {
        return endTimeUtc;
    }

    public int getTimeStep() {
        return timeStep;
    }
}
