/*
 * Sends form-encoded POST requests through one shared asynchronous client and reports results
 * through small callback interfaces. postRequest turns a string map into request parameters and
 * returns either the body as text or only the status code. postJson lets the library parse the
 * response as JSON, logs the outcome with the URL, and forwards the object or a bare failure.
 */
package com.talvavia.fun.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class HttpClientUtil {



    public interface HttpClientCallback {
        public void onSuccess(String content);
        public void onFail(int statusCode);
    }

    /**
     * Shared by every call, so the client's settings apply to all requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    public static final String LOG_TAG="WPHttpClient";


    public static void postRequest(String url, HashMap<String,String> map, final HttpClientCallback callback){
        RequestParams params = new RequestParams();
        // Each map entry becomes one form parameter; the map and the callback must both be
        // non-null here.
        Iterator<Map.Entry<String,String >> it =map.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            params.put(key, value);
        }
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset.
                String str = new String(responseBody);
                callback.onSuccess(str);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
                // Only the status code is passed on; the error and any response content are
                // dropped.
                callback.onFail(statusCode);
            }
        });
    }

    public static interface HttpClientJsonCallback {
        void onSuccess(JSONObject data);
        void onFail();
    }

    private static void postJson(final String url , RequestParams params, final HttpClientJsonCallback callback) {

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                LogUtil.e(LOG_TAG, "url-->"+url+"\nstatus code-->" + statusCode + "\nerror-->"
                        + throwable.toString());
                // The callback is optional here, unlike in postRequest.
                if (callback != null) {
                    callback.onFail();
                }
                super.onFailure(statusCode, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtil.i(LOG_TAG, "url-->"+url+"\nstatus code-->" + statusCode);
                if(callback != null){
                    callback.onSuccess(response);
                }
                super.onSuccess(statusCode, response);
            }
        });
    }
}
