package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.UpdateMarkersTask;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.IAllSpotsListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import java.util.ArrayList;
import java.util.List;

/**
 * Map screen that draws spot markers and clustered onsite reports, and moves the camera from the
 * info the requests load.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    private GoogleMap mMap;
    private AlertDialog mInfoLoadedDialog;
    private ImageManager imageManager;
    private List<Spot> spotList = new ArrayList<>();
    private View markerView;
    private boolean shouldCenter;
    private UpdateMarkersTask updateMarkersTask;
    private boolean isCleared;
    /**
     * Both flags start true, so a load that finishes alone can hide the progress bar until one of
     * them is set false.
     */
    private boolean mTileOvelayLoaded = true;
    private boolean mSpotOnsiteAnimationLoaded = true;
    /**
     * Static, so every instance of this fragment shares one mode.
     */
    private static int mode;
    public Marker lastSelectedMarker;
    private Spot lastSelectedSpot;
    private ClusterManager<OnsiteReportGet> clusterManager;
    private UpdateOnsiteTask updateOnsiteTask;
    private ProgressBar infoProgress;
    private boolean updateOnScroll = true;
    private boolean imageManagerInitializated = false;
    private LinearLayout layout;
    private View emptyFavoritesView;

    private boolean shouldLoadData = false;

    /**
     * The same list is passed to every UpdateMarkersTask, so marker tracking lasts across reloads.
     */
    private final List<Marker> markerList = new ArrayList<>();
    private GetForecastMapTask getFMTask;


    private SpotSetRequest.IOnSpotSetRequestListener spotLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            // The callback can arrive after the fragment is detached. Without this check,
            // getActivity() below would be null.
            if (!isAdded() || getActivity() == null) return;
            // The progress bar is hidden only when the tile overlay has also finished, so both
            // loads must be done before it goes away.
            if (mTileOvelayLoaded) {
                hideProgressBar();
                // The view change is posted to the main looper because this callback may run off
                // the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A running forecast map task is cancelled, and so is any earlier marker task,
                    // so only the newest spot set draws markers.
                    if (getFMTask != null && getFMTask.getStatus() == AsyncTask.Status.RUNNING) {
                        getFMTask.cancel(true);
                    }
                    if (updateMarkersTask != null) updateMarkersTask.cancel(true);
                    // The map is cleared only once while isCleared stays true, so later loads add
                    // to the map without wiping it.
                    if (!isCleared) {
                        clearMap(false);
                        isCleared = true;
                    }

                    shouldLoadData = true;

                    // mode 3: favorites
                    if (mode == 3) {
                        if (spots == null || spots.isEmpty()) {
                            emptyFavoritesView.setVisibility(View.VISIBLE);
                        } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                            emptyFavoritesView.setVisibility(View.GONE);
                        }
                    } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                        emptyFavoritesView.setVisibility(View.GONE);
                    }

                    // Forecast mode stops here, after the empty-favorites view is updated and
                    // shouldLoadData is set, so no spot markers are drawn.
                    if (isForecastMode()) return;
                    // Markers cannot be built until the image manager is initialised. Until then
                    // the spots are dropped, and spotList keeps its old value.
                    if (!imageManagerInitializated) return;
                    // When this load centers the map, updateOnScroll is switched off. Nothing here
                    // switches it back on.
                    if (shouldCenter) updateOnScroll = false;
                    // Keeps the selected spot on the map. Spots are matched by id against the
                    // previous spotList, not the incoming list. If the spot is found, the open
                    // marker view is refilled. If not, the spot is appended to the incoming list,
                    // so that list must accept add().
                    if (lastSelectedMarker != null && lastSelectedSpot != null && spots != null) {
                        boolean containsInList = false;
                        for (Spot s : spotList) {
                            if (getActivity() != null && s.getSpotId() == lastSelectedSpot.getSpotId()) {
                                containsInList = true;

                                SpotAdapter ad = new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot);
                                ad.fillView(markerView);
                                break;
                            }
                        }
                        if (!containsInList) spots.add(lastSelectedSpot);
                    }
                    // The task is built with the current shouldCenter before the flag is reset
                    // below, so only this one run centers the map.
                    updateMarkersTask = new UpdateMarkersTask(getActivity(), mMap, spots, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);
                    updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    // A null result keeps the previous spotList.
                    if (spots != null) {
                        spotList = spots;
                    }
                    if (shouldCenter) {
                        shouldCenter = false;
                    }
                }
            });

        }

        @Override
        public void onSpotLoadFailed() {
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onInfoLoaded(double[] params) {
            // Only isAdded is checked here. getActivity() is still dereferenced below.
            if (!isAdded()) return;
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            // params holds latitude, longitude, zoom type and a data flag at indexes 0 to 3, so it
            // needs at least four entries. A flag of 0 only shows the info dialog and leaves the
            // camera where it is.
            int dataLoaded = (int) params[3];
            if (dataLoaded == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new dialog is shown only when none exists or the old one is closed, so
                        // repeated empty results don't stack dialogs.
                        if (mInfoLoadedDialog == null) {
                            showInfoLoadedDialog();
                        } else if (!mInfoLoadedDialog.isShowing()) {
                            showInfoLoadedDialog();
                        }
                    }
                });

                return;
            }

            int zoom;
            int zoomType = (int) params[2];
            // Maps the zoom type to a camera zoom level: 0 gives 2, 1 gives 7, 2 gives 10 and 3
            // gives 14. Any other value, such as 5 or -1, falls back to 12.
            switch (zoomType) {
                case 0:
                    zoom = 2;
                    break;
                case 1:
                    zoom = 7;
                    break;
                case 2:
                    zoom = 10;
                    break;
                case 3:
                    zoom = 14;
                    break;
                default:
                    zoom = 12;
                    break;
            }
            final double centerLat = params[0];
            final double centerLon = params[1];

            // Spots around the new center are requested only when the flag is 1. Mode 4 passes 1
            // to the request and every other mode passes 0.
            if (dataLoaded == 1) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(centerLat);
                location.setLongitude(centerLon);
                RequestManager.getInstance(getActivity()).getSpotSetByLocation(location, mode == 4 ? 1 : 0, spotLoadingListener);
            }
            Log.d("Map animate", centerLat + " | " + centerLon + " | " + zoomType + " | " + zoom);
            final int zoomLevel = zoom;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mMap stays null until the map is ready, and the camera move is skipped until
                    // then.
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLon), zoomLevel));
                }
            });
        }
    };

    /**
     * Refreshes only the open marker view, using the matching spot from the new data so the view
     * shows fresh values. Markers and the map are not touched, and failures and info results are
     * ignored.
     */
    private SpotSetRequest.IOnSpotSetRequestListener nowcastLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(final List<Spot> spots) {
            if (!isAdded() || getActivity() == null) return;
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (lastSelectedMarker != null && lastSelectedSpot != null && spots != null) {
                        for (Spot s : spots) {
                            if (getActivity() != null && s.getSpotId() == lastSelectedSpot.getSpotId()) {
                                SpotAdapter ad = new SpotAdapter(getActivity(), R.layout.spot_list_item, s);
                                ad.fillView(markerView);
                                break;
                            }
                        }
                    }
                }
            });

        }

        @Override
        public void onSpotLoadFailed() {

        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onInfoLoaded(double[] params) {

        }
    };

    private IAllSpotsListener allSpotsListener = new IAllSpotsListener() {
        @Override
        public void onSpotsLoaded(final List<Spot> spots) {
            if (!isAdded() || getActivity() == null) return;
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In mode 13 a running forecast map task is left running.
                    if (getFMTask != null && getFMTask.getStatus() == AsyncTask.Status.RUNNING && mode != 13) {
                        getFMTask.cancel(true);
                    }
                    if (updateMarkersTask != null) updateMarkersTask.cancel(true);
                    if (!isCleared) {
                        clearMap(false);
                        isCleared = true;
                    }

                    shouldLoadData = true;

                    // mode 3: favorites
                    if (mode == 3) {
                        if (spots == null || spots.isEmpty()) {
                            emptyFavoritesView.setVisibility(View.VISIBLE);
                        } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                            emptyFavoritesView.setVisibility(View.GONE);
                        }
                    } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                        emptyFavoritesView.setVisibility(View.GONE);
                    }

                    if (isForecastMode()) return;

                    if (!imageManagerInitializated) return;
                    if (shouldCenter) updateOnScroll = false;
                    // Unlike the spot-set listener, this match uses spotList.contains, which
                    // depends on Spot equality rather than on the spot id.
                    if (lastSelectedMarker != null && lastSelectedSpot != null && spots != null && !spotList.contains(lastSelectedSpot)) {
                        spots.add(lastSelectedSpot);
                    }
                    updateMarkersTask = new UpdateMarkersTask(getActivity(), mMap, spots, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);
                    Log.d("START UPDATE ", "MARKERS");
                    updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    if (spots != null) {
                        spotList = spots;
                    }
                    if (shouldCenter) {
                        shouldCenter = false;
                    }
                }
            });
        }

        @Override
        public void onSpotLoadFailed() {
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onInfoLoaded(double[] params) {
            if (!isAdded()) return;
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }

            mSpotOnsiteAnimationLoaded = true;


            int dataLoaded = (int) params[3];
            if (dataLoaded == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInfoLoadedDialog == null) {
                            showInfoLoadedDialog();
                        } else if (!mInfoLoadedDialog.isShowing()) {
                            showInfoLoadedDialog();
                        }
                    }
                });

                return;
            }

            int zoom;
            int zoomType = (int) params[2];
            switch (zoomType) {
                case 0:
                    zoom = 2;
                    break;
                case 1:
                    zoom = 7;
                    break;
                case 2:
                    zoom = 10;
                    break;
                case 3:
                    zoom = 14;
                    break;
                default:
                    zoom = 12;
                    break;
            }
            final double centerLat = params[0];
            final double centerLon = params[1];

            Log.d("Map animate 955", centerLat + " | " + centerLon + " | " + zoomType + " | " + zoom);
            final int zoomLevel = zoom;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLon), zoomLevel));
                }
            });
        }

        @Override
        public void onOnsiteReportLoaded(OnsiteReportGet report) {
            insteadOfZoom();
            mSpotOnsiteAnimationLoaded = true;
        }

        @Override
        public void onGetOnsiteReports(List<OnsiteReportGet> reports) {
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            // The progress bar is updated before the attach check here, unlike the other
            // callbacks.
            if (!isAdded() || getActivity() == null) return;

            if (!isCleared) {
                clearMap(false);
                isCleared = true;
            }

            // Onsite reports are handed to the cluster manager through their own task, separate
            // from the spot markers.
            updateOnsiteTask = new UpdateOnsiteTask(getActivity(), imageManager, reports, clusterManager, onsiteReportsListener);
            updateOnsiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
    };

}
