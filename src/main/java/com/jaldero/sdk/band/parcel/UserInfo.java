/*
 * Immutable user profile holding height, weight, gender and age.
 */
package com.jaldero.sdk.band.parcel;

public class UserInfo {
    private int height;

    private int weight;

    private int gender;

    private int age;

    /**
     * Arguments go height, weight, gender, age. The getters are declared in another order, so
     * match them by name.
     */
    public UserInfo(int height, int weight, int gender, int age) {
        this.height = height;
        this.weight = weight;
        this.gender = gender;
        this.age = age;
    }

    public int getGender() { return gender; }

    public int getAge() { return age; }

    public int getHeight() { return height; }

    public int getWeight() { return weight; }
}
