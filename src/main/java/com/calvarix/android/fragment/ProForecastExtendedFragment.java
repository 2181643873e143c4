/*
 * Shows a list of extended pro forecasts grouped by region: a title row, then for each region a
 * header with overlapping round forecaster photos, followed by one row per forecast. onCreateView
 * hides the spinner and bottom navigation and builds the toolbar, then buildList reads the
 * forecasts from the arguments, groups them and flattens them into adapterRows. buildList also
 * starts a background fetch of forecaster data. That fetch fills photoBitmapCache on its worker
 * thread and forecasterDict on the UI thread, then refreshes the adapter so headers gain photos
 * and rows gain forecaster initials. onDestroyView shows the bottom navigation again.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.R;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
import com.calvarix.android.data.ProForecast;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProForecastExtendedFragment extends BaseFragment {

    /**
     * Bundle key for the forecast list; newInstance writes it and buildList reads it back.
     */
    private static final String ARG_FORECASTS = "extended_forecasts";

    private ListView listView;
    // forecaster id -> photo URL and initials, joined by '|'
    private final HashMap<String, String> forecasterDict = new HashMap<>();
    /**
     * Forecaster id to circular photo bitmap; written from the background thread in
     * getProfilePhotosJson and read by getRegionView when headers are drawn.
     */
    private final HashMap<String, Bitmap> photoBitmapCache = new HashMap<>();

    /**
     * Region to its forecasts; the LinkedHashMap and regionArray both keep regions in the order
     * they are first seen in the input.
     */
    private final LinkedHashMap<String, List<ProForecast>> regionDict = new LinkedHashMap<>();
    private final List<String> regionArray = new ArrayList<>();
    /**
     * Flat list the adapter renders: one SectionTitle, then for each region a String header
     * followed by its ProForecast rows; the class of each element decides its row type.
     */
    private final List<Object> adapterRows = new ArrayList<>();

    private View view;
    private CalvaRixToolbarHelper toolbarHelper;

    public static ProForecastExtendedFragment newInstance(List<ProForecast> extendedForecasts) {
        ProForecastExtendedFragment fragment = new ProForecastExtendedFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList, which is Serializable, so any List implementation can be
        // passed in.
        args.putSerializable(ARG_FORECASTS, new ArrayList<>(extendedForecasts));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pro_forecast, container, false);

        listView = view.findViewById(R.id.proForecastList);

        View spinner = view.findViewById(R.id.proForecastSpinner);
        // The forecasts already arrive in the arguments, so there is nothing to wait for and the
        // loading spinner is hidden at once.
        if (spinner != null) spinner.setVisibility(View.GONE);

        BottomNavigationView bottomNav = getActivity().findViewById(R.id.bottom_navigation);
        if (bottomNav != null) {
            bottomNav.setVisibility(View.GONE);
        }

        // listView must already be found here, because the toolbar's layout listener pads it.
        setupToolbar();

        buildList();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment returns, it hides the bottom navigation and the support action
        // bar again, since another screen may have shown them in the meantime.
        if (getActivity() != null) {
            BottomNavigationView bottomNav = getActivity().findViewById(R.id.bottom_navigation);
            if (bottomNav != null) {
                bottomNav.setVisibility(View.GONE);
            }
        }
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) actionBar.hide();
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the hiding done in onCreateView and onResume, so the next screen gets its bottom
        // navigation back.
        super.onDestroyView();
        if (getActivity() != null) {
            BottomNavigationView bottomNav = getActivity().findViewById(R.id.bottom_navigation);
            if (bottomNav != null) {
                bottomNav.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupToolbar() {
        View toolbar = view.findViewById(R.id.toolbar_container);
        toolbarHelper = new CalvaRixToolbarHelper(getActivity(), toolbar);

        // The toolbar's hamburger button is reused as a back button; a click pops the parent back
        // stack when it has entries, and otherwise falls back to the activity's back handling.
        ImageButton back = toolbar.findViewById(R.id.toolbar_hamburger);
        back.setImageResource(R.drawable.chevron_left);
        back.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        back.setPadding(4, 4, 4, 4);
        back.setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        back.setOnClickListener(v -> {
            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                getParentFragmentManager().popBackStack();
            } else if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        View rightCard = toolbar.findViewById(R.id.toolbar_logo_card);
        if (rightCard != null) rightCard.setVisibility(View.GONE);

        TextView title = new TextView(getContext());
        title.setTextSize(18);
        title.setSingleLine(true);
        title.setGravity(Gravity.CENTER);
        title.setText("Extended Forecasts");
        title.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        toolbarHelper.setCenterView(title);

        // Waits for the toolbar to be measured, then removes itself so the padding is set only
        // once. Top padding equals the toolbar height so the first row starts below it; bottom
        // padding is 56dp, e.g. 168px at density 3. Turning off clip-to-padding lets rows scroll
        // through the padded areas.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int toolbarHeight = toolbar.getHeight();
                int navBarPx = (int) (56 * getResources().getDisplayMetrics().density);
                listView.setPadding(listView.getPaddingLeft(), toolbarHeight, listView.getPaddingRight(), navBarPx);
                listView.setClipToPadding(false);
            }
        });
    }

    private void buildList() {
        List<ProForecast> localForecasts = new ArrayList<>();
        if (getArguments() != null) {
            // A missing argument leaves the list empty, and the screen then shows only the title
            // row.
            ArrayList<?> raw = (ArrayList<?>) getArguments().getSerializable(ARG_FORECASTS);
            if (raw != null) localForecasts = (ArrayList<ProForecast>) raw;
        }

        regionDict.clear();
        regionArray.clear();
        // Active forecasts are inserted at index 0, so they come before inactive ones but in
        // reverse input order: A (inactive), B (active), C (active) gives [A], then [B, A], then
        // [C, B, A].
        for (ProForecast forecast : localForecasts) {
            List<ProForecast> posts = regionDict.get(forecast.region);
            if (posts == null) {
                posts = new ArrayList<>();
                regionDict.put(forecast.region, posts);
                regionArray.add(forecast.region);
            }
            // Comparing from the literal side treats a null status as inactive instead of
            // throwing.
            if ("active".equalsIgnoreCase(forecast.status)) {
                posts.add(0, forecast);
            } else {
                posts.add(forecast);
            }
        }

        // Example: North with n1 and n2, and South with s1, gives [title, "North", n1, n2,
        // "South", s1].
        adapterRows.clear();
        adapterRows.add(new SectionTitle("Extended Forecasts"));
        for (String region : regionArray) {
            adapterRows.add(region);
            List<ProForecast> posts = regionDict.get(region);
            if (posts != null) adapterRows.addAll(posts);
        }

        listView.setAdapter(new ExtendedForecastAdapter());

        // position indexes adapterRows directly, the same list the adapter's getItem reads. Only
        // ProForecast rows react, and headers are already disabled by isEnabled.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            Object item = adapterRows.get(position);
            if (item instanceof ProForecast) {
                ProForecast forecast = (ProForecast) item;
                AnalyticsHelper.getInstance().logRecentForecastEvent(
                        "Extended_Pro_Forecast_Click", forecast.forecastId, getContext());
                Intent dBIntent = new Intent(getActivity(), DailyBriefingsDetailViewActivity.class);
                // forecastId is a string; an id that does not parse as an integer is sent as 0.
                try {
                    dBIntent.putExtra("forecastID", Integer.parseInt(forecast.forecastId));
                } catch (NumberFormatException e) {
                    dBIntent.putExtra("forecastID", 0);
                }
                dBIntent.putExtra("forecastName", forecast.name);
                startActivity(dBIntent);
            }
        });

        // The adapter is already set, so the list appears at once and photos and initials fill in
        // when the fetch ends.
        getProfilePhotosJson();
    }

    /**
     * On a new thread, this fetches the forecasters JSON and builds a map from id to
     * "photoUrl|initials". It then downloads each photo and caches a circular copy, and on the UI
     * thread replaces forecasterDict and refreshes the list. Any failure while fetching or parsing
     * the JSON is printed and the list stays without photos and initials; a photo that fails to
     * load is skipped alone.
     */
    private void getProfilePhotosJson() {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(CalvaRixApplication.getInstance().getString(R.string.forecasters_host) + "/pro-forecasts/forecasters/json-api/forecasters.json").openConnection();
                connection.setRequestMethod("GET");
                StringBuilder sb = new StringBuilder();
                try {
                    InputStream is = connection.getInputStream();
                    // Lines are joined without separators, which keeps the JSON valid because line
                    // breaks in JSON are only whitespace between tokens.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                    }
                } finally {
                    connection.disconnect();
                }

                JSONObject json = new JSONObject(sb.toString());
                JSONArray forecasters = json.optJSONArray("forecasters");
                HashMap<String, String> fetched = new HashMap<>();
                if (forecasters != null) {
                    for (int i = 0; i < forecasters.length(); i++) {
                        JSONObject f = forecasters.getJSONObject(i);
                        String id = f.optString("id");
                        String photoFile = f.optString("photo_filename");
                        String name = getInitials(f.optString("name", ""));
                        String imageUri = CalvaRixApplication.getInstance().getString(R.string.forecasters_host) + "/pro-forecasts/forecasters/photos/" + photoFile;
                        // The stored value is "url|initials": the photo loop reads the part before
                        // the first '|', and getRowView reads the part after it. For example, a
                        // name of "alpha beta" is stored as initials "AB".
                        fetched.put(id, imageUri + "|" + name);
                    }
                }

                // Photos are downloaded one after another on this same thread, one request per
                // forecaster.
                List<String> keys = new ArrayList<>(fetched.keySet());
                for (String forecasterId : keys) {
                    String combined = fetched.get(forecasterId);
                    if (combined == null) continue;
                    // The pipe is escaped because split takes a regular expression.
                    String photoUrl = combined.split("\\|")[0];
                    try {
                        URL url = new URL(photoUrl);
                        InputStream stream = url.openStream();
                        Bitmap image = BitmapFactory.decodeStream(stream);
                        stream.close();
                        if (image != null) {
                            // Keyed by forecaster id, which getRegionView matches against each
                            // forecast's forecastMemberId.
                            photoBitmapCache.put(forecasterId, getCircularBitmap(image));
                        }
                    } catch (Exception ignored) {}
                }

                // If the fragment is no longer attached, the results are dropped and the UI is not
                // touched.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // forecasterDict is replaced only when the response held a forecasters
                        // array; otherwise the earlier entries stay.
                        if (forecasters != null) {
                            forecasterDict.clear();
                            forecasterDict.putAll(fetched);
                        }
                        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Crops the centered square of the shorter side, paints it as a circle through a clamped
     * shader, and adds a 4px black ring. For a 300x200 source: size 200, crop offset (50, 0), and
     * radius 100. The ring is centered on radius 98, so its 4px stroke spans 96 to 100 and stays
     * inside the bitmap.
     */
    private Bitmap getCircularBitmap(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source,
                (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2,
                size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);
        borderPaint.setColor(android.graphics.Color.BLACK);
        canvas.drawCircle(r, r, r - 2, borderPaint);
        return output;
    }

    /**
     * Takes the upper-cased first character of each whitespace-separated word; a null or blank
     * name gives an empty string.
     */
    private String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) return "";
        String[] parts = name.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) initials.append(Character.toUpperCase(part.charAt(0)));
        }
        return initials.toString();
    }

    /**
     * Rewrites the first H:MM or H:MM:SS time found into 12-hour "h:mm am/pm" form, dropping the
     * seconds and leaving the surrounding text as it is. "Mon 14:05:30 UTC" becomes "Mon 2:05 pm
     * UTC", 00:15 becomes "12:15 am", and 12:30 becomes "12:30 pm". Input with no time, or any
     * error, returns the input unchanged; null or empty input returns "".
     */
    private String formatDate12h(String dateString) {
        if (dateString == null || dateString.isEmpty()) return "";
        try {
            Matcher matcher = Pattern
                    .compile("(\\d{1,2}):(\\d{2})(:\\d{2})?")
                    .matcher(dateString);
            if (matcher.find()) {
                int hour = Integer.parseInt(matcher.group(1));
                String minute = matcher.group(2);
                String period;
                if (hour == 0) { hour = 12; period = "am"; }
                else if (hour < 12) { period = "am"; }
                else if (hour == 12) { period = "pm"; }
                else { hour -= 12; period = "pm"; }
                String newTime = hour + ":" + minute + " " + period;
                return matcher.replaceFirst(newTime);
            }
        } catch (Exception ignored) {}
        return dateString;
    }

    /**
     * Marker type that tells the title row apart from the region rows, which are plain Strings in
     * adapterRows.
     */
    private static class SectionTitle {
        final String title;
        SectionTitle(String title) { this.title = title; }
    }

    /**
     * Maps each adapterRows element to one of three layouts by its class. With three view types
     * reported, ListView recycles convertView only within a type, so each builder below always
     * gets back its own layout.
     */
    private class ExtendedForecastAdapter extends BaseAdapter {

        private static final int TYPE_SECTION = 0;
        private static final int TYPE_REGION  = 1;
        private static final int TYPE_ROW     = 2;

        @Override
        public int getCount() { return adapterRows.size(); }

        @Override
        public Object getItem(int position) { return adapterRows.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public int getViewTypeCount() { return 3; }

        @Override
        public int getItemViewType(int position) {
            Object item = adapterRows.get(position);
            if (item instanceof SectionTitle) return TYPE_SECTION;
            if (item instanceof String) return TYPE_REGION;
            return TYPE_ROW;
        }

        /**
         * Only forecast rows can be clicked; the title and region headers cannot.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == TYPE_ROW;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_SECTION: return getSectionView(position, convertView, parent);
                case TYPE_REGION:  return getRegionView(position, convertView, parent);
                default:           return getRowView(position, convertView, parent);
            }
        }

        private View getSectionView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.cell_pro_forecast_section, parent, false);
            }
            TextView sectionTitle = view.findViewById(R.id.sectionTitle);
            sectionTitle.setText(((SectionTitle) adapterRows.get(position)).title);
            return view;
        }

        private View getRegionView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.cell_pro_forecast_header, parent, false);
            }

            String regionName = (String) adapterRows.get(position);
            TextView regionLabel = view.findViewById(R.id.headerRegionName);
            regionLabel.setText(regionName);

            LinearLayout photoContainer = view.findViewById(R.id.headerPhotosContainer);
            // A recycled header still holds the previous region's photos, so they are cleared
            // before new ones are added.
            photoContainer.removeAllViews();
            photoContainer.requestLayout();

            // Gathers the distinct forecastMemberIds of the forecasts under this header, in order
            // of first appearance, stopping at the next non-forecast row; null ids are skipped.
            List<String> memberIds = new ArrayList<>();
            for (int i = position + 1; i < adapterRows.size(); i++) {
                Object row = adapterRows.get(i);
                if (!(row instanceof ProForecast)) break;
                ProForecast f = (ProForecast) row;
                if (f.forecastMemberId != null && !memberIds.contains(f.forecastMemberId)) {
                    memberIds.add(f.forecastMemberId);
                }
            }

            // overlapping round forecaster photos, earlier ones drawn on top
            float density = getResources().getDisplayMetrics().density;
            // 36dp photos with a -10dp start margin on every photo but the first, so each one
            // overlaps the one before it by 10dp; at density 2 that is 72px photos and a -20px
            // margin.
            int photoSizePx = (int)(36 * density);
            int overlapPx = (int)(-10 * density);
            for (int i = 0; i < memberIds.size(); i++) {
                Bitmap bitmap = photoBitmapCache.get(memberIds.get(i));
                ImageView photoView = new ImageView(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(photoSizePx, photoSizePx);
                if (i > 0) lp.setMarginStart(overlapPx);
                photoView.setLayoutParams(lp);
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (bitmap != null) photoView.setImageBitmap(bitmap);
                // The oval outline clips the view to a circle, so a forecaster whose photo is not
                // cached yet still shows as an empty circle.
                photoView.setClipToOutline(true);
                photoView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View v, Outline outline) {
                        outline.setOval(0, 0, v.getWidth(), v.getHeight());
                    }
                });
                // With three photos at density 2, the elevations are 6, 4 and 2px.
                photoView.setElevation((memberIds.size() - i) * density);
                photoContainer.addView(photoView);
            }

            return view;
        }

        private View getRowView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.cell_pro_forecast, parent, false);
            }

            ProForecast forecast = (ProForecast) adapterRows.get(position);

            TextView forecastName = view.findViewById(R.id.forecastName);
            forecastName.setText(forecast.name);

            String forecasterName = "";
            // Until the forecaster fetch has filled forecasterDict, the subtitle shows only the
            // formatted date.
            if (forecast.forecastMemberId != null && forecasterDict.containsKey(forecast.forecastMemberId)) {
                String combined = forecasterDict.get(forecast.forecastMemberId);
                if (combined != null && combined.contains("|")) {
                    forecasterName = combined.substring(combined.indexOf("|") + 1);
                }
            }

            String formattedDate = formatDate12h(forecast.formattedDate);
            String subtitle = forecasterName.isEmpty()
                    ? formattedDate
                    : formattedDate + " · " + forecasterName;

            TextView forecastSubtitle = view.findViewById(R.id.forecastSubtitle);
            forecastSubtitle.setText(subtitle);

            TextView statusText = view.findViewById(R.id.forecastStatus);
            View dot = view.findViewById(R.id.forecastStatusDot);
            if ("active".equalsIgnoreCase(forecast.status)) {
                statusText.setText("Active");
                dot.setBackgroundResource(R.drawable.status_dot_enabled);
            } else {
                statusText.setText("Inactive");
                dot.setBackgroundResource(R.drawable.status_dot_disabled);
            }

            // The background is chosen from the neighboring rows: the first forecast after a
            // header uses the top shape, a region with a single forecast uses the single shape,
            // and the last forecast before the next header uses the bottom shape.
            boolean isFirstInSection = position == 0 || isNonRow(adapterRows.get(position - 1));
            boolean isLastInSection  = position == adapterRows.size() - 1 || isNonRow(adapterRows.get(position + 1));

            int bgRes;
            if (isFirstInSection && isLastInSection)     bgRes = R.drawable.bg_section_single;
            else if (isFirstInSection)                   bgRes = R.drawable.bg_section_top;
            else if (isLastInSection)                    bgRes = R.drawable.bg_section_bottom;
            else                                         bgRes = R.drawable.bg_section_middle;
            view.setBackgroundResource(bgRes);

            return view;
        }

        private boolean isNonRow(Object item) {
            return item instanceof String || item instanceof SectionTitle;
        }
    }
}
