package com.calvarix.android;

/**
 * Settings the app hands to the braravio library. The API key is the app's own setting, the
 * ApiKey resource string that the request layer (request.UrlBuilder) sends as wf_apikey.
 */
public class WFConfig {
    public static String apiKey = CalvaRixApplication.getInstance() != null
            ? CalvaRixApplication.getInstance().getString(R.string.ApiKey) : "";

    private WFConfig() {
    }
}
