package com.quasanor.VRSportTV.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Count is -1 until set. The parcel field order must be the same in writeToParcel and
 * createFromParcel.
 */
public class BTDevice implements Parcelable {
    private String code;
    private int serial;
    private int count = -1;
    private boolean finished;
    private String note;

    public static final Parcelable.Creator<BTDevice> CREATOR  = new Parcelable.Creator<BTDevice>() {
        @Override
        public BTDevice createFromParcel(Parcel in) {
            BTDevice sportRecord = new BTDevice();
            // Reads in the write order: code, count, finished flag, note, serial.
            sportRecord.setCode(in.readString());
            sportRecord.setCount(in.readInt());
            // Written as 1 or 0; any value other than 1 reads back as false.
            sportRecord.setFinished(in.readInt() == 1);
            sportRecord.setNote(in.readString());
            sportRecord.setSerial(in.readInt());
            return sportRecord;
        }

        @Override
        public BTDevice[] newArray(int size) {
            return new BTDevice[size];
        }
    };

    public BTDevice() {

    }

    /**
     * The serial is the last six characters of the code read as an int, e.g. "AB000123" gives 123.
     */
    public BTDevice(String activationCode) {
        this.code = activationCode;
        // Codes shorter than six characters throw StringIndexOutOfBoundsException, non-digit
        // endings throw NumberFormatException, and a null code throws NullPointerException.
        serial = Integer.parseInt(activationCode.substring(activationCode.length() - 6, activationCode.length()));
    }

    private void setSerial(int serial) {
        this.serial = serial;
    }

    public String getCode() {
        return code;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public int getCount() {
        return count;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isFinished() {
        return finished;
    }

    public String getNote() {
        return note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSerial() {
        return serial;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be made in CREATOR as well.
        dest.writeString(code);
        dest.writeInt(count);
        dest.writeInt(finished ? 1 : 0);
        dest.writeString(note);
        dest.writeInt(serial);
    }
}
