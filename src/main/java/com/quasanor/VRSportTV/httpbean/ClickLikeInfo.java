/*
 * Holds one like on a message: the liker's id, nickname and logo path plus the like date. It is
 * Parcelable, writing and reading the same six values in the same order, with the date nested as a
 * MyDate parcelable. getTime prefers the formatted MyDate over the stored time string and caches
 * the result back into it.
 */
package com.quasanor.VRSportTV.httpbean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 点赞人
 */

public class ClickLikeInfo implements Parcelable {

    private int messageId;
    private String userId;
    private String userLogo;
    private String userNickName;
    private MyDate clickLikeDate;
    private String time;

    public String getTime() {
        // When a date is present, the formatted value overwrites the time field, so later
        // parcelling carries that string. With a null date it returns whatever setTime stored,
        // possibly null.
        if(clickLikeDate==null){
            return time;
        }else{
            time=clickLikeDate.getStandardDateAndTime();
            return time;
        }
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLogo() {
        // Prefixes the stored relative path with the fixed server base address; a null logo yields
        // the base followed by the text null.
        return "http://www.api-host.example/vrbicycle"+userLogo;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public MyDate getClickLikeDate() {
        return clickLikeDate;
    }

    public void setClickLikeDate(MyDate clickLikeDate) {
        this.clickLikeDate = clickLikeDate;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(messageId);
        dest.writeString(userId);
        dest.writeString(userLogo);
        dest.writeString(userNickName);
        // MyDate.writeToParcel ignores the flag. A null date is written as a null marker and read
        // back as null.
        dest.writeParcelable(clickLikeDate, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(time);

    }

    public static final Parcelable.Creator<ClickLikeInfo> CREATOR = new Parcelable.Creator<ClickLikeInfo>() {
        @Override
        public ClickLikeInfo createFromParcel(Parcel source) {
            ClickLikeInfo likeInfo = new ClickLikeInfo();
            likeInfo.setMessageId(source.readInt());
            likeInfo.setUserId(source.readString());
            likeInfo.setUserLogo(source.readString());
            likeInfo.setUserNickName(source.readString());
            // MyDate's class loader lets readParcelable find the CREATOR of the nested type.
            ClassLoader cl = MyDate.class.getClassLoader();
            likeInfo.setClickLikeDate((MyDate) source.readParcelable(cl));
            likeInfo.setTime(source.readString());
            return likeInfo;
        }

        @Override
        public ClickLikeInfo[] newArray(int size) {
            return new ClickLikeInfo[size];
        }
    };
}
