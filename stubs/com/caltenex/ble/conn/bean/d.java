// Stand-in for the FIT band device SDK: step totals.
package com.caltenex.ble.conn.bean;

public class d {

    private int steps;
    private int distance;
    private int calories;

    public d(int steps, int distance, int calories) {
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
    }

    public int a() {
        return steps;
    }

    public int b() {
        return distance;
    }

    public int c() {
        return calories;
    }
}
