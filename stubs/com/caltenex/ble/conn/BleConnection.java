// Stand-in for the FIT band device SDK: one connection, passing on only what the Device at its address feeds it.
package com.caltenex.ble.conn;

import android.os.Handler;
import android.util.Log;

import com.caltenex.ble.conn.bean.CRPStepInfo;
import com.caltenex.ble.conn.bean.CRPUserInfo;
import com.caltenex.ble.conn.listener.BatteryListener;
import com.caltenex.ble.conn.listener.ConnectionStateListener;
import com.caltenex.ble.conn.listener.HeartRateChangeListener;
import com.caltenex.ble.conn.listener.StepChangeListener;

public class BleConnection {

    private static final String TAG = "FitBandConnection";

    private final String mac;
    private final Handler handler;

    private ConnectionStateListener connectionListener;
    private StepChangeListener stepListener;
    private HeartRateChangeListener heartRateListener;

    /** Set on the main looper; read by the handle's isConnected(). */
    volatile boolean connected;
    private boolean measuring;
    private Device device;

    BleConnection(String mac, Handler handler) {
        this.mac = mac;
        this.handler = handler;
    }

    void connect() {
        handler.post(() -> state(1));
        handler.post(() -> {
            Device found = Device.find(mac);
            if (found == null) {
                state(0);
                return;
            }
            device = found;
            device.connection = this;
            connected = true;
            state(2);
        });
    }

    void disconnect() {
        handler.post(() -> {
            if (!connected) return;
            state(3);
            lost();
        });
    }

    /** Runs on the main looper: the link is gone. */
    void lost() {
        if (!connected) return;
        connected = false;
        measuring = false;
        if (device.connection == this) {
            device.connection = null;
        }
        state(0);
    }

    private void state(int state) {
        if (connectionListener != null) {
            connectionListener.onConnectionStateChange(state);
        }
    }

    /** Runs on the main looper. */
    void steps(CRPStepInfo steps) {
        if (connected && stepListener != null) {
            stepListener.onStepChange(steps);
        }
    }

    /** Runs on the main looper. */
    void heartRate(int bpm) {
        if (connected && measuring && heartRateListener != null) {
            heartRateListener.onHeartRate(bpm);
        }
    }

    public void setConnectionStateListener(ConnectionStateListener listener) {
        connectionListener = listener;
    }

    public void setStepChangeListener(StepChangeListener listener) {
        stepListener = listener;
    }

    public void setHeartRateChangeListener(HeartRateChangeListener listener) {
        heartRateListener = listener;
    }

    /** Sync time: the band keeps no clock here, so this only logs. */
    public void syncTime() {
        Log.i(TAG, "sync time " + mac);
    }

    /** Today's steps, answered once when the band has a count. */
    public void syncStep() {
        handler.post(() -> {
            if (connected && device.steps != null) {
                steps(device.steps);
            }
        });
    }

    /** Starts heart-rate measuring: each reading the band sends then reaches the listener. */
    public void startMeasureHeartRate() {
        handler.post(() -> measuring = true);
    }

    public void stopMeasureHeartRate() {
        handler.post(() -> measuring = false);
    }

    /** User info: the band keeps none here, so this only logs. */
    public void sendUserInfo(CRPUserInfo userInfo) {
        Log.i(TAG, "user info " + mac);
    }

    /** Battery, answered once when the band has a level. */
    public void queryBattery(BatteryListener listener) {
        handler.post(() -> {
            if (connected && device.battery != null) {
                listener.onBattery(device.battery);
            }
        });
    }
}
