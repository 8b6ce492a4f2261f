// Stand-in for the FIT band device SDK: step listener, today's totals or a past day's.
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPStepInfo;

public interface StepChangeListener {
    void onStepChange(CRPStepInfo steps);

    void onPastStepChange(int day, CRPStepInfo steps);
}
