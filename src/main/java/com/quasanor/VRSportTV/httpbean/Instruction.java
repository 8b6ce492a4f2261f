/*
 * Holds a manual entry with paging and audit fields; only the content text has a getter.
 */
package com.quasanor.VRSportTV.httpbean;

/**
 * 说明书
 */

public class Instruction {

    private int limitStart;
    private int manualId;
    private String content;
    private String creater;
    private MyDate createDate;
    private String updater;

    public String getContent() {
        return content;
    }
}
