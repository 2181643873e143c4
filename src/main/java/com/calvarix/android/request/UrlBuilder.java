/*
 * Assembles request URLs for the app's REST endpoints as a plain string without the scheme, then
 * turns that string into a java.net.URI for sending. The constructor reads the API version, key
 * and base host from string resources and derives a device uid. When RequestManager supplies a
 * user, it also appends the path and the common query parameters, including the session token.
 * Callers then chain addParameter calls and finish with getURI. Every query parameter is written
 * with a trailing "&", which the replace logic in addParameter depends on. getTokenURI builds the
 * token request separately and needs no user.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.calvarix.android.R;
import com.calvarix.android.data.User;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlBuilder {
	/**
	 * This value goes into the format query parameter; setFormat swaps it inside the already built
	 * url.
	 */
	public static final String FORMAT_JSON = "json";
	public static final String FORMAT_RAW = "raw";

	/**
	 * Each path is appended directly after the base host from resources, so it keeps its leading
	 * slash.
	 */
	public static final String  PATH_GET_TOKEN = "/wxengine/rest/session/getToken";
	public static final String  PATH_AUTH_USER = "/wxengine/rest/session/authUser";
	public static final String  PATH_GET_SPOT_BY_LOCATION = "/wxengine/rest/spot/getSpotSetByLatLon";
	public static final String  PATH_GET_SPOT_BY_ID = "/wxengine/rest/spot/getSpotSetByList";
	public static final String  PATH_GET_SPOT_BY_ZOOM_LEVEL = "/wxengine/rest/spot/getSpotSetByZoomLevel";
	public static final String  PATH_GET_SPOT_BY_SEARCH = "/wxengine/rest/spot/getSpotSetBySearch";
	public static final String  PATH_POST_ONSITE_REPORTS ="/wxengine/rest/collection/onsiteReport";

	public static final String  PATH_GET_FAVORITES = "/wxengine/rest/spot/getSpotSetByProfile";
	public static final String  PATH_ADD_FAVORITE = "/wxengine/rest/profile/addSpotToProfile";
	public static final String  PATH_REMOVE_FAVORITE = "/wxengine/rest/profile/removeSpotFromProfile";
	public static final String  PATH_PUSH_SORTED_SPOTS = "/wxengine/rest/profile/sortSpotsInProfile";

	public static final String  PATH_LIST_PROFILES = "/wxengine/rest/profile/getProfiles";
	public static final String  PATH_ADD_PROFILE = "/wxengine/rest/profile/addProfile";
	public static final String  PATH_REMOVE_PROFILE = "/wxengine/rest/profile/deleteProfile";
	public static final String  PATH_UPDATE_PROFILE = "/wxengine/rest/profile/updateProfile";
	public static final String  PATH_ADD_CONTAINER_TO_PROFILE = "/wxengine/rest/profile/addContainerToProfile";

	public static final String  PATH_GET_MODEL_DATA = "/wxengine/rest/model/getModelDataBySpot";
	public static final String  PATH_GET_AVAILABLE_MODELS = "/wxengine/rest/model/getAvailableModelsBySpot";
	public static final String  PATH_GET_GRAPH = "/wxengine/rest/graph/getGraph";
	public static final String  PATH_REGISTER_DEVICE = "/wxengine/rest/alert/registerAndroidToken";
	public static final String  PATH_UNREGISTER_DEVICE = "/wxengine/rest/alert/unregisterAndroidToken";
	public static final String  PATH_ADD_ALERT = "/wxengine/rest/alert/addAlert";
	public static final String  PATH_UPDATE_ALERT = "/wxengine/rest/alert/updateAlert";
	public static final String  PATH_DELETE_ALERT = "/wxengine/rest/alert/deleteAlert";
	public static final String  PATH_GET_ALERTS = "/wxengine/rest/alert/getAlerts";
	public static final String  PATH_GET_ALERT_DEVICES = "/wxengine/rest/alert/getAlertDevices";
	public static final String  PATH_GET_ALERT_HISTORY = "/wxengine/rest/alert/getAlertHistory";
	public static final String  PATH_CHANGE_ALERT_STATUS = "/wxengine/rest/alert/changeAlertStatus";

	public static final String PATH_GET_MEMBERSHIP_FEATURES = "/wxengine/rest/member/getProducts";
	public static final String PATH_UPDATE_MEMBER = "/wxengine/rest/member/updateAccount";
	public static final String  PATH_RESET_PASSWORD = "/wxengine/rest/member/sendPasswordResetToken";

	public static final String PATH_ADD_MEMBER = "/wxengine/rest/member/addMember";
	public static final String PATH_DELETE_ACCOUNT = "/wxengine/rest/member/deleteMember";

	public static final String  PATH_GET_ONSITE_REPORTS ="/wxengine/rest/report/getOnsiteReportSet";
	public static final String  PATH_GET_OPERATIONAL_FORECAST = "/wxengine/rest/forecast/getOperationalForecast";
	public static final String  PATH_GET_AVAILABLE_OPERATIONAL_FORECASTS = "/wxengine/rest/forecast/getAvailableOperationalForecasts";
	public static final String  PATH_GET_AVAILABLE_MODELS_BY_LAT_LON = "/wxengine/rest/model/getAvailableModelsByLatLon";
	public static final String  PATH_GET_MODEL_DATA_BY_LAT_LON="/wxengine/rest/model/getModelDataByLatLon";
	public static final String  PATH_GET_POPULAR_SEARCH_REGIONS = "/wxengine/rest/common/getPopularSearchRegions";
	public static final String  PATH_GET_PRIMARY_ACTIVITIES = "/wxengine/rest/common/getPrimaryActivityList";
	public static final String  PATH_GET_TESTIMONIALS = "/wxengine/rest/common/getTestimonials";
	public static final String  PATH_LOG = "/wxengine/rest/log/addMessage";
	public static final String PATH_POST_FEEDBACK = "/wxengine/rest/forecast/addFeedback";

	public static final String PATH_GET_AD = "/wxengine/rest/ad/getBannerAd";
	private String url;
	private String apiVersion;
	private String apiKey;
	private String format;
	private String uid;
	private String path;
	/**
	 * Holds the last URI built by getURI and is kept across calls, so a failed build returns the
	 * previous value, or null if there was none.
	 */
	private URI result = null;
    private User user;



	/**
	 * A null context returns at once and leaves every field null, so getUrl returns null and
	 * addParameter does nothing.
	 */
	public UrlBuilder(Context context, String path) {
		if(context == null) {
			return;
		}
		format = FORMAT_JSON;

		apiVersion = context.getString(R.string.ApiVersion);
		apiKey = context.getString(R.string.ApiKey);
		url = context.getString(R.string.ProductionApiUrl);

		// Each Build field adds its length mod 10 as one digit, so a BOARD of length 12 gives 2.
		// The uid is therefore "35" plus 13 digits and stays the same for one device build.
		uid = "35" + Build.BOARD.length()%10 + Build.BRAND.length()%10 + Build.CPU_ABI.length()%10
			+ Build.DEVICE.length()%10 + Build.DISPLAY.length()%10 + Build.HOST.length()%10
			+ Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10
			+ Build.PRODUCT.length()%10 + Build.TAGS.length()%10 + Build.TYPE.length()%10
			+ Build.USER.length()%10; //"35" followed by 13 digits

		setPath(path);

		// The path and query are written into url only when there is a user. Otherwise url stays
		// the bare base host and the path is only stored.
		user = RequestManager.getInstance(context).getUser();

		if(user != null) { //have user info
			url = url + path + "?" + "format=" + getFormat();
			url += "&v=" + apiVersion + "&wf_apikey=" + apiKey + "&wf_token=" + user.getToken() + "&uid=" + uid + "&";

			//these paths get no profile_id
			if(path.contains(PATH_ADD_FAVORITE)
				|| path.contains(PATH_LIST_PROFILES)
				|| path.contains(PATH_ADD_ALERT)
				|| path.contains(PATH_GET_ALERTS)
				|| path.contains(PATH_UPDATE_ALERT)
					) {//excepted PATH
				//do nothing
			}else {//other PATH
				// profile_id is added only for a positive active profile id; zero or a negative id
				// leaves it out. The exclusion test uses contains, so any path that holds one of
				// the listed paths as a substring is also excluded.
				if(user.getActiveProfileId() > 0 ) {//has profile id
					url = url + "profile_id=" + user.getActiveProfileId() + "&";
				}
			}
		}
	}

	public String getUrl() {
		return url;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		// Uses String.replace on the current format text within url, then records the new value so
		// the next call replaces the right text.
		url = url.replace(getFormat(), format);
		this.format = format;
	}

	/**
	 * Needs no user or token, since this request is how a token is obtained, and its query ends
	 * without a trailing "&". On bad syntax it logs the error and returns null.
	 */
	public static URI getTokenURI(Context context) {
		String apiVersion = context.getString(R.string.ApiVersion);
		String apiKey = context.getString(R.string.ApiKey);
		String url = context.getString(R.string.ProductionApiUrl);

		// Uses the same digits as the constructor's uid, so the token request and later requests
		// send the same value.
		String uid = "35" + Build.BOARD.length()%10 + Build.BRAND.length()%10 + Build.CPU_ABI.length()%10
				+ Build.DEVICE.length()%10 + Build.DISPLAY.length()%10 + Build.HOST.length()%10
				+ Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10
				+ Build.PRODUCT.length()%10 + Build.TAGS.length()%10 + Build.TYPE.length()%10
				+ Build.USER.length()%10; //"35" followed by 13 digits

		url = url + PATH_GET_TOKEN +"?format=json" + "&v=" + apiVersion + "&wf_apikey=" + apiKey
		      + "&uid=" + uid;
		URI uri  = null;
		try {
			// The three-argument URI constructor quotes characters that are illegal in a URI
			// instead of rejecting them.
			uri = new URI("https", "//" + url, null);
		} catch (URISyntaxException e) {
			Log.e("CalvaRix", "wrong URI syntax!", e);
		}

		return uri;
	}

	public URI getURI() {
		try {
			// With a password the URL is parsed as it stands, so its already encoded characters
			// are not quoted again. A port in the base URL (host:port) is kept.
			if(url.contains("wf_pass")) {
				//password may contain special symbols
				result = new URL("https://" + url).toURI();
			}else {
				// This constructor quotes illegal characters, so a space in a parameter value
				// becomes %20.
				result = new URI("https", "//" + url, null);
			}
		} catch (URISyntaxException e) {
			Log.e("CalvaRix", "Wrong URI syntax!", e);
		} catch (MalformedURLException e) {
			Log.e("CalvaRix", "Wrong URI syntax!", e);
		} catch(IndexOutOfBoundsException e) {
			Log.e("CalvaRix", "Wrong URI syntax!", e);
		}

		// After a caught exception this returns whatever result held from an earlier call.
		return result;
	}

	/**
	 * The replace branch needs an "&" after the old value, which holds because every append writes
	 * one. For example, "...&page=2&" with ("page","3") becomes "...&page=3&", and only the first
	 * match changes.
	 */
	public UrlBuilder addParameter(String key, String value) {
		if(url != null ) {
			//need to replace
			if(url.contains("&" + key + "=") || url.contains("?" + key + "=")) {
				// Only a whole key after '?' or '&' counts, so "page" does not match inside
				// "num_per_page". quoteReplacement keeps '$' and '\' in the value literal. The
				// value is not URL-encoded here.
				url = url.replaceFirst("([?&])" + Pattern.quote(key) + "=[^&]*&",
						"$1" + Matcher.quoteReplacement(key + "=" + value + "&"));
			}else {//need to add
				// New parameters go at the end. When a user was present, the constructor leaves
				// url ending with "&", so no separator is needed.
				url = url + key + "=" + value + "&";
			}
		}
		return this;
	}

	//not replace parameter
	public UrlBuilder addParameterIgnoreReplace(String key, String value) {
		if(url != null) {
			// Appends even when the key already exists, which gives repeated keys such as
			// id=1&id=2&.
			url = url + key + "=" + value + "&";
		}
		return this;
	}

	public UrlBuilder addParameter(String key, int value) {
		return this.addParameter(key, String.valueOf(value));
	}

	/**
	 * String.valueOf gives the Double.toString text, such as 47.5, and uses scientific form, such
	 * as 1.0E-4, for magnitudes below 0.001.
	 */
	public UrlBuilder addParameter(String key, double value) {
		return this.addParameter(key, String.valueOf(value));
	}

	/**
	 * Stores the path only and does not rebuild url, so calling this after construction leaves the
	 * query unchanged.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
