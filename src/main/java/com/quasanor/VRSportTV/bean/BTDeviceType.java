package com.quasanor.VRSportTV.bean;

/**
 * 蓝牙设备类型
 */
public enum BTDeviceType {
    /**
     * The order of these constants fixes their ordinal values.
     */
    sensor, // 感应器
    band // 手环
}
