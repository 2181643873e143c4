// Stand-in for XYZUrlTileProvider of the private com.derektrauger.library, whose artifact is not to
// be had: map tiles from a URL template, written from its callers.
package com.derektrauger.library;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/** Tiles whose URL is the template with {z}, {x} and {y} replaced by the zoom and tile numbers. */
public class XYZUrlTileProvider extends UrlTileProvider {
    private final String urlTemplate;

    public XYZUrlTileProvider(int width, int height, String urlTemplate) {
        super(width, height);
        this.urlTemplate = urlTemplate;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        String url = urlTemplate.replace("{z}", Integer.toString(zoom))
                .replace("{x}", Integer.toString(x))
                .replace("{y}", Integer.toString(y));
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
