// Stand-in for the FIT band device SDK: the client, one per process; it does no Bluetooth work.
package com.caltenex.ble;

import android.content.Context;
import android.os.Handler;

import com.caltenex.ble.conn.BleDevice;

import java.util.HashMap;
import java.util.Map;

public class BleClient {

    private static BleClient instance;

    private final Context context;
    private final Map<String, BleDevice> handles = new HashMap<>();

    private BleClient(Context context) {
        this.context = context;
    }

    public static synchronized BleClient getInstance(Context context) {
        if (instance == null) {
            instance = new BleClient(context);
        }
        return instance;
    }

    /** The handle of the band at this address, made on first use. */
    public synchronized BleDevice getDevice(String mac) {
        BleDevice handle = handles.get(mac);
        if (handle == null) {
            handle = new BleDevice(mac, new Handler(context.getMainLooper()));
            handles.put(mac, handle);
        }
        return handle;
    }
}
