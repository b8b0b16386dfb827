/*
 * Declares the HTTP calls as Retrofit endpoints that take their full path from the @Url argument,
 * so one interface serves every route. Each call hands back the raw response body unparsed. The
 * multipart variants send a map of text parts with one file part, with a list of file parts, or
 * with two such lists.
 */
package com.soldazo.nitelog.utils.retrofit;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

/**
 * The calls RetrofitService makes; each path is resolved against the wrapper's base URL.
 */
public interface RetrofitApi {

    @GET
    Call<ResponseBody> callGet(@Url String url);

    @POST
    Call<ResponseBody> callPost(@Url String url, @Body RequestBody body);

    @Multipart
    @POST
    Call<ResponseBody> callMultipart(@Url String url, @PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);

    @Multipart
    @POST
    Call<ResponseBody> callMultipartList(@Url String url, @PartMap Map<String, RequestBody> params, @Part List<MultipartBody.Part> files);

    @Multipart
    @POST
    Call<ResponseBody> callMultipartList(@Url String url, @PartMap Map<String, RequestBody> params, @Part List<MultipartBody.Part> files, @Part List<MultipartBody.Part> secondFiles);
}
