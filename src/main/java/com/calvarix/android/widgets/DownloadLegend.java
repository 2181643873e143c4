/*
 * Runs on its own thread to fetch a legend image with an HTTP GET and save it under the app's
 * external files directory, in a folder built from the type, the orientation and the stored wind
 * speed unit, with a file name taken from the stored temperature unit. The outcome goes back as a
 * boolean in a Bundle sent to the given Handler. Calling cancel before the thread takes its
 * monitor makes run report failure without any download. run holds this object's monitor
 * throughout and calls notify at the end, so a thread waiting on the instance is woken when the
 * work ends.
 */
package com.calvarix.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.radar.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class DownloadLegend extends Thread {

	/**
	 * Bundle key under which threadMsg stores the outcome; true is sent only after the whole image
	 * was written.
	 */
	public final static String MESSAGE = "message";
	public static final String PATH = "/Wind Alert/legend/";
	private Handler handler = null;
	/**
	 * Volatile because cancel is called from another thread; it only has an effect if set before
	 * run enters the synchronized block and reads it.
	 */
	private volatile boolean running = true;
	private String url;
   	private String type;
	private String orientation;
	private Context context;
	
	public DownloadLegend(Context context, String type,
			String orientation, String urlString, Handler handler) {
		super();
		this.context = context;
		this.type = type;
		this.orientation = orientation;
		this.url = urlString;
		this.handler = handler;
	}
	
	public void cancel(){
		running = false;
	}
	
	@Override
	public void run(){
		super.run();

		synchronized(this) {
			if(running){
				boolean errorOccured = false;
	            // Units come from the default preferences, falling back to mph and F; the speed
	            // unit picks the folder and the temperature unit the file name.
	            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
				String speedUnit = sharedPrefs.getString("wind_speed_unit", "mph");
				String temperatureUnit = sharedPrefs.getString("temperature_unit", "F");
				Utils.createWorkingDirectory("legend/" + type +"/" + orientation + "/" + speedUnit.toLowerCase() +"/");

				File path = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), PATH + type +"/" + orientation + "/" + speedUnit.toLowerCase() +"/");
				
				try {
					// The token value in the query is masked so it does not reach the log.
					Log.d("WindAlert123", url.replaceAll("wf_token=[^&]*", "wf_token=***"));
		            URL url = new URL(this.url);  
		            HttpURLConnection con = (HttpURLConnection) url.openConnection();        
		            con.setRequestMethod("GET");
		            con.connect();
		            
		            // A status other than 200 only flags the run as failed, which withholds the
		            // success message later; reading the body still goes ahead.
		            if(con.getResponseCode() != HttpURLConnection.HTTP_OK){
		            	errorOccured = true;
		            }
		            
		            InputStream in = con.getInputStream();

		            if(!path.exists()){
						path = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), PATH + type +"/" + orientation + "/" + speedUnit.toLowerCase() +"/");
		            }
		            // For example, type t, orientation o, speed unit "mph" and temperature unit
		            // "F" give the file PATH + "t/o/mph/f.png" under the external files directory.
		            FileOutputStream out = new FileOutputStream(new File(path,temperatureUnit.toLowerCase() +".png"));
		            
		            byte[] buf = new byte[1024];
		            int amountRead;
		            // read returns -1 at end of stream, and each chunk of up to 1024 bytes is
		            // written with the length actually read.
		            while((amountRead = in.read(buf)) > -1 ){
		                out.write(buf, 0, amountRead);
		            }
		            
		            in.close();
		            out.flush();                    
		            out.close();
		            
				} catch (MalformedURLException e) {
					e.printStackTrace();
		            threadMsg(false);
		            errorOccured = true;
				} catch (ProtocolException e) {
					e.printStackTrace();
		            threadMsg(false);
		            errorOccured = true;
				} catch (IOException e) {
					e.printStackTrace();
					
					// This is matched on the exception's message text, so an IOException with a
					// different message, or none, gets no dialog. The dialog is shown on the main
					// thread, as this thread has no looper.
					if("No space left on device".equalsIgnoreCase(e.getMessage())){
						if(context != null){
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle("Error");
									builder.setMessage("Error downloading radar data.  There is no space left on your device.");
									builder.setPositiveButton("Yes", null);
									builder.show();
								}
							});
						}
					}
					
		            threadMsg(false);
		            errorOccured = true;
				}
	            
	            // The download is over either way; success is reported only if no step above set
	            // errorOccured.
	            running = false;
	            if(!errorOccured)
	            	threadMsg(true);
			}else{
	            // Cancelled before the work began, so failure is reported without touching the
	            // network.
	            threadMsg(false);
			}
			
            // Must stay inside the synchronized block, as Object.notify requires the monitor; it
            // wakes one waiting thread whatever the outcome.
            notify();
		}
	
	}

	
    /**
     * With no handler the outcome is simply dropped.
     */
    private void threadMsg(boolean isSuccessful) {
        if (handler != null) {
        	Message msgObj = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean(MESSAGE, isSuccessful);
			msgObj.setData(b);
			handler.sendMessage(msgObj);
        }
    }
}
