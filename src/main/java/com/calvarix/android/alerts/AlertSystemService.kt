/*
 * Sets up a Retrofit client that converts with Gson and declares the suspend endpoints of the
 * alert system. The device calls hello, signIn and signOut send form-encoded fields. Reading
 * settings passes both tokens as query parameters and parses the reply into
 * UserAlertSettingsResponse. The settings writes pass the user token as a query parameter and an
 * UpdateUserAlertSettingsRequest as a JSON body, and the path picks what the change applies to:
 * general, current location, or a spot. Implementations come from retrofit.create.
 */
package com.calvarix.android.alerts

import com.calvarix.android.CalvaRixApplication
import com.calvarix.android.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Client for the alert system. The base URL is the AlertSystemUrl setting, which must end in "/";
 * it is built on first use, so the application must already be created.
 */
val retrofit: Retrofit by lazy {
    // Built once by lazy: the URL resource is read on first access, and every later create call
    // reuses this instance.
    Retrofit.Builder()
        .baseUrl(CalvaRixApplication.getInstance().getString(R.string.AlertSystemUrl))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}

/**
 * Every call names the user by wf_token and the device by its FCM token. A reply outside 2xx
 * throws HttpException.
 */
interface AlertSystemService {
    /**
     * The same fields as signIn plus the device's time zone name.
     */
    @FormUrlEncoded
    @POST("alerts/hello")
    suspend fun hello(
        @Field("wf_token") userToken: String,
        @Field("fcm_token") fcmToken: String,
        @Field("lat") lat: Double,
        @Field("lon") lon: Double,
        @Field("device_name") deviceName: String,
        @Field("unique_identifier") uniqueIdentifier: String,
        @Field("timezone") timeZoneName: String
    )

    @FormUrlEncoded
    @POST("alerts/sign_in")
    suspend fun signIn(
        @Field("wf_token") userToken: String,
        @Field("fcm_token") fcmToken: String,
        @Field("lat") lat: Double,
        @Field("lon") lon: Double,
        @Field("device_name") deviceName: String,
        @Field("unique_identifier") uniqueIdentifier: String
    )

    @FormUrlEncoded
    @POST("alerts/sign_out")
    suspend fun signOut(
        @Field("wf_token") userToken: String,
        @Field("fcm_token") fcmToken: String
    )

    /**
     * Both tokens go in the query, so the settings read are those of this user on this device.
     */
    @GET("alerts/user_alert_settings")
    suspend fun getUserAlertSettings(
        @Query("wf_token") userToken: String,
        @Query("fcm_token") fcmToken: String
    ): UserAlertSettingsResponse

    @POST("alerts/user_alert_settings")
    suspend fun updateUserAlertSettings(
        @Query("wf_token") userToken: String,
        @Body request: UpdateUserAlertSettingsRequest
    )

    @POST("alerts/user_alert_settings/current_location")
    suspend fun updateUserAlertSettingsCurrentLocation(
        @Query("wf_token") userToken: String,
        @Body request: UpdateUserAlertSettingsRequest
    )

    @POST("alerts/user_alert_settings/spot")
    suspend fun updateUserAlertSettingsSpot(
        @Query("wf_token") userToken: String,
        @Body request: UpdateUserAlertSettingsRequest
    )

    @HTTP(method = "DELETE", path = "alerts/user_alert_settings/spot", hasBody = true)
    suspend fun deleteUserAlertSettingsSpot(
        @Query("wf_token") userToken: String,
        @Body request: UpdateUserAlertSettingsRequest
    )
}
