package com.soldazo.nitelog.utils.retrofit;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.utils.Alerts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * @description : Retrofit service to access call back from URL
 */
public class RetrofitService {
    /**
     * Key of the server's base URL in the app's default preferences (a run on another machine
     * points it there); without it the production address is used.
     */
    public static final String BASE_URL_KEY = "base_url";
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Passed back unchanged in onResponse so one listener can tell its requests apart.
     */
    private int mRequestCode; // Request code for identification purpose in RetrofitResponse
    private int mValue; // 1 - GET | 2 - POST JSON as form-data | 3 - Multipart (single file) | 4 - Multipart (file list) | 5 - POST JSON | 6 - Multipart (two file lists)
    private String mUrl; // URL path for service
    private RetrofitResponse mResponse;
    private HashMap<String, RequestBody> map;
    private ArrayList<MultipartBody.Part> partList,mPartList;
    private MultipartBody.Part part;
    private JSONObject mJsonObject;
    private Call<ResponseBody> mCall; // Retrofit provided call back class

    /**
     * @param context     Context
     * @param respond     Response interface interface
     * @param url         Url path
     * @param requestCode Request code
     * @param value       Retrofit service type
     * @desc : Initialize values
     */
    public RetrofitService(Context context, RetrofitResponse respond, String url, int requestCode, int value) {
        this.context = context;
        mResponse = respond;
        mUrl = url;
        mRequestCode = requestCode;
        mValue = value;
    }



    /**
     * @param context     Context
     * @param respond     Response Interface interface
     * @param url         Url path
     * @param params      Data to post
     * @param requestCode Request code
     * @param value       Retrofit service type
     * @desc : Initialize values
     */
    public RetrofitService(Context context, RetrofitResponse respond, String url, JSONObject params
            , int requestCode, int value) {
        this.context = context;
        mResponse = respond;
        mUrl = url;
        mJsonObject = params;
        mRequestCode = requestCode;
        mValue = value;
        // params must not be null; this constructor serves types 2 and 5, which read mJsonObject.
        Alerts.showLog("dataForService", "" + params.toString());
    }

    /**
     * @param context     Context
     * @param respond     Response interface interface
     * @param url         Url path
     * @param data        Data to post
     * @param file        File to upload
     * @param requestCode Request code
     * @param value       Retrofit service type
     * @desc : Initialize values
     */
    public RetrofitService(Context context, RetrofitResponse respond, String url, HashMap<String, RequestBody> data, MultipartBody.Part file, int requestCode, int value) {
        // Used for type 3: one file part plus form fields.
        this.context = context;
        mResponse = respond;
        mUrl = url;
        part = file;
        map = data;
        mRequestCode = requestCode;
        mValue = value;
    }

    /**
     * @param context     Context
     * @param respond     Response interface interface
     * @param url         Url path
     * @param requestCode Request code
     * @param value       Retrofit service type
     * @param data        Data to post
     * @param list        Multiple files to upload
     * @desc : Initialize values
     */
    public RetrofitService(Context context, RetrofitResponse respond, String url, int requestCode, int value, HashMap<String, RequestBody> data, ArrayList<MultipartBody.Part> list) {
        // Used for type 4: a list of file parts plus form fields.
        this.context = context;
        mResponse = respond;
        mUrl = url;
        mRequestCode = requestCode;
        mValue = value;
        map = data;
        mPartList = list;
    }

    /**
     * @param context     Context
     * @param respond     Response interface interface
     * @param url         Url path
     * @param requestCode Request code
     * @param value       Retrofit service type
     * @param data        Data to post
     * @param list        Multiple images to upload
     * @param videolist   Multiple videos to upload
     * @desc : Initialize values
     */
    public RetrofitService(Context context, RetrofitResponse respond, String url, int requestCode, int value, HashMap<String, RequestBody> data, ArrayList<MultipartBody.Part> list, ArrayList<MultipartBody.Part> videolist) {
        this.context = context;
        mResponse = respond;
        mUrl = url;
        mRequestCode = requestCode;
        mValue = value;
        map = data;
        mPartList = list;
        partList=videolist;
    }


    /**
     * @desc : Call retrofit method
     */
    public void callService(final boolean showProgress) {
        // Configure timeout
        try {
            if (showProgress) {
                // The dialog cannot be dismissed by the user; only the enqueue callbacks close it.
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.show();
            }

            OkHttpClient.Builder OkBuilder = new OkHttpClient.Builder();
            OkBuilder.readTimeout(2, TimeUnit.MINUTES);
            OkBuilder.connectTimeout(2, TimeUnit.MINUTES);
            OkHttpClient client = OkBuilder.build();


            // mUrl is a path resolved against the base URL setting; the timeouts in effect come
            // from the builder returned by getOkHttpClientBuilder (read 3 min, connect 2 min).
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl(context))
                    .client(getOkHttpClientBuilder().build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            RetrofitApi api = retrofit.create(RetrofitApi.class); // Create api instance

            // Request with corresponding value
            if (mValue == 1) {
                mCall = api.callGet(mUrl);
                Log.e("Url_1", mUrl);
            } else if (mValue == 2) {
                // Types 2 and 5 send the same JSON text and differ only in the media type:
                // "form-data" here, "application/json" for type 5.
                mCall = api.callPost(mUrl, RequestBody.create(MediaType.parse("form-data"), mJsonObject.toString()));
                Log.e("Url2", mUrl);
                Log.e("params2", mJsonObject.toString());
            } else if (mValue == 3) {
                // Type 3 needs both map and part non-null, since both are logged with toString().
                mCall = api.callMultipart(mUrl, map, part);
                Log.e("Url",mUrl);
                Log.e("part", "callService:"+part.toString() );
                Log.e("params", map.toString());
            }
            else if (mValue==4)
            {
                mCall=api.callMultipartList(mUrl,map,mPartList);
                Log.e("Url",mUrl);
                Log.e("params", map.toString());
            }
            else if (mValue==5)
            {
                mCall = api.callPost(mUrl, RequestBody.create(MediaType.parse("application/json"), mJsonObject.toString()));
                Log.e("Url",mUrl);
                Log.e("params", mJsonObject.toString());
            }
            else if (mValue==6)
            {
                // mPartList carries the images and partList the videos, as set by the two-list
                // constructor.
                mCall=api.callMultipartList(mUrl,map,mPartList,partList);
                Log.e("Url",mUrl);
                Log.e("params", map.toString());
            }

            // Enqueue call back
            mCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only 2xx responses reach mResponse; any other status just closes the dialog,
                    // and the caller gets no callback at all.
                    if (response.isSuccessful()) {
                        try {
                            // string() reads the whole body and consumes it, so it can be read
                            // only once; errors from reading or from the listener's JSONException
                            // are caught below so the dialog still gets closed.
                            String res = response.body().string();
                            mResponse.onResponse(mRequestCode, res); // Interface method
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // progressDialog exists only when showProgress is true, so showProgress must
                    // be checked first to keep a null dialog from being dereferenced.
                    if (showProgress && progressDialog.isShowing()) {
                        try {
                            // An exception from cancel is ignored so onResponse still returns
                            // normally.
                            progressDialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    // On failure mResponse is never called; the error is only printed and logged.
                    if (showProgress && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    Log.e("RETROFIT FAILURE : ", t.getLocalizedMessage() + " \n " + t.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The base URL every path of the cloud server is resolved against.
     */
    public static String getBaseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(BASE_URL_KEY, "https://api.example/");
    }

    /**
     * @desc : OkHttp builder with timeouts and logging
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder() {
        try {
            // Create OkHttp Builder
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.readTimeout(3, TimeUnit.MINUTES);
            builder.connectTimeout(2, TimeUnit.MINUTES);

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // Each setLevel replaces the previous one, so the interceptor ends up logging at
            // HEADERS.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            builder.addInterceptor(logging);

            return builder;
        } catch (Exception e) {
            // Any checked exception is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
