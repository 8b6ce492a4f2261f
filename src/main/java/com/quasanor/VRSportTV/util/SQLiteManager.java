/*
 * Wraps one SQLite database that holds scene versions, Bluetooth device records and sport records.
 * open must run before any other method, because each one uses the database field it sets. close
 * clears that field, so a later open reopens the database. DatabaseHelper creates every table at
 * schema version 2 and upgrades a version 1 file by adding columns to SportRecord. The read
 * methods turn each cursor row into a bean and return null, not an empty list, when a table has no
 * rows.
 */
package com.quasanor.VRSportTV.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quasanor.VRSportTV.bean.DeviceInfo;
import com.quasanor.VRSportTV.bean.SportRecordItem;

import java.util.ArrayList;
import java.util.List;

public class SQLiteManager {

    private Context context;
    private SQLiteDatabase database;

    public SQLiteManager(Context context) {
        this.context = context;
    }
    public void open() {
        // Repeated calls reuse the open handle. If the writable open throws, it falls back to
        // getReadableDatabase, which may hand back a read-only database.
        if (database == null) {
            // 2 is the schema version: a missing file runs onCreate, and a file at version 1 runs
            // onUpgrade.
            DatabaseHelper helper = new DatabaseHelper(context, "VRBike.db", null, 2);
            try {
                database = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                Log.w("SQLiteManager", "Open writable database fail! Try to open readable database.");
                database = helper.getReadableDatabase();
            }
        }
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Upsert keyed by id: it reads first, inserts when no row exists, and otherwise updates the
     * version. It is package-private; SceneDownloader calls it after a complete VR scene.
     */
    void updateVersion(int id, String version) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("version", version);
        if (queryVersion(id) == null)
            insertVersion(id, version);
        else
            database.update("Version", values, "id=?", new String[]{String.valueOf(id)});
    }

    private String queryVersion(int id) {
        String version = null;
        // id is an int, so concatenating the selection gives a plain clause such as id=7.
        Cursor cursor = database.query("Version", new String[]{"version"},
                "id=" + id, null, null, null, null);
        // Leaves version null when no row matches; the cursor is closed on both branches.
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            version = cursor.getString(cursor.getColumnIndex("version"));
            cursor.close();
        } else
            cursor.close();
        return version;
    }

    private void insertVersion(int id, String version) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("version", version);
        database.insert("Version", null, values);
    }

    /**
     * Insert a Bluetooth device record into database.
     *
     * @param device the device to record.
     */
    public void insertBTRecord(DeviceInfo device) {
        // id is left out so the autoincrement key assigns it. The other columns are declared not
        // null, and SQLiteDatabase.insert reports a failed insert by returning -1 rather than
        // throwing.
        ContentValues values = new ContentValues();
        values.put("name", device.getName());
        values.put("address", device.getAddress());
        values.put("userId", device.getUserId());
        values.put("timeStamp", device.getTimeStamp());
        database.insert("BTRecord", null, values);
    }

    /**
     * Insert a sport record into database.
     *
     * @param record the record of user sport activity.
     */
    public void insertSportRecord(SportRecordItem record) {
        // Writes every column except id. vrId, longitude and latitude may be null; the rest are
        // declared not null.
        ContentValues values = new ContentValues();
        values.put("time", record.getTime());
        values.put("date", record.getDate());
        values.put("aveSpeed", record.getAveSpeed());
        values.put("consume", record.getConsume());
        values.put("mileage", record.getMileage());
        values.put("maxSpeed", record.getMaxSpeed());
        values.put("userId", record.getUserId());
        values.put("type", record.getType());
        values.put("vrId", record.getVrId());
        values.put("name", record.getDeviceName());
        values.put("address", record.getDeviceAddress());
        values.put("longitude", record.getLongitude());
        values.put("latitude", record.getLatitude());
        values.put("sportType", record.getSportType());
        database.insert("SportRecord", null, values);
    }

    /**
     * Delete sport record from database
     *
     * @param date The sport record key date.
     */
    public void deleteSportRecord(String date) {
        // Removes every row with this date string, since date is not unique in the schema.
        database.delete("SportRecord", "date=?", new String[]{date});
    }

    /**
     * Delete BT record from database.
     *
     * @param timeStamp The BT record key timeStamp.
     */
    public void deleteBTRecord(String timeStamp) {
        // Removes every row with this timeStamp, since timeStamp is not unique in the schema.
        database.delete("BTRecord", "timeStamp=?", new String[]{timeStamp});
    }

    /**
     * Query sport records from database.
     *
     * @return The sport records.
     */
    public List<SportRecordItem> getSportRecords() {
        List<SportRecordItem> recordList = null;
        // Null arguments select all columns and rows with no ordering clause.
        Cursor cursor = database.query("SportRecord", null, null, null,
                null, null, null);
        int count = cursor.getCount();
        // An empty table gives null, so callers must check for null before iterating.
        if (count != 0 && cursor.moveToFirst()) {
            recordList = new ArrayList<>(count);
            // Walks exactly count rows; the final moveToNext leaves the cursor past the last row,
            // which the close then releases.
            for (int i = 0; i < count; i++) {
                SportRecordItem record = new SportRecordItem();
                // time is read as an int to match its integer column; the other fields are text.
                record.setTime(cursor.getInt(cursor.getColumnIndex("time")));
                record.setDate(cursor.getString(cursor.getColumnIndex("date")));
                record.setAveSpeed(cursor.getString(cursor.getColumnIndex("aveSpeed")));
                record.setConsume(cursor.getString(cursor.getColumnIndex("consume")));
                record.setMileage(cursor.getString(cursor.getColumnIndex("mileage")));
                record.setMaxSpeed(cursor.getString(cursor.getColumnIndex("maxSpeed")));
                record.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                record.setType(cursor.getString(cursor.getColumnIndex("type")));
                record.setVrId(cursor.getString(cursor.getColumnIndex("vrId")));
                record.setDeviceName(cursor.getString(cursor.getColumnIndex("name")));
                record.setDeviceAddress(cursor.getString(cursor.getColumnIndex("address")));
                record.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
                record.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                record.setSportType(cursor.getString(cursor.getColumnIndex("sportType")));
                recordList.add(record);
                cursor.moveToNext();
            }
            cursor.close();
        } else
            cursor.close();
        return recordList;
    }

    /**
     * Query Bluetooth device records from database.
     *
     * @return The recorded devices.
     */
    public List<DeviceInfo> getBTRecords() {
        List<DeviceInfo> deviceInfoList = null;
        Cursor cursor = database.query("BTRecord", null,
                null, null, null, null, null);
        int count = cursor.getCount();
        if (count != 0 && cursor.moveToFirst()) {
            deviceInfoList = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                DeviceInfo deviceInfo = new DeviceInfo();
                // Unlike the sport records, the row id is copied into the bean here.
                deviceInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
                deviceInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                deviceInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                deviceInfo.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                deviceInfo.setTimeStamp(cursor.getString(cursor.getColumnIndex("timeStamp")));
                deviceInfoList.add(deviceInfo);
                cursor.moveToNext();
            }
            cursor.close();
        } else
            cursor.close();
        return deviceInfoList;
    }

    /**
     * Static, so it holds no reference to a manager. SQLiteOpenHelper calls onCreate or onUpgrade
     * the first time a database is fetched from it.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Creates the version 2 schema directly, so a fresh install never runs onUpgrade; if
            // not exists makes each statement harmless on tables that already exist.
            database.execSQL("create table if not exists Version (id integer not null primary key, "
                    + "version text not null);");
            database.execSQL("create table if not exists VRScene (id integer not null primary key, "
                    + "name text not null, version text not null, content text not null, fileSize integer not null, "
                    + "fileLocation text not null, explodePath text not null, detailOne text not null, "
                    + "detailTwo text not null, detailThree text not null);");
            database.execSQL("create table if not exists TwoScene (id integer not null primary key, "
                    + "name text not null, frameRate integer not null, yardage integer not null, "
                    + "area text, content text not null, fileSize integer not null, "
                    + "fileLocation text not null, explodePath text not null, detailOne text not null, "
                    + "detailTwo text not null, detailThree text not null);");
            // The full current SportRecord layout, including the longitude, latitude and sportType
            // columns that onUpgrade adds to version 1 files.
            database.execSQL("create table if not exists SportRecord (id integer primary key autoincrement, "
                    + "date text not null, time integer not null, aveSpeed text not null, "
                    + "consume text not null, mileage text not null, maxSpeed text not null, "
                    + "userId text not null, type text not null, vrId text, "
                    + "name text not null, address text not null, "
                    + "longitude text, latitude text, sportType text not null);");
            database.execSQL("create table if not exists BTRecord (id integer primary key autoincrement, name text not null, "
                    + "address text not null, userId text not null, timeStamp text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Log.i("SQLiteManager", "Update database, the old version is " + oldVersion + " and new version is " + newVersion);
            // Case 1 has no break, so steps for later versions placed below it would also run for
            // a version 1 file, upgrading it one step after another.
            switch (oldVersion) {
                case 1:
                    database.execSQL("ALTER TABLE SportRecord ADD COLUMN longitude text;");
                    database.execSQL("ALTER TABLE SportRecord ADD COLUMN latitude text;");
                    // SQLite refuses to add a not null column without a default; the default also
                    // gives existing rows sportType '1'.
                    database.execSQL("ALTER TABLE SportRecord ADD COLUMN sportType text not null DEFAULT '1';");

                default:
                    break;
            }
        }
    }
}
