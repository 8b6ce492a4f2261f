/*
 * Runs as an Android service that only logs its lifecycle callbacks and keeps a static reference
 * to the running instance, set in onCreate and cleared in onDestroy, so it is non-null only while
 * the service is alive.
 */
package com.jaldero.sdk.band.Ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Desc: bluetooth service
 *
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    private static BluetoothLeService sInstance;

    public BluetoothLeService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "The onBind() is doing");
        // Returning null means clients that bind get no interface to call.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "The service onCreate() is doing");
        sInstance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"The onDestroy() is doing");
        sInstance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Log.i(TAG,"The onStartCommand() is doing");
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG,"The onUnbind() is doing");
        return super.onUnbind(intent);
    }
}
