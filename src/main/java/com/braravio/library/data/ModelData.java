/*
 * Gson fills both fields from model_name and model_data. A field stays null when its key is
 * absent, so check model data before iterating.
 */
package com.braravio.library.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A model's forecast at one point (model/getModelDataByLatLon).
 */
public class ModelData {
    @SerializedName("model_name")
    private String modelName;
    @SerializedName("model_data")
    private ArrayList<ModelDataObject> modelData;

    public String getModelName() {
        return modelName;
    }

    public ArrayList<ModelDataObject> getModelData() {
        return modelData;
    }
}
