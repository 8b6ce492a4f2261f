/*
 * Pairs a title and count with a total, which formatTotal shortens for display to whole millions,
 * thousands or plain units.
 */
package com.quasanor.VRSportTV.bean;

/**
 * 可阅读型计数
 */
public class ReadableCount {
    private String title;
    private int count;
    private long total;
    private String unit;

    public String formatTotal() {
        // Integer division truncates: 2,500,000 gives "2M", 999,999 gives "999k" and 500 gives
        // "500B". A negative total never passes the > 0 tests, so it prints in full with "B".
        if (total / 1000000 > 0) {
            return String.valueOf(total / 1000000) + "M";
        } else if (total / 1000 > 0) {
            return String.valueOf(total / 1000) + "k";
        } else {
            return String.valueOf(total) + "B";
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getCount() {
        return count;
    }

    public long getTotal() {
        return total;
    }
}
