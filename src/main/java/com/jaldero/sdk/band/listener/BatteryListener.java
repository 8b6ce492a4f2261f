/*
 * Callback for a battery query: a percentage value, or a separate onTimeout call.
 */
package com.jaldero.sdk.band.listener;

public interface BatteryListener {
    void onBattery(int percent);

    void onTimeout();
}
