package com.braravio.library.data;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The options of a profile container, e.g. {"forecastId": ...} for an operational forecast. Values
 * keep their JSON types (String, Integer, Double, Boolean...).
 */
public class ContainerOptions {
    private HashMap<String, Object> options = new HashMap<String, Object>();

    public HashMap<String, Object> getOptions() {
        return options;
    }

    /**
     * Reads an options object, or a string holding one. Anything else gives no options.
     */
    public static ContainerOptions fromJson(Object json) {
        ContainerOptions result = new ContainerOptions();
        JSONObject object = null;
        if (json instanceof JSONObject) {
            object = (JSONObject) json;
        } else if (json instanceof String) {
            try {
                object = new JSONObject((String) json);
            } catch (JSONException e) {
                object = null;
            }
        }
        if (object != null) {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.opt(key);
                if (value != null && value != JSONObject.NULL) {
                    result.options.put(key, value);
                }
            }
        }
        return result;
    }
}
