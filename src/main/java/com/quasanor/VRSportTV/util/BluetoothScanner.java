/*
 * Runs Bluetooth LE scans in two modes, using a legacy LeScanCallback below Lollipop and a
 * ScanCallback from Lollipop on. scanDevices reports every named device of one type to the device
 * listener for a set time, then calls the finish listener. Bands are names starting "FIT" or
 * "R5S"; sensors are names starting "QiDong" but not "QiDongC". scanPairDevices looks for one band
 * and one sensor, preferring given addresses, and delivers a single pair result either as soon as
 * both exact matches are seen or after 3000 ms with fallbacks. Listeners must be set before
 * scanning, and both scans create Handlers, so they must start on a thread with a Looper.
 */
package com.quasanor.VRSportTV.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.quasanor.VRSportTV.bean.BTDeviceType;

public class BluetoothScanner{

    public interface ScanDeviceListener {
        void onDeviceFound(BTDeviceType deviceType, BluetoothDevice device);
    }

    public interface ScanFinishListener{
        void onScanFinished(BTDeviceType deviceType);
    }
    public interface PairResultListener{
        void onPairResult(BluetoothDevice bandDevice, BluetoothDevice sensorDevice);
    }

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Receives each device that passes the type filter during scanDevices; a missing listener is
     * only logged.
     */
    private ScanDeviceListener oneDeviceListener;
    private ScanFinishListener finishListener;
    /**
     * Receives the one result of scanPairDevices; it is called without a null check, so it must be
     * set first.
     */
    private PairResultListener pairListener;
    /**
     * Band chosen for the pair: the one whose address equals the requested address, or, when no
     * address is given, the latest band seen.
     */
    private BluetoothDevice bandDevice;
    private BluetoothDevice sensorDevice;
    /**
     * First band seen with a different address than the one requested; used only when the timer
     * fires with no exact band.
     */
    private BluetoothDevice bandDeviceFallback;
    private BluetoothDevice sensorDeviceFallback;
    /**
     * Set once a pair result is delivered, so the other path (the timer or a scan callback) does
     * not deliver again; volatile so that a write on one thread is seen on others.
     */
    private volatile boolean scanFinished;
    /** The latest scanPairDevices call's scan callback: an earlier call's timeout only stops its own scan. */
    private Object pairCallback;

    public BluetoothScanner(){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }



    /**
     * time is the scan length in milliseconds; the finish listener is called when it ends, even if
     * nothing was found.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scanDevices(int time, final BTDeviceType deviceType){
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){

            // Below Lollipop the older adapter scan API is used, with the same name filter in
            // LegacyTypeScanCallback.
            final BluetoothAdapter.LeScanCallback callback = new LegacyTypeScanCallback(deviceType);
            bluetoothAdapter.startLeScan(callback);
            // Each call has its own timer and callback, so overlapping scans each stop only their
            // own.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(callback);
                    if(finishListener == null){
                        Log.w("BTScanNewUtil", "The scan finish callback is null!");
                    }else{
                        finishListener.onScanFinished(deviceType);
                    }
                }
            },time);
        }else{
            final ScanCallback callback = new LollipopTypeScanCallback(deviceType);
            final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            // With null filters every advertiser is reported, and name filtering happens in the
            // callback. The scanner is null while Bluetooth is off: then nothing is found.
            if (scanner != null)
                scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanner != null)
                        scanner.stopScan(callback);
                    if(finishListener == null){
                        Log.w("BTScanNewUtil", "The scan finish callback is null!");
                    }else{
                        finishListener.onScanFinished(deviceType);
                    }
                }
            },time);
        }
    }

    public void setOneDeviceListener(ScanDeviceListener oneDeviceListener) {
        this.oneDeviceListener = oneDeviceListener;
    }

    public void setFinishListener(ScanFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setPairListener(PairResultListener pairListener) {
        this.pairListener = pairListener;
    }

    /**
     * A null address makes any device of that kind an exact match. The result holds null for a
     * kind that has neither an exact match nor a fallback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scanPairDevices(String bandDeviceAddress, String sensorDeviceAddress){
        // Resets the shared result state; the address filter itself lives in each callback object.
        bandDevice = null;
        sensorDevice = null;
        bandDeviceFallback = null;
        sensorDeviceFallback = null;
        scanFinished = false;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            final BluetoothAdapter.LeScanCallback  callback = new LegacyPairScanCallback(bandDeviceAddress,sensorDeviceAddress);
            pairCallback = callback;
            bluetoothAdapter.startLeScan(callback);
            // After 3000 ms, stops the scan and, if no scan callback has delivered yet, sends the
            // exact devices or else the fallbacks.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped when a scan callback has already stopped the scan and delivered the
                    // result. A later call's scan owns the result, so this one is then only stopped.
                    if(pairCallback != callback){
                        bluetoothAdapter.stopLeScan(callback);
                    }else if(!scanFinished){
                        scanFinished = true;
                        bluetoothAdapter.stopLeScan(callback);
                        // Example: band address A is requested but only band B is seen, and sensor
                        // address is null with sensor S seen; bandDevice stays null, so the result
                        // is (B, S).
                        pairListener.onPairResult(bandDevice==null?bandDeviceFallback:bandDevice, sensorDevice==null?sensorDeviceFallback:sensorDevice);
                    }
                }
            },3000);

        }else {
            final ScanCallback callback = new LollipopPairScanCallback(bandDeviceAddress,sensorDeviceAddress);
            pairCallback = callback;
            final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            // The scanner is null while Bluetooth is off: then nothing is found.
            if (scanner != null)
                scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
            // Same timer rules as the legacy branch above, skipping the stop when the scanner was
            // null.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(pairCallback != callback){
                        if (scanner != null)
                            scanner.stopScan(callback);
                    }else if(!scanFinished){
                        scanFinished = true;
                        if (scanner != null)
                            scanner.stopScan(callback);
                        pairListener.onPairResult(bandDevice==null?bandDeviceFallback:bandDevice, sensorDevice==null?sensorDeviceFallback:sensorDevice);
                    }
                }
            },3000);
        }
    }

    /**
     * Reports devices of one type found by the Lollipop scanner.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class LollipopTypeScanCallback extends ScanCallback {

        private BTDeviceType deviceType;

        private LollipopTypeScanCallback(BTDeviceType deviceType) {
            this.deviceType = deviceType;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The settings above leave the callback type at its default, all matches, so every
            // result takes this path.
            if(callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES){
                BluetoothDevice device = result.getDevice();
                Log.d("BTScanNewUtil", "Name = " + device.getName()+" address = "+device.getAddress());
                // Unnamed devices are skipped. A device is reported each time it is seen, with no
                // de-duplication.
                if(device.getName()!=null&&device.getAddress()!=null){
                    switch (deviceType){
                        case band:
                            // Example: "R5S-2" and "FIT01" pass, while "QiDong1" returns here.
                            if(!device.getName().startsWith("FIT")&&!device.getName().startsWith("R5S"))
                                return ;
                            break;
                        case sensor:
                            // Example: "QiDongA" passes, and "QiDongC1" is rejected because it
                            // starts with "QiDongC". Any other device type has no case, so every
                            // named device passes.
                            if(!device.getName().startsWith("QiDong")||device.getName().startsWith("QiDongC")){
                                return;
                            }
                            break;
                    }
                    if(oneDeviceListener == null){
                        Log.w("BTScanNewUtil", "The scan one device callback is null!");
                    }else{
                        oneDeviceListener.onDeviceFound(deviceType, device);
                    }
                }
            }
        }
    }

    /**
     * Legacy-API twin of LollipopTypeScanCallback, with the same name filter and listener call.
     */
    private class LegacyTypeScanCallback implements BluetoothAdapter.LeScanCallback {

        private BTDeviceType deviceType;

        private LegacyTypeScanCallback(BTDeviceType deviceType) {
            this.deviceType = deviceType;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            Log.d("BTScanNewUtil", "Name = " + device.getName() + " address = " + device.getAddress());
            if (device.getName() != null && device.getAddress() != null) {
                switch (deviceType) {
                    case band:
                        if (!device.getName().startsWith("FIT") && !device.getName().startsWith("R5S")) {
                            return;
                        }
                        break;
                    case sensor:
                        if (!device.getName().startsWith("QiDong") || device.getName().startsWith("QiDongC")) {
                            return;
                        }
                        break;
                }
                if (oneDeviceListener == null) {
                    Log.w("BTScanNewUtil", "The scan one device callback is null!");
                } else {
                    oneDeviceListener.onDeviceFound(deviceType, device);
                }
            }
        }
    }
    /**
     * Sorts each named device into sensor or band, and records exact matches or the first fallback
     * in the scanner's shared fields.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class LollipopPairScanCallback extends ScanCallback {

        private String bandAddress;
        private String sensorAddress;

        private LollipopPairScanCallback(String bandAddress, String sensorAddress) {
            this.bandAddress = bandAddress;
            this.sensorAddress = sensorAddress;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if(callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES){
                BluetoothDevice device = result.getDevice();
                Log.d("BTScanNewUtil", "Name = " + device.getName()+" address = "+device.getAddress());
                if(device.getName()!=null&&device.getAddress()!=null){
                    // Names starting "QiDongC" are dropped even though they also start with
                    // "QiDong"; names that match neither group are ignored.
                    if(device.getName().startsWith("QiDong")){
                        if(!device.getName().startsWith("QiDongC")){
                            // When a requested address differs, only the first such sensor is
                            // kept, as the fallback. With no address, or an equal one, the device
                            // becomes the sensor and replaces any earlier one.
                            if(sensorAddress!=null&&!device.getAddress().equals(sensorAddress)){
                                if(sensorDeviceFallback == null)
                                    sensorDeviceFallback = device;
                            }else{
                                sensorDevice = device;
                                // Delivers as soon as both exact devices are known; scanFinished
                                // stops a second delivery, and the timer then finds it set and
                                // does nothing.
                                if(bandDevice!=null&&!scanFinished){
                                    bluetoothAdapter.getBluetoothLeScanner().stopScan(this);
                                    scanFinished = true;
                                    pairListener.onPairResult(bandDevice,sensorDevice);
                                }
                            }
                        }

                    }else if(device.getName().startsWith("FIT")||device.getName().startsWith("R5S")){
                        // Same address rule as for the sensor, applied to "FIT" and "R5S" names.
                        if(bandAddress!=null&&!device.getAddress().equals(bandAddress)){
                            if(bandDeviceFallback==null)
                                bandDeviceFallback = device;
                        }else{
                            bandDevice = device;
                            if(sensorDevice!=null&&!scanFinished){
                                bluetoothAdapter.getBluetoothLeScanner().stopScan(this);
                                scanFinished = true;
                                pairListener.onPairResult(bandDevice,sensorDevice);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Legacy-API twin of LollipopPairScanCallback; it stops by calling stopLeScan with itself
     * instead of going through the LE scanner.
     */
    private class LegacyPairScanCallback implements BluetoothAdapter.LeScanCallback{

        private String bandAddress;
        private String sensorAddress;

        private LegacyPairScanCallback(String bandAddress, String sensorAddress) {
            this.bandAddress = bandAddress;
            this.sensorAddress = sensorAddress;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d("BTScanNewUtil", "Name = " + device.getName() + " address = " + device.getAddress());
            if (device.getName() != null && device.getAddress() != null) {
                if (device.getName().startsWith("QiDong")) {
                    if (!device.getName().startsWith("QiDongC")) {
                        if (sensorAddress != null && !device.getAddress().equals(sensorAddress)) {
                            if (sensorDeviceFallback == null)
                                sensorDeviceFallback = device;
                        } else {
                            sensorDevice = device;
                            if (bandDevice != null && !scanFinished) {
                                bluetoothAdapter.stopLeScan(this);
                                scanFinished = true;
                                pairListener.onPairResult(bandDevice, sensorDevice);
                            }
                        }
                    }

                } else if (device.getName().startsWith("FIT") || device.getName().startsWith("R5S")) {
                    if (bandAddress != null && !device.getAddress().equals(bandAddress)) {
                        if (bandDeviceFallback == null)
                            bandDeviceFallback = device;
                    } else {
                        bandDevice = device;
                        if (sensorDevice != null && !scanFinished) {
                            bluetoothAdapter.stopLeScan(this);
                            scanFinished = true;
                            pairListener.onPairResult(bandDevice, sensorDevice);
                        }
                    }
                }
            }
        }
    }
}
