/*
 * Runs HttpTask instances on one shared pool and performs the actual GET and POST calls. Both
 * calls encode the non-null parameters as a form string and read the whole reply body into one
 * string. On any exception while connecting or reading, they append a fixed JSON body whose result
 * is "fail", so connection failures still give the caller text to parse.
 */
package com.solrolin.framework;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class HttpClient {

    /**
     * Created on the first getInstance and shared by every caller afterwards.
     */
    private static HttpClient instance = null;

    private Executor executor;

    /**
     * Names threads "HttpThread #1", "HttpThread #2" and so on, at one below normal priority.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpThread #" + counter.getAndIncrement());
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        }
    };

    private HttpClient() {
        // At most six requests run at once; further tasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(6, threadFactory);
    }

    static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    String get(LinkedHashMap params, String url) {
        // The base URL is followed by "&", so parameters join an existing query: base "api?m=1"
        // with {a: "x y"} becomes "api?m=1&a=x+y".
        StringBuilder sb = new StringBuilder(url + "&");
        if (params != null) {
            Set<String> set = params.keySet();
            for (String key : set) {
                // Keys with null values are skipped; every other value must be a String, since the
                // cast is outside the try.
                if (params.get(key) != null) {
                    String value = (String) params.get(key);
                    if (value == null) {
                        value = "";
                    } else {
                        try {
                            value = URLEncoder.encode(value, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    }
                    sb.append(key).append("=").append(value).append("&");
                }
            }
            // Drops the final "&"; when no value is non-null, this is the one appended to the URL.
            // With null params the trailing "&" stays.
            sb.deleteCharAt(sb.length() - 1);
        }
        String str = sb.toString();
        Log.d("Http-get", str);
        StringBuilder buffer = new StringBuilder();
        try {
            URL urlObj = new URL(str);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Lines are joined without their line breaks and decoded with the platform default
            // charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = rd.readLine();
            while (line != null) {
                buffer.append(line);
                line = rd.readLine();
            }
            rd.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A bad URL, connection errors and error statuses from getInputStream land here;
            // anything already read stays in front of the failure body.
            buffer.append("{\"result\":\"fail\",\"msg\":\"网络状况不良\"}");
        }

        String returnStr;
        try {
            returnStr = new String(buffer.toString().getBytes("UTF-8"));
        } catch (Exception ae) {
            ae.printStackTrace();
            returnStr = "{\"result\":\"fail\",\"msg\":" + ae.getMessage() + "}";
        }
        return returnStr;
    }

    /**
     * Keeps the caller's timestamp for the Result; the other overload uses 0.
     */
    void execute(int what, long timestamp, List<Object> args, boolean isPost, Handler handler, BaseApplicationImpl app) {
        HttpTask task = new HttpTask(what, timestamp, isPost, args, handler, app);
        executor.execute(task);
    }

    void execute(BaseApplicationImpl app, int what, List<Object> args, boolean isPost, Handler handler) {
        HttpTask task = new HttpTask(what, isPost, args, handler, app);
        executor.execute(task);
    }

    String post(LinkedHashMap params, String url) {
        // Same encoding as get, but the string becomes the request body rather than part of the
        // URL; no params gives an empty body.
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            Set<String> set = params.keySet();
            for (String key : set) {
                if (params.get(key) != null) {
                    String value = (String) params.get(key);
                    if (value == null) {
                        value = "";
                    } else {
                        try {
                            value = URLEncoder.encode(value, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    }
                    sb.append(key).append("=").append(value).append("&");
                }
            }
            // The length check covers maps whose values are all null, which leave sb empty.
            if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        }
        String str = sb.toString();
        Log.d("Http-post", str);
        StringBuilder buffer = new StringBuilder();
        try {
            URL urlObj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Counted in UTF-8 bytes: "a=x+y" gives 5.
            connection.setRequestProperty("Content-Length", String.valueOf(str.getBytes("UTF-8").length));

            // The body is written and closed before getInputStream, which waits for the reply.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(str);
            wr.flush();
            wr.close();

            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = rd.readLine();
            while (line != null) {
                buffer.append(line);
                line = rd.readLine();
            }
            rd.close();
        } catch (Exception e) {
            e.printStackTrace();
            buffer.append("{\"result\":\"fail\",\"msg\":\"网络状况不良\"}");
        }

        String returnStr;
        try {
            returnStr = new String(buffer.toString().getBytes("UTF-8"));
        } catch (Exception ae) {
            ae.printStackTrace();
            returnStr = "{\"result\":\"fail\",\"msg\":" + ae.getMessage() + "}";
        }
        return returnStr;
    }

}
