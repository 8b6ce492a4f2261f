/*
 * Holds a firmware version and its download URL, both set once by the constructor and never
 * changed afterwards.
 */
package com.caltenex.ble.conn.bean;

/**
 * 可升级的固件版本
 */
public class FirmwareVersionInfo {
    private String version;
    private String url;

    public FirmwareVersionInfo(String version, String url) {
        this.version = version;
        this.url = url;
    }
}
