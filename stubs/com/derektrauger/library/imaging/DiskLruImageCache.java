// Stand-in for DiskLruImageCache of the private com.derektrauger.library, whose artifact is not
// to be had: a small working disk cache of images, written from its callers.
package com.derektrauger.library.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Images on disk, one file per key (the MD5 of the key names the file). When the folder grows
 * past its limit, the least recently used files are deleted first.
 */
public class DiskLruImageCache {
    private final File directory;
    private final long maxBytes;

    DiskLruImageCache(File directory, long maxBytes) {
        this.directory = directory;
        this.maxBytes = maxBytes;
        directory.mkdirs();
    }

    /** The image kept under the key, decoded afresh, or null. */
    Bitmap getBitmap(String key) {
        File file = fileFor(key);
        if (!file.isFile()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    boolean containsKey(String key) {
        return fileFor(key).isFile();
    }

    /** Keeps the bitmap as a PNG, so transparency survives. */
    void put(String key, Bitmap bitmap) {
        File file = fileFor(key);
        File temp = new File(directory, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                temp.delete();
                return;
            }
        } catch (IOException e) {
            temp.delete();
            return;
        }
        commit(temp, file);
    }

    /** Keeps image bytes as they were downloaded. */
    void putBytes(String key, byte[] data) {
        File file = fileFor(key);
        File temp = new File(directory, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        } catch (IOException e) {
            temp.delete();
            return;
        }
        commit(temp, file);
    }

    /** Deletes every image in the cache. */
    public synchronized void clearCache() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private synchronized void commit(File temp, File file) {
        file.delete();
        if (!temp.renameTo(file)) {
            temp.delete();
            return;
        }
        trimToSize();
    }

    private void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= maxBytes) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= maxBytes) {
                break;
            }
            total -= file.length();
            file.delete();
        }
    }

    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return new File(directory, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
