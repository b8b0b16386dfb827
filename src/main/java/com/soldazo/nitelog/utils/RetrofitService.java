/*
 * Declares the Retrofit HTTP calls for cloud sync. Each method takes a full URL through @Url,
 * which replaces the base URL. The methods return Call objects that are not yet run, so the caller
 * must execute or enqueue them.
 */
package com.soldazo.nitelog.utils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RetrofitService {
    /**
     * Sends data and username as form-encoded fields in the POST body.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> syncCloudData(@Url String url, @Field("data") String dataString, @Field("username") String userId);

    @GET
    Call<ResponseBody> getDataFromServer(@Url String url, @Query("username") String userName, @Query("device_id") String macAddress);

    /**
     * An overload that sends only the username query parameter and no device_id.
     */
    @GET
    Call<ResponseBody> getDataFromServer(@Url String url, @Query("username") String macAddress);

    @GET
    Call<ResponseBody> getRecentDateRecords(@Url String url, @Query("username") String macAddress);
}
