/*
 * Fetches a wind bubble image for each on-site report and feeds the reports to a cluster manager
 * and a listener. The constructor picks a scale suffix for the image URL from the screen density.
 * doInBackground builds each report's bubble URL and uses the disk-cached bitmap if there is one.
 * Otherwise it asks ImageManager to load the image and blocks on a latch until a callback answers,
 * so reports are handled one at a time, in list order. Each bitmap is enlarged 2.1 times before
 * being set on its report. onProgressUpdate adds reports that have a bitmap to the cluster manager
 * and passes every published report to the listener.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.derektrauger.library.imaging.ImageManager;
import com.google.maps.android.clustering.ClusterManager;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.request.GetOnsiteReportsRequest;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class UpdateOnsiteTask extends AsyncTask<Void, OnsiteReportGet, List<OnsiteReportGet>> {
	private List<OnsiteReportGet> reports;
	private ClusterManager clusterManager;
	private ImageManager imageManager;
	private GetOnsiteReportsRequest.IOnGetOnsiteReportsListener onsiteReportsListener;
    private boolean shouldScale = false;
    private String scaleFactor = "";

    private static final String SCALE_X15 = "&sc=1.5";
    private static final String SCALE_X2 = "&sc=2";
    private static final String SCALE_X3 = "&sc=3";

    public UpdateOnsiteTask(Context context, ImageManager imageManager, List<OnsiteReportGet> reports, ClusterManager clusterManager, GetOnsiteReportsRequest.IOnGetOnsiteReportsListener listener) {
        this.imageManager = imageManager;
		this.reports = reports;
		this.clusterManager = clusterManager;
		this.onsiteReportsListener = listener;
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        shouldScale = (displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH);
        shouldScale = shouldScale || displayMetrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH;
        shouldScale = shouldScale || displayMetrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH;
        // The densities map as follows: medium adds nothing, high adds 1.5, xhigh adds 2, xxhigh
        // adds 3 and xxxhigh adds nothing. Any other density keeps the empty default.
        if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            scaleFactor = "";
        } else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            scaleFactor = SCALE_X15;
        } else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            scaleFactor = SCALE_X2;
        } else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
            scaleFactor = SCALE_X3;
        } else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
            scaleFactor = "";
        }
	}
	
	@Override
	protected List<OnsiteReportGet> doInBackground(Void... params) {
		// If either is missing, nothing is published and the listener is never called.
		if (reports == null || imageManager == null) {
			return null;
		}
		Iterator<OnsiteReportGet> i = reports.iterator();
		while (i.hasNext()) {
			if (isCancelled()) {
				return null;
			}
            final OnsiteReportGet report = i.next();
            // The speed is rounded half up and the direction is rounded to the nearest 10 by
            // integer division. Example: an average of 12.6 and a direction of 274 on an xhigh
            // screen give s=13 and d=10*(279/10)=270, followed by "&sc=2".
            String imageUrl = String.format(CalvaRixApplication.getInstance().getString(R.string.bubble_images_host) + "/cgi-bin/bubble?s=%d&d=%d%s", (int) (report.getAvg() + 0.5), 10 * ((report.getWindDir() + 5) / 10), scaleFactor);

            Log.d("image_url", imageUrl);
            Bitmap image = imageManager.getBitmapFromDiskCache(imageUrl);

            if (image != null) {
                // Both sides are multiplied by 2.1 and truncated, so a 40×30 bitmap becomes 84×63.
                Bitmap scaledMarker = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * 2.1), (int) (image.getHeight() * 2.1), true);
                report.setMarkerBitmap(scaledMarker);
				publishProgress(report);
            } else {
            	// The latch is released by either callback. The worker thread waits here, so
            	// loadImage must end in one of those callbacks for the loop to go on.
            	final CountDownLatch latch = new CountDownLatch(1);
            	// The callback is set anew for each uncached report, so the report it captures is
            	// always the one being loaded.
            	imageManager.setCallback(new ImageManager.ImageManagerCallback() {
					@Override
					public void onImageDownloaded(String imageUrl) {
                        // After cancellation nothing is published, but the latch still counts down
                        // so the worker can return.
                        if (!isCancelled()) {
                            Bitmap image = imageManager.getBitmapFromDiskCache(imageUrl);
							if (image != null) {
								Bitmap scaledMarker = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * 2.1), (int) (image.getHeight() * 2.1), true);
								report.setMarkerBitmap(scaledMarker);
							} else {
								// The report is published with a null bitmap, so the listener
								// hears of it but the cluster manager skips it.
								report.setMarkerBitmap(image);
							}
                            publishProgress(report);
						}
						latch.countDown();
					}

					@Override
					public void onImageLoaded(ImageView imageView) {

					}

					@Override
					public void onNullBitmap() {
                        if (!isCancelled()) {
                            // The report goes out with whatever bitmap it already holds, so the
                            // listener is told even without a new image.
                            publishProgress(report);
                        }
                        latch.countDown();
					}
            	});

				imageManager.loadImage(imageUrl);
				try {
					// An interrupt ends the task at once, and the remaining reports are never
					// published.
					latch.await();
				} catch (InterruptedException e) {
					return null;
				}
            }
		}

		// This always returns null; results reach the caller only through progress updates.
		return null;
	}

	
	@Override
	protected void onProgressUpdate(OnsiteReportGet... report) {
        OnsiteReportGet rep = report[0];

        // A report without a bitmap is not clustered but is still passed to the listener below.
        if (clusterManager != null && !isCancelled() && rep.getMarkerBitmap() != null) {
            clusterManager.addItem(rep);
        }
		// The listener must be non-null, because it is called for every published report.
		onsiteReportsListener.onOnsiteReportLoaded(rep);
	}
}
