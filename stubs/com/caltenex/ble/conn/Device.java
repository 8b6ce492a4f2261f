// Stand-in for the FIT band device SDK: the band a test puts at an address for the SDK stand-in to reach.
package com.caltenex.ble.conn;

import android.os.Handler;
import android.os.Looper;

import com.caltenex.ble.conn.bean.CRPStepInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Device {

    private static final Map<String, Device> devices = new ConcurrentHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Main looper only, as are the fields below. */
    BleConnection connection;
    CRPStepInfo steps;
    Integer battery;

    private Device() {
    }

    /** Puts a band at this address, answering from then on; it replaces any band there. */
    public static Device put(String mac) {
        Device device = new Device();
        remove(mac);
        devices.put(mac, device);
        return device;
    }

    /** Takes the band away; an open connection to it goes to 0. */
    public static void remove(String mac) {
        Device device = devices.remove(mac);
        if (device != null) {
            device.handler.post(() -> {
                if (device.connection != null) {
                    device.connection.lost();
                }
            });
        }
    }

    static Device find(String mac) {
        return devices.get(mac);
    }

    /** Today's totals; an open connection hears them at once. */
    public void setSteps(int steps, int distance, int calories) {
        handler.post(() -> {
            this.steps = new CRPStepInfo(steps, distance, calories);
            if (connection != null) {
                connection.steps(this.steps);
            }
        });
    }

    /** One heart-rate reading; it reaches a connection that is measuring. */
    public void setHeartRate(int bpm) {
        handler.post(() -> {
            if (connection != null) {
                connection.heartRate(bpm);
            }
        });
    }

    public void setBattery(int percent) {
        handler.post(() -> battery = percent);
    }
}
