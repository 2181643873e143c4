/*
 * Builds the rows of a slide-out navigation list and sends taps on them to screens. initItems
 * assembles SideMenuItem rows from shared preferences and the current user, then swaps them in on
 * the main thread. getView binds each row, marks the row whose id equals currentItemId, and
 * attaches tap handlers that call doClick. doClick saves the chosen id under
 * "currentSelectedMenuItem", then replaces the main fragment through IFragmentLoader or opens a
 * sheet, dialog, activity or local broadcast, syncs the matching bottom tab where there is one,
 * and finally asks the listener to hide the menu. When the map fragment has unsaved settings, a
 * tap instead parks the item in a static field and asks ISaveMapDialogListener to show its dialog;
 * doClick(item, true) later replays that parked item.
 */
package com.calvarix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.fragment.AlertsHistoryFragment;
import com.calvarix.android.fragment.AmbassadorSharingFragment;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.fragment.NearByFragment;
import com.calvarix.android.fragment.ProForecastFragment;
import com.calvarix.android.fragment.PromoFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.StormSelectorFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.fragment.WebViewFragment;
import com.calvarix.android.fragment.WindListFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;

/**
 * Row ids come from SideMenuItem.getId, so getItemId returns a menu id such as WIND_LIST_ID rather
 * than the row position.
 */
public class SideMenuAdapter extends BaseAdapter {

    /**
     * Never changed in place: initItems builds a new list and assigns it inside a main-thread
     * post, so getCount and getView only ever see a finished list.
     */
    private ArrayList<SideMenuItem> items;
    /**
     * Held as a FragmentActivity because doClick needs its support fragment manager and
     * selectBottomTab calls findViewById on it.
     */
    private FragmentActivity context;
    private LayoutInflater mInflater;
    private IFragmentLoader fragmentLoader;
    private IStartActivityListener startActivityListener;
    private ISaveMapDialogListener saveMapListener;
    /**
     * Static, so it is shared by every adapter instance. It holds the item tapped while map
     * settings were unsaved, until doClick(item, true) reads it back.
     */
    private static SideMenuItem sSideMenuItem;
    /**
     * The colored or gray button now in selected state, kept so it can be deselected before
     * another button is selected.
     */
    private View currentHighlided;
    /**
     * A menu id, not a list position. It is read from preferences at construction and written back
     * by saveCurrentSelectedPosition.
     */
    private int currentItemId;

    /**
     * Cached in each row's tag by getView; setCurrentHighlidedView reads it back from a row view
     * to find that row's buttons.
     */
    public class ViewHolder {

        public Button button;
        public TypefacedTextView textView;
        public ImageView image;
        public Button grayButton;
        public TextView badge;
    }

    public SideMenuAdapter(FragmentActivity context, IFragmentLoader fragmentLoader, IStartActivityListener listenerSupport, ISaveMapDialogListener saveMapListener) {
        this.context = context;
        this.fragmentLoader = fragmentLoader;
        this.startActivityListener = listenerSupport;
        this.saveMapListener = saveMapListener;
        items = new ArrayList<>();
        // initItems only posts the list swap, so until the main looper runs that post, items is
        // the empty list from the line above and getCount returns 0. This holds even on the main
        // thread, because the post runs after the constructor returns.
        initItems();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With nothing stored the default 0 equals FAVORITE_LIST_ID, so Favorites is highlighted
        // on first launch.
        currentItemId = PreferenceManager.getDefaultSharedPreferences(context).getInt("currentSelectedMenuItem", 0);
    }

    public void initItems() {
        // Build the full list into a local variable first, then replace the field
        // in one step on the main thread.
        ArrayList<SideMenuItem> newItems = new ArrayList<>();

        // When a promo message is stored, an Offers item comes first, badged until it has been seen.
        SideMenuItem firstItem = new SideMenuItem();
        SdkUtils.shouldShowUpgrade(context);
        android.content.SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        String promoMsg = prefs.getString("promo_msg_msg", "");
        android.util.Log.d("windalertbadge", "promo_msg_msg=" + promoMsg);
        // With no stored message there is no Offers row, and the same firstItem object becomes the
        // Favorites row below.
        if (!promoMsg.isEmpty()) {
            String promoId = prefs.getString("promo_msg_id", "");
            String seenId = prefs.getString("promo_seen_msg_id", "");
            android.util.Log.d("windalertbadge",
                    "promo_msg_id=" + promoId + " promo_seen_msg_id=" + seenId + " showBadge=" + !promoId.equals(seenId));
            // The badge shows while the stored promo id differs from the last seen id. For
            // example, id "7" with seen "7" gives no badge; the Offers tap in doClick copies the
            // current id into the seen key, which clears it.
            firstItem.setTitle("Offers")
                     .setId(SideMenuItem.OFFERS_ID)
                     .setIcon(R.drawable.sale_tag)
                     .setNeedHeader(false)
                     .setShowBadge(!promoId.equals(seenId));
            newItems.add(firstItem);
            // A fresh object is needed here; reusing the one just added would overwrite the Offers
            // row with Favorites.
            firstItem = new SideMenuItem();
        }
        firstItem.setTitle(context.getString(R.string.Favorites))
                .setId(SideMenuItem.FAVORITE_LIST_ID)
                .setIcon(R.drawable.menu_star)
                .setNeedHeader(false);
        newItems.add(firstItem);

        SideMenuItem windListItem = new SideMenuItem();
        windListItem.setTitle(context.getString(R.string.WindList))
                .setId(SideMenuItem.WIND_LIST_ID)
                .setIcon(R.drawable.menu_wind_list)
                .setNeedHeader(false);
        newItems.add(windListItem);

        SideMenuItem mapItem = new SideMenuItem();
        mapItem.setTitle(context.getString(R.string.Maps))
                .setId(SideMenuItem.OBSERVATION_ID)
                .setIcon(R.drawable.menu_map)
                .setNeedHeader(false);
        newItems.add(mapItem);

        SideMenuItem forecastItem1 = new SideMenuItem();
        forecastItem1.setTitle(context.getString(R.string.ProForecasts))
                .setId(SideMenuItem.BRIEFING_ID)
                .setIcon(R.drawable.menu_op_forecast)
                .setNeedHeader(false);
        newItems.add(forecastItem1);

        SideMenuItem notificationItem = new SideMenuItem();
        notificationItem.setTitle(context.getString(R.string.Alerts))
                .setId(SideMenuItem.ACTIVE_ALERT_ID)
                .setIcon(R.drawable.menu_notification)
                .setNeedHeader(false);
        newItems.add(notificationItem);

        SideMenuItem stormItem = new SideMenuItem();
        // setNeedHeader(true) with an empty header shows the header TextView above this row with
        // no text in it.
        stormItem.setTitle(context.getString(R.string.StormTrack))
                .setId(SideMenuItem.STORM_TRACKER)
                .setIcon(R.drawable.menu_storm)
                .setNeedHeader(true)
                .setHeader("");
        newItems.add(stormItem);

        SideMenuItem searchItem = new SideMenuItem();
        searchItem.setTitle(context.getString(R.string.Search))
                .setId(SideMenuItem.SEARCH_ID)
                .setIcon(R.drawable.menu_magnifier)
                .setNeedHeader(false);
        newItems.add(searchItem);

        SideMenuItem setupHelpItem = new SideMenuItem();
        setupHelpItem.setTitle(context.getString(R.string.Settings))
                .setId(SideMenuItem.SETUP_ID)
                .setIcon(R.drawable.menu_gear)
                .setNeedHeader(false);
        newItems.add(setupHelpItem);

        com.braravio.library.data.User wfUser = com.braravio.library.WFHelper.getInstance().getUser(context);
        // The row appears only when the user is flagged as an ambassador and the link passes
        // ambassadorLinkMatchesBrand. A null user skips it.
        if (wfUser != null && wfUser.isAmbassador()
                && ambassadorLinkMatchesBrand(wfUser.getAmbassadorLink())) {
            SideMenuItem ambassadorItem = new SideMenuItem();
            ambassadorItem.setTitle(context.getString(R.string.AppName) + " Ambassador")
                    .setId(SideMenuItem.AMBASSADOR_ID)
                    .setIcon(R.drawable.menu_ambassador)
                    .setNeedHeader(true)
                    .setHeader("");
            newItems.add(ambassadorItem);
        }

        // Requires both a user object and a signed-in state before offering Sign Out.
        if (RequestManager.getInstance(context).getUser() != null && RequestManager.getInstance(context).isSignedIn()) {
            SideMenuItem logoutItem = new SideMenuItem();
            logoutItem.setTitle(context.getString(R.string.SignOut))
                    .setId(SideMenuItem.SIGN_OUT)
                    .setIcon(R.drawable.menu_signout)
                    .setNeedHeader(true)
                    .setHeader("");
            newItems.add(logoutItem);
        }

        // Swap the list and notify on the main thread.
        final ArrayList<SideMenuItem> finalItems = newItems;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The swap is posted so the field only changes on the main thread. Callers that read items
        // right after initItems still see the old list.
        mainHandler.post(() -> {
            items = finalItems;
            notifyDataSetChanged();
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // Rows are recycled: a new row is inflated and its views cached in a ViewHolder only when
        // no convertView is passed.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_side_menu, viewGroup, false);
            holder = new ViewHolder();
            holder.button = convertView.findViewById(R.id.button);
            holder.textView = convertView.findViewById(R.id.header);
            holder.image = convertView.findViewById(R.id.menu_icon);
            holder.grayButton = convertView.findViewById(R.id.button_gray);
            holder.badge = convertView.findViewById(R.id.menu_badge);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SideMenuItem item = (SideMenuItem) getItem(position);

        // Styling is chosen by comparing titles with localized strings, so these four rows use the
        // gray button. Renaming one of these strings, or giving another row the same title,
        // changes which button a row uses.
        if (item.getTitle().equals(context.getString(R.string.StormTrack))
                || item.getTitle().equals(context.getString(R.string.Search))
                || item.getTitle().equals(context.getString(R.string.Settings))
                || item.getTitle().equals(context.getString(R.string.SignOut))) {
            // INVISIBLE rather than GONE keeps the hidden button's layout space, so both buttons
            // occupy the same spot.
            holder.button.setVisibility(View.INVISIBLE);
            holder.grayButton.setVisibility(View.VISIBLE);
            holder.grayButton.setText(item.getTitle());
        } else {
            holder.button.setVisibility(View.VISIBLE);
            holder.grayButton.setVisibility(View.INVISIBLE);
            holder.button.setText(item.getTitle());
        }

        holder.image.setImageResource(item.getIcon());

        // Badge: show/hide and reposition after text layout is ready
        android.util.Log.d("windalertbadge", "getView item=" + item.getTitle()
                + " badgeView=" + (holder.badge != null) + " showBadge=" + item.isShowBadge());
        // Guards against a row layout without a badge view.
        if (holder.badge != null) {
            holder.badge.setVisibility(item.isShowBadge() ? View.VISIBLE : View.GONE);
            if (item.isShowBadge()) {
                final ViewHolder h = holder;
                // Posted so the button's text and padding have been laid out before measuring. For
                // example, padding 48px, text width 120px and density 2 give a margin of 48 + 120
                // + 20 = 188px from the button's start.
                holder.button.post(() -> {
                    android.graphics.Paint paint = h.button.getPaint();
                    float textWidth = paint.measureText(h.button.getText().toString());
                    int marginStart = h.button.getPaddingStart() + (int) textWidth
                            + (int) (10 * context.getResources().getDisplayMetrics().density);
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) h.badge.getLayoutParams();
                    // Dropping END_OF and aligning to the button's start makes the margin count
                    // from the button's left edge, which places the badge just past the text.
                    params.removeRule(RelativeLayout.END_OF);
                    params.addRule(RelativeLayout.ALIGN_START, R.id.button);
                    params.setMarginStart(marginStart);
                    h.badge.setLayoutParams(params);
                });
            }
        }

        if (item.isNeedHeader()) {
            holder.textView.setText(item.getHeaderTitle());
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }
        // Clears any selection left on a recycled row from another item before deciding whether
        // this row is the current one.
        holder.button.setSelected(false);
        holder.grayButton.setSelected(false);
        Log.d("last save current ", "name " + item.getTitle() + " id " + item.getId() + " currentItemId " + currentItemId);
        // The previous highlight is cleared first so only this newly bound button keeps the
        // selected state this adapter tracks.
        if (item.getId() == currentItemId) {
            if (currentHighlided != null) {
                currentHighlided.setSelected(false);
            }

            // Selects whichever of the two buttons is visible for this row, as decided by the
            // title check above.
            if (holder.button.getVisibility() == View.VISIBLE) {
                holder.button.setSelected(true);
                currentHighlided = holder.button;
            } else {
                holder.grayButton.setSelected(true);
                currentHighlided = holder.grayButton;
            }
        }

        holder.button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the map fragment in R.id.root has changed settings, the item is parked in
                // sSideMenuItem and the save dialog is shown. Otherwise the tap goes straight
                // through.
                if (UniversalMapFragment.sSettingsChanged && (context.getSupportFragmentManager().findFragmentById(R.id.root)) instanceof UniversalMapFragment) {
                    sSideMenuItem = item;
                    saveMapListener.onShowDialog();
                } else {
                    doClick(item, false);
                }
            }
        });

        // Same deferral rule as the colored button, so gray rows also go through the save dialog
        // when map settings are unsaved.
        holder.grayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UniversalMapFragment.sSettingsChanged && (context.getSupportFragmentManager().findFragmentById(R.id.root)) instanceof UniversalMapFragment) {
                    sSideMenuItem = item;
                    saveMapListener.onShowDialog();
                } else {
                    doClick(item, false);
                }
            }
        });

        return convertView;
    }

    public View getCurrentHighlidedView() {
        return currentHighlided;
    }

    /**
     * Expects a row root whose tag is a ViewHolder, and picks its visible button. Any other view
     * clears the highlight, but the new id is still stored and saved.
     */
    public void setCurrentHighlidedView(View currentHighlided, int itemId) {
        if (this.currentHighlided != null) {
            this.currentHighlided.setSelected(false);
        }

        if (currentHighlided != null && currentHighlided.getTag() instanceof SideMenuAdapter.ViewHolder) {
            SideMenuAdapter.ViewHolder holder = (SideMenuAdapter.ViewHolder) currentHighlided.getTag();
            if (holder.button != null && holder.button.getVisibility() == View.VISIBLE) {
                this.currentHighlided = holder.button;
            } else if (holder.grayButton != null) {
                this.currentHighlided = holder.grayButton;
            } else {
                this.currentHighlided = null;
            }
        } else {
            this.currentHighlided = null;
        }
        if (this.currentHighlided != null) {
            this.currentHighlided.setSelected(true);
        }
        this.currentItemId = itemId;
        saveCurrentSelectedPosition();
    }

    private void saveCurrentSelectedPosition() {
        Log.d("last save current", currentItemId + "");

        // commit writes synchronously, so the saved selection is on disk before this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("currentSelectedMenuItem", currentItemId).commit();
    }

    /**
     * When isFromSelected is true, item1 is ignored and the parked sSideMenuItem is used, so that
     * field must have been set by an earlier deferred tap.
     */
    public void doClick(final SideMenuItem item1, boolean isFromSelected) {
        SideMenuItem item;
        if (isFromSelected)
            item = sSideMenuItem;
        else
            item = item1;
        // Sign Out is not saved as the selection, so the highlight stays on the screen that was
        // open before signing out.
        if (item.getId() != SideMenuItem.SIGN_OUT) {
            currentItemId = item.getId();
            saveCurrentSelectedPosition();
        }
        // Map type passed to UniversalMapFragment.instance() for the map menu items.
        final int mapMode = item.getId() == SideMenuItem.ONSITE_REPORT_ID ? UniversalMapFragment.MODE_ONSITE_REPORTS : item.getId() == SideMenuItem.FORECAST_ID ? UniversalMapFragment.MODE_FORECAST : item.getId() == SideMenuItem.NOWCAST_ID ? UniversalMapFragment.MODE_NOWCAST : item.getId() == SideMenuItem.RADAR_PRECIPITATION_ID ? UniversalMapFragment.MODE_RADAR : item.getId() == SideMenuItem.SATELLITE_CLOUDS_ID ? UniversalMapFragment.MODE_SATELLITE : item.getId() == SideMenuItem.SEA_SURFACE_ID ? UniversalMapFragment.MODE_SEA_SURFACE : item.getId() == SideMenuItem.NWS_ID ? UniversalMapFragment.MODE_NWS_ALERTS : UniversalMapFragment.MODE_OBSERVATION;

        switch (item.getId()) {
            case SideMenuItem.OFFERS_ID:
                android.content.SharedPreferences offerPrefs =
                        PreferenceManager.getDefaultSharedPreferences(context);
                String offerMsg = offerPrefs.getString("promo_msg_msg", "");
                // Checked again because the stored message may have been cleared since the menu
                // was built; if so, the tap only hides the menu.
                if (!offerMsg.isEmpty()) {
                    String offerPromoId = offerPrefs.getString("promo_msg_id", "");
                    // Recording the current id as seen is what turns the badge off when the list
                    // is rebuilt.
                    offerPrefs.edit().putString("promo_seen_msg_id", offerPromoId).apply();
                    String offerLabels = offerPrefs.getString("promo_msg_labels", "");
                    String offerTypes  = offerPrefs.getString("promo_msg_types", "");
                    String offerUrls   = offerPrefs.getString("promo_msg_urls", "");
                    // Fields are joined with a literal "||". For example, "Book||Later" gives
                    // ["Book", "Later"], while an empty preference gives a zero-length array
                    // rather than one empty string.
                    String[] labels = offerLabels.isEmpty() ? new String[0] : offerLabels.split("\\|\\|");
                    String[] types  = offerTypes.isEmpty()  ? new String[0] : offerTypes.split("\\|\\|");
                    String[] urls   = offerUrls.isEmpty()   ? new String[0] : offerUrls.split("\\|\\|");
                    PromoFragment promoFragment = PromoFragment.newInstance(
                            offerPrefs.getString("promo_msg_title", ""),
                            offerMsg,
                            labels,
                            types,
                            urls);
                    // Defaults to "0" when no count is stored; the value is passed to the
                    // analytics event as a string.
                    String offerPromoCount = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .getString("promoMessageCount", "0");
                    AnalyticsHelper.getInstance().logPromoEvent(
                            "Promo_Menu_Item_Tapped", offerPromoCount, context);
                    promoFragment.show(context.getSupportFragmentManager(), "promo");
                    // Re-run initItems so the badge and item list reflect the updated state.
                    initItems();
                    notifyDataSetChanged();
                }
                break;
            case SideMenuItem.FAVORITE_LIST_ID:
                fragmentLoader.replaceFragment(new FavoriteListFragment());
                // Runs after the replace so selectBottomTab can flush it before moving the tab.
                selectBottomTab(R.id.tab_favorites);
                break;
            case SideMenuItem.WIND_LIST_ID:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Mode 1 restores a saved search term, mode 2 restores saved coordinates, and any
                // other value uses the device location. A missing term or coordinates also falls
                // back to location.
                int mode = sp.getInt("wind_list_mode", 0);
                WindListFragment windListFragment;
                if (mode == 1) {
                    String savedSearch = sp.getString("searchTerm", "");
                    if (!savedSearch.equals("")) {
                        windListFragment = WindListFragment.newSearchTermInstance(savedSearch);
                    } else {
                        windListFragment = WindListFragment.newUseLocationInstance();
                    }
                } else if (mode == 2) {
                    float lat = sp.getFloat("last_lat", 0f);
                    float lon = sp.getFloat("last_lon", 0f);
                    // A zero is treated as unset, and both must be non-zero. For example, lat 0
                    // with lon 5 falls back to the location list.
                    if (lat != 0f && lon != 0f) {
                        windListFragment = WindListFragment.newUseLatLonInstance(lat, lon);
                    } else {
                        windListFragment = WindListFragment.newUseLocationInstance();
                    }
                } else {
                    windListFragment = WindListFragment.newUseLocationInstance();
                }
                fragmentLoader.replaceFragment(windListFragment);
                selectBottomTab(R.id.tab_windlist);
                break;
            case SideMenuItem.STORM_TRACKER:
                fragmentLoader.replaceFragment(new StormSelectorFragment());
                break;
            case SideMenuItem.BRIEFING_ID:
                fragmentLoader.replaceFragment(new ProForecastFragment());
                break;
            case SideMenuItem.OBSERVATION_ID:
            case SideMenuItem.NOWCAST_ID:
            case SideMenuItem.FORECAST_ID:
            case SideMenuItem.ONSITE_REPORT_ID:
            case SideMenuItem.RADAR_PRECIPITATION_ID:
            case SideMenuItem.SATELLITE_CLOUDS_ID:
                // All six map ids open the same fragment type and differ only in the mapMode
                // computed above.
                fragmentLoader.replaceFragment(UniversalMapFragment.instance(mapMode));
                selectBottomTab(R.id.tab_map);
                break;
            case SideMenuItem.COMMUNITY_ID:
                // The host comes from a string resource, so the page address follows the app's
                // resources.
                fragmentLoader.replaceFragment(WebViewFragment.instance(context.getString(R.string.community_links_host) + "/en-us/mc-comm-links/index-v-1.aspx", 1));
                break;
            case SideMenuItem.SEA_SURFACE_ID:
            case SideMenuItem.CONFIG_ALERT_ID:
                // Signed-out users get a membership dialog instead of the screen. Its sign-in
                // button opens Settings, and either button dismisses it.
                if (!RequestManager.getInstance(context).isSignedIn()) {
                    final Dialog messageDialog = new Dialog(context);
                    messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    messageDialog.setContentView(R.layout.membership_required_dialog);
                    messageDialog.setCancelable(true);
                    if (messageDialog.getWindow() != null)
                        messageDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    messageDialog.findViewById(R.id.membership_sign_in_button).setOnClickListener(v -> {
                        messageDialog.dismiss();
                        fragmentLoader.replaceFragment(new SettingsFragment());
                    });
                    messageDialog.findViewById(R.id.membership_cancel_button).setOnClickListener(v -> messageDialog.dismiss());
                    messageDialog.show();
                    break;
                } else if (item.getId() == SideMenuItem.ACTIVE_ALERT_ID) {
                    fragmentLoader.replaceFragment(new AlertsHistoryFragment());
                    break;
                } else if (item.getId() == SideMenuItem.CONFIG_ALERT_ID) {
                    fragmentLoader.replaceFragment(new AlertsHistoryFragment());
                    break;
                }
                // Reached by a signed-in SEA_SURFACE_ID tap, which opens the map in
                // MODE_SEA_SURFACE.
                fragmentLoader.replaceFragment(UniversalMapFragment.instance(mapMode));
                break;
            case SideMenuItem.ACTIVE_ALERT_ID:
                fragmentLoader.replaceFragment(new AlertsHistoryFragment());
                selectBottomTab(R.id.tab_alerts);
                break;
            case SideMenuItem.SEARCH_ID:
                fragmentLoader.replaceFragment(new WindListSearchFragment());
                break;
            case SideMenuItem.SETUP_ID:
                fragmentLoader.replaceFragment(new SettingsFragment());
                break;
            case SideMenuItem.UPGRADE_ID:
                context.startActivity(new Intent(context, SignUpActivityIAP.class));
                break;
            case SideMenuItem.LIVE_WIND_ID:
                fragmentLoader.replaceFragment(UniversalMapFragment.instance(13));
                selectBottomTab(R.id.tab_map);
                break;
            case SideMenuItem.NEARBY_ID:
                SharedPreferences nearbyPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Persist Nearby as the active Wind List mode.
                nearbyPrefs.edit().putInt("wind_list_mode", 2).apply();
                // Unlike the Wind List case, stored coordinates are passed as they are, including
                // 0 when none were saved.
                fragmentLoader.replaceFragment(NearByFragment.newUseLatLonInstance(
                        nearbyPrefs.getFloat("last_lat", 0f),
                        nearbyPrefs.getFloat("last_lon", 0f)));
                break;
            case SideMenuItem.BUY_WEATHER_STATION_ID:
                if (context != null) {
                    AnalyticsHelper.getInstance().logScreenView("Buy_Weather_Station", context);
                    AnalyticsHelper.getInstance().logScreenEvent("Buy_Weather_Station", "Buy_Weather_Station", null, null, context);
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://got.wf/buy-tempest")));
                break;
            case SideMenuItem.SIGN_OUT:
                // Sign-out is only announced by a local broadcast; whatever receives
                // "SIGNOUT_TAPPED" does the actual work.
                Intent intentSignOut = new Intent("SIGNOUT_TAPPED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentSignOut);
                break;
            case SideMenuItem.AMBASSADOR_ID:
                // The flavor string is a constant; lowercased, it matches only the last test, so
                // brandCode is "fw".
                String brandCode = "FishWeather".toLowerCase().contains("ikitesurf") ? "ik"
                        : "FishWeather".toLowerCase().contains("iwindsurf") ? "iw"
                        : "FishWeather".toLowerCase().contains("calvarix") ? "wa"
                        : "FishWeather".toLowerCase().contains("sailflow") ? "sf"
                        : "FishWeather".toLowerCase().contains("fishweather") ? "fw"
                        : "";
                AnalyticsHelper.getInstance().logAmbassadorEvent(
                        "Ambassador_Menu_Item_Tapped", brandCode, context);
                com.braravio.library.data.User ambassadorUser =
                        com.braravio.library.WFHelper.getInstance().getUser(context);
                android.util.Log.d("CalvaRix", "Ambassador tap: user=" + (ambassadorUser != null)
                        + " link=" + (ambassadorUser != null ? ambassadorUser.getAmbassadorLink() : "null"));
                // The sharing sheet opens only for a non-empty link. Otherwise the tap just logs
                // and closes the menu.
                if (ambassadorUser != null && ambassadorUser.getAmbassadorLink() != null
                        && !ambassadorUser.getAmbassadorLink().isEmpty()) {
                    AmbassadorSharingFragment ambassadorSheet =
                            AmbassadorSharingFragment.newInstance(ambassadorUser.getAmbassadorLink());
                    ambassadorSheet.show(context.getSupportFragmentManager(), "ambassador");
                }
                break;
            default:
                break;
        }
        // Reached after every case, including default and the early breaks, so each tap closes the
        // menu.
        startActivityListener.hideMenu();
    }

    /**
     * Returns true if the ambassador link contains the path segment matching the
     * current app brand (e.g. "ik", "iw", "wa", "sf", "fw").
     * Links for other brands are silently ignored.
     */
    private boolean ambassadorLinkMatchesBrand(String link) {
        if (link == null || link.isEmpty()) return false;
        String flavor = "FishWeather".toLowerCase();
        String brandCode;
        if (flavor.contains("ikitesurf"))       brandCode = "ik";
        else if (flavor.contains("iwindsurf"))  brandCode = "iw";
        else if (flavor.contains("calvarix"))  brandCode = "wa";
        else if (flavor.contains("sailflow"))   brandCode = "sf";
        else if (flavor.contains("fishweather")) brandCode = "fw";
        else return false;
        // Plain substring test: with the constant flavor the code is "fw", so any link containing
        // "/fw" anywhere passes.
        return link.contains("/" + brandCode);
    }

    /**
     * Selects the bottom navigation tab matching {@code tabId} on the host activity.
     */
    private void selectBottomTab(int tabId) {
        // Does nothing when the host layout has no bottom navigation view.
        BottomNavigationView navView = context.findViewById(R.id.bottom_navigation);
        if (navView != null) {
            // The replace made just before must be committed first, so the tab listener sees the
            // new screen and does not add a second one.
            context.getSupportFragmentManager().executePendingTransactions();
            navView.setSelectedItemId(tabId);
        }
    }

    /** Returns the localized upgrade message based on the user's membership tier. */
    private String getUpgradeMessage() {
        if (context != null) {
            com.braravio.library.data.User user =
                    com.braravio.library.WFHelper.getInstance().getUser(context);
            // Members whose non-trial level is "plus", ignoring case, get the Pro message.
            // Everyone else, including a null user, gets the combined one. A null context returns
            // an empty string.
            if (user != null && user.getNonTrialMemberLevelName().equalsIgnoreCase("plus"))
                return context.getString(R.string.UpgradePro);
            return context.getString(R.string.UpgradePlusPro);
        }
        return "";
    }

}
