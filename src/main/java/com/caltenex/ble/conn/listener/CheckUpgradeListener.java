/*
 * Callback for an upgrade check: one method takes the firmware being offered, the other reports
 * that no upgrade is offered.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.FirmwareVersionInfo;

/**
 * 固件升级检测结果
 */
public interface CheckUpgradeListener {
    void onUpgradeAvailable(FirmwareVersionInfo info);

    void onNoUpgrade();
}
