package com.soldazo.nitelog.utils.retrofit;

import org.json.JSONException;

/**
 * @description : Retrofit Interface class for back communication
 */
public interface RetrofitResponse {

    /**
     * @param code   Request code
     * @param result JSON result string
     * @desc : Response method, called from {@link RetrofitService} when a call succeeds
     */
    void onResponse(int code, String result) throws JSONException;
}
