package com.jaldero.sdk.band.callback;

public interface StatusListener {
    void onStatusChanged(int value);
}
