/*
 * Sends a map of parameters as one compressed form POST. respFromPostDeflate joins the pairs into
 * a form string and deflates it into a byte array. It then sends that with a fixed length and
 * reads the whole answer as UTF-8. Each call opens and closes its own connection, and nothing is
 * shared between calls.
 */
package com.misarel.gsp.android.dc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

public class DataHelper {
    /**
     * Applies both to connecting and to each read, so a stalled server fails the call after 15 s.
     */
    private static final int TIMEOUT_MS = 15 * 1000;

    /**
     * POSTs the params as a form body ("key=value&...", values as given: the caller encodes them)
     * compressed with deflate (zlib), and returns the answer's body. Any failure, and any answer
     * outside 2xx, throws, so the caller keeps its data.
     */
    public static String respFromPostDeflate(String url, Map<String, String> params) throws IOException {
        // Pairs follow the map's iteration order: a LinkedHashMap holding a=1 and b=2 gives
        // "a=1&b=2". An empty map gives an empty form, which is still sent as a deflate stream.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(entry.getKey()).append('=').append(entry.getValue());
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // Closing the deflater writes its last block and checksum, so the bytes are taken only
        // after the close; taken before it, the body would be cut short.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        byte[] body = deflated.toByteArray();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Encoding", "deflate");
            // The length is known up front, so the body is streamed with a Content-Length rather
            // than buffered.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("POST " + url + " answered HTTP " + code);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    answer.write(buf, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } finally {
            // Runs on success and on every throw, releasing the connection.
            conn.disconnect();
        }
    }
}
