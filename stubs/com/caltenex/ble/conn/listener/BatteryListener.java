// Stand-in for the FIT band device SDK: battery listener.
package com.caltenex.ble.conn.listener;

public interface BatteryListener {
    void onBattery(int percent);
}
