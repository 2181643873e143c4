/*
 * Shows a list of professional forecasts grouped by region, with a recently viewed section above
 * it and a row that opens the extended forecasts. onCreateView starts fetchProForecasts, whose
 * Handler callback reads the static ProForecastRequest.forecastsList, sorts it into regionDict,
 * regionArray and extendedForecasts, flattens everything into adapterRows and installs
 * ProForecastAdapter. After that callback, a background thread fetches forecaster JSON and photos
 * and hands the results to the UI thread, which fills forecasterDict and photoBitmapCache and
 * refreshes the list. The adapter reads adapterRows by position, so every rebuild must be followed
 * by notifyDataSetChanged before the list draws again.
 */
package com.calvarix.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.R;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
import com.calvarix.android.data.ProForecast;
import com.calvarix.android.request.ProForecastRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProForecastFragment extends BaseFragment {
    private View view;
    private ListView listView;
    private ProgressBar spinner;
    private ProForecastAdapter adapter;
    /**
     * Maps a forecaster id to "photoUrl|initials"; row views show the text after the first "|". It
     * is written only on the UI thread, inside the runnable posted by getProfilePhotosJson.
     */
    private final HashMap<String, String> forecasterDict = new HashMap<>();
    /**
     * Maps a forecaster id to a circular avatar bitmap. It stays empty until the photo thread
     * finishes, so avatars first draw blank or with the default icon.
     */
    private final HashMap<String, Bitmap> photoBitmapCache = new HashMap<>();
    private CalvaRixToolbarHelper toolbarHelper;

    /**
     * View type ids for ProForecastAdapter; each must be below getViewTypeCount (5), since
     * ListView uses them as indexes of its recycled-view pools.
     */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_REGION  = 1;
    private static final int TYPE_ROW     = 2;
    private static final int TYPE_DISCLOSURE = 3;
    private static final int TYPE_RECENT  = 4;

    /**
     * Region name to that region's non-extended forecasts, with active ones first; the display
     * order comes from regionArray.
     */
    private final LinkedHashMap<String, List<ProForecast>> regionDict = new LinkedHashMap<>();
    /**
     * Region names in the order they first appear in the feed; rebuildAdapterRows walks this list
     * to order the region headers.
     */
    private final List<String> regionArray = new ArrayList<>();
    /**
     * Flat list behind the adapter and the click listener; the class of each element picks its
     * view type: SectionTitle, String (region header), ProForecast, DisclosureRow or
     * RecentProForecast.
     */
    private final List<Object> adapterRows = new ArrayList<>();

    /**
     * Wraps a heading so getItemViewType can tell it apart from a region name, which is stored as
     * a bare String.
     */
    private static class SectionTitle {
        final String title;
        SectionTitle(String t) { title = t; }
    }

    private static class DisclosureRow {
        final String title;
        DisclosureRow(String t) { title = t; }
    }

    /**
     * Wraps a forecast so it is drawn with the recent-row layout, and so a click on it is logged
     * as a recent click rather than treated as a regional row.
     */
    private static class RecentProForecast {
        final com.calvarix.android.data.ProForecast forecast;
        RecentProForecast(com.calvarix.android.data.ProForecast f) { forecast = f; }
    }
    /**
     * Forecasts whose type is exactly "extended"; they are kept out of the region lists and handed
     * to ProForecastExtendedFragment.
     */
    private final List<com.calvarix.android.data.ProForecast> extendedForecasts = new ArrayList<>();

    /**
     * Both arguments are ignored; the fragment takes no arguments.
     */
    public static ProForecastFragment newInstance(String param1, String param2) {
        return new ProForecastFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pro_forecast, container, false);

        listView = view.findViewById(R.id.proForecastList);
        spinner = view.findViewById(R.id.proForecastSpinner);

        // Bottom navigation is hidden while this screen is shown; onDestroyView makes it visible
        // again.
        BottomNavigationView bottomNav = getActivity().findViewById(R.id.bottom_navigation);
        if (bottomNav != null) bottomNav.setVisibility(View.GONE);

        setupToolbar();
        // The spinner stays visible until the request's Handler callback runs and builds the list.
        fetchProForecasts();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the first fetch callback. Rebuilding here refreshes the recent
        // section, because clicking a forecast records it in RecentlyViewedProForecastStore before
        // the detail screen opens.
        if (adapter != null) {
            rebuildAdapterRows();
            adapter.notifyDataSetChanged();
        }
        if (getActivity() != null) {
            BottomNavigationView navView = getActivity().findViewById(R.id.bottom_navigation);
            if (navView != null) navView.setVisibility(View.GONE);
        }
        if (getActivity() instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) actionBar.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            BottomNavigationView navView = getActivity().findViewById(R.id.bottom_navigation);
            if (navView != null) navView.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar() {
        View toolbarView = view.findViewById(R.id.toolbar_container);
        toolbarHelper = new CalvaRixToolbarHelper(getActivity(), toolbarView);

        // Reconfigure hamburger as back button
        ImageButton hamburger = toolbarView.findViewById(R.id.toolbar_hamburger);
        // The hamburger button becomes a back chevron. Its listener pops the parent back stack
        // only when that stack has entries; otherwise a tap does nothing.
        hamburger.setImageResource(R.drawable.chevron_left);
        hamburger.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        hamburger.setPadding(4, 4, 4, 4);
        hamburger.setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        toolbarHelper.setHamburgerClickListener(v -> {
            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                getParentFragmentManager().popBackStack();
            }
        });

        // Hide logo card
        View logoCard = toolbarView.findViewById(R.id.toolbar_logo_card);
        if (logoCard != null) logoCard.setVisibility(View.GONE);

        // Set center title, bold, accent color
        TextView titleView = new TextView(getContext());
        titleView.setText("Pro Forecasts");
        titleView.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        titleView.setTextSize(16);
        titleView.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        titleView.setSingleLine(true);
        titleView.setGravity(android.view.Gravity.CENTER);
        toolbarHelper.setCenterView(titleView);

        // Add 56dp bottom padding on the list
        int bottomPadding = (int) (56 * getResources().getDisplayMetrics().density);
        listView.setPadding(listView.getPaddingLeft(), 0, listView.getPaddingRight(), bottomPadding);
        listView.setClipToPadding(false);
    }

    /**
     * Order is: recent heading and recent rows, then a heading, then each region name followed by
     * its forecasts, then one disclosure row. Example: 2 recent forecasts, region A with 3 and
     * region B with 1 gives 11 rows: title, R, R, title, "A", f, f, f, "B", f, disclosure. The
     * disclosure row is added only when at least one region exists.
     */
    private void rebuildAdapterRows() {
        adapterRows.clear();

        // Most Recently Viewed section (only if non-empty)
        List<com.calvarix.android.data.ProForecast> recent =
                com.calvarix.android.data.RecentlyViewedProForecastStore.getRecentForecasts(getContext());
        if (!recent.isEmpty()) {
            adapterRows.add(new SectionTitle("Recently Viewed Pro Forecasts"));
            for (com.calvarix.android.data.ProForecast f : recent) {
                adapterRows.add(new RecentProForecast(f));
            }
        }

        // Operational Forecasts section
        if (!regionArray.isEmpty()) {
            adapterRows.add(new SectionTitle("Professional Meteorologist Forecasts"));
            for (String region : regionArray) {
                adapterRows.add(region);
                List<com.calvarix.android.data.ProForecast> forecasts = regionDict.get(region);
                if (forecasts != null) adapterRows.addAll(forecasts);
            }
            adapterRows.add(new DisclosureRow("Extended Forecasts"));
        }
    }

    private void fetchProForecasts() {
        spinner.setVisibility(View.VISIBLE);
        // The Handler is created on the thread running onCreateView, so handleMessage runs on the
        // main thread and may touch views. The message content is ignored; the data comes from the
        // static ProForecastRequest.forecastsList.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                List<com.calvarix.android.data.ProForecast> forecasts = ProForecastRequest.forecastsList;
                // Cleared first so that a repeated callback regroups the feed instead of appending
                // duplicate rows.
                regionDict.clear();
                regionArray.clear();
                extendedForecasts.clear();

                for (com.calvarix.android.data.ProForecast f : forecasts) {
                    Log.d("ProForecast", "forecast: " + f.name + " type=" + f.type);

                    // Extended forecasts are listed separately
                    if ("extended".equals(f.type)) {
                        extendedForecasts.add(f);
                        continue;
                    }

                    List<com.calvarix.android.data.ProForecast> regionList = regionDict.get(f.region);
                    if (regionList == null) {
                        regionList = new ArrayList<>();
                        regionDict.put(f.region, regionList);
                        regionArray.add(f.region);
                    }
                    // Each active forecast is inserted at index 0, so the actives come first in
                    // reverse feed order. Example: feed A1 (active), I1, A2 (active) gives the
                    // list A2, A1, I1.
                    if ("active".equalsIgnoreCase(f.status)) {
                        regionList.add(0, f);
                    } else {
                        regionList.add(f);
                    }
                }

                rebuildAdapterRows();

                spinner.setVisibility(View.GONE);
                // A new adapter is made on each callback; it reads the fragment's adapterRows
                // directly instead of a copy.
                adapter = new ProForecastAdapter();
                listView.setAdapter(adapter);

                listView.setOnItemClickListener((parent, v, position, id) -> {
                    // position is used directly as an index into adapterRows, the same list the
                    // adapter counts.
                    Object row = adapterRows.get(position);
                    // Only regional rows and recent rows resolve to a forecast. Section titles and
                    // region headers are disabled by isEnabled, and the disclosure row falls
                    // through to the else branch.
                    com.calvarix.android.data.ProForecast clicked =
                            row instanceof com.calvarix.android.data.ProForecast ? (com.calvarix.android.data.ProForecast) row
                            : row instanceof RecentProForecast ? ((RecentProForecast) row).forecast : null;
                    if (clicked != null) {
                        if (row instanceof RecentProForecast) {
                            com.calvarix.android.AnalyticsHelper.getInstance()
                                    .logRecentForecastEvent("Recent_Pro_Forecast_Click", clicked.forecastId, getContext());
                        }
                        // The forecast is recorded before the detail activity starts, so onResume
                        // shows it in the recent section when the user returns.
                        com.calvarix.android.data.RecentlyViewedProForecastStore.addForecast(getContext(), clicked);
                        Intent intent = new Intent(getActivity(), DailyBriefingsDetailViewActivity.class);
                        // forecastId is a string; a non-numeric value is sent as 0.
                        try {
                            intent.putExtra("forecastID", Integer.parseInt(clicked.forecastId));
                        } catch (NumberFormatException e) {
                            intent.putExtra("forecastID", 0);
                        }
                        intent.putExtra("forecastName", clicked.name);
                        startActivity(intent);
                    } else if (row instanceof DisclosureRow) {
                        com.calvarix.android.AnalyticsHelper.getInstance()
                                .logReviewPromptEvent("Show_Extended_Pro_Forecasts_Click", getContext());
                        Log.d("ProForecast", "Extended forecasts count: " + extendedForecasts.size());
                        // Replaces the R.id.root container and adds the transaction to the back
                        // stack, so back, or the chevron here, returns to this list.
                        ProForecastExtendedFragment f = ProForecastExtendedFragment.newInstance(extendedForecasts);
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.root, f)
                                .addToBackStack(null)
                                .commit();
                    }
                });

                // The photo fetch starts only after the adapter is installed, so its final
                // notifyDataSetChanged reaches this adapter. It runs again on every fetch
                // callback.
                getProfilePhotosJson();
                return true;
            }
        });

        RequestManager.getInstance(getContext()).getAvailableOperationalForecasts(handler);
    }

    private void getProfilePhotosJson() {
        // The request, JSON parsing and photo downloads all run off the main thread. An exception
        // in the request or the parsing ends the whole update with a stack trace and leaves both
        // maps unchanged; a single failed photo is skipped.
        new Thread(() -> {
            try {
                URL url = new URL(CalvaRixApplication.getInstance().getString(R.string.forecasters_host) + "/pro-forecasts/forecasters/json-api/forecasters.json");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                BufferedReader reader = null;
                StringBuilder result = new StringBuilder();
                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) result.append(line);
                } finally {
                    // The finally block closes the reader and disconnects even if reading throws;
                    // the exception still reaches the outer catch.
                    if (reader != null) reader.close();
                    connection.disconnect();
                }

                JSONObject jsonResponse = new JSONObject(result.toString());
                JSONArray forecasters = jsonResponse.optJSONArray("forecasters");
                // Filled here and handed to the UI thread, which alone reads and writes the maps
                // of the fragment.
                HashMap<String, String> fetched = new HashMap<>();
                HashMap<String, Bitmap> downloaded = new HashMap<>();

                if (forecasters != null) {
                    for (int i = 0; i < forecasters.length(); i++) {
                        JSONObject forecaster = forecasters.getJSONObject(i);
                        String forecasterId = forecaster.optString("id");
                        String photoFilename = forecaster.optString("photo_filename");
                        String name = forecaster.optString("name", "");
                        // Example: a name of three words gives three capital letters, stored as
                        // "<photo url>|ABC" under the forecaster's id.
                        String initials = getInitials(name);
                        String fullUrl = CalvaRixApplication.getInstance().getString(R.string.forecasters_host) + "/pro-forecasts/forecasters/photos/" + photoFilename;
                        fetched.put(forecasterId, fullUrl + "|" + initials);
                    }
                }

                // Downloads photos one at a time on this thread. A failed or undecodable photo
                // leaves that id out of photoBitmapCache, so its avatar stays blank.
                for (String id : fetched.keySet()) {
                    String value = fetched.get(id);
                    // Takes the text before the first "|", which is the photo URL built above.
                    String photoUrl = value.split("\\|")[0];
                    try {
                        InputStream imgStream = new URL(photoUrl).openStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(imgStream);
                        imgStream.close();
                        // decodeStream returns null for data it cannot decode; such ids are left
                        // out, just like failed downloads.
                        if (bitmap != null) downloaded.put(id, getCircularBitmap(bitmap));
                    } catch (Exception e) {
                        // photo missing — leave blank
                    }
                }

                // If the fragment was detached during the download, getActivity() is null and the
                // results are dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Replaced only when the response has a "forecasters" array; otherwise
                        // earlier entries stay.
                        if (forecasters != null) {
                            forecasterDict.clear();
                            forecasterDict.putAll(fetched);
                        }
                        photoBitmapCache.putAll(downloaded);
                        android.widget.BaseAdapter a = (android.widget.BaseAdapter) listView.getAdapter();
                        if (a != null) a.notifyDataSetChanged();
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Crops the middle square, fills a circle with it through a clamped shader, then strokes a 4px
     * black ring. Example: 400x300 gives size 300, x offset 50, y offset 0 and r = 150. The ring
     * is drawn at radius 148, so its 4px stroke covers 146 to 150 and stays inside the bitmap.
     */
    private Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap squared = Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2,
                size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        // Black border
        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4f);
        borderPaint.setColor(android.graphics.Color.BLACK);
        canvas.drawCircle(r, r, r - 2f, borderPaint);
        return output;
    }

    private String getInitials(String name) {
        // Null or blank names give "". Otherwise the first letter of each whitespace-separated
        // word is upper-cased, with no limit on count; for example, "  mary  ann smith " gives
        // "MAS".
        if (name == null || name.trim().isEmpty()) return "";
        String[] parts = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) sb.append(Character.toUpperCase(part.charAt(0)));
        }
        return sb.toString();
    }

    /**
     * Reads adapterRows live on every call; callers must notify it after changing that list.
     */
    private class ProForecastAdapter extends android.widget.BaseAdapter {

        @Override public int getCount() { return adapterRows.size(); }
        @Override public Object getItem(int i) { return adapterRows.get(i); }
        /**
         * The id is just the position, so ids are not stable across rebuilds.
         */
        @Override public long getItemId(int i) { return i; }
        /**
         * Matches the five TYPE_ constants.
         */
        @Override public int getViewTypeCount() { return 5; }

        @Override
        public int getItemViewType(int position) {
            Object row = adapterRows.get(position);
            if (row instanceof SectionTitle) return TYPE_SECTION;
            if (row instanceof DisclosureRow) return TYPE_DISCLOSURE;
            if (row instanceof RecentProForecast) return TYPE_RECENT;
            if (row instanceof String) return TYPE_REGION;
            // ProForecast, and anything else not matched above, counts as a regular forecast row.
            return TYPE_ROW;
        }

        @Override
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            return type == TYPE_ROW || type == TYPE_DISCLOSURE || type == TYPE_RECENT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == TYPE_SECTION) return getSectionView(position, convertView, parent);
            if (type == TYPE_REGION)  return getRegionView(position, convertView, parent);
            if (type == TYPE_DISCLOSURE) return getDisclosureView(position, convertView, parent);
            if (type == TYPE_RECENT) return getRecentView(position, convertView, parent);
            return getRowView(position, convertView, parent);
        }

        private View getSectionView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.cell_pro_forecast_section, parent, false);
            }
            SectionTitle section = (SectionTitle) adapterRows.get(position);
            ((TextView) convertView.findViewById(R.id.sectionTitle)).setText(section.title);
            return convertView;
        }

        private View getRegionView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.cell_pro_forecast_header, parent, false);
            }
            String region = (String) adapterRows.get(position);
            ((TextView) convertView.findViewById(R.id.headerRegionName)).setText(region);

            LinearLayout photosContainer = convertView.findViewById(R.id.headerPhotosContainer);
            // A recycled header still holds the avatars of the region it last showed, so they are
            // removed before new ones are added.
            photosContainer.removeAllViews();
            photosContainer.requestLayout();

            // Collect distinct forecaster IDs in order for this region
            List<String> seen = new ArrayList<>();
            // Scans forward from the header until the first non-forecast row (the next region name
            // or the disclosure row), which covers exactly this region's forecasts. Each member id
            // is kept once, in order of first appearance; null ids are skipped.
            for (int i = position + 1; i < adapterRows.size(); i++) {
                Object next = adapterRows.get(i);
                if (!(next instanceof com.calvarix.android.data.ProForecast)) break;
                com.calvarix.android.data.ProForecast fc = (com.calvarix.android.data.ProForecast) next;
                if (fc.forecastMemberId != null && !seen.contains(fc.forecastMemberId)) {
                    seen.add(fc.forecastMemberId);
                }
            }

            // Example: at density 3 each avatar is 108 px, and the negative start margin of 30 px
            // makes each one overlap the previous one.
            float density = getResources().getDisplayMetrics().density;
            int sizePx   = (int) (36 * density);
            int overlapPx = (int) (-10 * density);
            int total = seen.size();

            for (int i = 0; i < total; i++) {
                String forecasterId = seen.get(i);
                Bitmap photo = photoBitmapCache.get(forecasterId);
                ImageView civ = new ImageView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizePx, sizePx);
                if (i > 0) params.setMarginStart(overlapPx);
                civ.setLayoutParams(params);
                civ.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // An ImageView is still added when no photo is cached yet, so the avatar count is
                // right and the later refresh fills it in.
                if (photo != null) civ.setImageBitmap(photo);
                civ.setClipToOutline(true);
                // The oval outline with clipToOutline keeps each avatar round, and also clips the
                // empty views before photos arrive.
                civ.setOutlineProvider(new android.view.ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setOval(0, 0, view.getWidth(), view.getHeight());
                    }
                });
                civ.setElevation((total - i) * density); // leftmost = highest elevation = front
                photosContainer.addView(civ);
            }
            return convertView;
        }

        private View getDisclosureView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.cell_alert_value_disclosure, parent, false);
            }
            DisclosureRow row = (DisclosureRow) adapterRows.get(position);
            TextView titleView = convertView.findViewById(R.id.disclosure_title);
            titleView.setText(row.title);
            // Override the shared layout's title styling
            titleView.setTextColor(android.graphics.Color.WHITE);
            titleView.setTextSize(16);
            // There is only one disclosure row, so it always takes the single-item background.
            convertView.setBackgroundResource(R.drawable.bg_section_single);
            // No value text for this row
            TextView valueView = convertView.findViewById(R.id.disclosure_value);
            if (valueView != null) valueView.setText("");
            return convertView;
        }

        private View getRecentView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.cell_pro_forecast_recent, parent, false);
            }
            com.calvarix.android.data.ProForecast fc =
                    ((RecentProForecast) adapterRows.get(position)).forecast;

            TextView name = convertView.findViewById(R.id.recentName);
            TextView headline = convertView.findViewById(R.id.recentHeadline);
            ImageView photo = convertView.findViewById(R.id.recentPhoto);

            // A null name or headline shows as empty text instead of reusing the recycled view's
            // old text.
            name.setText(fc.name != null ? fc.name : "");
            headline.setText(fc.headline != null ? fc.headline : "");

            // Timestamp · forecaster initials
            TextView timestamp = convertView.findViewById(R.id.recentTimestamp);
            String forecasterName = "";
            // Shows the initials after the first "|" in forecasterDict; nothing is shown until the
            // photo thread has filled that map.
            if (fc.forecastMemberId != null && forecasterDict.containsKey(fc.forecastMemberId)) {
                String photoIdVal = forecasterDict.get(fc.forecastMemberId);
                if (photoIdVal != null) {
                    if (photoIdVal != null && photoIdVal.contains("|"))
                        forecasterName = photoIdVal.substring(photoIdVal.indexOf("|") + 1);
                }
            }
            String dateStr = formatDate12h(fc.formattedDate);
            timestamp.setText(forecasterName.isEmpty() ? dateStr : dateStr + " \u00B7 " + forecasterName);

            // Resets to the default icon first, so a recycled view never keeps another
            // forecaster's photo.
            photo.setImageResource(R.drawable.icon);
            if (fc.forecastMemberId != null && photoBitmapCache.containsKey(fc.forecastMemberId)) {
                photo.setImageBitmap(photoBitmapCache.get(fc.forecastMemberId));
            }

            // Round corners by position among the recent rows
            int firstRecentPos = -1, lastRecentPos = -1;
            for (int i = 0; i < adapterRows.size(); i++) {
                if (adapterRows.get(i) instanceof RecentProForecast) {
                    if (firstRecentPos == -1) firstRecentPos = i;
                    lastRecentPos = i;
                }
            }
            if (firstRecentPos == lastRecentPos) {
                convertView.setBackgroundResource(R.drawable.bg_section_single);
            } else if (position == firstRecentPos) {
                convertView.setBackgroundResource(R.drawable.bg_section_top);
            } else if (position == lastRecentPos) {
                convertView.setBackgroundResource(R.drawable.bg_section_bottom);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_section_middle);
            }

            return convertView;
        }

        private View getRowView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.cell_pro_forecast, parent, false);
            }

            com.calvarix.android.data.ProForecast forecast =
                    (com.calvarix.android.data.ProForecast) adapterRows.get(position);

            ((TextView) convertView.findViewById(R.id.forecastName)).setText(forecast.name);

            TextView subtitle = convertView.findViewById(R.id.forecastSubtitle);
            String forecasterName = "";
            // Same initials lookup as the recent rows: the text after the first "|" of the cached
            // value.
            if (forecast.forecastMemberId != null && forecasterDict.containsKey(forecast.forecastMemberId)) {
                String photoIdVal = forecasterDict.get(forecast.forecastMemberId);
                if (photoIdVal != null && photoIdVal.contains("|"))
                    forecasterName = photoIdVal.substring(photoIdVal.indexOf("|") + 1);
            }
            String dateStr = formatDate12h(forecast.formattedDate);
            subtitle.setText(forecasterName.isEmpty() ? dateStr : dateStr + " \u00B7 " + forecasterName);

            TextView statusText = convertView.findViewById(R.id.forecastStatus);
            View statusDot = convertView.findViewById(R.id.forecastStatusDot);
            // Any status other than "active", ignoring case (including null), is shown as
            // inactive.
            if ("active".equalsIgnoreCase(forecast.status)) {
                statusText.setText("Active");
                statusDot.setBackgroundResource(R.drawable.status_dot_enabled);
            } else {
                statusText.setText("Inactive");
                statusDot.setBackgroundResource(R.drawable.status_dot_disabled);
            }

            applyRoundedBackground(convertView, position);
            return convertView;
        }

        private boolean isNonRow(Object item) {
            return item instanceof String || item instanceof SectionTitle || item instanceof DisclosureRow;
        }

        private void applyRoundedBackground(View view, int position) {
            // A row counts as first or last when it sits at an end of the list or next to a
            // header, title or disclosure row. Example: "A" at 4, forecasts at 5, 6 and 7, "B" at
            // 8 gives top, middle and bottom.
            boolean isFirst = position == 0 || isNonRow(adapterRows.get(position - 1));
            boolean isLast  = position == adapterRows.size() - 1 || isNonRow(adapterRows.get(position + 1));
            int bg;
            if (isFirst && isLast)       bg = R.drawable.bg_section_single;
            else if (isFirst)            bg = R.drawable.bg_section_top;
            else if (isLast)             bg = R.drawable.bg_section_bottom;
            else                         bg = R.drawable.bg_section_middle;
            view.setBackgroundResource(bg);
        }
    }

    private String formatDate12h(String dateStr) {
        // Finds the first H:MM or H:MM:SS and replaces the whole match, seconds included, with a
        // 12-hour time. Examples: "Mon 14:05:30 UTC" gives "Mon 2:05 pm UTC", "00:15" gives "12:15
        // am", and "12:00" gives "12:00 pm". Text without a time is returned unchanged.
        if (dateStr == null || dateStr.isEmpty()) return "";
        try {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(\\d{1,2}):(\\d{2})(:\\d{2})?")
                    .matcher(dateStr);
            if (m.find()) {
                int h = Integer.parseInt(m.group(1));
                String min = m.group(2);
                String ampm = h < 12 ? "am" : "pm";
                int h12 = h == 0 ? 12 : h > 12 ? h - 12 : h;
                // The replacement holds only digits, ":", a space and letters, so replaceFirst
                // reads no group references in it.
                dateStr = m.replaceFirst(h12 + ":" + min + " " + ampm);
            }
        } catch (Exception ignored) {}
        return dateStr;
    }

    /**
     * Returns a fixed path string that names this list screen; it does not depend on any fragment
     * state.
     */
    public String getPageViewIdentifier() {
        return "/calvarix/opforecast/list";
    }
}
