/*
 * Runs as a bound Android service that holds one Bluetooth band connection and relays between it
 * and any number of client Messengers. onCreate loads preferences, builds the Messenger whose
 * binder onBind returns, registers a Bluetooth state logger and calls connect. connect reads the
 * stored band address, waits for BluetoothHelper to report Bluetooth enabled, then opens the
 * connection and attaches listeners. Clients register their replyTo Messenger with what -1 and
 * then send numbered commands, which FitMessageHandler turns into band calls. Heart rate, steps
 * and battery flow back to the registered clients as Messages, while connection changes go out as
 * app-wide broadcasts.
 */
package com.quasanor.VRSportTV.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.caltenex.ble.conn.BleConnection;
import com.caltenex.ble.conn.BleDevice;
import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.listener.HeartRateChangeListener;
import com.caltenex.ble.conn.listener.StepChangeListener;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.bean.BandStepInfo;
import com.quasanor.VRSportTV.util.BluetoothHelper;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 和手环通信的服务
 * ************* 触发Message **************
 * 7     sync step
 * 11    sync step
 * 1     sync user info
 * 2     query battery
 * -1    add client
 * -2    remove client
 * 17    start measure heart rate
 * 18    stop measure heart rate
 * -3    close band connect
 * -4    reconnect
 * 3     sync band time
 */
public class FITBandConnectService extends Service {
    private final static String TAG = "FITBandConnectService";

    /**
     * Registered reply Messengers. Every send loop removes a client whose send throws
     * RemoteException, so dead entries are dropped the next time data is pushed.
     */
    private List<Messenger> clients = Collections.synchronizedList(new ArrayList<Messenger>());

    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private BluetoothStateReceiver stateReceiver;

    /**
     * Wraps FitMessageHandler. Its binder is what onBind hands to clients, so every client command
     * arrives through this handler.
     */
    private Messenger messenger;

    /**
     * bleConnection is the device handle from the application's BLE manager, and bandClient is the
     * connection object its connect() returned. Both stay null until onEnabled runs inside
     * connect.
     */
    private BleDevice bleConnection;
    private BleConnection bandClient;

    private SharedPreferences preferences;

    /**
     * Copied from preferences on each connect and put into every connection broadcast.
     */
    private String bleName;
    private String bleAddress;

    /**
     * Static flags readable without a service instance. isServiceRunning spans onCreate to
     * onDestroy, and isConnected follows connection states 2 and 0. isConnected is volatile so a
     * write on one thread is visible to reads on others.
     */
    public static boolean isServiceRunning = false;
    public volatile static boolean isConnected = false;

    /**
     * Holds the service only through a WeakReference, so a queued message does not keep a
     * destroyed service reachable. Once the service is collected, handleMessage returns without
     * acting. The handler is created in onCreate without a Looper argument, so it handles messages
     * on that thread.
     */
    private static class FitMessageHandler extends Handler {
        private WeakReference<FITBandConnectService> serviceRef;

        private FitMessageHandler(FITBandConnectService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            FITBandConnectService service = serviceRef.get();
            if (service == null) return;
            // Every case except -1, -2, -3 and -4 calls bandClient directly, so those are dropped
            // until connect has reached onEnabled and assigned it (no band stored, or not set up).
            if (service.bandClient == null && msg.what > 0) return;
            switch (msg.what) {
                // Both 7 and 11 ask the band for a step sync. The numbers reach clients later
                // through FitStepListener, not from this case.
                case 7:
                case 11:
                    Log.i(TAG, "Now will be sync step");
                    service.bandClient.syncStep();
                    break;
                case 1:
                    // Missing keys fall back to 170 for weight and 50 for height.
                    int weight = service.preferences.getInt("weight", 170);
                    int height = service.preferences.getInt("height", 50);

                    String tempSex = service.preferences.getString("sex", "1");
                    // A stored sex of "1" becomes 0, and any other string becomes 1.
                    int userSex = tempSex.equals("1") ? 0 : 1;

                    String tempAge = service.preferences.getString("age", "20");
                    // parseInt throws NumberFormatException if the stored age is not a whole
                    // number, and nothing here catches it.
                    int userAge = Integer.parseInt(tempAge);

                    // CRPUserInfo takes weight first, then height, sex and age.
                    service.bandClient.sendUserInfo(new com.caltenex.ble.conn.bean.CRPUserInfo(weight, height, userSex, userAge));
                    break;
                case 2:
                    Log.i(TAG, "Now will be query device battery");
                    // The reply is asynchronous: onBattery forwards the percentage to all clients
                    // as what 2 with arg1 set. For example, 80 becomes what 2, arg1 80.
                    service.bandClient.queryBattery(new com.caltenex.ble.conn.listener.BatteryListener() {
                        @Override
                        public void onBattery(int i) {
                            Log.d(TAG, "The battery percent is " + i + "%");
                            service.notifyClients(2, i);
                        }
                    });
                    break;
                case -1:

                    // Duplicates are found by reference (==), so only the very same Messenger
                    // object counts as already registered.
                    boolean isExist = false;

                    for (Messenger messenger : service.clients) {
                        if (messenger == msg.replyTo) {
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        service.clients.add(msg.replyTo);
                        Log.i(TAG, "Add : The client list size is " + service.clients.size());
                    } else {
                        Log.w(TAG, "There has same messenger when add callback!");
                    }
                    break;
                case -2:
                    // Removes at most one entry, the last one that is the same object as replyTo.
                    // An unknown replyTo leaves the list unchanged.
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        if (service.clients.get(i) == msg.replyTo) {
                            service.clients.remove(i);
                            break;
                        }
                    }
                    Log.i(TAG, "Remove : The client list size is " + service.clients.size());
                    break;
                case 17:
                    Log.i(TAG, "Now will be start measure heart rate");
                    service.bandClient.startMeasureHeartRate();
                    break;
                case 18:
                    Log.i(TAG, "Now will be stop measure heart rate");
                    service.bandClient.stopMeasureHeartRate();
                    break;
                case -3:
                    Log.i(TAG, "Now will be close band connect");
                    // Closes only when bleConnection.isConnected() returns true. A null connection means
                    // connect never got past onEnabled.
                    if (service.bleConnection != null && service.bleConnection.isConnected()) {
                        service.bleConnection.disconnect();
                    }
                    break;
                case -4:
                    // Re-reads the stored name and address, so a band saved after onCreate can be
                    // connected without restarting the service.
                    service.connect();
                    break;
                case 3:
                    Log.i(TAG, "Now will be sync band time");
                    service.bandClient.syncTime();
                    break;
            }
        }
    }

    /**
     * Does nothing when no address is stored. Otherwise the band is reached only inside onEnabled,
     * so bandClient can still be null right after this returns.
     */
    private void connect() {
        Log.i(TAG, "The connect() is doing");
        this.bleName = preferences.getString("BTBandName", "");
        this.bleAddress = preferences.getString("BTBandAddress", "");

        Log.i(TAG, "The bluetooth name is " + bleName + " and address is " + bleAddress);

        if (bleAddress.equals("")) {
            Log.w(TAG, "The bluetooth address is null!");
            return;
        }

        BluetoothHelper.enableBluetooth(new BluetoothHelper.EnableCallback() {
            @Override
            public void onEnabled() {
                //将蓝牙设备地址传给crrepa sdk
                bleConnection = ((BaseApplication) getApplication()).getBleManager().getDevice(bleAddress);
                // Listeners are attached only when isConnected() returns false. Otherwise bleConnection is
                // replaced, but bandClient keeps its earlier value.
                if (bleConnection != null && !bleConnection.isConnected()) {

                    // The returned connection object is the one that every later command and
                    // listener uses.
                    bandClient = bleConnection.connect();
                    bandClient.setConnectionStateListener(new FitConnectionListener());
                    bandClient.setStepChangeListener(new FitStepListener());
                    bandClient.setHeartRateChangeListener(new FitHeartRateListener());
                }
            }
        });
    }

    /**
     * 通知连接的client指定事件和参数
     *
     * @param what    事件
     * @param content 参数
     */
    private void notifyClients(int what, int content) {
        // Walks from the end so that removing a failed client does not shift the ones still to
        // visit. With [A, B, C] and C failing, index 2 is removed and the loop moves on to B at
        // index 1. A fresh Message is obtained for each client.
        for (int i = clients.size() - 1; i >= 0; i--) {
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = content;

            try {
                clients.get(i).send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                clients.remove(i);
            }
        }
    }

    /**
     * 蓝牙适配器状态回调
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only adapter state changes pass this check. Each of the four listed states is only
            // logged. A missing extra yields the ERROR default, which matches no case.
            if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) return;
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_OFF:
                    Log.i(TAG, "STATE_OFF 蓝牙关闭");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.i(TAG, "STATE_ON 蓝牙开启");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.i(TAG, "STATE_TURNING_OFF 蓝牙正在关闭");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.i(TAG, "STATE_TURNING_ON 蓝牙正在开启");
                    break;
            }
        }
    }

    /**
     * 与手环连接回调
     */
    private class FitConnectionListener implements com.caltenex.ble.conn.listener.ConnectionStateListener {
        @Override
        public void onConnectionStateChange(int state) {
            // State changes reach the app as broadcasts with action
            // com.quasanor.VRSportTV.action.BandConnect. Each carries btName, address and isConnect,
            // and battery is added only on connect.
            Intent intent;
            Bundle bundle;
            switch (state) {
                case 0://连接断开
                    Log.i(TAG, "The band has disconnected");
                    // Cleared before the broadcast is sent.
                    isConnected = false;

                    intent = new Intent("com.quasanor.VRSportTV.action.BandConnect");
                    bundle = new Bundle();

                    bundle.putString("btName", FITBandConnectService.this.bleName);
                    bundle.putString("address", FITBandConnectService.this.bleAddress);
                    bundle.putBoolean("isConnect", false);

                    intent.putExtras(bundle);

                    sendBroadcast(intent);
                    break;
                case 1://正在连接
                    Log.i(TAG, "Now will be connecting the band");
                    break;
                case 2://连接成功
                    Log.i(TAG, "The band has connected and now will be read battery percent");
                    // The connected broadcast is not sent here but from the battery callback. It
                    // therefore goes out only once the band answers the query, and it carries that
                    // percentage.
                    isConnected = true;

                    bandClient.queryBattery(new com.caltenex.ble.conn.listener.BatteryListener() {
                        @Override
                        public void onBattery(int i) {
                            Log.d(TAG, "The battery percent is " + i + "%");

                            Intent intent = new Intent("com.quasanor.VRSportTV.action.BandConnect");
                            Bundle bundle = new Bundle();

                            bundle.putString("btName", FITBandConnectService.this.bleName);
                            bundle.putString("address", FITBandConnectService.this.bleAddress);
                            bundle.putBoolean("isConnect", true);
                            bundle.putInt("battery", i);

                            intent.putExtras(bundle);

                            sendBroadcast(intent);
                        }
                    });
                    break;
                case 3://正在断开
                    Log.i(TAG, "Now is disconnecting the band");
                    break;
            }
        }
    }

    /**
     * 心率回调
     */
    private class FitHeartRateListener implements HeartRateChangeListener {
        @Override
        public void onHeartRate(int i) {
            // A negative value is reread from its low byte as unsigned. For example, -100 is
            // 0xFFFFFF9C; & 0xFF gives 156 (0x9C), and OR 0x80 keeps it at 156. Non-negative
            // values pass unchanged.
            int hr = i < 0 ? (i & 0xFF) | 0x00000080 : i;

            for (int j = clients.size() - 1; j >= 0; j--) {
                Message message = Message.obtain();
                // Readings are sent under 17, the same number clients use to start measuring.
                message.what = 17;
                message.arg1 = hr;
                try {
                    clients.get(j).send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    clients.remove(j);
                }
            }
        }

        @Override
        public void onMeasureComplete(CRPHeartRateInfo crpHeartRateInfo) {
            Log.i(TAG, "The heart rate measure has complete");
        }

        @Override
        public void onHeartRateInfo(CRPHeartRateInfo crpHeartRateInfo) {
            Log.d(TAG, "心率 JSON=" + new Gson().toJson(crpHeartRateInfo));
        }
    }

    /**
     * 步数回调
     */
    private class FitStepListener implements StepChangeListener {

        @Override
        public void onStepChange(com.caltenex.ble.conn.bean.CRPStepInfo crpStepInfo) {
            for (int i = clients.size() - 1; i >= 0; i--) {
                // A new BandStepInfo, Bundle and Message are built for each client. The info goes
                // into the Bundle as a Serializable under stepInfo, with what 11.
                BandStepInfo stepInfo = new BandStepInfo();
                stepInfo.setSteps(crpStepInfo.getSteps());
                stepInfo.setDistance(crpStepInfo.getDistance());
                stepInfo.setCalories(crpStepInfo.getCalories());

                Message msg = Message.obtain();
                msg.what = 11;
                Bundle bundle = new Bundle();
                bundle.putSerializable("stepInfo", stepInfo);
                msg.setData(bundle);

                try {
                    clients.get(i).send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    clients.remove(i);
                }
            }
        }

        @Override
        public void onPastStepChange(int i, com.caltenex.ble.conn.bean.CRPStepInfo crpStepInfo) {
            // Past days are only logged: 1 is labelled yesterday, and any other value is labelled
            // the day before yesterday.
            Log.d(TAG, (i == 1 ? "昨天" : "前天") + "步数 JSON=" + new Gson().toJson(crpStepInfo));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "The service onCreate() is doing");
        isServiceRunning = true;

        // Must be set before connect, which reads BTBandName and BTBandAddress from it.
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // The handler and Messenger must exist before onBind can return the binder.
        FitMessageHandler handler = new FitMessageHandler(this);
        messenger = new Messenger(handler);

        stateReceiver = new BluetoothStateReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(stateReceiver, filter);

        connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "The onStartCommand() is doing");
        // After the system kills the process, the service is not recreated unless start requests
        // are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "The onBind() is doing");
        // Clients reach FitMessageHandler through this binder. They must send what -1 with a
        // replyTo to receive data.
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "The onUnbind() is doing");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "The onDestroy() is doing");
        // Disconnects only a live connection. A null bleConnection means onEnabled never ran.
        if (bleConnection != null && bleConnection.isConnected()) {
            bleConnection.disconnect();
        }
        unregisterReceiver(stateReceiver);
        isServiceRunning = false;
    }
}
