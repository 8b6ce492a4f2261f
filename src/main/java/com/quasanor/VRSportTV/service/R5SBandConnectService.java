/*
 * Runs as a bound Android service that drives one band through BandManager and relays between it
 * and registered client Messengers. onCreate builds the Messenger returned by onBind, loads
 * preferences and calls connect. connect reads the stored address and, once BluetoothHelper
 * reports Bluetooth enabled, creates a BandManager, attaches connection, step and heart-rate
 * listeners, and connects. Clients register with what -1 and their replyTo, then send numbered
 * commands that R5MessageHandler maps to BandManager calls. Step data, heart rate and battery come
 * back as Messages to each registered client, and connection changes go out as app-wide
 * broadcasts.
 */
package com.quasanor.VRSportTV.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.quasanor.VRSportTV.bean.BandStepInfo;
import com.quasanor.VRSportTV.util.BluetoothHelper;
import com.jaldero.sdk.band.BandManager;
import com.jaldero.sdk.band.callback.ConnectionListener;
import com.jaldero.sdk.band.callback.StepDataListener;
import com.jaldero.sdk.band.callback.RealtimeHeartRateListener;
import com.jaldero.sdk.band.listener.BatteryListener;
import com.jaldero.sdk.band.parcel.StepData;
import com.jaldero.sdk.band.parcel.UserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class R5SBandConnectService extends Service {
    private final static String TAG = R5SBandConnectService.class.getSimpleName();

    /**
     * Null until onEnabled runs inside connect. Each connect that reaches onEnabled assigns a new
     * BandManager.
     */
    private BandManager bandClient;

    private Messenger messenger;

    private SharedPreferences preferences;

    private String bleName;
    private String bleAddress;

    /**
     * isServiceRunning spans onCreate to onDestroy, and isConnected follows connection states 2
     * and 4.
     */
    public static boolean isServiceRunning = false;
    public static boolean isConnected = false;
    /**
     * Registered reply Messengers. The send loops drop any entry whose send throws
     * RemoteException.
     */
    private List<Messenger> clients = Collections.synchronizedList(new ArrayList<Messenger>());

    /**
     * Keeps the service through a WeakReference and returns quietly once the service has been
     * collected. Messages run on the thread that created the handler in onCreate.
     */
    private static class R5MessageHandler extends Handler {
        private WeakReference<R5SBandConnectService> serviceRef;

        private R5MessageHandler(R5SBandConnectService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            R5SBandConnectService service = serviceRef.get();
            if (service == null) return;
            // Cases other than -1, -2 and -4 call bandClient directly, so they are dropped until
            // connect has reached onEnabled (no band stored, or Bluetooth not yet enabled).
            if (service.bandClient == null && (msg.what > 0 || msg.what == -3)) return;
            switch (msg.what) {
                // 7 and 8 start and stop the band's step monitoring. Readings reach clients
                // through R5StepListener.
                case 7:
                    Log.i(TAG, "Now will be start sport");
                    service.bandClient.startStepMonitoring();
                    break;
                case 8:
                    Log.i(TAG, "Now will be stop sport");
                    service.bandClient.stopStepMonitoring();
                    break;
                case 11:
                    Log.i(TAG, "Now will be sync step");
                    // Any result of this call is not used here. Clients get steps only through
                    // R5StepListener.
                    service.bandClient.getTodaySteps();
                    break;
                case 1:
                    // The constructor here takes height before weight.
                    int height = service.preferences.getInt("height", 50);
                    int weight = service.preferences.getInt("weight", 170);

                    String tempSex = service.preferences.getString("sex", "1");
                    // A stored sex of "1" becomes 0, and anything else becomes 1. A non-numeric
                    // stored age makes parseInt throw NumberFormatException out of handleMessage.
                    int userSex = tempSex.equals("1") ? 0 : 1;

                    String tempAge = service.preferences.getString("age", "20");
                    int userAge = Integer.parseInt(tempAge);

                    service.bandClient.setUserInfo(new UserInfo(height, weight, userSex, userAge));
                    break;
                case 2:
                    Log.i(TAG, "Now will be query device battery");

                    // Battery is reported through the listener. A percentage goes to clients as
                    // what 2 with that arg1. A timeout goes out as what 2 with arg1 -1, so -1
                    // marks "no reading".
                    service.bandClient.setBatteryListener(new BatteryListener() {
                        @Override
                        public void onBattery(int i) {
                            service.notifyClients(2, i);
                        }

                        @Override
                        public void onTimeout() {
                            service.notifyClients(2, -1);
                        }
                    });
                    break;
                case -1:

                    boolean isExist = false;

                    // Only the same object (==) counts as already registered.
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
                    // Removes at most the last matching entry. An unknown replyTo changes nothing.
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
                    service.bandClient.startRealtimeHeartRate();
                    break;
                case 18:
                    Log.i(TAG, "Now will be stop measure heart rate");
                    service.bandClient.stopRealtimeHeartRate();
                    break;
                case -3:
                    Log.i(TAG, "Now will be close band connect");
                    service.bandClient.disconnect();
                    break;
                case -4:
                    // Reads preferences again. If an address is stored, it builds a new
                    // BandManager in place of the current one.
                    service.connect();
                    break;
                case 3:
                    Log.i(TAG, "Now will be sync band time");
                    service.bandClient.syncHistoryData();
                    break;
            }
        }
    }

    /**
     * 心率回调
     */
    private class R5HeartRateListener implements RealtimeHeartRateListener {
        @Override
        public void onHeartRate(int i) {
            // Readings pass through unchanged as what 17, with arg1 set to the value. The loop
            // runs backwards, so removing a failed client keeps the unvisited indices valid.
            for (int j = clients.size() - 1; j >= 0; j--) {
                Message message = Message.obtain();
                message.what = 17;
                message.arg1 = i;
                try {
                    clients.get(j).send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    clients.remove(j);
                }
            }
        }
    }

    /**
     * 步数回调
     */
    private class R5StepListener implements StepDataListener {
        @Override
        public void onStepData(StepData stepData) {
            for (int i = clients.size() - 1; i >= 0; i--) {
                // Each client gets its own BandStepInfo, Bundle and Message. The Bundle holds the
                // info under stepInfo, with what 11.
                BandStepInfo stepInfo = new BandStepInfo();
                stepInfo.setSteps(stepData.getSteps());
                stepInfo.setDistance(stepData.getDistance());
                stepInfo.setCalories(stepData.getCalories());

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
    }

    /**
     * 与手环连接回调
     */
    private class R5ConnectionListener implements ConnectionListener {
        @Override
        public void onConnectionStateChanged(byte b) {
            Intent intent;
            Bundle bundle;
            // Here, 4 is disconnected, 1 connecting, 2 connected and 3 disconnecting. Other values
            // are ignored.
            switch (b) {
                case 4://连接断开
                    Log.i(TAG, "The band has disconnected");
                    isConnected = false;

                    intent = new Intent("com.quasanor.VRSportTV.action.BandConnect");
                    bundle = new Bundle();

                    bundle.putString("btName", R5SBandConnectService.this.bleName);
                    bundle.putString("address", R5SBandConnectService.this.bleAddress);
                    bundle.putBoolean("isConnect", false);

                    intent.putExtras(bundle);

                    sendBroadcast(intent);
                    break;
                case 1://正在连接
                    Log.i(TAG, "Now will be connecting the band");
                    break;
                case 2://连接成功
                    Log.i(TAG, "The band has connected and now will be read battery percent");
                    isConnected = true;

                    // The connected broadcast is sent from the battery callback, so it waits for
                    // the reply. On timeout it still goes out, with isConnect true and battery -1.
                    bandClient.setBatteryListener(new BatteryListener() {
                        @Override
                        public void onBattery(int i) {
                            Log.d(TAG, "The battery percent is " + i + "%");

                            Intent intent = new Intent("com.quasanor.VRSportTV.action.BandConnect");
                            Bundle bundle = new Bundle();

                            bundle.putString("btName", R5SBandConnectService.this.bleName);
                            bundle.putString("address", R5SBandConnectService.this.bleAddress);
                            bundle.putBoolean("isConnect", true);
                            bundle.putInt("battery", i);

                            intent.putExtras(bundle);

                            sendBroadcast(intent);
                        }

                        @Override
                        public void onTimeout() {

                            Intent intent = new Intent("com.quasanor.VRSportTV.action.BandConnect");
                            Bundle bundle = new Bundle();

                            bundle.putString("btName", R5SBandConnectService.this.bleName);
                            bundle.putString("address", R5SBandConnectService.this.bleAddress);
                            bundle.putBoolean("isConnect", true);
                            bundle.putInt("battery", -1);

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
     * 通知连接的client指定事件和参数
     *
     * @param what       事件
     * @param percentage 参数
     */
    private void notifyClients(int what, int percentage) {
        // Iterates backwards so that removing the client at index i leaves the indices below i
        // unchanged. For example, with [A, B] and B failing, index 1 is removed and then A at 0 is
        // sent to.
        for (int i = clients.size() - 1; i >= 0; i--) {
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = percentage;

            try {
                clients.get(i).send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                clients.remove(i);
            }
        }
    }

    /**
     * With no stored address this returns early, and any existing bandClient is left as it was.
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
                // A new manager replaces any earlier one in the field. This method does not
                // disconnect the earlier instance.
                bandClient = new BandManager(R5SBandConnectService.this, bleAddress);
                bandClient.setConnectionListener(new R5ConnectionListener());
                bandClient.setStepDataListener(new R5StepListener());
                bandClient.setRealtimeHeartRateListener(new R5HeartRateListener());

                // Listeners are attached before connect() so they are already in place when it runs.
                bandClient.connect();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "The service onCreate() is doing");
        isServiceRunning = true;

        // The Messenger must exist before onBind runs, since onBind returns its binder.
        R5MessageHandler handler = new R5MessageHandler(this);
        messenger = new Messenger(handler);

        // Must be set before connect, which reads the band address from it.
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "The onStartCommand() is doing");
        // The system does not recreate the service after killing it unless start requests are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "The onBind() is doing");
        // Clients send commands through this binder. They must register with what -1 and a replyTo
        // to get data back.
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
        // bandClient stays null when connect returned early for an empty address or onEnabled has
        // not run.
        if (bandClient != null) {
            bandClient.disconnect();
        }
        isServiceRunning = false;
    }
}
