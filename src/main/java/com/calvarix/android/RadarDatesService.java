package com.calvarix.android;

import com.calvarix.android.radar.RadarDates;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Radar dates service, reached under R.string.radar_url: the times of the radar frames the server
 * holds for a product.
 */
public interface RadarDatesService {

    @GET("radar/timestamps")
    Call<RadarDates> getLatestRadarDate(@Query("api_key") String apiKey, @Query("product") String product);
}
