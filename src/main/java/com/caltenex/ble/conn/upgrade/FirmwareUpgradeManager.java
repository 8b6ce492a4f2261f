/*
 * Process-wide holder for the most recent FirmwareUpgradeInfo handed to it. Each setUpgradeInfo
 * call replaces the value stored before it.
 */
package com.caltenex.ble.conn.upgrade;

import com.caltenex.ble.upgrade.bean.FirmwareUpgradeInfo;

/**
 * Keeps the latest upgrade info the checker found.
 */
public class FirmwareUpgradeManager {
    private static FirmwareUpgradeManager instance;

    private FirmwareUpgradeInfo upgradeInfo;

    private FirmwareUpgradeManager() {
    }

    /**
     * Synchronized so that two threads calling at the same time cannot both see null and each
     * create an instance.
     */
    public static synchronized FirmwareUpgradeManager getInstance() {
        if (instance == null) {
            instance = new FirmwareUpgradeManager();
        }

        return instance;
    }

    public void setUpgradeInfo(FirmwareUpgradeInfo upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
    }
}
