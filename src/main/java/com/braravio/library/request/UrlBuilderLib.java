package com.braravio.library.request;

import android.content.Context;

import com.calvarix.android.request.UrlBuilder;

import java.net.URI;
import java.util.Map;

/**
 * Builds the library's request URLs with the app's UrlBuilder (server, version, uid and
 * profile), using the API key and token the caller gives.
 */
public class UrlBuilderLib {
    private static final UrlBuilderLib instance = new UrlBuilderLib();

    private UrlBuilderLib() {
    }

    public static UrlBuilderLib getInstance() {
        return instance;
    }

    /**
     * params may be null. Values go in as they are, as with the app's requests.
     */
    public String getUrl(Context context, String path, String apiKey, String token, Map<String, String> params) {
        UrlBuilder builder = new UrlBuilder(context, path);
        builder.addParameter("wf_apikey", apiKey != null ? apiKey : "");
        builder.addParameter("wf_token", token != null ? token : "");
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addParameter(entry.getKey(), entry.getValue());
            }
        }
        URI uri = builder.getURI();
        // Literal plus signs would reach the server as spaces.
        return uri != null ? uri.toString().replace("+", "%2B") : null;
    }
}
