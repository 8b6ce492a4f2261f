// Stand-in for the FIT band device SDK: heart-rate listener.
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHeartRateInfo;

public interface HeartRateChangeListener {
    void onHeartRate(int bpm);

    void onMeasureComplete(CRPHeartRateInfo info);

    void onHeartRateInfo(CRPHeartRateInfo info);
}
