/*
 * Mutable bean for the firmware upgrade reply, filled through its setters. Code, version and url
 * can be read back, while md5 and log have setters only.
 */
package com.caltenex.ble.upgrade.bean;

/**
 * 固件升级接口的返回内容
 */
public class FirmwareUpgradeInfo {
    /**
     * Unset, code reads as 0 and the strings read as null.
     */
    private int code;
    private String version;
    private String md5;
    private String log;
    private String url;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
