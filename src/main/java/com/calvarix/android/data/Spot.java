/*
 * Holds one weather spot's latest readings and flags, filled either from the current row of a
 * content provider cursor through populateFromCursor or through its setters. It travels between
 * components as a Parcelable whose read order and write order mirror each other. Display helpers
 * turn the readings into text: generateInfoText and generateTempText cover wind and temperature,
 * getAge gives how old the observation is and getFormattedDate gives its time. getComparator
 * builds a list ordering chosen by a stored preference, and the nested Spots class names the
 * provider columns that populateFromCursor reads.
 */
package com.calvarix.android.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Html;
import android.util.Log;

import com.calvarix.android.R;
import com.calvarix.android.CalvaRixApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Spot implements Parcelable, SpotListItem {
    /**
     * MIME type for a single spot; Spots.CONTENT_TYPE is the list counterpart. This URI ends in
     * /spot, while Spots.CONTENT_URI ends in /spots, and both use the authority from
     * CalvaRixProvider.getAuthority() when the class loads.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.calvarix.android.data.spot";
    public static final Uri CONTENT_URI = Uri.parse( "content://" + CalvaRixProvider.getAuthority() + "/spot" );

    public static final int PROVIDER_TYPE_AIB = 1370;
    public static final int PROVIDER_TYPE_BRARAVIO = 1;
    public static final int PROVIDER_TYPE_SMARTWEATHER = 1047;
    public static final int PROVIDER_TYPE_TEMPEST_RAW_WIND = 1653;

    public static final int SPOT_TYPE_MODEL_DATA = -1;
	
	/**
	 * Status codes compared with statusID. STATUS_DOWN is the only one tested in this class: it
	 * changes the age source in getAge and sends a spot to the end under every comparator order.
	 */
	public static final int STUS_ACTIVE=1;
	public static final int STATUS_INACTIVE=2;
	public static final int STATUS_FUTURE=3;
	public static final int STATUS_DOWN=4;
	public static final int STATUS_LITE=5;
	public static final int STATUS_ASLEEP=6;
	public static final int STATUS_LATE=7;

	
	/**
	 * Builds the wind description, then the direction in degrees in parentheses, then the rounded
	 * air temperature when that is not 0. For example, windDesc "NW", 315 degrees, airTemp 21.6
	 * and unit "f" give "NW (315°), 22 °F". An exception while adding a part is printed and that
	 * part is skipped, so a null unit drops only the temperature.
	 */
	public String generateInfoText(String unit){
		String infotext="";
		infotext=getWindDesc();
		
		Log.d("generateInfoText", this.getName()+"|"+this.getWindDesc());
		try {
			infotext+=" ("+getWindDirectionDeg()+"°)";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		try {
			if (doubleToInt(getAirTemp())!=0){
				infotext+=", " +doubleToInt(getAirTemp())+" °"+unit.toUpperCase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infotext;
		
	}
	/**
	 * Returns only the temperature part of generateInfoText. It gives an empty string when the
	 * reading rounds to 0 (for example 0.4) or when unit is null, so a reading of exactly 0 also
	 * shows nothing.
	 */
	public String generateTempText(String unit){
		String temptext="";
		try {
			if (doubleToInt(getAirTemp())!=0){
				temptext=doubleToInt(getAirTemp())+" °"+unit.toUpperCase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temptext;
		
	}
	/**
	 * Narrows to float and rounds half up to an int, so 21.5 gives 22 and -0.5 gives 0.
	 */
	private static int doubleToInt(double value){
		return Math.round((float)value);
	}
	
	private Bitmap markerImage;
	private String windDirectionTxt;
	/**
	 * Is an empty list after every constructor, including the Parcel one, because it is not
	 * parceled. setProductIds replaces the list reference instead of filling this list.
	 */
	private List<String> productIds=new ArrayList<String>();
	private boolean isCheckedOnMap;
	private boolean isFavorite;
	private boolean upgradeAvailable;
	private boolean calvaRixActive;
	private boolean calvaRixExists;
	private Date timestamp;
	private Drawable thumbnail;
	private double distance;
	private double pressure;
	private int favoriteSortOrder;
	/**
	 * Treated as seconds since the epoch, since getAge subtracts it from the current time in
	 * milliseconds divided by 1000; it is the age source for down spots.
	 */
	private long lastWindObTimestamp;
	private int provider;
	private double rank;
	private int regionId;
	private int spotId;
	private int favSpotId;
	private int statusID;
	private int type;
	private String name;
	private String sourceMessage;
	private String spotMessage;
	private String statusMessage;
	private String windDesc;
	private double waterTemp;
	/**
	 * The comparator's wind order treats 999.99 here as a missing reading and counts it as 0.
	 */
	private double windSpeedAvg;
	private double windSpeedGust;
	private double windSpeedLull;
	private double latitude;
	private double longitude;
	private double waveHeight;
	private double wavePeriod;
	private double airTemp;
	private int windDirectionDeg;
	private String currentLocalTime;
	
	public Spot() {
	}
	
	public Spot(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so adding, removing or moving a
	 * field on only one side shifts every later value into the wrong field. Fields that neither
	 * side handles, such as the favorite, upgrade and alert flags, isCheckedOnMap, productIds,
	 * thumbnail and favSpotId, come back at their defaults.
	 */
	private Spot(Parcel in) {
		windDirectionTxt = in.readString();
		name = in.readString();
		sourceMessage = in.readString();
		spotMessage = in.readString();
		statusMessage = in.readString();
		windDesc = in.readString();

		windDirectionDeg = in.readInt();
		favoriteSortOrder = in.readInt();
		provider = in.readInt();
		regionId = in.readInt();
		spotId = in.readInt();
		statusID = in.readInt();
		type = in.readInt();

		waterTemp = in.readDouble();
		windSpeedAvg = in.readDouble();
		distance = in.readDouble();
		windSpeedGust = in.readDouble();
		windSpeedLull = in.readDouble();
		latitude = in.readDouble();
		longitude = in.readDouble();

		waveHeight = in.readDouble();
		wavePeriod = in.readDouble();
		airTemp = in.readDouble();
		rank = in.readDouble();
		pressure = in.readDouble();

		lastWindObTimestamp = in.readLong();

		timestamp = (Date) in.readSerializable();
		currentLocalTime = in.readString();

		markerImage = in.readParcelable(Bitmap.class.getClassLoader());
	}
	
	public boolean isCheckedOnMap() {
		return isCheckedOnMap;
	}
	public void setCheckedOnMap(boolean checkedOnMap) {
		isCheckedOnMap = checkedOnMap;
	}
	public void setMarkerImage(Bitmap markerImage) {
		this.markerImage = markerImage;
	}
	public Bitmap getMarkerImage() {
		return markerImage;
	}
	@Override
	public boolean equals(Object o) {
	    // Two spots are equal when their spot ids match, whatever their readings, so list lookups
	    // such as indexOf or contains find a spot by id alone. Any object that is not a Spot is
	    // unequal.
	    if (o instanceof Spot) {
	    	Spot spot2 = (Spot)o;
	        return this.getSpotId() == spot2.getSpotId();
	    }

	    return false;       
	}
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor: six strings, seven ints, twelve doubles,
        // the long, the serialized timestamp, the local time string and the bitmap last.
        out.writeString(windDirectionTxt);
        out.writeString(name);
        out.writeString(sourceMessage);
        out.writeString(spotMessage);
        out.writeString(statusMessage);
        out.writeString(windDesc);

        out.writeInt(windDirectionDeg);
        out.writeInt(favoriteSortOrder);
        out.writeInt(provider);
        out.writeInt(regionId);
        out.writeInt(spotId);
        out.writeInt(statusID);
        out.writeInt(type);
        
        out.writeDouble(waterTemp);
        out.writeDouble(windSpeedAvg);
        out.writeDouble(distance);
        out.writeDouble(windSpeedGust);
        out.writeDouble(windSpeedLull);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        
        out.writeDouble(waveHeight);
        out.writeDouble(wavePeriod);
        out.writeDouble(airTemp);
        out.writeDouble(rank);
        out.writeDouble(pressure);
        
        out.writeLong(lastWindObTimestamp);
        
        out.writeSerializable(timestamp);
        out.writeString(currentLocalTime);

        out.writeParcelable(markerImage, 0);
    }
    
    /**
     * Used by the platform to rebuild spots from a parcel through the private constructor, and to
     * make typed arrays of them.
     */
    public static final Parcelable.Creator<Spot> CREATOR = new Parcelable.Creator<Spot>() {
        public Spot createFromParcel(Parcel in) {
            return new Spot(in);
        }

        public Spot[] newArray(int size) {
            return new Spot[size];
        }
    };

    public String getWindDirectionTxt() {
		return windDirectionTxt;
	}
    public void setWindDirectionTxt(String windDirectionTxt) {
		this.windDirectionTxt = windDirectionTxt;
	}
    public void setProductIds(List<String> productIds) {
		this.productIds = productIds;
	}
    public List<String> getProductIds() {
		return productIds;
	}
    public String getWindDesc() {
		return windDesc;
	}
    public void setWindDesc(String windDesc) {
		this.windDesc = windDesc;
	}
    public String getName() {
    	// Decodes HTML in the stored name and returns the plain-text result; the stored name is
    	// kept, so every call decodes it once. A spot without a name gives null.
    	if (name == null) {
    		return null;
    	}
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		return Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY).toString();
    	} else {
    		return Html.fromHtml(name).toString();
    	}
	}
    public void setName(String name) {
		this.name = name;
	}
    public String getSourceMessage() {
		return sourceMessage;
	}
    public void setSourceMessage(String sourceMessage) {
		this.sourceMessage = sourceMessage;
	}
    public String getSpotMessage() {
		return spotMessage;
	}
    public void setSpotMessage(String spotMessage) {
		this.spotMessage = spotMessage;
	}
    public String getStatusMessage() {
		return statusMessage;
	}
    public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
    public double getWaterTemp() {
		return waterTemp;
	}
    public void setWaterTemp(double waterTemp) {
		this.waterTemp = waterTemp;
	}
    public double getWindSpeedAvg() {
		return windSpeedAvg;
	}
    public void setWindSpeedAvg(double windSpeedAvg) {
		this.windSpeedAvg = windSpeedAvg;
	}
    public double getDistance() {
		return distance;
	}
    public void setDistance(double distance) {
		this.distance = distance;
	}
    public double getWindSpeedGust() {
		return windSpeedGust;
	}
    public void setWindSpeedGust(double windSpeedGust) {
		this.windSpeedGust = windSpeedGust;
	}
    public double getWindSpeedLull() {
		return windSpeedLull;
	}
    public void setWindSpeedLull(double windSpeedLull) {
		this.windSpeedLull = windSpeedLull;
	}
    public double getLatitude() {
		return latitude;
	}
    public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
    public double getLongitude() {
		return longitude;
	}
    public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
    public double getWaveHeight() {
		return waveHeight;
	}
    public void setWaveHeight(double waveHeight) {
		this.waveHeight = waveHeight;
	}
    public double getWavePeriod() {
		return wavePeriod;
	}
    public void setWavePeriod(double wavePeriod) {
		this.wavePeriod = wavePeriod;
	}
    public double getAirTemp() {
		return airTemp;
	}
    public void setAirTemp(double airTemp) {
		this.airTemp = airTemp;
	}
    public int getWindDirectionDeg() {
		return windDirectionDeg;
	}
    public void setWindDirectionDeg(int windDirectionDeg) {
		this.windDirectionDeg = windDirectionDeg;
	}
    public int getFavoriteSortOrder() {
		return favoriteSortOrder;
	}
    public void setFavoriteSortOrder(int favoriteSortOrder) {
		this.favoriteSortOrder = favoriteSortOrder;
	}
    public int getProvider() {
		return provider;
	}
    public void setProvider(int provider) {
		this.provider = provider;
	}
    public double getRank() {
		return rank;
	}
    public void setRank(double rank) {
		this.rank = rank;
	}
    public int getRegionId() {
		return regionId;
	}
    public void setRegionId(int regionId) {
		this.regionId = regionId;
	}
    public int getSpotId() {
		return spotId;
	}
    public void setSpotId(int spotId) {
		this.spotId = spotId;
	}
    public int getFavSpotId() {
		return favSpotId;
	}
    public void setFavSpotId(int favSpotId) {
		this.favSpotId = favSpotId;
	}
    public int getStatusID() {
		return statusID;
	}
    public void setStatusID(int statusID) {
		this.statusID = statusID;
	}
    public int getType() {
		return type;
	}
    public void setType(int type) {
		this.type = type;
	}
    public boolean isFavorite() {
		return isFavorite;
	}
    public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
    public boolean isUpgradeAvailable() {
        return upgradeAvailable;
    }
    public void setUpgradeAvailable(boolean upgradeAvailable) {
        this.upgradeAvailable = upgradeAvailable;
    }
    public boolean isCalvaRixActive() {
        return calvaRixActive;
    }
    public void setCalvaRixActive(boolean calvaRixActive) {
        this.calvaRixActive = calvaRixActive;
    }
    public boolean isCalvaRixExists() {
        return calvaRixExists;
    }
    public void setCalvaRixExists(boolean calvaRixExists) {
        this.calvaRixExists = calvaRixExists;
    }
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
    /**
     * Tries the format with seconds first and, if that fails, the same format with milliseconds;
     * both expect a numeric zone offset such as -0700 after the time. Null, the text "null" in any
     * letter case, or a string that neither format parses leaves timestamp null and so clears any
     * earlier value.
     */
    public void setTimestampByString(String ts){
    	Date date = null;
    	if (ts!=null && !ts.equalsIgnoreCase("null")){
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ssZ" );
			try {
	    		date = sdf.parse(ts);
			} catch ( ParseException e ) {
				e.printStackTrace(); 
				Log.d("CalvaRix", "set timestamp error");
				try {
					sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZ" );
					date = sdf.parse(ts);
				} catch ( ParseException e1 ) {
					e1.printStackTrace(); 
					Log.d("CalvaRix", "set timestamp error with alternate format");
				}
			}
    	}
    	this.timestamp = date;
    }
    public Date getTimestamp() {
        return timestamp;
    }
	public void setThumbnail(Drawable thumbnail) {
		this.thumbnail = thumbnail;
	}
	public Drawable getThumbnail() {
		return thumbnail;
	}
	
	/**
	 * Formats the timestamp as day, short month and 12-hour time with an AM/PM marker, in the
	 * default locale and time zone. A null timestamp throws inside format, and the caught
	 * exception leaves an empty string.
	 */
	public String getFormattedDate(){

		SimpleDateFormat sdf = new SimpleDateFormat( "d MMM hh:mma" );
		String formattedDate = "";
		try {
			formattedDate = sdf.format( timestamp );
		} catch (Exception e) {
		}
		
		return formattedDate;
	}

	/* (non-Javadoc)
	 * @see com.calvarix.android.data.SpotListItem#getListItemType()
	 */
	@Override
	public int getListItemType() {
		// 0 marks a spot. The comparator treats types 1, 2 and 6 as non-spot items and casts every
		// other item to Spot, so another item type must not use a type outside those values unless
		// it is a Spot.
		return 0;
	}
	/**
	 * The timestamp is logged first, so a null timestamp throws at once. That exception, like any
	 * other here, ends in the fixed text "0 min ago". Down spots are aged from lastWindObTimestamp
	 * and all other spots from timestamp, both in epoch seconds.
	 */
	public String getAge(Context context) {
		try{
			Log.d("CalvaRix",this.getTimestamp().toString());
			long obTimestamp;
			if (this.getStatusID()==STATUS_DOWN){
				if (!Objects.isNull(this.getLastWindObTimestamp())) {
					this.getLastWindObTimestamp();
					obTimestamp = this.getLastWindObTimestamp();
				} else {
					obTimestamp = this.getTimestamp().getTime() / 1000;
				}
			} else {
				if (!Objects.isNull(this.getTimestamp().getTime())){
					obTimestamp = this.getTimestamp().getTime() / 1000;
				} else {
					obTimestamp = -1;
				}
			}

			Float ageMinutesFloat = ((new Date().getTime() / 1000) - obTimestamp) / 60f;
			Long ageMinutes = ((new Date().getTime() / 1000) - obTimestamp) / 60;
			Long ageSeconds = (new Date().getTime() / 1000) - obTimestamp;
			Integer roundAgeMinutes = Math.round(ageMinutesFloat);
			// The branch is picked by size. At 90 s old, ageSeconds is 90, ageMinutes is 1 and the
			// rounded minutes are 2, giving FloatMinAgo with 2.0. At 180 minutes, FloatHrAgo gets
			// 3.0, and at 3000 minutes FloatDayAgo gets 3000/60/24 = 2.0. Only minutes are
			// rounded; hours and days are truncated. A timestamp in the future gives a negative
			// ageSeconds, which takes the seconds branch.
			if (ageSeconds < 60) {
				return context.getResources().getString(R.string.FloatSecAgo,ageSeconds.floatValue());
			} else if (ageMinutes/60==0) {
				return context.getResources().getString(R.string.FloatMinAgo,roundAgeMinutes.floatValue());
			} else if (ageMinutes/60<24){
				Long ageHours = ageMinutes/60;
				return context.getResources().getString(R.string.FloatHrAgo,ageHours.floatValue());
			} else {
				Long ageDays = ageMinutes/60/24;
				return context.getResources().getString(R.string.FloatDayAgo,ageDays.floatValue());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0 min ago";
	}

	/**
	 * @return the pressure
	 */
	public double getPressure() {
		return pressure;
	}
	/**
	 * @param pressure the pressure to set
	 */
	public void setPressure(double pressure) {
		this.pressure = pressure;
	}
	
	public long getLastWindObTimestamp() {
		return lastWindObTimestamp;
	}
	
	public void setLastWindObTimestamp(long lastWindObTimestamp) {
		this.lastWindObTimestamp = lastWindObTimestamp;
	}

    public void setCurrentLocalTime(String currentLocalTime) {
        this.currentLocalTime = currentLocalTime;
    }
    public String getCurrentLocalTime() {
        return currentLocalTime;
    }

	/**
	 * Reads the cursor's current row, so the caller must first move the cursor to a row, and the
	 * projection must hold each column named here. The spot id comes from _id rather than spot_id.
	 * An integer flag counts as true only when it is exactly 1. The timestamp text goes through
	 * setTimestampByString. current_time_local is not read, so currentLocalTime keeps its earlier
	 * value.
	 */
	public void populateFromCursor(Cursor cursor){		
		setName(cursor.getString( cursor.getColumnIndex( Spot.Spots.NAME )));
		setSourceMessage(cursor.getString( cursor.getColumnIndex( Spots.SOURCE_MSG )));
		setSpotMessage(cursor.getString( cursor.getColumnIndex( Spots.MESSAGE )));
		setStatusMessage(cursor.getString( cursor.getColumnIndex( Spots.STATUS_MSG )));
		setSpotId(cursor.getInt( cursor.getColumnIndex( Spots._ID )));
		setFavSpotId(cursor.getInt( cursor.getColumnIndex( Spots.FAV_SPOT_ID )));
		setFavoriteSortOrder(cursor.getInt( cursor.getColumnIndex( Spots.FAV_SORT_ORDER )));
		setProvider(cursor.getInt( cursor.getColumnIndex( Spots.PROVIDER )));
		setRank(cursor.getDouble( cursor.getColumnIndex( Spots.RANK )));
		setRegionId(cursor.getInt( cursor.getColumnIndex( Spots.REGION_ID )));
		setStatusID(cursor.getInt( cursor.getColumnIndex( Spots.STATUS_ID )));
		setType(cursor.getInt( cursor.getColumnIndex( Spots.TYPE )));
		setLatitude(cursor.getDouble( cursor.getColumnIndex( Spots.LATITUDE )));
		setLongitude(cursor.getDouble( cursor.getColumnIndex( Spots.LONGITUDE )));
		setWaveHeight(cursor.getDouble( cursor.getColumnIndex( Spots.WAVE_HEIGHT )));
		setWavePeriod(cursor.getDouble( cursor.getColumnIndex( Spots.WAVE_PERIOD )));
		setCalvaRixActive(cursor.getInt( cursor.getColumnIndex( Spots.ALERT_ACTIVE )) == 1);
		setCalvaRixExists(cursor.getInt( cursor.getColumnIndex( Spots.ALERT_EXISTS )) == 1);		
		setFavorite(cursor.getInt( cursor.getColumnIndex( Spots.IS_FAVORITE )) == 1);
		setUpgradeAvailable(cursor.getInt( cursor.getColumnIndex( Spots.UPGRADE_AVAILABLE )) == 1);
		setWindSpeedLull(cursor.getDouble( cursor.getColumnIndex( Spots.WIND_SPEED_LULL )));
		setWindSpeedGust(cursor.getDouble( cursor.getColumnIndex( Spots.WIND_SPEED_GUST )));
		setWindSpeedAvg(cursor.getDouble( cursor.getColumnIndex( Spots.WIND_SPEED_AVG )));
		setWaterTemp(cursor.getDouble( cursor.getColumnIndex( Spots.WATER_TEMP )));
		setAirTemp(cursor.getDouble( cursor.getColumnIndex( Spots.AIR_TEMP )));
		setTimestampByString(cursor.getString( cursor.getColumnIndex( Spots.TIMESTAMP )));
		setWindDirectionDeg(cursor.getInt( cursor.getColumnIndex( Spots.WIND_DIR_DEG )));
		setWindDirectionTxt(cursor.getString( cursor.getColumnIndex( Spots.WIND_DIR_TXT )));
		setDistance(cursor.getDouble( cursor.getColumnIndex( Spots.DISTANCE )));
		setPressure(cursor.getDouble( cursor.getColumnIndex( Spots.PRESSURE )));
		setWindDesc(cursor.getString( cursor.getColumnIndex( Spots.WIND_DESC )));
		
		setLastWindObTimestamp(cursor.getLong( cursor.getColumnIndex( Spots.LAST_WIND_OBS )));
		
	}

	/**
	 * Builds a comparator for list items, using the sort order stored in the preference under prefKey.
	 */
	public static Comparator<SpotListItem> getComparator(Context context, String prefKey) {
		// Favorites lists default to order 6 and profile_view_state defaults to order 5; every
		// other key defaults to 1.
		String defaultOrder = "sort_order_favorites".equals(prefKey) ? "6" : "1";
		if ("profile_view_state".equals(prefKey)) {
			defaultOrder = "5";
		}
		// The stored value is a numeric string read once, here, from the application's default
		// preferences. A later change to the preference affects only a newly built comparator, and
		// a non-numeric value throws NumberFormatException.
		final int searchOrder = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance())
				.getString(prefKey, defaultOrder));
		return new Comparator<SpotListItem>() {
			@Override
			public int compare(SpotListItem item1, SpotListItem item2) {
				// list items that are not spots go after the spots
				boolean notSpot1 = item1.getListItemType() == 2 || item1.getListItemType() == 1 || item1.getListItemType() == 6;
				boolean notSpot2 = item2.getListItemType() == 2 || item2.getListItemType() == 1 || item2.getListItemType() == 6;
				// After this block only spots remain, so the casts below see Spot instances for
				// both items.
				if (notSpot1 && notSpot2) {
					return 0;
				}
				if (notSpot1) {
					return 1;
				}
				if (notSpot2) {
					return -1;
				}
				Spot spot1 = (Spot) item1;
				Spot spot2 = (Spot) item2;
				// down spots and spots without a timestamp go last
				boolean noData1 = spot1.getStatusID() == STATUS_DOWN || spot1.getTimestamp() == null;
				boolean noData2 = spot2.getStatusID() == STATUS_DOWN || spot2.getTimestamp() == null;
				if (noData1 && noData2) {
					return 0;
				}
				if (noData1) {
					return 1;
				}
				if (noData2) {
					return -1;
				}
				// Order 1 puts the newest timestamp first and 2 sorts names case-insensitively.
				// Orders 3, 4, 6 and 7 sort provider, rank, favorite order and distance ascending,
				// and any other value returns 0 and leaves each pair unordered.
				switch (searchOrder) {
					case 1:
						return Double.compare(spot2.getTimestamp().getTime(), spot1.getTimestamp().getTime());
					case 2:
						return spot1.getName().compareToIgnoreCase(spot2.getName());
					case 3:
						return spot1.getProvider() - spot2.getProvider();
					case 4:
						return Double.compare(spot1.getRank(), spot2.getRank());
					case 5: {
						// 999.99 marks a missing wind speed and counts as 0
						double windSpeedAvg1 = spot1.getWindSpeedAvg();
						double windSpeedAvg2 = spot2.getWindSpeedAvg();
						// Sorted highest first, so averages 12, 999.99 and 8 come out as 12, 8,
						// 999.99.
						return Double.compare(windSpeedAvg2 == 999.99 ? 0.0 : windSpeedAvg2,
								windSpeedAvg1 == 999.99 ? 0.0 : windSpeedAvg1);
					}
					case 6:
						return spot1.getFavoriteSortOrder() - spot2.getFavoriteSortOrder();
					case 7:
						return Double.compare(spot1.getDistance(), spot2.getDistance());
					default:
						return 0;
				}
			}
		};
	}
		
	/**
	 * Columns of the Spots table.
	 */
	public static final class Spots implements BaseColumns {
		/**
		 * The class only holds constants and is not meant to be instantiated.
		 */
		private Spots(){}
		SimpleDateFormat sdfToDate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ssZ" );
	    /**
	     * Collection URI for all spots, as opposed to Spot.CONTENT_URI for one spot.
	     */
	    public static final Uri CONTENT_URI = Uri.parse( "content://" + CalvaRixProvider.getAuthority() + "/spots" );
		
		/**
		 * The content URI's MIME type for a list of spots.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.calvarix.android.data.spot";

		/**
		 * These names are the keys populateFromCursor looks up; _ID repeats the BaseColumns name.
		 * SPOT_ID, CURRENT_LOCAL_TIME and THUMBNAIL are declared here but not read by
		 * populateFromCursor.
		 */
		public static final String _ID = "_id";
		public static final String IS_FAVORITE = "is_favorite";	
		public static final String SPOT_ID = "spot_id";	
		public static final String NAME = "name";
		public static final String RANK = "rank";
		public static final String TYPE = "spot_type";
		public static final String STATUS_ID = "status_id";
		public static final String DISTANCE = "distance";
		public static final String CURRENT_LOCAL_TIME = "current_time_local";
		public static final String PROVIDER = "provider";
		
		public static final String SOURCE_MSG = "source_message";
		public static final String STATUS_MSG = "status_message";
		public static final String MESSAGE = "spot_message";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String WIND_SPEED_LULL = "wind_speed_lull";
		public static final String WIND_SPEED_GUST = "wind_speed_gust";
		public static final String WIND_SPEED_AVG = "wind_speed_average";
		public static final String WATER_TEMP = "water_temperature";
		public static final String WAVE_HEIGHT = "wave_height";
		public static final String WAVE_PERIOD = "wave_period";
		public static final String AIR_TEMP = "air_temperature";
		public static final String FAV_SPOT_ID = "fav_spot_id";
		public static final String ALERT_ACTIVE = "alert_active";
		public static final String ALERT_EXISTS = "alert_exists";
		public static final String UPGRADE_AVAILABLE = "upgrade_available";
		public static final String FAV_SORT_ORDER = "favorite_sort_order";
		public static final String REGION_ID = "region_id";
		public static final String WIND_DIR_DEG = "wind_direction_deg";
		public static final String WIND_DIR_TXT = "wind_direction_text";
		public static final String TIMESTAMP = "timestamp";
		public static final String PRESSURE = "pressure";
		public static final String LAST_WIND_OBS = "last_wind_ob_utc";
		public static final String WIND_DESC = "wind_desc";
		public static final String THUMBNAIL = "thumbnail";
	}
}
