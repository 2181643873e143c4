/*
 * Feeds a RecyclerView with map product rows split by two text headers at adapter positions 0 and
 * 5, mapping every other position back to an index in the item list. Pinned products are kept as a
 * set of item titles in the default SharedPreferences under "ButtonPins". The constructor loads or
 * creates that set, each pin tap adds or removes one title and commits the whole set again, and
 * binding reads it to pick the filled or empty pin icon. Items with ids 4, 7 and 10 show a lock
 * and ignore pin taps unless sstAllowed is true. Row taps go to the caller's listener, with the
 * item index in the row's tag.
 */
package com.calvarix.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MapTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private LayoutInflater mInflater;
    private ArrayList<MapTypeItem> items;
    private View.OnClickListener listener;
    /**
     * Titles of pinned items. The pin listener edits this instance in place and writes it back to
     * preferences after each change.
     */
    private Set<String> buttonSet;
    private Context context;
    /**
     * Unboxed in onBindViewHolder and in the pin listener, so it has to be non-null.
     */
    private Boolean sstAllowed;
    /**
     * Adapter positions of the two headers. With the second at 5, items 0–3 fill positions 1–4,
     * and each item k from 4 on sits at position k + 2.
     */
    private Integer MAP_SECTION_HEADER_1 = 0;
    private Integer MAP_SECTION_HEADER_2 = 5;

    public MapTypeAdapter(Context context, final int ignored, ArrayList<MapTypeItem> data, View.OnClickListener clickListener, Boolean isAllowed) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = clickListener;
        this.items = data;
        this.sstAllowed = isAllowed;
        // Copy the stored set: the instance returned by SharedPreferences must not be modified
        Set<String> storedPins = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("ButtonPins", null);
        this.buttonSet = storedPins != null ? new HashSet<>(storedPins) : null;
        // When nothing was stored yet, an empty set is written with a synchronous commit so the
        // key exists from then on.
        if (buttonSet == null) {
            buttonSet = new HashSet<>();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("ButtonPins", buttonSet).commit();
        }
    }

    /**
     * Maps an item id to the label sent with pin and unpin events; ids 1 and 11 and any id not
     * listed give an empty string.
     */
    private String analyticsValueForItemId(int itemId)
    {
        switch (itemId)
        {
            case 0: return "Wind_Observations";
            case 1: return "";
            case 2: return "Wind_Forecast";
            case 3: return "Favorite_Spots";
            case 4: return "Wind_Nowcast";
            case 5: return "Radar_Precipitation";
            case 6: return "Satellite_Clouds";
            case 7: return "Sea_Surface_Temperatures";
            case 8: return "Forecast_Temperature";
            case 9: return "Forecast_Pressure";
            case 10: return "Nautical_Wind";
            case 11: return "";
            case 12: return "Flow";
            case 13: return "Live_Wind";
            case 14: return "Advisories";
            case 20: return "Custom";
        }
        return "";
    }
    @Override
    public int getItemCount() {
        // Two extra rows for the headers: with n items the positions run from 0 to n + 1, so
        // position 5 is only a header row when n is at least 4.
        return items.size() + 2;
    }

    @Override
    public int getItemViewType(final int position)
    {
        // Headers get view type 2 and items -1; onCreateViewHolder tests only for -1, so any other
        // value yields a section holder.
        if (position == MAP_SECTION_HEADER_1 || position == MAP_SECTION_HEADER_2)
        {
           return 2;
        }
        else
        {
           return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == -1) {
            // Inflated with a null parent, so the layout is built without the RecyclerView as its
            // root.
            View view = mInflater.inflate(R.layout.map_mode_item_view, null);
            return new MapTypeRecyclerHolder(view);
        }
        else {
            View view = mInflater.inflate(R.layout.map_mode_section_header, null);
            return new MapTypeSectionHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyHolder, final int position) {
        if (position == MAP_SECTION_HEADER_1)
        {
            MapTypeSectionHolder holder = (MapTypeSectionHolder) recyHolder;
            holder.sectionTitle.setText(context.getResources().getString(R.string.FutureWeatherMaps));
        }
        else if (position == MAP_SECTION_HEADER_2)
        {
            MapTypeSectionHolder holder = (MapTypeSectionHolder) recyHolder;
            holder.sectionTitle.setText(context.getResources().getString(R.string.CurrentPastWeatherMaps));
        }
        else
        {
            // Skip the section headers placed before the item
            MapTypeItem t;
            // Positions 1–4 lie between the headers and lose one slot, and later ones lose two:
            // position 3 binds items[2], position 7 binds items[5]. The row tag holds that item
            // index for the click listener.
            if (position < MAP_SECTION_HEADER_2)
            {
                t = items.get(position - 1);
                recyHolder.itemView.setTag(position - 1);
            }
            else
            {
                t = items.get(position - 2);
                recyHolder.itemView.setTag(position - 2);
            }
            // Final copy so the anonymous pin listener can capture the item bound at this moment.
            final MapTypeItem boundItem = t;
            final MapTypeRecyclerHolder holder = (MapTypeRecyclerHolder) recyHolder;

            // A new listener is set on every bind because holders are reused for other positions;
            // the old one would act on the previous item.
            holder.pinIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Taps on the three locked ids do nothing unless sstAllowed is true, matching
                    // the lock drawn further down.
                    if (sstAllowed || (boundItem.getItemId() != 4 && boundItem.getItemId() != 7 && boundItem.getItemId() != 10))
                    {
                        // Pin state is keyed by title, so two items with equal titles share one
                        // pin.
                        if (buttonSet != null && buttonSet.contains(boundItem.getTitle()))
                        {
                            for (Iterator<String> it = buttonSet.iterator(); it.hasNext(); )
                            {
                                String str = it.next();
                                if (boundItem.getTitle().equals(str))
                                {
                                    // Removing through the iterator keeps the loop legal while the
                                    // set changes; break stops after the single match.
                                    it.remove();
                                    ((MapTypeRecyclerHolder) recyHolder).pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.pin_icon));
                                    break;
                                }
                            }
                            AnalyticsHelper.getInstance().logMapEvent("Regional_Product_Unpinned", analyticsValueForItemId(boundItem.getItemId()), context);
                        }
                        else
                        {
                            buttonSet.add(boundItem.getTitle());
                            ((MapTypeRecyclerHolder) recyHolder).pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.pin_icon_filled));
                            AnalyticsHelper.getInstance().logMapEvent("Regional_Product_Pinned", analyticsValueForItemId(boundItem.getItemId()), context);
                        }
                        // Runs after both add and remove; commit writes synchronously before the
                        // tap handler returns.
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit().putStringSet("ButtonPins", buttonSet).commit();
                    }
                }
            });
            // Reset first because a recycled holder may still show the divider from the Advisories
            // row.
            holder.customDivider.setVisibility(View.GONE);
            holder.mapTitle.setText(t.getTitle());

            // A null graphic or icon leaves that ImageView as it was.
            if (t.getGraphic() != null)
            {
                holder.mapGraphic.setImageResource(t.getGraphic());
            }
            if (t.getIcon() != null)
            {
                holder.mapIcon.setImageResource(t.getIcon());
            }
            // Matched by the localized title text, not by id.
            if (t.getTitle().equals(context.getResources().getString(R.string.Advisories)))
            {
                holder.customDivider.setVisibility(View.VISIBLE);
            }
            if (t.getTitle().equals(context.getResources().getString(R.string.CustomizeMap)))
            {
                // The customize entry shows neither lock nor pin
                holder.lockBackground.setVisibility(View.GONE);
                holder.upgradeImage.setVisibility(View.GONE);
                holder.pinIcon.setVisibility(View.GONE);
            }
            else
            {
                // Restored here since the holder may last have shown the customize row, where the
                // pin is hidden.
                holder.pinIcon.setVisibility(View.VISIBLE);
                // Items 4, 7 and 10 stay locked unless SST is allowed
                if (!sstAllowed && (t.getItemId() == 4 || t.getItemId() == 7 || t.getItemId() == 10))
                {
                    holder.lockBackground.setVisibility(View.VISIBLE);
                    holder.pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.lock_icon));
                    holder.upgradeImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.lockBackground.setVisibility(View.GONE);
                    holder.upgradeImage.setVisibility(View.GONE);
                    // Unlocked rows show a filled pin when the title is in the pinned set, and an
                    // empty one otherwise.
                    if (buttonSet != null && buttonSet.contains(t.getTitle()))
                    {
                        holder.pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.pin_icon_filled));
                    }
                    else
                    {
                        holder.pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.pin_icon));
                    }
                }
            }
        }
    }

    /**
     * Holds the single text view of a header row.
     */
    public class MapTypeSectionHolder extends  RecyclerView.ViewHolder
    {
        public TextView sectionTitle;

        public MapTypeSectionHolder(View v)
        {
            super(v);
            sectionTitle = v.findViewById(R.id.section_header_title);
        }

    }

    /**
     * Holds the views of one product row; the adapter's click listener is attached to the whole
     * row when the holder is created.
     */
    public class MapTypeRecyclerHolder extends RecyclerView.ViewHolder
    {
        public ImageView mapGraphic;
        public ImageView mapIcon;
        public TextView mapTitle;
        public ImageView pinIcon;
        public ConstraintLayout pinWrapper;
        public ImageView lockBackground;
        public ImageView upgradeImage;
        public View customDivider;

        public MapTypeRecyclerHolder(View v)
        {
            super(v);
            mapGraphic = v.findViewById(R.id.map_type_graphic);
            mapIcon = v.findViewById(R.id.map_type_icon);
            mapTitle = v.findViewById(R.id.map_type_title);
            pinIcon = v.findViewById(R.id.map_type_pin);
            pinWrapper = v.findViewById(R.id.map_type_pin_wrapper);
            // Row taps go to the listener given to the adapter's constructor, which can read the
            // item index from the tag set in onBindViewHolder.
            v.setOnClickListener(listener);
            lockBackground = v.findViewById(R.id.lock_background);
            upgradeImage = v.findViewById(R.id.adapter_upgrade_image);
            customDivider = v.findViewById(R.id.customize_divider);
        }
    }
}
