package com.misarel.hei.android.okhttp.listener;

/**
 * Answer of HttpRequest: the response body, or the exception that ended the request.
 */
public interface ResponseListener {
    void onResponse(String response, Exception ex);
}
