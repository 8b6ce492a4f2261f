// Stand-in for the FIT band device SDK: heart-rate listener.
package com.caltenex.ble.conn.j;

import com.caltenex.ble.conn.bean.CRPHeartRateInfo;

public interface f {
    void a(int bpm);

    void a(CRPHeartRateInfo info);

    void b(CRPHeartRateInfo info);
}
