/*
 * Carries a sleep summary of total, awake, light and deep minutes plus a list of timed entries
 * across Android process boundaries as a Parcelable. Writing flattens the entry list to an array
 * of Entry parcelables. Reading goes through the private no-arg constructor and private setters
 * and rebuilds the list from that array. Each Entry serialises its own level, minutes and time
 * strings, so the write and read sides of both classes must change together.
 */
package com.jaldero.sdk.band.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parcelable record; writeToParcel and the CREATOR must keep the same field order:
 * totalSleepMinutes, awakeMinutes, lightSleepMinutes, deepSleepMinutes, then the entry array.
 */
public class BandRecord implements Parcelable {
    private int totalSleepMinutes;

    private int awakeMinutes;

    private int lightSleepMinutes;

    private int deepSleepMinutes;

    private List<Entry> entries;

    private void setTotalSleepMinutes(int totalSleepMinutes) { this.totalSleepMinutes = totalSleepMinutes; }

    private void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    private void setAwakeMinutes(int awakeMinutes) {
        this.awakeMinutes = awakeMinutes;
    }

    private void setLightSleepMinutes(int lightSleepMinutes) {
        this.lightSleepMinutes = lightSleepMinutes;
    }

    private void setDeepSleepMinutes(int deepSleepMinutes) {
        this.deepSleepMinutes = deepSleepMinutes;
    }

    public static class Entry implements Parcelable {
        /**
         * Stays -1 until setLevel is called; readFromParcel always overwrites it with the parceled
         * value.
         */
        private int level = -1;

        private int minutes;

        private String startTime;

        private String endTime;

        public int getLevel() { return this.level; }

        public void setLevel(int level) {
            this.level = level;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public int getMinutes() { return minutes; }

        public void setMinutes(int minutes) {
            this.minutes = minutes;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order level, minutes, startTime, endTime must match readFromParcel below.
            dest.writeInt(level);
            dest.writeInt(minutes);
            dest.writeString(startTime);
            dest.writeString(endTime);
        }

        /**
         * Rebuilds an Entry by reading the fields back in the written order through its setters;
         * newArray serves the framework's array allocation.
         */
        public static final Creator<Entry> CREATOR = new Creator<Entry>() {
            @Override
            public Entry createFromParcel(Parcel source) { return readFromParcel(source); }

            @Override
            public Entry[] newArray(int size) {
                return newArrayOf(size);
            }

            private Entry readFromParcel(Parcel in) {
                Entry entry = new Entry();
                entry.setLevel(in.readInt());
                entry.setMinutes(in.readInt());
                entry.setStartTime(in.readString());
                entry.setEndTime(in.readString());
                return entry;
            }

            private Entry[] newArrayOf(int length) { return new Entry[length]; }
        };
    }

    /**
     * Stores the given list as-is; a null list is allowed and is turned into an empty one only
     * when the record is written.
     */
    public BandRecord(int totalSleepMinutes, int awakeMinutes, int lightSleepMinutes, int deepSleepMinutes, List<Entry> entries) {
        this.totalSleepMinutes = totalSleepMinutes;
        this.awakeMinutes = awakeMinutes;
        this.lightSleepMinutes = lightSleepMinutes;
        this.deepSleepMinutes = deepSleepMinutes;
        this.entries = entries;
    }

    /**
     * Used only by CREATOR, which fills every field through the private setters.
     */
    private BandRecord() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Replacing null keeps the array write unconditional, so the reader always finds an array
        // and the field is non-null afterwards; a record with null entries parcels as zero
        // entries.
        if (entries == null)
            entries = new ArrayList<>();

        Entry[] array = entries.toArray(new Entry[entries.size()]);

        dest.writeInt(totalSleepMinutes);
        dest.writeInt(awakeMinutes);
        dest.writeInt(lightSleepMinutes);
        dest.writeInt(deepSleepMinutes);
        // The second argument is the write flags passed to each Entry, whose writeToParcel ignores
        // them.
        dest.writeParcelableArray(array, 1);
    }

    public static final Creator<BandRecord> CREATOR = new Creator<BandRecord>() {

        public BandRecord createFromParcel(Parcel source) { return readFromParcel(source); }

        public BandRecord[] newArray(int size) { return newArrayOf(size); }

        private BandRecord readFromParcel(Parcel in) {
            BandRecord record = new BandRecord();
            record.setTotalSleepMinutes(in.readInt());
            record.setAwakeMinutes(in.readInt());
            record.setLightSleepMinutes(in.readInt());
            record.setDeepSleepMinutes(in.readInt());
            // The array read back is a plain Parcelable[], so its entries are copied into an Entry[].
            Parcelable[] parcelables = in.readParcelableArray(Entry.class.getClassLoader());
            // Arrays.copyOf with Entry[].class stores each element into a typed array, so an
            // element that is not an Entry raises ArrayStoreException.
            Entry[] entries = Arrays.copyOf(parcelables, parcelables.length, Entry[].class);
            // Arrays.asList gives a fixed-size list backed by the array, so entries cannot be
            // added to or removed from a deserialised record.
            record.setEntries(Arrays.asList(entries));
            return record;
        }

        private BandRecord[] newArrayOf(int length) {
            return new BandRecord[length];
        }
    };

}
