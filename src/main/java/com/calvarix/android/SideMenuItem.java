/*
 * Holds one side-menu row: id, title, icon resource, optional header text and badge flag. Setters
 * return this, so SideMenuAdapter builds each row in a single chained expression.
 */
package com.calvarix.android;

import java.io.Serializable;

public class SideMenuItem implements Serializable {
	/**
	 * These ids serve as getItemId values, as the value saved under "currentSelectedMenuItem" and
	 * as doClick's switch keys. They must stay distinct, and changing one changes which saved
	 * selection is restored.
	 */
	public static final int FAVORITE_LIST_ID = 0;
	public static final int COMMUNITY_ID = 1;
	public static final int OBSERVATION_ID = 2;
	public static final int BRIEFING_ID = 3;
	public static final int NOWCAST_ID = 4;
	public static final int FORECAST_ID = 5;
	public static final int ONSITE_REPORT_ID = 6;
	public static final int RADAR_PRECIPITATION_ID = 7;
	public static final int SATELLITE_CLOUDS_ID = 8;
	public static final int SEA_SURFACE_ID = 9;
	public static final int ACTIVE_ALERT_ID = 10;
	public static final int CONFIG_ALERT_ID = 11;
	public static final int SETUP_ID = 12;
	public static final int WIND_LIST_ID = 13;
	public static final int SEARCH_ID = 14;
	public static final int UPGRADE_ID = 15;
	public static final int LIVE_WIND_ID = 16;
	public static final int NEARBY_ID = 17;
	public static final int BUY_WEATHER_STATION_ID = 18;
	public static final int STORM_TRACKER = 20;
	public static final int SIGN_OUT = 21;
	public static final int NWS_ID = 22;
	public static final int OFFERS_ID = 23;
	public static final int AMBASSADOR_ID = 24;
	private int id;
	private String title;
	private int iconId;
	private boolean needHeader;
	/**
	 * Null unless setHeader is called; the adapter displays it only when needHeader is true.
	 */
	private String headerTitle;
	/**
	 * False unless setShowBadge is called; in the adapter only the Offers row sets it.
	 */
	private boolean showBadge;


	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return iconId;
	}

	public boolean isNeedHeader() {
		return needHeader;
	}

	public String getHeaderTitle() {
		return headerTitle;
	}

	public boolean isShowBadge() {
		return showBadge;
	}

	/**
	 * Each setter returns this so calls can be chained, and setting a field again overwrites its
	 * earlier value.
	 */
	public SideMenuItem setTitle(String title) {
		this.title = title;
		return this;
	}

	public SideMenuItem setId(int id) {
		this.id = id;
		return this;
	}

	public SideMenuItem setIcon(int icon) {
		this.iconId = icon;
		return this;
	}

	public SideMenuItem setNeedHeader(boolean header) {
		this.needHeader = header;
		return this;
	}

	public SideMenuItem setHeader(String headerTitle) {
		this.headerTitle = headerTitle;
		return this;
	}

	public SideMenuItem setShowBadge(boolean showBadge) {
		this.showBadge = showBadge;
		return this;
	}
}
