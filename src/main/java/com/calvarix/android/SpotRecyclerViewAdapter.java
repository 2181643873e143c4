/*
 * Feeds a RecyclerView with three stacked sections: pro forecast containers, then the main item
 * list, then extra spots. getItemIndex maps an adapter position to an index in the item list.
 * Binding picks a holder by view type; spot rows tag themselves with their item index as a string
 * for the shared click listener, while extra spots open their own detail screen. Deletion and drag
 * reordering both change the item list, and deletion also shifts the ad row sets and cached ad
 * views to match. During a drag onRowMoved runs for each step, and onRowClear runs once on the
 * drop to save the order and bind every row again.
 */
package com.calvarix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braravio.library.data.Container;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.ProForecast;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.fragment.StartDragListener;
import com.calvarix.android.request.RequestManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Rows of a spot list: first the profile's pro forecasts, then the list items (spots, ad rows and
 * the type-4 placeholder), then the extra spots. A spot row carries its index in the item list as
 * its tag and reports taps to the caller's click listener. In edit mode each spot row shows a
 * delete button and a drag handle; a drop stores the new order.
 */
public class SpotRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes. SPOT and EXTRA share one inflated layout through the default branch of
     * onCreateViewHolder.
     */
    private static final int VIEW_TYPE_SPOT = 0;
    private static final int VIEW_TYPE_FORECAST = 1;
    private static final int VIEW_TYPE_AD = 2;
    private static final int VIEW_TYPE_PLACEHOLDER = 3;
    private static final int VIEW_TYPE_EXTRA = 4;

    /**
     * Missing average wind speed, as stored by SpotSetRequest.
     */
    private static final double NO_WIND = 999.99;

    private final Activity activity;
    private final int layoutId;
    /**
     * The caller's list, held by reference: deletes and drags change it in place, so the caller
     * sees removals and the new order.
     */
    private final List<SpotListItem> items;
    private final List<Container> forecasts;
    private final List<SpotListItem> extras;
    private final StartDragListener startDragListener;
    private final View.OnClickListener clickListener;

    /**
     * Replaced wholesale by the setters, so lookups read the caller's maps rather than copies.
     * Photos are keyed by forecast member id; the forecast cache's keys are never read, because
     * entries are matched on their forecastId.
     */
    private HashMap<String, Bitmap> photoBitmapCache = new HashMap<>();
    private HashMap<Integer, ProForecast> proForecastCache = new HashMap<>();
    /**
     * Item indices of the ad rows to fill. deleteSpot swaps in shifted copies, so the sets passed
     * to setAdRowSets are not changed afterwards.
     */
    private Set<Integer> medRectAdRows = new HashSet<>();
    private Set<Integer> googleAdRows = new HashSet<>();
    /**
     * Loaded ad views by item index, kept so scrolling does not reload them.
     */
    private final HashMap<Integer, View> adViews = new HashMap<>();
    /**
     * Read only at bind time, so changing it through setDeleteButtonVisibility shows nothing until
     * the rows are bound again.
     */
    private boolean deleteButtonVisible = false;
    /**
     * Set by onRowMoved and cleared by onRowClear, so a drop without any move stores nothing.
     */
    private boolean orderChanged = false;

    public SpotRecyclerViewAdapter(Activity activity, int layoutId, List<SpotListItem> items,
                                   List<Container> forecasts, List<SpotListItem> extras,
                                   StartDragListener startDragListener, View.OnClickListener clickListener) {
        this.activity = activity;
        this.layoutId = layoutId;
        this.items = items;
        this.forecasts = forecasts;
        this.extras = extras;
        this.startDragListener = startDragListener;
        this.clickListener = clickListener;
    }

    public void setPhotoBitmapCache(HashMap<String, Bitmap> photoBitmapCache) {
        this.photoBitmapCache = photoBitmapCache;
    }

    public void setProForecastCache(HashMap<Integer, ProForecast> proForecastCache) {
        this.proForecastCache = proForecastCache;
    }

    /**
     * Item indices whose ad rows are filled with a banner; the caller passes the rows it picked in
     * both sets. Other ad rows stay empty.
     */
    public void setAdRowSets(Set<Integer> medRectAdRows, Set<Integer> googleAdRows) {
        this.medRectAdRows = medRectAdRows;
        this.googleAdRows = googleAdRows;
    }

    /**
     * Edit mode: delete buttons and drag handles on every spot row.
     */
    public void setDeleteButtonVisibility(boolean visible) {
        deleteButtonVisible = visible;
    }

    /**
     * Drops the loaded ads, so the next bind of each ad row loads a new one.
     */
    public void clearAdViews() {
        // Each cached AdManagerAdView is destroyed before the map is emptied; views of any other
        // type are only dropped.
        for (View adView : adViews.values()) {
            if (adView instanceof AdManagerAdView) {
                ((AdManagerAdView) adView).destroy();
            }
        }
        adViews.clear();
    }

    @Override
    public int getItemCount() {
        // With 2 forecasts, 5 items and 1 extra there are 8 rows: positions 0 and 1 are forecasts,
        // 2 to 6 are items and 7 is the extra.
        return forecasts.size() + items.size() + extras.size();
    }

    /**
     * Index in items of an adapter position, or -1 for forecast and extra rows.
     */
    public int getItemIndex(int position) {
        // Positions before the items section give a negative index, and positions past it give an
        // index of at least items.size(); both become -1. With 2 forecasts and 5 items, position 3
        // gives 1, while position 7 gives 5 and so returns -1.
        int index = position - forecasts.size();
        return index >= 0 && index < items.size() ? index : -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Forecast rows come first, so any position below their count is a forecast, whatever the
        // lists after it hold.
        if (position < forecasts.size()) {
            return VIEW_TYPE_FORECAST;
        }
        int index = getItemIndex(position);
        // Past the forecasts, -1 can only mean the extras section.
        if (index < 0) {
            return VIEW_TYPE_EXTRA;
        }
        SpotListItem item = items.get(index);
        if (item instanceof Spot) {
            return VIEW_TYPE_SPOT;
        }
        // Non-spot items split on their list item type: type 4 is the blank placeholder, and every
        // other type becomes an ad row, even when no ad is assigned to it.
        return item.getListItemType() == 4 ? VIEW_TYPE_PLACEHOLDER : VIEW_TYPE_AD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_FORECAST:
                return new ForecastHolder(inflater.inflate(R.layout.item_favorite_forecast, parent, false));
            // Ad rows get a bare full-width FrameLayout built in code. bindAd fills it, so its
            // height follows the ad, or collapses when no ad is added.
            case VIEW_TYPE_AD: {
                FrameLayout container = new FrameLayout(parent.getContext());
                container.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new AdHolder(container);
            }
            case VIEW_TYPE_PLACEHOLDER: {
                View space = new View(parent.getContext());
                space.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        parent.getResources().getDimensionPixelSize(R.dimen.spot_list_placeholder_height)));
                // Placeholder rows have nothing to bind, so an anonymous holder around the sized
                // blank view is enough.
                return new RecyclerView.ViewHolder(space) {
                };
            }
            // Covers both spot rows and extra rows, which bindSpot fills the same way.
            default:
                return new SpotHolder(inflater.inflate(layoutId, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_FORECAST:
                // Forecast positions equal their index in forecasts, since that section starts at
                // 0.
                bindForecast((ForecastHolder) holder, forecasts.get(position));
                break;
            case VIEW_TYPE_AD:
                bindAd((AdHolder) holder, getItemIndex(position));
                break;
            case VIEW_TYPE_SPOT:
                // The item index doubles as the row tag, which the caller's click listener can
                // read back to find the spot.
                bindSpot((SpotHolder) holder, (Spot) items.get(getItemIndex(position)),
                        String.valueOf(getItemIndex(position)), true);
                break;
            case VIEW_TYPE_EXTRA: {
                // Extras start after both other sections, so both counts are subtracted: with 2
                // forecasts and 5 items, position 7 is extras index 0. Extras that are not spots
                // are left unbound.
                SpotListItem extra = extras.get(position - forecasts.size() - items.size());
                if (extra instanceof Spot) {
                    bindSpot((SpotHolder) holder, (Spot) extra, "", false);
                }
                break;
            }
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindSpot(final SpotHolder holder, final Spot spot, String tag, boolean editable) {
        holder.name.setText(spot.getName());
        holder.wind.setText(windText(spot));
        holder.direction.setText(spot.getWindDirectionTxt() != null ? spot.getWindDirectionTxt() : "");
        holder.age.setText(spot.getTimestamp() != null ? spot.getAge(activity) : "");

        // Tag and listeners are set on every bind because holders are recycled between rows.
        // Extras get "", so no item index can be read from them.
        holder.itemView.setTag(tag);
        if (editable) {
            holder.itemView.setOnClickListener(clickListener);
        } else {
            // Extra spots are not in the caller's item list, so they open their report here.
            holder.itemView.setOnClickListener(v -> openSpot(spot));
        }

        // Extra rows never show edit controls, even in edit mode.
        boolean showEdit = editable && deleteButtonVisible;
        holder.delete.setVisibility(showEdit ? View.VISIBLE : View.GONE);
        holder.dragHandle.setVisibility(showEdit ? View.VISIBLE : View.GONE);
        // The position is read when the button is tapped, not at bind time, since deletes and
        // moves shift rows after binding.
        holder.delete.setOnClickListener(v -> deleteSpot(holder.getBindingAdapterPosition()));
        holder.dragHandle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && startDragListener != null) {
                startDragListener.requestDrag(holder);
            }
            // Returning false leaves the touch unconsumed, so other handlers still receive it;
            // only ACTION_DOWN asks the caller's listener to start a drag.
            return false;
        });
    }

    private String windText(Spot spot) {
        // Locked stations show no readings until the member upgrades.
        if (spot.isUpgradeAvailable()) {
            return activity.getString(R.string.UpgradeToView);
        }
        double avg = spot.getWindSpeedAvg();
        // The stored sentinel and NaN both count as missing data.
        if (avg == NO_WIND || Double.isNaN(avg)) {
            return activity.getString(R.string.NoWindData);
        }
        // Only the unit label follows the wind_speed_unit setting (default mph); the numbers are
        // shown as stored, with no conversion here.
        String unit = Util.prettySpeed(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("wind_speed_unit", "mph"));
        double gust = spot.getWindSpeedGust();
        // A gust that is missing, or no stronger than the average, adds nothing, so only the
        // average is shown.
        if (Double.isNaN(gust) || gust <= avg) {
            return String.format(Locale.US, "%.0f %s", avg, unit);
        }
        // %.0f rounds each value: avg 12.4 and gust 18.6 with unit kph give "12 - 19 km/h".
        return String.format(Locale.US, "%.0f - %.0f %s", avg, gust, unit);
    }

    private void openSpot(Spot spot) {
        Intent intent = new Intent(activity, SpotDetailActivity.class);
        // The detail screen gets the spot itself, plus its id and favourite flag as separate
        // extras.
        intent.putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, spot);
        intent.putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, spot.getSpotId());
        intent.putExtra(SpotDetailActivity.KEY_SPOT_IS_FAVORITE, spot.isFavorite());
        activity.startActivity(intent);
    }

    /**
     * Removes the spot from the active profile (or the local favorites when signed out) and from
     * the list.
     */
    private void deleteSpot(int position) {
        int index = getItemIndex(position);
        // Forecast, extra, ad and placeholder rows are ignored. So is a tap on a holder that no
        // longer has a position: -1 from getBindingAdapterPosition also gives a negative index.
        if (index < 0 || !(items.get(index) instanceof Spot)) {
            return;
        }
        // When offline, the list stays unchanged and only a toast is shown.
        if (!Util.isNetworkConnected(activity)) {
            Toast.makeText(activity, R.string.NoInternet, Toast.LENGTH_SHORT).show();
            return;
        }
        // The row leaves the list at once. The removal request below passes a null callback, so
        // its outcome never changes the list.
        Spot spot = (Spot) items.remove(index);
        // Ad rows after the removed item move up one index so they stay on the same rows: with
        // index 2 removed, ad rows {1, 4} become {1, 3}.
        medRectAdRows = shiftRowsDown(medRectAdRows, index);
        googleAdRows = shiftRowsDown(googleAdRows, index);
        // Cached ad views are re-keyed by the same rule, reading from a copy so the map is not
        // changed while it is iterated.
        HashMap<Integer, View> oldAdViews = new HashMap<>(adViews);
        adViews.clear();
        for (Map.Entry<Integer, View> entry : oldAdViews.entrySet()) {
            int row = entry.getKey();
            adViews.put(row > index ? row - 1 : row, entry.getValue());
        }
        RequestManager.getInstance(activity).removeSpotFromProfile(spot, null);
        // Spot id 0 is logged as "Arbitrary", and any other id as "Station".
        AnalyticsHelper.getInstance().logFavoriteEvent("Favorite_Spot_Delete",
                spot.getSpotId() == 0 ? "Arbitrary" : "Station", activity);
        // Tags hold item indices, so every row after the removed one is bound again.
        notifyDataSetChanged();
    }

    private static Set<Integer> shiftRowsDown(Set<Integer> rows, int removed) {
        // Builds a new set rather than editing the one passed in. Indices at or below the removed
        // one keep their value.
        Set<Integer> shifted = new HashSet<>();
        for (int row : rows) {
            shifted.add(row > removed ? row - 1 : row);
        }
        return shifted;
    }

    /**
     * Called by ItemMoveCallback while a spot row is dragged over another spot row.
     */
    public boolean onRowMoved(int fromPosition, int toPosition) {
        int from = getItemIndex(fromPosition);
        int to = getItemIndex(toPosition);
        // Both positions must be rows of the item list, and the target must be a spot, so a spot
        // cannot be dragged over an ad, placeholder, forecast or extra row. Returning false tells
        // ItemMoveCallback the move was refused.
        if (from < 0 || to < 0 || !(items.get(to) instanceof Spot)) {
            return false;
        }
        // Swapping the two entries leaves every other item, ads included, at its index.
        Collections.swap(items, from, to);
        orderChanged = true;
        // Only the two moved rows are notified, so their tags keep their old indices until
        // onRowClear binds every row again.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Called by ItemMoveCallback when a dragged row is dropped: numbers the spots in their new
     * order, stores that order under "local_favorite_sort" (fav spot id to order, read back when the
     * favorites load) and sends it to the profile when signed in.
     */
    public void onRowClear() {
        if (!orderChanged) {
            return;
        }
        orderChanged = false;
        JSONObject sortOrder = new JSONObject();
        // Numbering starts at 1 and counts spots only: items [spot A, ad, spot B] give A 1 and B
        // 2.
        int order = 1;
        for (SpotListItem item : items) {
            if (item instanceof Spot) {
                Spot spot = (Spot) item;
                spot.setFavoriteSortOrder(order);
                try {
                    sortOrder.put(String.valueOf(spot.getFavSpotId()), order);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                order++;
            }
        }
        // Written through the application's preferences with apply, which saves in the background.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                CalvaRixApplication.getInstance()).edit();
        editor.putString("local_favorite_sort", sortOrder.toString());
        editor.apply();

        // When signed out, the stored preference is the only record of the new order.
        if (RequestManager.getInstance(activity).isSignedIn()) {
            RequestManager.getInstance(activity).sortSpotsInProfileRequest(items);
        }
        // Tags hold item indices, which changed with the move.
        notifyDataSetChanged();
    }

    /**
     * Whether the row at this adapter position is a spot row of the item list, the only rows that
     * can be dragged.
     */
    public boolean isDraggable(int position) {
        int index = getItemIndex(position);
        // Outside edit mode no row can be dragged.
        return deleteButtonVisible && index >= 0 && items.get(index) instanceof Spot;
    }

    private void bindForecast(ForecastHolder holder, Container container) {
        holder.name.setText(container.getContainerName());
        // Reset first because holders are recycled: a row whose forecast has no cached headline or
        // photo must not keep those of the last row it showed. The empty tag carries no item
        // index.
        holder.headline.setText("");
        holder.photo.setImageDrawable(null);
        holder.itemView.setTag("");

        String forecastId = null;
        // The id comes from the container's options map under "forecastId" and is turned into a
        // string whatever its type. It stays null when the options or the key are absent.
        if (container.getOptions() != null && container.getOptions().getOptions() != null) {
            Object id = container.getOptions().getOptions().get("forecastId");
            if (id != null) {
                forecastId = String.valueOf(id);
            }
        }

        ProForecast proForecast = null;
        // The cache is searched by each entry's forecastId, not by its key; a null forecastId
        // matches nothing.
        for (Map.Entry<Integer, ProForecast> entry : proForecastCache.entrySet()) {
            if (entry.getValue().forecastId != null && entry.getValue().forecastId.equals(forecastId)) {
                proForecast = entry.getValue();
                break;
            }
        }
        if (proForecast != null) {
            if (proForecast.headline != null) {
                holder.headline.setText(proForecast.headline);
            }
            // Photos are looked up by the forecast's member id.
            Bitmap photo = photoBitmapCache.get(proForecast.forecastMemberId);
            if (photo != null) {
                holder.photo.setImageBitmap(photo);
            }
        }

        final String openId = forecastId;
        holder.itemView.setOnClickListener(v -> {
            // A row without an id does nothing when tapped; a non-numeric id is logged and opens
            // nothing.
            if (openId == null) return;
            try {
                Intent intent = new Intent(activity, DailyBriefingsDetailViewActivity.class);
                intent.putExtra("forecastID", Integer.parseInt(openId));
                intent.putExtra("forecastName", container.getContainerName());
                activity.startActivity(intent);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        });
    }

    private void bindAd(AdHolder holder, int index) {
        // Cleared first, since the container may still hold the ad of the row it was last bound
        // to.
        holder.container.removeAllViews();
        // Rows in neither set stay as an empty container.
        if (!medRectAdRows.contains(index) && !googleAdRows.contains(index)) {
            return;
        }
        View adView = adViews.get(index);
        // The first bind of an index creates and loads a 320x45 banner whose unit name ends with
        // the primary activity's banner name from Util.bannerAdPa. Later binds reuse it from
        // adViews.
        if (adView == null) {
            AdManagerAdView newAd = new AdManagerAdView(activity);
            newAd.setAdSizes(new AdSize(320, 45));
            newAd.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(activity, true));
            newAd.loadAd(new AdManagerAdRequest.Builder().build());
            adViews.put(index, newAd);
            adView = newAd;
        }
        // A view can have only one parent, and a cached ad may still sit in another recycled
        // container, so it is detached before being added here.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        holder.container.addView(adView, params);
    }

    static class SpotHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView wind;
        TextView direction;
        TextView age;
        View delete;
        View dragHandle;

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        SpotHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.spot_name);
            wind = itemView.findViewById(R.id.spot_wind);
            direction = itemView.findViewById(R.id.spot_direction);
            age = itemView.findViewById(R.id.spot_age);
            delete = itemView.findViewById(R.id.spot_delete);
            dragHandle = itemView.findViewById(R.id.spot_drag_handle);
        }
    }

    static class ForecastHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView headline;
        ImageView photo;

        ForecastHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.forecast_name);
            headline = itemView.findViewById(R.id.forecast_headline);
            photo = itemView.findViewById(R.id.forecast_photo);
        }
    }

    static class AdHolder extends RecyclerView.ViewHolder {
        FrameLayout container;

        AdHolder(@NonNull FrameLayout container) {
            super(container);
            this.container = container;
        }
    }
}
