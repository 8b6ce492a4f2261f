/*
 * One ranking entry: a device name, a raw target, and an adjusted target that clampTarget derives
 * by rounding down to a multiple of 15 with a ceiling of 240. getShortName strips the name prefix,
 * so "QiDongB-7A21" and "QiDong-7A21" both give "7A21".
 */
package com.quasanor.VRSportTV.bean;

/**
 * 排名条目类
 */
public class RankItem {
    /**
     * adjustedTarget changes only through clampTarget or its setter, never through setTarget.
     */
    private String name;
    private int target;
    private int adjustedTarget;

    /**
     * 将目标值按15向下取整，最大为240
     */
    public void clampTarget() {
        // Must run after setTarget. For example, 100 gives 90, 250 gives 240 and 7 gives 0.
        // Negatives round toward zero, so -20 gives -15.
        if (target > 240) {
            // Any value above 240, such as 241, goes straight to 240 without rounding.
            adjustedTarget = 240;
        } else {
            // Integer division drops the remainder: 239 / 15 is 15, and times 15 that gives 225.
            // Exactly 240 stays 240.
            adjustedTarget = target / 15 * 15;
        }
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 去掉设备名称的前缀
     */
    public String getShortName() {
        // Names starting with "QiDongB" lose their first 8 characters and all others their first
        // 7. Shorter names throw StringIndexOutOfBoundsException, and a null name throws
        // NullPointerException.
        return name.startsWith("QiDongB") ? name.substring(8, name.length()) :
                name.substring(7, name.length());
    }

    /**
     * Writes adjustedTarget directly, skipping both the 15-step rounding and the 240 ceiling.
     */
    public void setAdjustedTarget(int adjustedTarget) {
        this.adjustedTarget = adjustedTarget;
    }

    public int getTarget() {
        return target;
    }

    public int getAdjustedTarget() {
        return adjustedTarget;
    }

    public String getName() {
        return name;
    }
}
