package com.calvarix.android.networking;

import com.calvarix.android.data.WfApiConfig;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The app's configuration service (base URL R.string.config_url) and the install-id service
 * (base URL R.string.AdjustIDUrl) that links attribution ids to a member before a purchase.
 */
public interface WfConfigApiService {

    @GET("config.json")
    Call<WfApiConfig> getConfig();

    /**
     * ids is "adjustId|kochavaId".
     */
    @FormUrlEncoded
    @POST("postInstallIDByMemberID")
    Call<String> postInstallIDByMemberID(@Field("ids") String ids, @Field("member_id") String memberId);
}
