/*
 * Carries one request from the caller to the pool and back. The constructor builds parameters on
 * the calling thread, run fetches the reply on a pool thread, and the parsed Result is sent to the
 * handler as a Message.
 */
package com.solrolin.framework;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedHashMap;
import java.util.List;

class HttpTask extends Thread {

    private Handler handler;
    private HttpClient http;
    private String url;
    private long timestamp;
    private int what;
    private boolean isPost;
    private LinkedHashMap params;
    private BaseApplicationImpl app;

    HttpTask(int what, long timestamp, boolean isPost, List<Object> args, Handler handler, BaseApplicationImpl app) {
        this.timestamp = timestamp;
        this.what = what;
        this.isPost = isPost;
        this.handler = handler;
        this.app = app;
        // args are read here, when execute is called, not when the task runs.
        this.params = app.getApiProvider().buildParams(what, args);
        this.http = HttpClient.getInstance();
    }

    HttpTask(int what, boolean isPost, List<Object> args, Handler handler, BaseApplicationImpl app) {
        this(what, 0L, isPost, args, handler, app);
    }

    @Override
    public void run() {
        String json;

        if (url == null) {
            url = app.getApiProvider().getUrl(what);
        }
        if (isPost) {
            json = http.post(params, url);
        } else {
            json = http.get(params, url);
        }

        // buildResult must return a Result; its timestamp is 0 for the simple request forms.
        Result<?> result = app.getApiProvider().buildResult(what, json);
        result.setTimestamp(timestamp);

        Message message = new Message();
        message.obj = result;
        message.what = what;

        // A null handler drops the Result; send failures are only printed.
        if (handler != null) {
            try {
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
