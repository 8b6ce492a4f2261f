/*
 * Mirrors the broken-down fields of a server date and turns them into display strings. The year is
 * stored as an offset from 1900 and the month counts from 0. getStandardDateAndTime zero-pads
 * every part, while getTime and getDate do not. It is Parcelable, and writeToParcel and CREATOR
 * must keep the same nine-value order.
 */
package com.quasanor.VRSportTV.httpbean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 服务器返回时间， 转换成自己想要的
 */

public class MyDate implements Parcelable {

    private int date;
    private int day;
    private int hours;
    private int minutes;
    private int month;
    private int seconds;
    private double time;
    private int timezoneOffset;
    private int year;

    public int getDay() {
        // Returns the date field (the day of month), not the day field; day is only stored and
        // parcelled.
        return date;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getMonth() {
        // The stored month is zero-based, so a stored 0 is returned as 1.
        return month + 1;
    }

    public int getSeconds() {
        return seconds;
    }

    public String getStandardDateAndTime() {
        // Builds year-month-day hours:minutes:seconds. Month 2 is printed as 03, date 5 as 05,
        // hours 9 as 09 and seconds 7 as 07, while two-digit parts print unchanged.
        StringBuilder sb = new StringBuilder();
        sb.append(year + 1900).append("-");
        if (month + 1 > 9) {
            sb.append(month + 1).append("-");
        } else {
            sb.append("0").append(month + 1).append("-");
        }
        if (date > 9) {
            sb.append(date).append(" ");
        } else {
            sb.append("0").append(date).append(" ");
        }

        if (hours > 9) {
            sb.append(hours).append(":");
        } else {
            sb.append("0").append(hours).append(":");
        }

        if (minutes > 9) {
            sb.append(minutes).append(":");
        } else {
            sb.append("0").append(minutes).append(":");
        }


        if (seconds > 9) {
            sb.append(seconds);
        } else {
            sb.append("0").append(seconds);
        }
        return sb.toString();
    }

    public String getTime() {

        // No padding or offset: 9 hours and 5 minutes give 9:5.
        return hours + ":" + minutes;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public String getDate() {

        // Dot-separated and unpadded: month 2 and date 5 give 3.5 after the year.
        return (year + 1900) + "." + (month + 1) + "." + date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getYear() {
        // Adds the 1900 offset, while setYear stores the raw offset, so passing getYear back into
        // setYear shifts the year by 1900.
        return year + 1900;
    }

    /**
     * 实现Parcelable接口
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order differs from the field declarations. createFromParcel reads in this same
        // sequence, so both must change together.
        dest.writeDouble(time);
        dest.writeInt(minutes);
        dest.writeInt(seconds);
        dest.writeInt(hours);
        dest.writeInt(month);
        dest.writeInt(year);
        dest.writeInt(timezoneOffset);
        dest.writeInt(day);
        dest.writeInt(date);
    }

    public static final Creator<MyDate> CREATOR = new Creator<MyDate>() {
        @Override
        public MyDate createFromParcel(Parcel source) {
            // The setters store the raw values as written, so the year and month keep their
            // offsets and are only adjusted by the getters.
            MyDate date = new MyDate();
            date.setTime(source.readDouble());
            date.setMinutes(source.readInt());
            date.setSeconds(source.readInt());
            date.setHours(source.readInt());
            date.setMonth(source.readInt());
            date.setYear(source.readInt());
            date.setTimezoneOffset(source.readInt());
            date.setDay(source.readInt());
            date.setDate(source.readInt());

            return date;
        }

        @Override
        public MyDate[] newArray(int size) {
            return new MyDate[size];
        }
    };
}
