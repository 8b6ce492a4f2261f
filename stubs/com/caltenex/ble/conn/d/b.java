// Stand-in for the FIT band device SDK: battery listener.
package com.caltenex.ble.conn.d;

public interface b {
    void a(int percent);
}
