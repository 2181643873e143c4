// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps.model;

/** Gives the tile images of an overlay; asked off the main thread. */
public interface TileProvider {
    /** Answer for "no tile here"; null means the tile could not be had now. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
