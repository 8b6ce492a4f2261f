/*
 * Holds app-wide state for the sport session and the signed-in user. The sport type and its
 * metabolic equivalent live in static fields, so setSportType on any instance changes what
 * isPedometerSport, getCurrentSportType and currentMet report everywhere. onCreate loads the
 * stored user id and gets the BLE client, so getBleManager returns null before it runs. The API
 * provider is built on first request and then reused.
 */
package com.quasanor.VRSportTV.application;

import com.caltenex.ble.BleClient;
import com.quasanor.VRSportTV.bean.SensorSportType;
import com.solrolin.framework.ApiProvider;
import com.solrolin.framework.BaseApplicationImpl;

public class BaseApplication extends BaseApplicationImpl {
    // 运动代谢当量(Metabolic Equivalents of Task)
    public static float currentMet = 5;
    /**
     * Fallback MET for sport types that have no value of their own in setSportType.
     */
    public static float defaultMet = 5;
    /**
     * Starts as DYNAMIC_BIKE, which matches the initial currentMet of 5, until setSportType
     * replaces both.
     */
    private static SensorSportType currentSportType = SensorSportType.DYNAMIC_BIKE;

    /**
     * 判断当前的运动，是否在计步器上
     */
    public static boolean isPedometerSport() {
        // Comparing references is enough for enum constants, and a null current type yields false.
        return currentSportType == SensorSportType.TREADMILL ||
                currentSportType == SensorSportType.RUNNING_SHOES ||
                currentSportType == SensorSportType.BAND;
    }

    public static SensorSportType getCurrentSportType() {
        return currentSportType;
    }

    private ApiRequestHelper apiRequestHelper;
    private String userId;
    private boolean loggedIn;
    /**
     * Stays -1 until setBandBattery is called.
     */
    private int bandBattery = -1;
    /**
     * Stays -1 until setSensorBattery is called.
     */
    private int sensorBattery = -1;
    private BleClient bleManager;

    @Override
    public ApiProvider getApiProvider() {
        // Created on the first call, so later calls return the same helper.
        if (apiRequestHelper == null) {
            apiRequestHelper = new ApiRequestHelper();
        }
        return apiRequestHelper;
    }

    public void setBandBattery(int bandBattery) {
        this.bandBattery = bandBattery;
    }

    /**
     * 设置当前运动类型
     *
     * @param sportType 运动类型
     */
    public void setSportType(SensorSportType sportType) {
        // Assigned before the switch, so getCurrentSportType reports the new type even when the
        // MET falls back to defaultMet; for example ROWING_MACHINE sets 2.5.
        currentSportType = sportType;
        // OTHER, BAND and SCALE get defaultMet. A null sportType throws NullPointerException here,
        // after currentSportType has already been set to null.
        switch (sportType) {
            case DYNAMIC_BIKE:
                currentMet = 5;
                break;
            case EXERCISE_BIKE:
                currentMet = 4.5f;
                break;
            case ROWING_MACHINE:
                currentMet = 2.5f;
                break;
            case ELLIPSE_BIKE:
                currentMet = 4;
                break;
            case ABDOMINAL_WHEEL:
                currentMet = .25f;
                break;
            case TREADMILL:
                currentMet = 5;
                break;
            case RUNNING_SHOES:
                currentMet = .67f;
                break;
            default:
                currentMet = defaultMet;
                break;
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getCurrentUserId() {
        return userId;
    }

    public void setSensorBattery(int sensorBattery) {
        this.sensorBattery = sensorBattery;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public int getBandBattery() {
        return bandBattery;
    }

    public BleClient getBleManager() {
        return bleManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reads the user id from a private preferences file named after the package; setUserId
        // changes only the in-memory value and does not write it here.
        userId = getSharedPreferences(getPackageName(), MODE_PRIVATE)
                .getString("userId", "");
        // Passes the application as context; until this runs, getBleManager returns null.
        bleManager = BleClient.getInstance(this);
    }
}
