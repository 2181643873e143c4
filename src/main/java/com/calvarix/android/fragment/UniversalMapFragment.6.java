package com.calvarix.android.fragment;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.braravio.library.WFHelper;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.R;
import com.calvarix.android.RadarDatesService;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.activity.OnsiteReportActivity;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.networking.AdvisoriesService;
import com.calvarix.android.networking.NWSAlert;
import com.calvarix.android.networking.NWSAlerts;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.RadarDates;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

  private TileOverlay customTileOverlay;
  private TextView forecastDateSublabel;
  private TextView date;
  private CustomTileProvider customTileProvider;
  private GoogleMap mMap;

  TileOverlay[] radarOverlayArray;

  private LinearLayout mapModelTextLayout;
  private final List<TileOverlay> tileOverlays = new ArrayList<>();
  private List<Profile> mProfiles;

  private GetForecastMapTask getFMTask;
  private boolean mSpotOnsiteAnimationLoaded = true;
  private ArrayList<ImageButton> pinnedButtons;

  private List<String> validModelMetaLabels;
  private List<String> validModelTimeStepLabels;
  private List<String> validModelTimeSteps;
  private String activeModelTimeStep;
  private TextView mapModelText;
  private ConstraintLayout upgradeLayout;
  private Boolean upsellButtonShouldBeVisible;
  private Spot lastSelectedSpot;
  private CalvaRixToolbarHelper toolbarHelper;
  public MapSettingsControl mSettings;
  public static String activeProfileName;
  public static Date currentDateValue;
  public static ArrayList<String> dateStrings;
  public static ArrayList<Date> dateValues;
  private static int mode;

  private static TextView mDateTextView;
  public static String sstDate = "";
  private static SeekBar mSeekBar;

  MapCustomizeFragment mapCustomizeBottomSheetFragment;

  private class MapInfoHolder {
    double top, left, bottom, right, zoom;
  }

  private void showUpsellButtonWithSlider(Boolean upsellButtonShouldBeVisible) {
    // Nothing changes unless the field was already set to true. A null or false field leaves the
    // layout untouched.
    if (this.upsellButtonShouldBeVisible != null) {
      if (this.upsellButtonShouldBeVisible) {
        float scale = requireContext().getResources().getDisplayMetrics().density;
        if (upsellButtonShouldBeVisible) {
          // Adds bottom margin so it can be moved with slider
          RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) upgradeLayout.getLayoutParams();
          // With the slider showing, the bottom margin is 64 dp so the button sits above it.
          // Without it the margin is 14 dp. At density 2.0 that is 128 px against 28 px.
          layoutParams.setMargins((int) (8 * scale), 0, 0, (int) (64 * scale));
          upgradeLayout.setLayoutParams(layoutParams);
          upgradeLayout.setVisibility(View.VISIBLE);
        } else {
          RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) upgradeLayout.getLayoutParams();
          layoutParams.setMargins((int) (8 * scale), 0, 0, (int) (14 * scale));
          upgradeLayout.setLayoutParams(layoutParams);
          upgradeLayout.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  public static int dpToPx(int dp, Context context) {
    // The scale comes from xdpi over 160, not from density, e.g. xdpi 320 gives a factor of 2 and
    // 15 dp becomes 30 px.
    float density = context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
    return Math.round(dp * density);
  }

  public static void setPaddingForGoogleLogo(GoogleMap map, Context context) {
    // Padding is left 15 dp and top 45 dp, none on the right or bottom.
    map.setPadding(dpToPx(15, context),
        dpToPx(45, context),
        dpToPx(0, context),
        dpToPx(0, context));
  }

  public void showSignInUpgrade() {
    getActivity()
        .getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.root, new SettingsFragment())
        .addToBackStack(null)
        .commit();
  }

  public void showCustomizeOptions() {
    mapCustomizeBottomSheetFragment.show(getChildFragmentManager(), "bottom sheet message");
  }

  private void changeButtonColorOnTap(int buttonId) {
    if (pinnedButtons != null && pinnedButtons.size() > 0) {
      for (int i = 0; i < pinnedButtons.size(); i++) {
        ImageButton button = pinnedButtons.get(i);
        if (button.getId() == buttonId) {
          // The first and last buttons get the round accent drawable, while middle buttons get a
          // flat accent colour. Every button keeps a white tint.
          if (i == 0 || i == pinnedButtons.size() - 1) {
            if (pinnedButtons.size() == 1) {
              button.setBackground(getResources().getDrawable(R.drawable.circle_accent));
            } else {
              if (i == 0) {
                button.setBackground(getResources().getDrawable(R.drawable.circle_accent));
              } else if (i == pinnedButtons.size() - 1) {
                button.setBackground(getResources().getDrawable(R.drawable.circle_accent));
              }
            }

          } else {
            button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
          }
          button.setColorFilter(getResources().getColor(R.color.white));
        } else {
          // All other buttons are reset, so only the tapped one is highlighted.
          button.setBackgroundColor(getResources().getColor(R.color.transparent));
          button.setColorFilter(getResources().getColor(R.color.white));
        }

      }
    }
  }

  private void loadProfiles() {
    if (getContext() != null) {
      if (Util.isNetworkConnected(getContext())) {
        com.braravio.library.request.RequestManager.getInstance().getProfiles(getContext(), WFConfig.apiKey, RequestManager.getInstance(getContext()).getUser().getToken(), new Handler() {
          @Override
          public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Profiles profiles = (Profiles) msg.obj;
            mProfiles = profiles.getProfiles();
            mSettings.setProfiles((ArrayList<Profile>) mProfiles);
            int myProfId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
            for (Profile profile : mProfiles) {
              if (myProfId == profile.getProfileID()) {
                // The signed-in Favorites profile shows the localised string but stores the fixed
                // name "Favorites" in activeProfileName. Other profiles store their own name.
                if (TextUtils.equals(profile.getName(), getString(R.string.Favorites)) && RequestManager.getInstance(getActivity()).isSignedIn()) {
                  RequestManager.getInstance(getActivity()).getUser();
                  mapModelTextLayout.setVisibility(View.VISIBLE);
                  mapModelText.setText((R.string.Favorites));
                  activeProfileName = "Favorites";
                } else {
                  mapModelTextLayout.setVisibility(View.VISIBLE);
                  mapModelText.setText(profile.getName());
                  activeProfileName = profile.getName();
                }
                // Only the first profile matching the active id is applied.
                break;
              }
            }
          }
        });
      } else {
        // Offline, profiles are not requested and mSettings keeps whatever profiles it had.
        Toast.makeText(requireContext(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
      }
    }
  }

  private final List<Polygon> advisoryPolygons = new ArrayList<>();

  private void showAdvisories() {

    if (mMap == null) {
      return;
    }

    // remove current advisories
    for (Polygon polygon : advisoryPolygons) {
      polygon.remove();
    }
    advisoryPolygons.clear();

    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl("https://alerts.example/wxengine/rest/")
        .addConverterFactory(GsonConverterFactory.create())
        .build();

    AdvisoriesService service = retrofit.create(AdvisoriesService.class);

    double mapMinLon, mapMaxLon, mapMinLat, mapMaxLat;

    Projection mapProjection = mMap.getProjection();
    MapInfoHolder infoHolder = this.getInfoHolder(mapProjection, mMap.getCameraPosition());

    mapMinLon = infoHolder.left;
    mapMaxLon = infoHolder.right;
    mapMinLat = infoHolder.bottom;
    mapMaxLat = infoHolder.top;

    Log.d("mapMinLon", String.valueOf(mapMinLon));
    Log.d("mapMaxLon", String.valueOf(mapMaxLon));
    Log.d("mapMinLat", String.valueOf(mapMinLat));
    Log.d("mapMaxLat", String.valueOf(mapMaxLat));

    // Argument order is north, east, south, west, taken from the visible map bounds.
    service.getGovAlerts(mapMaxLat,
        mapMaxLon,
        mapMinLat,
        mapMinLon,
        WFHelper.getInstance().getToken(getActivity()))
        .enqueue(new Callback<NWSAlerts>() {
          @Override
          public void onResponse(Call<NWSAlerts> call, Response<NWSAlerts> response) {

            // error responses carry no body
            if (response.body() == null) {
              return;
            }

            Log.d("NWS RESPONSE ", " " + response.body().getAlerts().size());

            for (int i = 0; i < response.body().getAlerts().size(); i++) {

              NWSAlert alert = (NWSAlert) response.body().getAlerts().get(i);
              // Only the first ring of the first polygon in the geometry is drawn. Any further
              // polygons or holes in the alert geometry are ignored.
              List<List<Double>> alertCoordinates = (List<List<Double>>) ((List) alert.getGeom().getGeom().getCoordinates().get(0)).get(0);

              // grab first item in list
              List<Double> coordinates = alertCoordinates.get(0);

              Log.d("NWS ALERT ", "COORDS " + alertCoordinates);

              PolygonOptions options = new PolygonOptions();
              for (int j = 0; j < alertCoordinates.size(); j++) {
                List<Double> coordinatePair = alertCoordinates.get(j);
                // Coordinate pairs are in GeoJSON order, [longitude, latitude], so index 1 is the
                // latitude.
                options.add(new LatLng(coordinatePair.get(1), coordinatePair.get(0)));
              }

              // The service sends the colour as bare hex, so a '#' is prefixed, e.g. "FF8800"
              // becomes "#FF8800".
              int color = Color.parseColor(String.format("#%s", alert.getColor()));
              options.fillColor(color);

              Polygon polygon = mMap.addPolygon(options);
              // The alert is stored as the tag so a polygon click can recover it for the detail
              // dialog.
              polygon.setTag(alert);
              polygon.setClickable(true);

              advisoryPolygons.add(polygon);

            }

          }

          @Override
          public void onFailure(Call<NWSAlerts> call, Throwable t) {
            Log.d("NWS RESPONSE ", " " + t.getLocalizedMessage());
          }
        });

  }

  private void showAdvisoryDetail(NWSAlert alert) {

    if (getActivity() == null || getActivity().isFinishing()) {
      // Showing the dialog is skipped once the host activity is gone or finishing, since a dialog
      // cannot be attached to a dying window.
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View advisoryDialog = getActivity().getLayoutInflater().inflate(R.layout.advisory_dialog, null);
    builder.setView(advisoryDialog);

    TextView advisoryTitle = advisoryDialog.findViewById(R.id.advisory_title);
    ImageView close = advisoryDialog.findViewById(R.id.advisory_close);
    TextView advisoryText = advisoryDialog.findViewById(R.id.advisory_text);

    advisoryTitle.setText(alert.getEvent());
    advisoryText.setText(Html.fromHtml(alert.getAlertDescription()));

    final AlertDialog alertDialog = builder.create();
    alertDialog.show();

    Rect rect = new Rect();
    Window window = getActivity().getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(rect);
    // The size is applied after show(), because AlertDialog sets its own window layout when shown.
    // The dialog takes 80% of the visible frame in each direction, e.g. a 1080x1920 frame gives
    // 864x1536.
    alertDialog.getWindow().setLayout((int) (rect.width() * 0.8f), ((int) (rect.height() * 0.8f)));
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("CLOSE ", "CLICKED");
        alertDialog.dismiss();
      }
    });

  }

  private void refreshRadar() {
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(getString(R.string.radar_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build();

    RadarDatesService service = retrofit.create(RadarDatesService.class);
    service.getLatestRadarDate(getResources().getString(R.string.radar_api_key), "SeamlessHSR").enqueue(new Callback<RadarDates>() {
      @Override
      public void onResponse(Call<RadarDates> call, Response<RadarDates> response) {
        RadarDates radarDates = response.body();
        if (radarDates != null) {
          tileOverlays.clear();

          dateStrings.clear();
          dateValues.clear();
          //Removing Previous Overlays
          if (radarOverlayArray != null && radarOverlayArray.length > 0) {
            for (int i = 0; i < radarOverlayArray.length - 1; i++)
              radarOverlayArray[i].remove();
          }
          radarOverlayArray = null;
          dateStrings = radarDates.getTimestamps();
          TimeZone timeZone = TimeZone.getTimeZone("UTC");
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
          formatter.setTimeZone(timeZone);
          for (int i = 0; i < dateStrings.size(); i++) {
            String dateString = dateStrings.get(i);

            try {
              Date date = formatter.parse(dateString);
              dateValues.add(date);
            } catch (ParseException e) {
              e.printStackTrace();
            }
          }

          // The newest frame is read before the list is trimmed. This needs at least one timestamp
          // to parse, otherwise the index is -1 and get() throws.
          currentDateValue = dateValues.get(dateValues.size() - 1);

          // Only lists longer than 25 are cut, and they keep the newest 24, e.g. 30 frames keep
          // indexes 6 to 29.
          if (dateValues.size() > 25) {
            dateValues = new ArrayList<>(dateValues.subList(dateValues.size() - 24, dateValues.size()));
          }
          if (customTileProvider == null) {
            // Mode 5 is radar. The provider reads the static date fields on every tile request, so
            // moving the slider changes currentDateValue and the tiles follow without rebuilding
            // the provider.
            customTileProvider = new CustomTileProvider(5, currentDateValue) {
              @Override
              public Date getDate() {
                return UniversalMapFragment.currentDateValue;
              }

              @Override
              public String getSSTDate() {
                return UniversalMapFragment.sstDate;
              }

              @Override
              public String getRadarApiKey() {
                return UniversalMapFragment.this.getResources().getString(R.string.radar_api_key);
              }
            };
          } else {
            customTileProvider.setMode(5);//if previous mode was sst we set it to radar
            // The old overlay leaves both tileOverlays and the map before its replacement is
            // added, so only one custom overlay is ever live.
            tileOverlays.remove(customTileOverlay);
          }

          if (customTileOverlay != null)
            customTileOverlay.remove();

          customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
          customTileOverlay.setTransparency(0.0f);
          tileOverlays.add(customTileOverlay);

          // The slider is placed at 24, the end of the at most 24 kept frames, so it starts on the
          // newest image.
          mSeekBar.setSecondaryProgress(24);
          mSeekBar.setProgress(24);
          mSeekBar.setMax(24);
          if (mDateTextView != null && !dateValues.isEmpty())
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(dateValues.size() - 1)));
        }
      }

      @Override
      public void onFailure(Call<RadarDates> call, Throwable t) {

      }
    });

  }

  private void autoRefresh(){

    RequestManager.getInstance(getActivity()).getSpotById(lastSelectedSpot.getSpotId(), spotLoadingListener);

  }

  private void setRadarSstTile() {
    if (mMap == null) {
      return;
    }
    if (mDateTextView != null && !dateValues.isEmpty())
      mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(dateValues.size() - 1)));
    if (Util.isNetworkConnected(getActivity())) {
      // Radar is refreshed only when the radar setting is on and mode is not 6. Every other case
      // falls through to the SST tiles.
      if (mSettings.isRadar() && mode != 6) {
        refreshRadar();
      } else {
        if (customTileProvider == null) {
          // Mode 6 is SST. The provider is the same single instance as for radar, reused with its
          // mode switched.
          customTileProvider = new CustomTileProvider(6, currentDateValue) {
            @Override
            public Date getDate() {
              return UniversalMapFragment.currentDateValue;
            }

            @Override
            public String getSSTDate() {
              return UniversalMapFragment.sstDate;
            }

            @Override
            public String getRadarApiKey() {
              return UniversalMapFragment.this.getResources().getString(R.string.radar_api_key);
            }
          };
        } else {
          customTileProvider.setMode(6); //if previous mode was radar we set it to sst
          tileOverlays.remove(customTileOverlay);
        }

        if (customTileOverlay != null)
          customTileOverlay.remove();

        customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
        tileOverlays.add(customTileOverlay);
      }
    } else {
      Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
    }
  }

  private void setTimeModel(int selectedIndex) {
    if (selectedIndex >= 0 && selectedIndex < validModelMetaLabels.size()) {
    }
    if (selectedIndex >= 0 && selectedIndex < validModelTimeStepLabels.size()) {
      String label = validModelTimeStepLabels.get(selectedIndex);
      // Labels are expected in the form "text (sublabel)", e.g. "Mon 3PM (Local)" gives "Mon 3PM "
      // and "Local". A label without "(" throws at parts[1].
      String[] parts = label.split("\\(");
      mDateTextView.setText(parts[0]);
      forecastDateSublabel.setText(parts[1].replace(")", ""));

      Log.d("index", "" + selectedIndex);
      Log.d("index", "validModelTimeSteps=" + validModelTimeSteps.size());
      if (validModelTimeSteps != null && validModelTimeSteps.size() > 0) {
        if (selectedIndex < validModelTimeSteps.size()) {
          activeModelTimeStep = validModelTimeSteps.get(selectedIndex);
        } else {
          if (validModelTimeSteps.size() > 0) {
            activeModelTimeStep = validModelTimeSteps.get(validModelTimeSteps.size() - 1);
          }
        }
      }
      mSettings.setActiveModelTimeStep(activeModelTimeStep);
      // Any running forecast request is cancelled before forcing a refresh, so an older result
      // cannot overwrite the new step.
      if (getFMTask != null) {
        getFMTask.cancel(true);
      }
      forceFMRefresh();
    }

    checkTimeModeIndex(selectedIndex);
  }

  private void checkTimeModeIndex(int selectedIndex) {
    int nextIndex = selectedIndex - 1;

    if (selectedIndex >= 0 && selectedIndex < validModelTimeStepLabels.size()) {
      validModelTimeStepLabels.size();
      if (nextIndex >= 0) {
        validModelTimeStepLabels.size();
      }
    }
  }

  private void prepareActionBar() {

    if (getActivity() instanceof AppCompatActivity) {
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (actionBar != null) {
        actionBar.hide();
      }
    }

    if (getView() == null) {
      return;
    }

    View toolbar = getView().findViewById(R.id.toolbar_container);

    if (toolbar != null) {
      toolbar.setBackgroundColor(Color.TRANSPARENT);
    }

    if (toolbar != null) {
      toolbarHelper = new CalvaRixToolbarHelper(getActivity(), toolbar);
      ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        // Top padding is zeroed and the status bar height is applied as top margin instead, so the
        // transparent toolbar sits just below the status bar.
        v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), v.getPaddingBottom());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        params.topMargin = statusBarInsets.top; // Position below status bar
        v.setLayoutParams(params);
        return insets;
      });

      // This asks for an insets pass now, so the listener runs even if insets were already
      // dispatched.
      toolbar.requestApplyInsets();
    }

    if (toolbarHelper != null) {
      // Toggling applies only when the host is a SlidingFragmentActivity. Otherwise the tap does
      // nothing.
      toolbarHelper.setHamburgerClickListener((View.OnClickListener) v -> {
        if (getActivity() instanceof SlidingFragmentActivity) {
          ((SlidingFragmentActivity) getActivity()).toggle();
        }
      });
    }

    // The progress bar stays up while the onsite animation has not loaded.
    if (!mSpotOnsiteAnimationLoaded) {
      showProgressBar();
    }
  }

  private void startOnsiteReportActivity(double latitude, double longitude) {
    // A location of -1000 in both coordinates means no position was found, and a toast is shown
    // instead of opening the report.
    if (latitude == -1000 && longitude == -1000) {
      Toast.makeText(getActivity(), R.string.unnable_determine_location, Toast.LENGTH_SHORT).show();
    } else {
      OnsiteReportActivity.startForResult(getActivity(), latitude, longitude, 333);
    }

  }
}
