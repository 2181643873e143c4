// Stand-in for ImageManager of the private com.derektrauger.library, whose artifact is not to be
// had: a memory and disk cache of images with a downloader, written from its callers.
package com.derektrauger.library.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Images by key (usually their URL): a memory cache of recent bitmaps in front of a disk cache,
 * and a downloader that stores what it fetches on disk under the URL.
 */
public class ImageManager {
    private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(3);
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** Hears how a {@link #loadImage(String)} ended; called on the download thread. */
    public interface ImageManagerCallback {
        /** The image at this URL is now in the disk cache. */
        void onImageDownloaded(String imageUrl);

        void onImageLoaded(ImageView imageView);

        /** The image could not be had: no answer, or not an image. */
        void onNullBitmap();
    }

    private final DiskLruImageCache diskCache;
    private final Context context;
    private volatile ImageManagerCallback callback;

    public ImageManager(DiskLruImageCache diskCache, Context context) {
        this.diskCache = diskCache;
        this.context = context;
    }

    /** The bitmap kept in memory under the key, or null. */
    public Bitmap getBitmapFromCache(String key) {
        return key == null ? null : MEMORY.get(key);
    }

    /** The bitmap kept on disk under the key, decoded afresh (so callers may recycle it), or null. */
    public Bitmap getBitmapFromDiskCache(String key) {
        return key == null || diskCache == null ? null : diskCache.getBitmap(key);
    }

    /** Keeps the bitmap in memory and on disk. */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        MEMORY.put(key, bitmap);
        if (diskCache != null && !diskCache.containsKey(key)) {
            diskCache.put(key, bitmap);
        }
    }

    /** The callback the next loads report to; each load keeps the one set when it started. */
    public void setCallback(ImageManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Fetches the image at the URL into the disk cache on a download thread, unless it is there
     * already, then tells the callback set at the time of this call.
     */
    public void loadImage(String imageUrl) {
        final ImageManagerCallback listener = callback;
        DOWNLOADS.execute(() -> {
            boolean stored = diskCache != null && (diskCache.containsKey(imageUrl) || download(imageUrl));
            if (listener == null) {
                return;
            }
            if (stored) {
                listener.onImageDownloaded(imageUrl);
            } else {
                listener.onNullBitmap();
            }
        });
    }

    private boolean download(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            byte[] data;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return false;
            }
            diskCache.putBytes(imageUrl, data);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
