/*
 * Places one map marker per spot, off the UI thread where it can. onPreExecute reads the camera
 * bearing on the UI thread. doInBackground walks the spots and finds or builds each marker bitmap:
 * it looks in the disk cache first, under a name made from wind direction, speed, provider and
 * mode, and otherwise draws it with MarkerDrawable and caches it. It then stores the bitmap on the
 * spot, publishes the spot and widens a bounds builder with its position. onProgressUpdate adds
 * each marker on the UI thread and appends it to the caller's list. onPostExecute can then move
 * the camera to show the spots. Cancellation is checked for each spot and before the map is
 * touched.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvarix.android.data.Spot;

import java.util.Iterator;
import java.util.List;

public class UpdateMarkersTask extends AsyncTask<Void, Spot, LatLngBounds.Builder> {
	private GoogleMap mMap;
	private List<Spot> spots;
	private List<Marker> markerList;
	private ImageManager imageManager;
	private Context context;
	/**
	 * This is read from the camera in onPreExecute and stays 0 when there is no map.
	 */
	float bearing = 0; // 0 is north pointed up
	private boolean centerMap;
	private int mode;
	private Spot lastOpenedSpot;

	public UpdateMarkersTask(Context context, GoogleMap map, List<Spot> spots, List<Marker> markerList, ImageManager imageManager, int mode, boolean centerMap) {
		mMap = map;
		this.spots = spots;
		this.imageManager = imageManager;
		this.context = context;
		this.centerMap = centerMap;
		this.markerList = markerList;
		this.mode = mode;
	}

	/**
	 * This does the same as the first constructor and also records lastOpenedSpot.
	 */
	public UpdateMarkersTask(Context context, GoogleMap map, List<Spot> spots, List<Marker> markerList, ImageManager imageManager, int mode, boolean centerMap, Spot lastOpenedSpot) {
		mMap = map;
		this.spots = spots;
		this.imageManager = imageManager;
		this.context = context;
		this.centerMap = centerMap;
		this.markerList = markerList;
		this.mode = mode;
		this.lastOpenedSpot = lastOpenedSpot;
	}

	@Override
	protected void onPreExecute() {
        if (mMap != null) {
            CameraPosition cameraPosition = mMap.getCameraPosition();
            bearing = cameraPosition.bearing;
        }
	}

	@Override
	protected LatLngBounds.Builder doInBackground(Void... params) {
		// A null list yields a null builder, and onPostExecute then moves nothing because spots is
		// null.
		if (spots == null) {
			return null;
		}
		Iterator<Spot> i = spots.iterator();
		// prepare to center map
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		while (i.hasNext()) {
			if (isCancelled()) {
				return null;
			}
			Spot spot = i.next();
			Bitmap image = null;
			// This is a local copy, so remapping mode 13 to 0 does not change the field for later
			// spots.
			int mode = this.mode;
			boolean nowcast = (mode == 4);
            if (mode == 13) {
                mode = 0;
            }
			// Example: direction 270, average speed 12.7, provider 3 and mode 13 give
			// "spot_270deg_12wind_3type_0mode_v2.png". The speed is truncated, so 12.2 and 12.9
			// share one image.
			String imageUrl = nowcast ? String.format("spot_%ddeg_%dwind_%dtype_nc_%dmode_v2.png", spot.getWindDirectionDeg(), (int) spot.getWindSpeedAvg(), spot.getProvider(), mode) : String.format("spot_%ddeg_%dwind_%dtype_%dmode_v2.png", spot.getWindDirectionDeg(), (int) spot.getWindSpeedAvg(), spot.getProvider(), mode);
		    // Without an imageManager no bitmap is found, so the spot gets no marker, but it still
		    // widens the bounds.
		    if (imageManager != null) {
		    	image = imageManager.getBitmapFromDiskCache(imageUrl);
                if (image == null) {
                	if (context != null) {
                		Drawable logoDrawable = null;
                		// The nowcast drawable is used for mode 4, and also for mode 0 when the
                		// spot type is 100 or 101. For example, mode 13 becomes 0, so a type-100
                		// spot gets the nowcast drawable.
                		if (!nowcast && (mode != 0 || (spot.getType() != 100 && spot.getType() != 101))) {
                			MarkerDrawable markerDrawable = new MarkerDrawable();

                			logoDrawable = markerDrawable.getDrawable(context, spot);
                		} else {
                			logoDrawable = (new MarkerDrawable()).getDrawableNowcast(context, spot);
                		}

                		if (logoDrawable != null) {
                			// MarkerDrawable must return a BitmapDrawable here, or the cast throws
                			// ClassCastException.
                			image = ((BitmapDrawable) logoDrawable).getBitmap();
                		}
                	}
                    // Only a bitmap that was built gets cached, so a failed build is tried again
                    // on the next run.
                    if (image != null) {
                        imageManager.addBitmapToCache(imageUrl, image);
                    }
                }
		    }

		    if (image != null) {
		    	spot.setMarkerImage(image);
		    	publishProgress(spot);
		    }
			b.include(new LatLng(spot.getLatitude(), spot
					.getLongitude()));
		}
		return b;
	}
	
	@Override
	protected void onPostExecute(LatLngBounds.Builder builder) {
        if (centerMap && !isCancelled()) {
        	if (spots != null && mMap != null) {
				// With two or more spots, the camera fits their bounds inside a screen-sized area
				// with 100 px padding. An IllegalStateException is printed and leaves the camera
				// where it is.
				if (spots.size() > 1 && builder != null) {
					try {
						mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
								CalvaRixApplication.getInstance().getResources().getDisplayMetrics().widthPixels,
								CalvaRixApplication.getInstance().getResources().getDisplayMetrics().heightPixels,
								100));
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				} else if (spots.size() == 1) {
					mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(spots.get(0).getLatitude(),
							spots.get(0).getLongitude())));
				}
        	}
        }
	}
	
	@Override
	protected void onProgressUpdate(Spot... spots) {
        Marker newMarker = null;
		Spot spot = spots[0];
		
		// anchor derived from the marker bitmap's height/width ratio
		float anchorY = (spot.getMarkerImage().getHeight() / 2f) / spot.getMarkerImage().getWidth();
        if (mMap != null && !isCancelled()) {
            newMarker =  mMap.addMarker(new MarkerOptions()
                    .anchor(anchorY, .5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(spot.getMarkerImage()))
                    .infoWindowAnchor((anchorY), .5f)
                    .position(
                            new LatLng(spot.getLatitude(), spot.getLongitude()))
                    .title(String.valueOf(spot.getSpotId())));

            // The caller owns this list, and markers are appended in the order the spots were
            // published.
            if (markerList != null) {
                markerList.add(newMarker);
            }
        }
	}
}
