/*
 * Base AsyncTask for the app's JSON API calls. It issues an HTTP GET for the first UrlBuilder,
 * parses the body as JSON, and records the status code and message for subclasses to read.
 * Subclasses call super.doInBackground and then interpret the returned object. The constructor
 * preloads unit, sort and radius settings from the default SharedPreferences, which subclasses
 * read through getters. Failures it cannot recover from set an errors flag, and onPostExecute
 * turns that flag into a lostConnection broadcast on the UI thread.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Request extends AsyncTask<UrlBuilder, Integer, JSONObject>{
	public static final String NUM_PER_PAGE = "20";
	public static final String SPOT_TYPES = "1";
	protected static final String PAGE = "1";
	/**
	 * Status codes match the status_code field of responses; only STATUS_SUCCESS (0) counts as
	 * success here, and any other value is logged.
	 */
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_INVALID_APIKEY = 1;
	public static final int STATUS_INVALID_TOKEN = 2;
	public static final int STATUS_NO_USERNAME = 3;
	public static final int STATUS_NO_PASSWORD = 4;
	public static final int STATUS_INVALID_CREDS = 5;
	public static final int STATUS_NO_STATIONS = 6;
	public static final int STATUS_NO_OBSERVATIONS = 7;
	public static final int STATUS_INVALID_IP = 8;
	public static final int STATUS_INVALID_PARAMETER = 9;
	public static final int STATUS_DATA_INTEGRITY = 10;
	public static final int STATUS_INV_PWD_LENGTH = 11;
	public static final int STATUS_NO_ADS = 12;
	public static final int STATUS_WF_ENGINE_NA = 98;
	public static final int STATUS_UNKNOWN_ERROR = 99;
	public static final int STATUS_TRIAL_UNAVAILABLE = 27;
    protected Context context;
    protected String speedUnit;
    protected String distanceUnit;
    protected String temperatureUnit;
    protected String searchSortOrder;
    protected String searchRadius;
    /**
     * Stays -1 until a status is parsed, and remains -1 if the request or parsing fails before
     * that point.
     */
    private int statusCode=-1;
    private String statusMessage;
    private String rawResponse;
    /**
     * Set by doInBackground on failures it could not recover from, and read in onPostExecute.
     */
    private boolean errors=false;
    
	/**
	 * InputStreamReader here uses the platform default charset, and every line gets "\n" appended,
	 * so a body without a final newline gains one.
	 */
	private static String convertStreamToString(InputStream is) {
        /*
         * To convert the InputStream to String we use the BufferedReader.readLine()
         * method. We iterate until the BufferedReader return null which means
         * there's no more data to read. Each line will appended to a StringBuilder
         * and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e("CalvaRix", "Problem while reading input stream!", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("CalvaRix", "Unable to close connection!", e);
            }
        }
        return sb.toString();
    }

	/**
	 * Settings are read once at construction, so later preference changes affect only new
	 * requests. Example: sort_order_search "1" gives "distance". Values outside 1 to 5 leave
	 * searchSortOrder null, and a non-numeric value makes parseInt throw.
	 */
	public Request(Context ctxt) {
		this.setContext(ctxt);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctxt);
		searchRadius=settings.getString("search_radius","2");
		speedUnit= settings.getString("wind_speed_unit", "mph");
		distanceUnit= settings.getString("distance_unit", "mi");
		temperatureUnit=settings.getString("temperature_unit", "F");
		int i=Integer.parseInt(settings.getString("sort_order_search", "5"));
		 switch(i)
	        {
	            case 1: searchSortOrder="distance";
	            	break;
	            case 2: searchSortOrder="name";
	            	break;
	            case 3: searchSortOrder="provider";
	            	break;
	            case 4: searchSortOrder="rank";
	            	break;
	            case 5: searchSortOrder="wind_speed";
	            	break;
	            default:
	            	break;
	        }
	}

	@Override
	protected JSONObject doInBackground(UrlBuilder... paramArrays) {
		errors=false;
		HttpClient httpclient = new DefaultHttpClient();
		String url = paramArrays[0].getURI().toString();
		// In a query string a literal plus decodes as a space, so it is percent-encoded first; for
		// example "a+b" becomes "a%2Bb".
		url=url.replace("+", "%2B");
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		HttpGet httpget = new HttpGet(uri);
		JSONObject result = null;
		Log.d("CalvaRix", "RequestURL: "+paramArrays[0].getURI().toString());

        try {
            // The body is parsed whatever the HTTP status is, so an error page that is not JSON
            // ends in the JSONException branch.
            HttpResponse response = httpclient.execute(httpget);
            Log.d("CalvaRix", "Request.connect(): " + response.getStatusLine().toString());
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                 InputStream instream = entity.getContent();
                 String responseInText=convertStreamToString(instream);
                 
                 Log.d("CalvaRix", "Request.connect(): " + responseInText.length() + " chars");
                 rawResponse = responseInText;
                 
                 result = new JSONObject(responseInText);

                 instream.close();
                 
                 // Status fields come either nested in a status object or at the top level. A body
                 // with neither throws JSONException after result is set, so the object is still
                 // returned while statusCode keeps its previous value.
                 if(result.has("status")) {
                	 JSONObject status = result.getJSONObject("status");
                	 statusMessage=status.getString("status_message");
                	 statusCode=status.getInt("status_code");
                 } else {
                	 statusMessage=result.getString("status_message");
                	 statusCode=result.getInt("status_code");
                 }
                 if(!(getStatusCode()==STATUS_SUCCESS))
                 {
                	 Log.d("CalvaRix", "REQUEST NOT SUCCESSFUL:  "+getStatusMessage());
                 }
            }
        } catch (ClientProtocolException e) {
           // ClientProtocolException is a subclass of IOException and is caught first, so protocol
           // errors get no retry and do not set errors.
           Log.e("CalvaRix","Request.java: Unable to open a connection!",e);
       } catch (IOException e) {
    	   Log.e("CalvaRix","Request.java: I/O Exception was caught!",e);
    	   // retry the request once
    	   try {
                HttpResponse response = httpclient.execute(httpget);
                Log.d("CalvaRix", "Request.connect(): " + response.getStatusLine().toString());
                HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                     InputStream instream = entity.getContent();
                     String responseInText=convertStreamToString(instream);
                     rawResponse = responseInText;
                     

                     Log.d("CalvaRix", "Request.connect(): " + responseInText.length() + " chars");
                     
                     result = new JSONObject(responseInText);

                     instream.close();
                     
                     if(result.has("status")) {
                    	 JSONObject status = result.getJSONObject("status");
                    	 statusMessage=status.getString("status_message");
                    	 statusCode=status.getInt("status_code");
                     } else {
                    	 statusMessage=result.getString("status_message");
                    	 statusCode=result.getInt("status_code");
                     }
                     if(!(getStatusCode()==STATUS_SUCCESS))
                     {
                    	 Log.d("CalvaRix", "REQUEST NOT SUCCESSFUL:  "+getStatusMessage());
                     }
                }
            } catch (ClientProtocolException e1) {
                Log.e("CalvaRix","inner try Request.java: Unable to open a connection!",e1);
                errors=true;
            } catch (IOException e1) {
         	   Log.e("CalvaRix","inner try Request.java: I/O Exception was caught!",e1);
         	   errors=true;
            } catch (JSONException e1) {
                Log.e("CalvaRix","Request.java: JSON Exception was caught!",e1);
                errors=true;
       } 
        } catch (JSONException e) {
            // A JSON failure on the first attempt sets errors without a retry.
            Log.e("CalvaRix","Request.java: JSON Exception was caught!",e);
            errors=true;
       }
        // Releases the client's connections before returning, on both success and failure.
        httpclient.getConnectionManager().shutdown();
        // Callers never receive null: a failed request yields an empty object, whose getters then
        // throw or return defaults.
        if(result==null) {
        	return new JSONObject();
        } else {
        	return result;
        }
        
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if(errors) {
			Intent i = new Intent("lostConnection");
	        i.putExtra("xvalue", 10);
	        context.sendBroadcast(i);
		}
	}
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	public String getSpeedUnit() {
		return speedUnit;
	}
	public void setSpeedUnit(String speedUnit) {
		this.speedUnit = speedUnit;
	}
	public String getTemperatureUnit() {
		return temperatureUnit;
	}
	public void setTemperatureUnit(String temperatureUnit) {
		this.temperatureUnit = temperatureUnit;
	}
	public String getDistanceUnit() {
		return distanceUnit;
	}
	public void setDistanceUnit(String distanceUnit) {
		this.distanceUnit = distanceUnit;
	}
	public String getSearchSortOrder() {
		return searchSortOrder;
	}
	/**
	 * Maps the stored radius index 1 to 4 to a distance in the current unit; for example index 2
	 * gives "50" for km and "30" for any other unit. Other indexes return null, and a non-numeric
	 * value makes parseInt throw.
	 */
	public String getSearchRadius() {
		String result=null;
		if(distanceUnit.equals("km"))
		{
			int i=Integer.parseInt(searchRadius);
			if(i==1)
				result="20";
			else if(i==2)
				result="50";
			else if(i==3)
				result="110";
			else if(i==4)
				result="210";
		}
		else
		{
			int i=Integer.parseInt(searchRadius);
			if(i==1)
				result="10";
			else if(i==2)
				result="30";
			else if(i==3)
				result="70";
			else if(i==4)
				result="130";
		}
		return result;
	}
	/**
	 * Meaningful only after doInBackground has run; -1 before that or when no status was parsed.
	 */
	public int getStatusCode() {
		return statusCode;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	
	/**
	 * Holds the last body read, which is kept even when it failed to parse as JSON.
	 */
	public String getRawResponse() {
		return this.rawResponse;
	}
	
	public void setRawResponse(String rawResponse) {
		this.rawResponse = rawResponse;
	}
	
	/**
	 * Falls back to "UNKNOWN" when the package lookup fails.
	 */
	protected String getVersionName() {
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo( 
			context.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "UNKNOWN";
		}
		return versionName;
	}
	
	
	/**
	 * Builds a 15-digit string: "35" followed by the length modulo 10 of thirteen Build fields;
	 * for example a BRAND of "google" contributes 6. Devices whose fields have the same lengths
	 * produce the same value.
	 */
	protected String getUniqueValue() {
	    String uniqueId = "35";
	        uniqueId = uniqueId + Build.BOARD.length() % 10 + Build.BRAND.length() % 10;
	        uniqueId = uniqueId + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10;
	        uniqueId = uniqueId + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10;
	        uniqueId = uniqueId + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10;
	        uniqueId = uniqueId + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
	        uniqueId = uniqueId + Build.TAGS.length() % 10 + Build.TYPE.length() % 10;
	        uniqueId = uniqueId + Build.USER.length() % 10;
	        
	    return uniqueId;
	}

	
}
