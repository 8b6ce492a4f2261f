// Stand-in for the FIT band device SDK: the handle of one band address.
package com.caltenex.ble.conn;

import android.os.Handler;

public class BleDevice {

    private final String mac;
    private final Handler handler;
    private a_2 connection;

    public BleDevice(String mac, Handler handler) {
        this.mac = mac;
        this.handler = handler;
    }

    /** Starts connecting and returns the connection at once; its states follow on the main looper. */
    public a_2 connect() {
        connection = new a_2(mac, handler);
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
