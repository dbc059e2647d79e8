/*
 * Sends a raw byte body with HttpURLConnection and returns the status; failures to connect, write
 * or read surface as IOException.
 */
package com.misarel.hei.android.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    private static final int TIMEOUT = 15 * 1000;

    /**
     * POSTs bytes as the request body to url and returns the HTTP status code.
     */
    public static int postBytes(String url, byte[] bytes) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Declaring the exact length up front sends a Content-Length header and streams the
            // bytes instead of buffering the whole body in the connection.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            // Error statuses such as 500 are returned as numbers, not thrown.
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }
}
