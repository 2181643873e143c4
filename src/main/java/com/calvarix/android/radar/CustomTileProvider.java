package com.calvarix.android.radar;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.interfaces.ILoadTile;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

/**
 * Tiles of the radar (mode 5), satellite (mode 6) or sea surface temperature (mode 7) layer. The
 * time of the tiles comes from getDate and getSSTDate at each request, so a subclass that reads
 * the map's current values moves the layer in time without a new provider. Radar and SST tiles
 * are kept under "osmdroid/tiles/RADAR" and "osmdroid/tiles/SST" in the external files folder,
 * which the map empties when the camera moves.
 */
public abstract class CustomTileProvider implements TileProvider {

    private static final int TILE_SIZE = 256;

    private int mode;
    private final Date date;
    private ILoadTile listener;
    private int loading = 0;

    public CustomTileProvider(int mode, Date date) {
        this.mode = mode;
        this.date = date;
    }

    /**
     * The time of the radar and satellite tiles; by default the time given to the constructor.
     */
    public Date getDate() {
        return date;
    }

    /**
     * The date of the SST tiles, already written for a query string.
     */
    public abstract String getSSTDate();

    public abstract String getRadarApiKey();

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(ILoadTile listener) {
        this.listener = listener;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        String url = getTileUrl(x, y, zoom);
        if (url == null) {
            return NO_TILE;
        }
        File cacheFile = getCacheFile(x, y, zoom);
        if (cacheFile != null && cacheFile.exists()) {
            byte[] cached = readFile(cacheFile);
            if (cached != null) {
                return new Tile(TILE_SIZE, TILE_SIZE, cached);
            }
        }

        loadStarted();
        try {
            byte[] data = download(url);
            if (data == null) {
                return NO_TILE;
            }
            if (cacheFile != null) {
                writeFile(cacheFile, data);
            }
            return new Tile(TILE_SIZE, TILE_SIZE, data);
        } finally {
            loadFinished();
        }
    }

    private String getTileUrl(int x, int y, int zoom) {
        Date tileDate = getDate();
        switch (mode) {
            case 5:
                if (tileDate == null) {
                    return null;
                }
                return String.format(Locale.US, UniversalMapFragment.RADAR_URL,
                        Utils.getFormattedRadarTimeString(tileDate), zoom, x, y, getRadarApiKey());
            case 6:
                if (tileDate == null) {
                    return null;
                }
                return String.format(Locale.US, UniversalMapFragment.SATELLITE_URL,
                        x, y, zoom, Utils.getFormattedRadarTimeString(tileDate));
            case 7:
                String sstDate = getSSTDate();
                if (sstDate == null || sstDate.isEmpty()) {
                    return null;
                }
                return String.format(Locale.US, UniversalMapFragment.SST_URL, x, y, zoom, sstDate);
            default:
                return null;
        }
    }

    /**
     * Radar tiles are kept per frame time; SST tiles per SST date. Satellite tiles are not kept.
     */
    private File getCacheFile(int x, int y, int zoom) {
        String folder;
        String time;
        if (mode == 5 && getDate() != null) {
            folder = "RADAR";
            time = String.valueOf(getDate().getTime());
        } else if (mode == 7 && getSSTDate() != null) {
            folder = "SST";
            time = getSSTDate().replaceAll("[^0-9A-Za-z]", "");
        } else {
            return null;
        }
        File root = CalvaRixApplication.getInstance().getExternalFilesDir(null);
        return new File(root, "osmdroid/tiles/" + folder + "/" + time + "/" + zoom + "/" + x + "/" + y + ".png");
    }

    private byte[] download(String urlString) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("CustomTileProvider", "status " + connection.getResponseCode() + " for tile");
                return null;
            }
            InputStream in = connection.getInputStream();
            byte[] data = readAll(in);
            in.close();
            return data;
        } catch (IOException e) {
            Log.d("CustomTileProvider", "tile not loaded: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readFile(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] data = readAll(in);
            in.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeFile(File file, byte[] data) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        } catch (IOException e) {
            Log.d("CustomTileProvider", "tile not cached: " + e.getMessage());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * The listener hears onStarted when the first of several parallel downloads begins and
     * onFinished when the last one ends, both on the main thread because tiles load on worker
     * threads.
     */
    private void loadStarted() {
        boolean first;
        synchronized (this) {
            first = loading++ == 0;
        }
        final ILoadTile tileListener = listener;
        if (first && tileListener != null) {
            new Handler(Looper.getMainLooper()).post(tileListener::onStarted);
        }
    }

    private void loadFinished() {
        boolean last;
        synchronized (this) {
            last = --loading == 0;
        }
        final ILoadTile tileListener = listener;
        if (last && tileListener != null) {
            new Handler(Looper.getMainLooper()).post(tileListener::onFinished);
        }
    }
}
