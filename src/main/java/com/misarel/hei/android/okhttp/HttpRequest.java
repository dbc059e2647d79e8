/*
 * Sends form-encoded POST requests asynchronously through one shared OkHttp client and hands the
 * outcome back on the main thread. POST builds the form from a Parameter and enqueues the call.
 * Both OkHttp callbacks then go through deliver, which posts the listener call with either the
 * body or an exception.
 */
package com.misarel.hei.android.okhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.misarel.hei.android.okhttp.listener.ResponseListener;
import com.misarel.hei.android.okhttp.util.Parameter;
import com.misarel.hei.android.utils.HeLog;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Form POSTs over OkHttp. The listener is called on the main thread with the body of a 2xx answer,
 * or with the exception (also for any other status).
 */
public class HttpRequest {
    private static final String TAG = "[HttpRequest] ";

    public static boolean DEBUGMODE = false;

    /**
     * One static client serves all requests, so connections are pooled and reused; a connect or
     * read that waits over 15 s fails the call through onFailure.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static void POST(Context context, final String url, Parameter parameter, final ResponseListener listener) {
        FormBody.Builder body = new FormBody.Builder();
        if (parameter != null) {
            for (Map.Entry<String, String> entry : parameter.getParams().entrySet()) {
                // A null value is sent as an empty field, so a key added with null still reaches
                // the server, as in name= with nothing after it.
                body.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        // Debug logging prints the whole URL and every parameter value.
        if (DEBUGMODE) {
            HeLog.d(TAG + "POST " + url + " params : " + parameter);
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        // enqueue returns at once and the callbacks run on an OkHttp worker thread, which is why
        // the listener is reached only through deliver.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (DEBUGMODE) {
                    HeLog.d(TAG + "POST " + url + " failed : " + e);
                }
                deliver(listener, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read fully before the status is checked, so error answers carry
                    // their text too: a 404 with body "not found" becomes IOException "HTTP 404
                    // not found".
                    String result = response.body().string();
                    if (DEBUGMODE) {
                        HeLog.d(TAG + "POST " + url + " answer " + response.code() + " : " + result);
                    }
                    if (response.isSuccessful()) {
                        deliver(listener, result, null);
                    } else {
                        deliver(listener, null, new IOException("HTTP " + response.code() + " " + result));
                    }
                } catch (IOException e) {
                    deliver(listener, null, e);
                } finally {
                    // Closing in finally releases the connection back to the pool whether or not
                    // reading succeeded.
                    response.close();
                }
            }
        });
    }

    private static void deliver(final ResponseListener listener, final String response, final Exception ex) {
        // A new Handler on the main looper is made for each delivery, so the listener always runs
        // on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(response, ex);
            }
        });
    }
}
