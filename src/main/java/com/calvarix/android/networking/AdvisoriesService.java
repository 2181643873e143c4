/*
 * Declares the Retrofit call that fetches government advisories inside a latitude/longitude box,
 * parsed into NWSAlerts.
 */
package com.calvarix.android.networking;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AdvisoriesService {

    /**
     * Retrofit leaves out any query parameter passed as null, so a null bound or token is not sent
     * at all.
     */
    @GET("bulletins/getGovAlerts")
    Call<NWSAlerts> getGovAlerts(@Query("lat_max") Double latMax, @Query("lon_max") Double lonMax, @Query("lat_min") Double latMin, @Query("lon_min") Double lonMin, @Query("wf_token") String wf_token);
}
