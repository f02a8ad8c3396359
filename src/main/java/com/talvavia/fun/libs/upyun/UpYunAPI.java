/*
 * Uploads one local file as a multipart POST on a new background thread and hands the returned URL
 * or a failure code to an UpYunCallback through a main-thread Handler. upLoad checks the path
 * first, then builds the request, parses the JSON answer and sends every outcome through postFail
 * or a success post, so the callback does not run on the worker thread. A null callback is allowed
 * and the result is then dropped.
 */
package com.talvavia.fun.libs.upyun;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.talvavia.fun.utils.LogUtil;

import java.io.File;

/**
 * Uploads a local file to the storage host and returns its public URL.
 * <p/>
 * POST http://img.example/upload as multipart/form-data with the parts "kind", "media_type" and
 * "file"; the answer is {"code":200,"msg":"","data":{"url":"..."}}. The request runs on its own
 * thread and the callback runs on the main thread.
 */
public class UpYunAPI {

    private static final String TAG = "UpYunAPI";
    public static final String UPLOAD_URL = "http://img.example/upload";

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread called
     * upLoad.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public interface UpYunCallback {
        void onLoadSuccess(String url);

        void onLoadFail(int code, String msg);
    }

    /**
     * kind: 1 avatar, 2 thumbnail, 3 overlay, 4 main media. mediaType is passed through as is.
     */
    public static void upLoad(final String localPath, final int kind, final int mediaType, final UpYunCallback cb) {
        // A null path, a missing file or a directory fails at once with code -1, still delivered
        // later through the handler rather than inside this call.
        final File file = localPath == null ? null : new File(localPath);
        if (file == null || !file.isFile()) {
            postFail(cb, -1, "file not found: " + localPath);
            return;
        }

        // Each call starts its own thread and builds its own OkHttpClient, so concurrent uploads
        // run independently.
        new Thread() {
            public void run() {
                try {
                    RequestBody body = new MultipartBuilder()
                            .type(MultipartBuilder.FORM)
                            .addFormDataPart("kind", "" + kind)
                            .addFormDataPart("media_type", "" + mediaType)
                            .addFormDataPart("file", file.getName(),
                                    RequestBody.create(MediaType.parse("application/octet-stream"), file))
                            .build();
                    Request request = new Request.Builder().url(UPLOAD_URL).post(body).build();
                    Response response = new OkHttpClient().newCall(request).execute();
                    // The body is read before the HTTP status is checked, so an error page is
                    // still logged and parsed.
                    String result = response.body().string();
                    LogUtil.i(TAG, "upLoad " + localPath + " result=" + result);

                    JsonObject json;
                    try {
                        json = new JsonParser().parse(result).getAsJsonObject();
                    } catch (Exception e) {
                        // For an unparsable body, an HTTP error status becomes the code, otherwise
                        // -1: a 502 page fails with 502, while a 200 with plain text fails with
                        // -1.
                        postFail(cb, response.isSuccessful() ? -1 : response.code(), "bad response: " + result);
                        return;
                    }
                    // A missing code becomes -1 and a missing or null msg becomes empty, so the
                    // failure callback always gets defined values.
                    int code = json.has("code") ? json.get("code").getAsInt() : -1;
                    String msg = json.has("msg") && !json.get("msg").isJsonNull() ? json.get("msg").getAsString() : "";
                    JsonObject data = json.has("data") && json.get("data").isJsonObject() ? json.getAsJsonObject("data") : null;
                    // Success needs code 200 and a non-null data.url; for example
                    // {"code":200,"data":{}} fails with code 200 and the server's msg.
                    if (code != 200 || data == null || !data.has("url") || data.get("url").isJsonNull()) {
                        postFail(cb, code, msg);
                        return;
                    }
                    final String url = data.get("url").getAsString();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null)
                                cb.onLoadSuccess(url);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.e(TAG, "upLoad " + localPath + " failed: " + e);
                    // Network and I/O errors end here with code -1; the message is the text "null"
                    // when the exception has none.
                    postFail(cb, -1, "" + e.getMessage());
                }
            }
        }.start();
    }

    private static void postFail(final UpYunCallback cb, final int code, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cb != null)
                    cb.onLoadFail(code, msg);
            }
        });
    }
}
