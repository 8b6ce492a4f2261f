/*
 * Describes a Bluetooth device the app lists: its name, address, connection flag, battery level,
 * and a serial taken from the name. It can be built from a name, which derives the serial, or
 * built empty and filled by setters. As a Parcelable it is written out and rebuilt by CREATOR,
 * which is the only caller of the private setSerial.
 */
package com.quasanor.VRSportTV.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Battery is -1 until set. The parcel field order must be the same in writeToParcel and
 * createFromParcel.
 */
public class BTDevice implements Parcelable {
    private String name;
    private int serial;
    /**
     * -1 marks an unknown level, so a device built by either constructor reports -1 until
     * setBattery runs.
     */
    private int battery = -1;
    private boolean connected;
    private String address;

    public static final Parcelable.Creator<BTDevice> CREATOR  = new Parcelable.Creator<BTDevice>() {
        @Override
        public BTDevice createFromParcel(Parcel in) {
            BTDevice device = new BTDevice();
            // Reads in the write order: name, battery, connected flag, address, serial.
            device.setName(in.readString());
            device.setBattery(in.readInt());
            // Written as 1 or 0; any value other than 1 reads back as false.
            device.setConnected(in.readInt() == 1);
            device.setAddress(in.readString());
            device.setSerial(in.readInt());
            return device;
        }

        @Override
        public BTDevice[] newArray(int size) {
            return new BTDevice[size];
        }
    };

    /**
     * Leaves name and address null, serial 0 and battery -1.
     */
    public BTDevice() {

    }

    /**
     * The serial is the last six characters of the name read as an int, e.g. "AB000123" gives 123.
     */
    public BTDevice(String name) {
        this.name = name;
        // Names shorter than six characters throw StringIndexOutOfBoundsException, non-digit
        // endings throw NumberFormatException, and a null name throws NullPointerException.
        serial = Integer.parseInt(name.substring(name.length() - 6, name.length()));
    }

    private void setSerial(int serial) {
        this.serial = serial;
    }

    public String getName() {
        return name;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getBattery() {
        return battery;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getAddress() {
        return address;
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
        dest.writeString(name);
        dest.writeInt(battery);
        dest.writeInt(connected ? 1 : 0);
        dest.writeString(address);
        dest.writeInt(serial);
    }
}
