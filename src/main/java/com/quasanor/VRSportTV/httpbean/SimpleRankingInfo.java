/*
 * A ranking row carrying position, total kilometres and user details, made Parcelable so it can be
 * passed between Android components. writeToParcel and CREATOR form one pair: the first writes the
 * nine fields in a fixed order and the second rebuilds a new instance by reading them back in that
 * same order through the setters. Any field added or reordered must change both methods together.
 */
package com.quasanor.VRSportTV.httpbean;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleRankingInfo implements Parcelable {
    /**
     * rowNum is written first as an int and totalKm second as a double, and each must be read back
     * with the matching type.
     */
    private int rowNum;
    private double totalKm;
    private String userId;
    private String levelId;
    private String levelName;
    private String userSex;
    private String userLogo;
    private String userNickName;
    private String userDistance;

    public String getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    public int getRowNum() {
        return rowNum;
    }

    public double getTotalKm() {
        return totalKm;
    }

    public String getUserDistance() {
        return userDistance;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public String getUserSex() {
        return userSex;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public void setTotalKm(double totalKm) {
        this.totalKm = totalKm;
    }

    public void setUserDistance(String userDistance) {
        this.userDistance = userDistance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserLogo(String userLogo) {
        this.userLogo = userLogo;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public void setUserSex(String userSex) {
        this.userSex = userSex;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rowNum);
        dest.writeDouble(this.totalKm);
        dest.writeString(this.userId);
        dest.writeString(this.levelId);
        dest.writeString(this.levelName);
        dest.writeString(this.userSex);
        dest.writeString(this.userLogo);
        dest.writeString(this.userNickName);
        dest.writeString(this.userDistance);
    }

    /**
     * Android finds this creator by reflection, so it must remain a public static final field
     * named CREATOR.
     */
    public static final Parcelable.Creator<SimpleRankingInfo> CREATOR = new Creator<SimpleRankingInfo>() {
        @Override
        public SimpleRankingInfo createFromParcel(Parcel source) {
            // Starts from an empty object and fills it through the setters rather than a parcel
            // constructor.
            SimpleRankingInfo simpleRankingInfo = new SimpleRankingInfo();
            simpleRankingInfo.setRowNum(source.readInt());
            simpleRankingInfo.setTotalKm(source.readDouble());
            simpleRankingInfo.setUserId(source.readString());
            simpleRankingInfo.setLevelId(source.readString());
            simpleRankingInfo.setLevelName(source.readString());
            simpleRankingInfo.setUserSex(source.readString());
            simpleRankingInfo.setUserLogo(source.readString());
            simpleRankingInfo.setUserNickName(source.readString());
            simpleRankingInfo.setUserDistance(source.readString());
            return simpleRankingInfo;
        }

        @Override
        public SimpleRankingInfo[] newArray(int size) {
            return new SimpleRankingInfo[size];
        }
    };
}
