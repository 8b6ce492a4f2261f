/*
 * Request callback: success carries a result object, failure an error code and message.
 */
package com.caltenex.ble.http.callback;

/**
 * 网络请求回调
 */
public interface RequestCallback {
    void onSuccess(Object result);

    void onFailure(int errorCode, String errorMessage);
}
