/*
 * Sends a form POST on a new thread for each call and reports the outcome through RequestCallback.
 * The params are URL-encoded as key=value pairs joined by '&' and written as the body. The status
 * code then decides between reading the reply and reporting failure. Any exception along the way
 * ends in onFailure with -1, including a null map or a null key or value, since encoding null
 * throws. The connection is disconnected in every case.
 */
package com.caltenex.ble.http;

import com.caltenex.ble.http.callback.RequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs form-encoded params on a new thread. The callback runs on that thread: the body as a
 * String on success, the HTTP status (or -1 when no answer came) on failure.
 */
public class HttpUtils {

    public static void request(final String url, final HashMap<String, String> params, final RequestCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // For example, {a=1, b=x y} gives "a=1&b=x+y". Pairs follow the map's
                    // iteration order, which HashMap does not fix.
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (form.length() > 0) form.append('&');
                        form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    byte[] body = form.toString().getBytes("UTF-8");

                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    // Must be set before getOutputStream, which otherwise throws.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();

                    int status = connection.getResponseCode();
                    // Any 2xx code counts as success. 204 divides to 2 and goes on to read the
                    // body; 404 divides to 4 and is reported as 404.
                    if (status / 100 != 2) {
                        cb.onFailure(status, connection.getResponseMessage());
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // The reply is copied in 4096-byte chunks until read returns -1, then decoded
                    // as UTF-8 whatever charset the server names.
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    in.close();
                    cb.onSuccess(bytes.toString("UTF-8"));
                } catch (Exception e) {
                    cb.onFailure(-1, e.getMessage());
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }
}
