// Stand-in for the FIT band device SDK: user info for the band.
package com.caltenex.ble.conn.bean;

public class CRPUserInfo {

    private int weight;
    private int height;
    private int sex;
    private int age;

    public CRPUserInfo(int weight, int height, int sex, int age) {
        this.weight = weight;
        this.height = height;
        this.sex = sex;
        this.age = age;
    }
}
