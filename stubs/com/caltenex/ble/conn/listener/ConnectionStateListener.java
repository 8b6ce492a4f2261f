// Stand-in for the FIT band device SDK: connection states 0 disconnected, 1 connecting, 2 connected, 3 disconnecting.
package com.caltenex.ble.conn.listener;

public interface ConnectionStateListener {
    void onConnectionStateChange(int state);
}
