package com.calvarix.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.derektrauger.library.imaging.DiskLruImageCache;
import com.derektrauger.library.imaging.ImageManager;
import com.derektrauger.library.imaging.InitDiskCacheTask;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LocationRequest;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.request.RequestManager;

public class UniversalMapFragment extends PermissionRequestFragment implements OnMapReadyCallback, ISearchable {

    private GoogleMap mMap;

    private ImageManager imageManager;
    private boolean imageManagerInitializated = false;

    public float searchLat;
    public float searchLong;

    private ISaveMapDialogListener mSaveMapListener;

    private String mActionbarText;

    private boolean isSaveMapDialog = false;
    private String mSaveMapText;
    private EditText mSaveMapViewTxt;
    private RelativeLayout mSaveMapLayout;
    private boolean isOutside = false;

    private boolean isSearchDialog = false;
    private EditText mSearchView;

    private boolean shouldLoadData = false;
    public MapSettingsControl mSettings;
    private boolean isInfoLoadedDialog = false;

    private AlertDialog mSearchDialog;
    private AlertDialog mSaveMapDialog;
    private AlertDialog mInfoLoadedDialog;

    public static boolean sSettingsChanged = false;

    private BroadcastReceiver updateAvailableFeaturesListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            checkFeatures();
        }
    };

    private void showInfoLoadedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("We couldn't find any wind information near"
                + " where you searched.  Try entering a City, Zip, Postal Code, "
                + "Lat/Lon, or Beach name.")
                .setTitle("No Results")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        mInfoLoadedDialog = builder.create();
        mInfoLoadedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                isInfoLoadedDialog = false;
            }
        });
        mInfoLoadedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                isInfoLoadedDialog = false;
            }
        });
        mInfoLoadedDialog.show();
        // The Ok button cancels the dialog, and the cancel listener clears this flag. The back key
        // cannot close it because the dialog is not cancelable.
        isInfoLoadedDialog = true;
    }

    private void showSearchDialog() {
        if (mActionbarText != null) {
            mSearchView.setText(mActionbarText);
            mSearchView.setSelection(mSearchView.length());
        } else {

            mSearchView.setText("");
        }
        // The dialog is built once and reused. Later calls only reattach mSearchView, so the
        // button handlers never change.
        if (mSearchDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(mSearchView);
            builder.setTitle(R.string.Search)
                    .setCancelable(false).setNeutralButton(R.string.Search, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            performSearch();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.MyLocation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onLocationClicked();
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            isSearchDialog = false;
                        }
                    });
            mSearchDialog = builder.create();
            mSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mSearchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {

                }
            });
            mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {

                }
            });

        } else {
            mSearchDialog.setView(mSearchView);
        }
        mSearchDialog.show();
        // Set after show. Only the Cancel button or a successful location lookup clears it,
        // because the dismiss and cancel listeners here are empty.
        isSearchDialog = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code passed in onLocationClicked.
            case 10:
                // Only acts while the search dialog is still flagged open. The My Location button
                // dismisses the dialog without clearing isSearchDialog, so the flag stays true
                // until a location is found here.
                if (isSearchDialog) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Location loc = LocationRequest.getProvidersLocation(getActivity());
                        if (loc != null) {
                            // Six decimals per coordinate, e.g. 37.774900,-122.419400, written
                            // into the search field so performSearch searches at the device
                            // position.
                            String text = String.format("%f,%f", loc.getLatitude(), loc.getLongitude());
                            mSearchView.setText(text);
                            performSearch();
                            // The flag is cleared only when a location was obtained. On denial or
                            // a null location it stays true, so showDialogs would reopen the
                            // search dialog.
                            isSearchDialog = false;
                        }
                    }
                }
                break;
        }
    }

    public void onLocationClicked() {
        // The permission result arrives later in onRequestPermissionsResult. The analytics below
        // run straight away and log searchLat/searchLong to three decimals, e.g. 37.775,-122.419.
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        }, 10);
        if (isAdded() && getActivity() != null && getContext() != null) {
            String location = String.format("%.3f,%.3f", searchLat, searchLong);
            AnalyticsHelper.getInstance().logSearchEvent(location, "Search_Dialog", getContext());
        }

    }

    public void showSaveMapDialog(final boolean outside) {
        isOutside = outside;
        if (mSaveMapText != null) {
            mSaveMapViewTxt.setText(mSaveMapText);
        } else {

            mSaveMapViewTxt.setText("");
            // Default name is "Map N", where N is read from the key "map_count" plus the active
            // profile id, e.g. "map_count42". N is 0 when that key is absent.
            int userProfileId = RequestManager.getInstance(getActivity()).getUser()
                    .getActiveProfileId();
            mSaveMapViewTxt.setText(getString(R.string.Map) + " "
                    + PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                    "map_count" + userProfileId, 0));
        }
        mSaveMapViewTxt.setSelection(mSaveMapViewTxt.length());
        String negativeButtonText = outside ? getString(R.string.discard) : getString(R.string.Cancel);
        if (mSaveMapDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(mSaveMapLayout);
            builder.setTitle(R.string.map_name)
                    .setCancelable(false).setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (Util.isNetworkConnected(getActivity())) {
                                if (mMap != null && mSettings != null) {
                                    saveMap(mSaveMapViewTxt.getText().toString());
                                }

                            } else {
                                Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                            }
                            // Either button resets sSettingsChanged. Saving happens only with a
                            // network connection and a non-null map and settings.
                            sSettingsChanged = false;
                            // The click listeners keep the outside value from the call that first
                            // built the dialog. Later calls only relabel the negative button.
                            if (outside) {
                                // mSaveMapListener is set only if the host activity implements
                                // ISaveMapDialogListener (see onAttach).
                                mSaveMapListener.onChoiceMade();
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            sSettingsChanged = false;
                            if (outside) {
                                mSaveMapListener.onChoiceMade();
                            }
                            dialog.dismiss();
                        }
                    });
            mSaveMapDialog = builder.create();
            mSaveMapDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mSaveMapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    isSaveMapDialog = false;
                }
            });
            mSaveMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    isSaveMapDialog = false;
                }
            });
        } else {
            mSaveMapDialog.setView(mSaveMapLayout);
            // getButton needs a dialog that has been shown before. That holds here because the
            // dialog is non-null only after a previous show.
            mSaveMapDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(negativeButtonText);
        }
        mSaveMapDialog.show();
        // Cleared by the dismiss and cancel listeners, so it is true only while the dialog is
        // open.
        isSaveMapDialog = true;
    }

    /**
     * Reopens each dialog whose flag is set, in this order: info, search, save map.
     */
    private void showDialogs() {
        if (isInfoLoadedDialog) {
            showInfoLoadedDialog();
        }
        if (isSearchDialog) {
            showSearchDialog();
        }
        if (isSaveMapDialog) {
            showSaveMapDialog(isOutside);
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ISaveMapDialogListener) {
            mSaveMapListener = (ISaveMapDialogListener) activity;
        }
        // Re-checks features whenever a "WF_LOGIN_SUCCESS" local broadcast arrives.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateAvailableFeaturesListener,
                new IntentFilter("WF_LOGIN_SUCCESS"));

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears the image cache once after an app update
        new InitDiskCacheTask(getActivity()) {

            @Override
            protected void onPostExecute(DiskLruImageCache cache) {

                // The task can finish after the fragment has detached, so the activity is checked
                // first.
                if (getActivity() != null) {
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    int storedVersion = preferences.getInt("storedVersion", 1);
                    // The fallback of 1 equals the default storedVersion. If the versionCode
                    // lookup fails, the cache is not cleared.
                    int codeVersion = 1;
                    try {
                        codeVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),
                                0).versionCode;
                    } catch (Exception e) {

                    }
                    if (storedVersion < codeVersion) {
                        cache.clearCache();
                        // commit writes synchronously, so the new version is stored before the
                        // task returns.
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putInt("storedVersion", codeVersion)
                                .commit();
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
        // This separate task creates imageManager once the disk cache is ready. If data was
        // requested earlier (shouldLoadData), the deferred refreshLastSearch runs here.
        new InitDiskCacheTask(getActivity()) {
            @Override
            protected void onPostExecute(DiskLruImageCache cache) {
                imageManager = new ImageManager(cache, getActivity());
                imageManagerInitializated = true;
                if (shouldLoadData) {
                    refreshLastSearch();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These flags record which dialogs are open so showDialogs can reopen them.
        outState.putBoolean("isInfoLoadedDialog", isInfoLoadedDialog);
        outState.putBoolean("isSearchDialog", isSearchDialog);
        outState.putBoolean("isSaveMapDialog", isSaveMapDialog);
        outState.putBoolean("isOutside", isOutside);
        // The typed search text is stored under the name of mActionbarText, the field
        // showSearchDialog prefills from.
        if (isSearchDialog && mSearchView != null) {
            outState.putString("mActionbarText", mSearchView.getText().toString());
        }
        outState.putSerializable("mSettings", mSettings);
        // The typed map name is saved only while the save dialog is open.
        if (isSaveMapDialog && mSaveMapViewTxt != null) {
            outState.putString("mSaveMapViewTxt", mSaveMapViewTxt.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

}
