package com.jaldero.sdk.band.listener;

public interface ActionListener {
    void onResult(int value);

    void onTimeout();
}
