// Stand-in for InitDiskCacheTask of the private com.derektrauger.library, whose artifact is not to
// be had: opens the image disk cache off the main thread, written from its callers.
package com.derektrauger.library.imaging;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Opens the image disk cache (the "images" folder in the app's cache directory, at most 10 MB)
 * in the background; callers receive it in onPostExecute. Executed with the context as its one
 * parameter, or else it uses the context it was made with.
 */
public class InitDiskCacheTask extends AsyncTask<Context, Void, DiskLruImageCache> {
    private static final long MAX_BYTES = 10L * 1024 * 1024;

    private final Context context;

    public InitDiskCacheTask(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    @Override
    protected DiskLruImageCache doInBackground(Context... params) {
        Context source = params.length > 0 && params[0] != null ? params[0] : context;
        return new DiskLruImageCache(new File(source.getCacheDir(), "images"), MAX_BYTES);
    }
}
