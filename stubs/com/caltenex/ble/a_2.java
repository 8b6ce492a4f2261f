// Stand-in for the FIT band device SDK: the client, one per process; it does no Bluetooth work.
package com.caltenex.ble;

import android.content.Context;
import android.os.Handler;

import com.caltenex.ble.conn.b_2;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

    private static a_2 instance;

    private final Context context;
    private final Map<String, b_2> handles = new HashMap<>();

    private a_2(Context context) {
        this.context = context;
    }

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2(context);
        }
        return instance;
    }

    /** The handle of the band at this address, made on first use. */
    public synchronized b_2 a(String mac) {
        b_2 handle = handles.get(mac);
        if (handle == null) {
            handle = new b_2(mac, new Handler(context.getMainLooper()));
            handles.put(mac, handle);
        }
        return handle;
    }
}
