/*
 * Callback that receives a single live heart-rate value as an int.
 */
package com.jaldero.sdk.band.callback;

public interface RealtimeHeartRateListener {
    void onHeartRate(int heartRate);
}
