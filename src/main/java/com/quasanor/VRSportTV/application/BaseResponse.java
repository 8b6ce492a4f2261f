/*
 * Generic envelope for server replies read through Gson. The JSON keys result, msg, userMsg, user,
 * growth and param map to fields, and isSuccess compares the status text with "success". Callers
 * read the typed payload through getMessage, or through getMessageText when it is text.
 */
package com.quasanor.VRSportTV.application;

import android.text.TextUtils;

import com.quasanor.VRSportTV.httpbean.UserInfo;
import com.google.gson.annotations.SerializedName;
import com.solrolin.framework.Result;

public class BaseResponse<T> implements Result<T> {
    @SerializedName("result")
    private String status;
    @SerializedName("msg")
    private T message;
    @SerializedName("userMsg")
    private T userMessage;
    @SerializedName("user")
    private UserInfo user;
    @SerializedName("growth")
    private String growth;
    @SerializedName("param")
    private String param;


    /**
     * Zero until setTimestamp is called, unless the JSON carries a key of the same name.
     */
    private long timestamp;

    public T getMessage() {
        return message;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean isSuccess() {
        // The constant comes first, so a missing result key (null status) gives false instead of
        // throwing.
        return "success".equals(status);
    }

    @Override
    public String getMessageText() {
        // The cast needs T to be String; any other payload type throws ClassCastException.
        return (String) message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public T getUserMessage() {
        return userMessage;
    }

    public UserInfo getUser() {
        return user;
    }

    public String getGrowth() {
        // Returns growth only when it parses to a positive integer: "5" gives "5", while "0" or
        // "-3" give null. Non-numeric text makes Integer.valueOf throw NumberFormatException.
        return (!TextUtils.isEmpty(growth) && Integer.valueOf(growth) > 0) ? growth : null;
    }

    public String getParam() {
        return param;
    }
}
