// Stand-in for the FIT band device SDK: the handle of one band address.
package com.caltenex.ble.conn;

import android.os.Handler;

public class BleDevice {

    private final String mac;
    private final Handler handler;
    private BleConnection connection;

    public BleDevice(String mac, Handler handler) {
        this.mac = mac;
        this.handler = handler;
    }

    /** Starts connecting and returns the connection at once; its states follow on the main looper. */
    public BleConnection connect() {
        connection = new BleConnection(mac, handler);
        connection.connect();
        return connection;
    }

    /** Disconnects: 3, then 0. */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** True while connected. */
    public boolean isConnected() {
        return connection != null && connection.connected;
    }
}
