/*
 * Callback for connection state changes, each given as a byte code.
 */
package com.jaldero.sdk.band.callback;

/**
 * States: 1 connected, 2 services discovered, 3 failed or disconnecting, 4 disconnected.
 */
public interface ConnectionListener {
    void onConnectionStateChanged(byte state);
}
