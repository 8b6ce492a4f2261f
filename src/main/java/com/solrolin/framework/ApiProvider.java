/*
 * Subclasses describe a server API for HttpTask: the URL for each request code, the ordered
 * parameters built from an argument list, and the Result parsed from a JSON reply, using one
 * shared Gson.
 */
package com.solrolin.framework;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class ApiProvider {

    public abstract String getUrl(int what);

    public abstract Result<?> buildResult(int what, String json);

    public abstract LinkedHashMap buildParams(int what, List<Object> args);

    private Gson gson;

    public ApiProvider() {
        gson = new Gson();
    }

    /**
     * Null, or an exception thrown by toString, yields "" rather than null.
     */
    public String toStringSafe(Object obj) {
        String str = "";
        if (obj != null) {
            try {
                str = "" + obj;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

}
