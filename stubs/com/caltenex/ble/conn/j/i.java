// Stand-in for the FIT band device SDK: step listener, today's totals or a past day's.
package com.caltenex.ble.conn.j;

import com.caltenex.ble.conn.bean.CRPStepInfo;

public interface i {
    void a(CRPStepInfo steps);

    void a(int day, CRPStepInfo steps);
}
