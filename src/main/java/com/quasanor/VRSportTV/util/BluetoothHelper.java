/*
 * Static helpers around the default Bluetooth adapter for checking, turning on and turning off
 * Bluetooth. enableBluetooth turns the adapter on, waits on a background thread, and then calls
 * back on the main thread.
 */
package com.quasanor.VRSportTV.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BluetoothHelper {
    /**
     * Read once when the class loads; null when the device has no Bluetooth adapter, which
     * isEnabled treats as off.
     */
    private static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public interface EnableCallback{
        void onEnabled();
    }

    public static BluetoothDevice getRemoteDevice(String address){
        return adapter.getRemoteDevice(address);
    }

    /**
     * Shows the system enable request only when Bluetooth is off, and returns without waiting for
     * the user's answer.
     */
    public static void requestEnable(Context context){
        if(!isEnabled()){
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    public static void enableBluetooth(final EnableCallback callback){
        if(isEnabled()){
            // Already on: the callback runs at once on the calling thread rather than being posted
            // to the main thread.
            callback.onEnabled();
        }else{
            final Handler handler = new Handler(Looper.getMainLooper());
            adapter.enable();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 500 ms and gives up after the 61st sleep, about 30.5 seconds.
                    int i = 0;
                    while (!adapter.isEnabled()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (++i > 60)
                            break;
                    }
                    // After a timeout the callback is never called.
                    if (adapter.isEnabled()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onEnabled();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    public static boolean isEnabled(){
        return adapter!=null&&adapter.isEnabled();
    }

    /**
     * Asks the adapter to turn on and returns at once; the adapter may still be off right after
     * this call.
     */
    public static void enable(){
        if(!isEnabled()){
            adapter.enable();
        }
    }

    public static void disable(){
        if(isEnabled()){
            adapter.disable();
        }
    }
}
