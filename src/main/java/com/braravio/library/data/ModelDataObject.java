package com.braravio.library.data;

/**
 * One forecast time step of a model at a point. Field names are the JSON keys.
 */
public class ModelDataObject {
    private String model_run_time_utc;
    private String model_run_name;
    private double wind_speed;
    private int wind_dir;
    private String wind_dir_text;
    private double temperature;

    /**
     * "yyyy-MM-dd HH:mm:ss+0000".
     */
    public String getModel_run_time_utc() {
        return model_run_time_utc;
    }

    public String getModel_run_name() {
        return model_run_name;
    }

    public double getWind_speed() {
        return wind_speed;
    }

    public int getWind_dir() {
        return wind_dir;
    }

    public String getWind_dir_text() {
        return wind_dir_text;
    }

    public double getTemperature() {
        return temperature;
    }
}
