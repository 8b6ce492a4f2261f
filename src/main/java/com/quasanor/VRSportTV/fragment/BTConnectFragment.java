/*
 * Shows the equipment picture for the sportType argument and manages two Bluetooth links: a
 * wristband and, for every type except BAND, a separate sensor. The user can toggle Bluetooth,
 * refresh connections and pick devices from scan dialogs, while D-pad keys move focus through the
 * switch, the state icon and the two tag icons. Connections are started here and finished
 * elsewhere: band and sensor services are bound or messaged through BindServiceHelper, and their
 * results come back as broadcasts that BandReceiver and SensorReceiver turn into bandState and
 * sensorState. When a network is available, a sensor connect first goes through request 48, and
 * the success or error handler then messages the sensor service. Icons are redrawn whenever state
 * changes, choosing select or no_select images from focusPosition. loadData relies on the views,
 * receivers and scanner that initViews sets up.
 */
package com.quasanor.VRSportTV.fragment;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.util.BindServiceHelper;
import com.quasanor.VRSportTV.util.BluetoothHelper;
import com.quasanor.VRSportTV.util.BluetoothScanner;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.util.SQLiteManager;
import com.quasanor.VRSportTV.adapter.BTDeviceAdapter;
import com.quasanor.VRSportTV.adapter.ItemClickListener;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.bean.BTDeviceType;
import com.quasanor.VRSportTV.bean.DeviceInfo;
import com.quasanor.VRSportTV.bean.SensorSportType;
import com.quasanor.VRSportTV.bean.BTDevice;
import com.quasanor.VRSportTV.service.SensorConnectService;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * initViews makes this fragment the click and focus listener of every icon, so onClick and
 * onFocusChange dispatch on view ids. A new icon needs its id added to those switches as well as
 * to the listener calls, or its clicks and focus changes are ignored.
 */
public class BTConnectFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {

    private BTDeviceAdapter bandAdapter; //手环蓝牙设备对话框适配器
    private BTDeviceAdapter sensorAdapter; //传感器蓝牙设备对话框适配器
    private RelativeLayout exerciseBikeLayout; //运动单车布局
    private RelativeLayout dynamicBikeLayout; //动感单车布局
    private RelativeLayout rowingMachineLayout; //划船机布局
    private RelativeLayout ellipseBikeLayout; //椭圆仪布局
    private RelativeLayout treadmillLayout; //跑步机布局
    private RelativeLayout runningShoesLayout; //智能跑鞋布局
    private RelativeLayout abdominalWheelLayout; //健腹轮布局
    private RelativeLayout bandLayout; //手环布局
    private ImageView exerciseBikeBandIcon; //运动单车手环
    private ImageView dynamicBikeBandIcon; //动感单车手环
    private ImageView rowingMachineBandIcon; //划船机手环
    private ImageView ellipseBikeBandIcon; //椭圆仪手环
    private ImageView treadmillBandIcon; //跑步机手环
    private ImageView runningShoesBandIcon; //智能跑鞋手环
    private ImageView abdominalWheelBandIcon; //健腹轮手环
    private ImageView bandBandIcon; //手环
    private ImageView exerciseBikeSensorIcon; //运动单车传感器
    private ImageView dynamicBikeSensorIcon; //动感单车传感器
    private ImageView rowingMachineSensorIcon; //划船机传感器
    private ImageView ellipseBikeSensorIcon; //椭圆仪传感器
    private ImageView treadmillSensorIcon; //跑步机传感器
    private ImageView runningShoesSensorIcon; //智能跑鞋传感器
    private ImageView abdominalWheelSensorIcon; //健腹轮传感器
    private TextView bandRemindText; //手环蓝牙设备对话框提示标签
    private TextView sensorRemindText; //传感器蓝牙设备对话框提示标签

    private SharedPreferences preferences; //偏好设置
    private BaseApplication app; //应用实例
    /**
     * Set from the fragment arguments in loadData, and changed there only when a different type
     * arrives. It decides which picture is visible, which icons the two tag aliases point to, and
     * whether a sensor is needed at all; BAND needs none.
     */
    private SensorSportType sensorSportType; //传感器运动类型
    /**
     * Built on first use by showDeviceDialog and then reused. onScanFinished calls isShowing on
     * them, which depends on the scan having been started from that same method after the dialog
     * was built.
     */
    private Dialog bandDialog; //手环蓝牙设备对话框
    private Dialog sensorDialog; //传感器蓝牙设备对话框

    /**
     * Reports through the three listeners set in initViews: pair results from scanPairDevices,
     * each newly found device, and the end of a scanDevices run for one device type.
     */
    private BluetoothScanner bluetoothScanner; //蓝牙扫描类
    /**
     * The shared instance from BindServiceHelper.getInstance. It holds the service connections and
     * messengers for the band services and the sensor service. This fragment asks it whether
     * services run, which service class to start for a band name, and which messenger to send to.
     */
    private BindServiceHelper connectionManager; //手环与传感器连接管理类

    private BluetoothStateReceiver bluetoothStateReceiver; //蓝牙状态切换广播监听器
    private BandReceiver bandReceiver; //手环连接状态广播监听器
    private SensorReceiver sensorReceiver; //传感器连接状态广播监听器

    /**
     * Set in initViews from BluetoothHelper.isEnabled, then changed only by
     * BluetoothStateReceiver. It selects between the on and off switch images in initViews,
     * onFocusChange and the receiver.
     */
    private boolean bluetoothOn; //蓝牙开关标志
    /**
     * The matching flag is set by a switch click and cleared only when BluetoothStateReceiver sees
     * STATE_ON or STATE_OFF. While either flag is true, further switch clicks are ignored, so the
     * adapter is not toggled twice before it settles.
     */
    private boolean enablingBluetooth; //正在开启蓝牙
    private boolean disablingBluetooth; //正在关闭蓝牙

    /**
     * Set to true in showDeviceDialog just before a scan starts, and back to false in
     * onScanFinished for the same type. While it is true, dialog row taps show a toast, and
     * opening the dialog again does not start a second scan.
     */
    private boolean bandScanning; //扫描手环蓝牙设备标志
    private boolean sensorScanning; //扫描传感器蓝牙设备标志
    /**
     * Armed just before a message is sent that ends the current connection while switching to
     * another device, and the matching counter is reset at the same time. The receiver then lets
     * the first disconnected broadcast pass without redrawing, and clears the flag on the second
     * one.
     */
    private boolean bandConnectPending; //正在切换手环，忽略第一次断开广播
    private boolean sensorConnectPending; //正在切换传感器，忽略第一次断开广播
    /**
     * Counts disconnected broadcasts while the matching pending flag is set. It is reset to 0 when
     * the flag is armed and again after a broadcast is handled, so it only ever holds 0, 1 or 2.
     */
    private int bandDisconnectCount; //切换手环时收到的断开广播次数
    private int sensorDisconnectCount; //切换传感器时收到的断开广播次数

    /**
     * Tracks which of the four icons has focus. onKeyDown updates it before calling requestFocus.
     * Every redraw outside onFocusChange reads it to choose between the select and no_select
     * images.
     */
    private byte focusPosition; //当前焦点位置
    /**
     * The values run from the top of the screen to the bottom; onKeyDown moves through them one
     * step at a time.
     */
    private final byte FOCUS_SWITCH = 0x0; //当前焦点在蓝牙开关
    private final byte FOCUS_STATE = 0x1; //当前焦点在连接状态
    private final byte FOCUS_BAND = 0x2; //当前焦点在手环标签
    private final byte FOCUS_SENSOR = 0x3; //当前焦点在传感器标签

    /**
     * With these values, the sum of the two states used in onFocusChange is unique for each
     * unordered pair: 0, 1, 2, 3, 4 or 6. If connected were 2, both connected plus disconnected (2
     * + 0) and two refreshing parts (1 + 1) would give 2, and that switch could not tell them
     * apart.
     */
    private final byte STATE_DISCONNECTED = 0x0; //未连接状态
    private final byte STATE_REFRESHING = 0x1; //正在刷新状态
    private final byte STATE_CONNECTED = 0x3; //已连接状态
    /**
     * Both start at 0, disconnected. Dialog taps, refreshes and auto-connects set them to
     * refreshing. updateConnectionState sets them to connected when a service is running.
     * BandReceiver and SensorReceiver overwrite them with connected or disconnected on each
     * broadcast.
     */
    private byte bandState; //手环连接状态
    private byte sensorState; //传感器连接状态

    private String bandName; //手环名称
    private String bandAddress; //手环地址
    /**
     * Starts at -1, the no-reading value the receivers use. initViews replaces it with the level
     * stored in the application. showDeviceDialog copies it into the connected row it adds back to
     * the list.
     */
    private int bandBattery = -1; //手环电量
    private String sensorName; //传感器名称
    private String sensorAddress; //传感器地址
    private int sensorBattery = -1; //传感器电量

    /**
     * The list, the record map and the index map for each kind always change together. The index
     * map holds positions in the list for notifyItemChanged, so clearing or appending one without
     * the others breaks the row lookups.
     */
    private List<BTDevice> bandDevices = new ArrayList<>(); //手环蓝牙设备列表
    private List<BTDevice> sensorDevices = new ArrayList<>(); //传感器蓝牙设备列表
    private Map<String, BTDevice> bandDevicesByAddress = new HashMap<>(); //手环蓝牙设备元素地址
    private Map<String, BTDevice> sensorDevicesByAddress = new HashMap<>(); //传感器蓝牙设备元素地址
    private Map<String, Integer> bandIndexByAddress = new HashMap<>(); //手环索引所在位置
    private Map<String, Integer> sensorIndexByAddress = new HashMap<>(); //传感器索引所在位置

    private ImageView switchIcon; //蓝牙开关图标
    private ImageView connectionStateIcon; //连接状态图标
    /**
     * Aliases that loadData points at the band and sensor icons of the visible picture. They are
     * null until loadData runs with a type. Every tag redraw in this class goes through them
     * rather than through the per-picture fields.
     */
    private ImageView bandTagIcon; //手环标签
    private ImageView sensorTagIcon; //传感器标签

    /**
     * Compared in onRequestPermissionsResult to recognise the answer to the coarse location
     * request made in loadData.
     */
    private final int PERMISSION_REQUEST_CODE = 200; //请求动态权限标志
    private final String TAG = "BTConnectFragment";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bt_connect;
    }

    /**
     * Handles failed requests, and only request 48, which the sensor connect paths post, is
     * handled. A failure does not stop the connect: it falls back to messaging
     * SensorConnectService directly. These are the same steps onMessageSuccess takes when the
     * reply is not the string false. A failed request 47 is not handled, so its local row is kept.
     */
    @Override
    protected void onMessageError(Message msg) {
        switch (msg.what) {
            case 48:
                // With no messenger yet, the service is not bound, so the only step here is
                // bindService with the helper's sensor connection. Nothing is sent in this branch.
                if (connectionManager.getSensorMessenger() == null) {
                    Intent intent = new Intent(activity, SensorConnectService.class);
                    activity.bindService(intent, connectionManager.getSensorConnection(), Context.BIND_AUTO_CREATE);
                } else {
                    // If the service reports a current connection, 9 is sent first, with
                    // sensorDisconnectCount reset and sensorConnectPending armed, so
                    // SensorReceiver skips the first disconnected broadcast that follows. 10 is
                    // then sent in either case. A RemoteException is only printed, and sensorState
                    // stays as the caller left it.
                    if (SensorConnectService.connected) {
                        sensorDisconnectCount = 0;
                        sensorConnectPending = true;
                        Message message = Message.obtain();
                        message.what = 9;
                        try {
                            connectionManager.getSensorMessenger().send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    Message message = Message.obtain();
                    message.what = 10;
                    try {
                        connectionManager.getSensorMessenger().send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onMessageSuccess(Message msg) {
        BaseResponse response;
        switch (msg.what) {
            case 48:
                response = (BaseResponse) msg.obj;
                // The connect is blocked only when the response is successful and its message is
                // exactly the string false. In that case a toast is shown and sensorState drops to
                // disconnected. Any other outcome, including an unsuccessful response, goes to the
                // else branch and connects the same way onMessageError does.
                if (response.isSuccess() && ((String) response.getMessage()).equals("false")) {
                    showToast(getString(R.string.bluetooth_overdue));
                    sensorState = STATE_DISCONNECTED;
                    // While the band is connecting, its refresh images are left alone.
                    // BandReceiver redraws both tags when the band's next broadcast arrives,
                    // because sensorState is no longer refreshing.
                    if (bandState != STATE_REFRESHING) {
                        if (bandState == STATE_CONNECTED) {
                            // For the five types listed, a connected band without a sensor still
                            // shows the disconnect state icon. For any other type, such as
                            // TREADMILL or RUNNING_SHOES, the band alone shows connect. The same
                            // split appears in the pair listener, onFocusChange and
                            // SensorReceiver.
                            switch (sensorSportType) {
                                case EXERCISE_BIKE:
                                case DYNAMIC_BIKE:
                                case ROWING_MACHINE:
                                case ELLIPSE_BIKE:
                                case ABDOMINAL_WHEEL:
                                    if (focusPosition == FOCUS_STATE)
                                        connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_select);
                                    else
                                        connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_no_select);
                                    break;
                                default:
                                    if (focusPosition == FOCUS_STATE)
                                        connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                                    else
                                        connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);
                                    break;
                            }

                            // A focused tag is drawn with loadImage and an unfocused one with
                            // setImageResource. Every tag redraw in this class follows this
                            // pairing, while the switch and the state icon use setImageResource
                            // for both.
                            if (focusPosition == FOCUS_BAND)
                                loadImage(R.drawable.bt_tag_band_connect_select, bandTagIcon);
                            else
                                bandTagIcon.setImageResource(R.drawable.bt_tag_band_connect_no_select);
                        } else {
                            if (focusPosition == FOCUS_STATE)
                                connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_select);
                            else
                                connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_no_select);

                            if (focusPosition == FOCUS_BAND)
                                loadImage(R.drawable.bt_tag_band_disconnect_select, bandTagIcon);
                            else
                                bandTagIcon.setImageResource(R.drawable.bt_tag_band_disconnect_no_select);
                        }
                        if (focusPosition == FOCUS_SENSOR)
                            loadImage(R.drawable.bt_tag_sensor_disconnect_select, sensorTagIcon);
                        else
                            sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_disconnect_no_select);
                    }
                    // The remind text still names the sensor that was being connected, so it is
                    // cleared. It is null if the sensor dialog has never been opened.
                    if (sensorRemindText != null)
                        sensorRemindText.setText("");
                } else {
                    // These are the same direct-to-service steps as in onMessageError: bind when
                    // there is no messenger, otherwise send 9 with the pending flag armed if a
                    // connection exists, then send 10.
                    if (connectionManager.getSensorMessenger() == null) {
                        Intent intent = new Intent(activity, SensorConnectService.class);
                        activity.bindService(intent, connectionManager.getSensorConnection(), Context.BIND_AUTO_CREATE);
                    } else {
                        if (SensorConnectService.connected) {
                            sensorDisconnectCount = 0;
                            sensorConnectPending = true;
                            Message message = Message.obtain();
                            message.what = 9;
                            try {
                                connectionManager.getSensorMessenger().send(message);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        Message message = Message.obtain();
                        message.what = 10;
                        try {
                            connectionManager.getSensorMessenger().send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // Request 47 is posted by SensorReceiver's worker thread after it inserts a local row.
            // On success, getParam is passed to deleteBTRecord, so the only rows left are those
            // whose upload failed or was never sent.
            case 47:
                response = (BaseResponse) msg.obj;
                if (response.isSuccess()) {
                    SQLiteManager helper = new SQLiteManager(activity);
                    helper.open();
                    helper.deleteBTRecord(response.getParam());
                    helper.close();
                }
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.connect_device);
    }

    /**
     * Does the one-time setup: finds views, wires listeners, positions tag icons after layout,
     * loads the saved band, registers receivers, and creates the scanner with its three listeners.
     * No picture is chosen here; loadData does that from the arguments.
     */
    @Override
    protected void initViews() {
        setTitleBarHidden(true);

        // The state icon is the default focus. loadData later calls requestFocus on whichever icon
        // focusPosition names.
        focusPosition = FOCUS_STATE;

        switchIcon = findView(R.id.img_switch);

        connectionStateIcon = findView(R.id.img_connection_state);

        exerciseBikeBandIcon = findView(R.id.img_exercise_bike_band);
        exerciseBikeSensorIcon = findView(R.id.img_exercise_bike_sensor);
        dynamicBikeBandIcon = findView(R.id.img_dynamic_bike_band);
        dynamicBikeSensorIcon = findView(R.id.img_dynamic_bike_sensor);
        rowingMachineBandIcon = findView(R.id.img_rowing_machine_band);
        rowingMachineSensorIcon = findView(R.id.img_rowing_machine_sensor);
        ellipseBikeBandIcon = findView(R.id.img_ellipse_bike_band);
        ellipseBikeSensorIcon = findView(R.id.img_ellipse_bike_sensor);
        treadmillBandIcon = findView(R.id.img_treadmill_band);
        treadmillSensorIcon = findView(R.id.img_treadmill_sensor);
        runningShoesBandIcon = findView(R.id.img_running_shoes_band);
        runningShoesSensorIcon = findView(R.id.img_running_shoes_sensor);
        abdominalWheelBandIcon = findView(R.id.img_abdominal_wheel_band);
        abdominalWheelSensorIcon = findView(R.id.img_abdominal_wheel_sensor);
        bandBandIcon = findView(R.id.img_band_band);

        exerciseBikeLayout = findView(R.id.ly_exercise_bike);
        dynamicBikeLayout = findView(R.id.ly_dynamic_bike);
        rowingMachineLayout = findView(R.id.ly_rowing_machine);
        ellipseBikeLayout = findView(R.id.ly_ellipse_bike);
        treadmillLayout = findView(R.id.ly_treadmill);
        runningShoesLayout = findView(R.id.ly_running_shoes);
        abdominalWheelLayout = findView(R.id.ly_abdominal_wheel);
        bandLayout = findView(R.id.ly_band);

        // Icons in every picture get listeners, not only those in the visible one. loadData can
        // switch pictures later, and it only reassigns the two aliases without adding listeners.
        switchIcon.setOnClickListener(this);

        connectionStateIcon.setOnClickListener(this);

        exerciseBikeBandIcon.setOnClickListener(this);
        exerciseBikeSensorIcon.setOnClickListener(this);
        dynamicBikeBandIcon.setOnClickListener(this);
        dynamicBikeSensorIcon.setOnClickListener(this);
        rowingMachineBandIcon.setOnClickListener(this);
        rowingMachineSensorIcon.setOnClickListener(this);
        ellipseBikeBandIcon.setOnClickListener(this);
        ellipseBikeSensorIcon.setOnClickListener(this);
        treadmillBandIcon.setOnClickListener(this);
        treadmillSensorIcon.setOnClickListener(this);
        runningShoesBandIcon.setOnClickListener(this);
        runningShoesSensorIcon.setOnClickListener(this);
        abdominalWheelBandIcon.setOnClickListener(this);
        abdominalWheelSensorIcon.setOnClickListener(this);
        bandBandIcon.setOnClickListener(this);

        switchIcon.setOnFocusChangeListener(this);
        connectionStateIcon.setOnFocusChangeListener(this);
        exerciseBikeBandIcon.setOnFocusChangeListener(this);
        exerciseBikeSensorIcon.setOnFocusChangeListener(this);
        dynamicBikeBandIcon.setOnFocusChangeListener(this);
        dynamicBikeSensorIcon.setOnFocusChangeListener(this);
        rowingMachineBandIcon.setOnFocusChangeListener(this);
        rowingMachineSensorIcon.setOnFocusChangeListener(this);
        ellipseBikeBandIcon.setOnFocusChangeListener(this);
        ellipseBikeSensorIcon.setOnFocusChangeListener(this);
        treadmillBandIcon.setOnFocusChangeListener(this);
        treadmillSensorIcon.setOnFocusChangeListener(this);
        runningShoesBandIcon.setOnFocusChangeListener(this);
        runningShoesSensorIcon.setOnFocusChangeListener(this);
        abdominalWheelBandIcon.setOnFocusChangeListener(this);
        abdominalWheelSensorIcon.setOnFocusChangeListener(this);
        bandBandIcon.setOnFocusChangeListener(this);

        //布局按照背景大小比例适配
        exerciseBikeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Width is 0 until the first layout pass, so the listener waits for a measured
                // size and then removes itself, setting the margins only once. Margins are
                // fractions of the picture size. For a 1200 by 675 layout, the sensor icon gets
                // marginStart 1200 / 10 = 120 and topMargin 675 * 76 / 100 = 513. Multiplying
                // before dividing keeps the int result; computing 76 / 100 first would give 0.
                if (exerciseBikeLayout.getWidth() != 0) {
                    exerciseBikeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The cast requires each icon's direct parent to be a RelativeLayout. The
                    // params object is edited and then passed back to setLayoutParams, which is
                    // what applies the change.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) exerciseBikeSensorIcon.getLayoutParams();
                    layoutParams.setMarginStart(exerciseBikeLayout.getWidth() / 10);
                    layoutParams.topMargin = exerciseBikeLayout.getHeight() * 76 / 100;
                    exerciseBikeSensorIcon.setLayoutParams(layoutParams);
                    layoutParams = (RelativeLayout.LayoutParams) exerciseBikeBandIcon.getLayoutParams();
                    layoutParams.setMarginEnd(exerciseBikeLayout.getWidth() * 11 / 100);
                    layoutParams.topMargin = exerciseBikeLayout.getHeight() * 29 / 100;
                    exerciseBikeBandIcon.setLayoutParams(layoutParams);
                }
            }
        });

        // This follows the exercise bike pattern with its own fractions: the sensor sits 10% of
        // the width from the start edge and 75% of the height down, and the band sits 9% from the
        // end edge and 28% down.
        dynamicBikeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (dynamicBikeLayout.getWidth() != 0) {
                    dynamicBikeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dynamicBikeSensorIcon.getLayoutParams();
                    layoutParams.setMarginStart(dynamicBikeLayout.getWidth() / 10);
                    layoutParams.topMargin = dynamicBikeLayout.getHeight() * 75 / 100;
                    dynamicBikeSensorIcon.setLayoutParams(layoutParams);
                    layoutParams = (RelativeLayout.LayoutParams) dynamicBikeBandIcon.getLayoutParams();
                    layoutParams.setMarginEnd(dynamicBikeLayout.getWidth() * 9 / 100);
                    layoutParams.topMargin = dynamicBikeLayout.getHeight() * 28 / 100;
                    dynamicBikeBandIcon.setLayoutParams(layoutParams);
                }
            }
        });

        // Both icons are offset from the end edge by 17% of the width, so they line up in one
        // column, at 67% and 39% of the height.
        rowingMachineLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rowingMachineLayout.getWidth() != 0) {
                    rowingMachineLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rowingMachineSensorIcon.getLayoutParams();
                    layoutParams.setMarginEnd(rowingMachineLayout.getWidth() * 17 / 100);
                    layoutParams.topMargin = rowingMachineLayout.getHeight() * 67 / 100;
                    rowingMachineSensorIcon.setLayoutParams(layoutParams);
                    layoutParams = (RelativeLayout.LayoutParams) rowingMachineBandIcon.getLayoutParams();
                    layoutParams.setMarginEnd(rowingMachineLayout.getWidth() * 17 / 100);
                    layoutParams.topMargin = rowingMachineLayout.getHeight() * 39 / 100;
                    rowingMachineBandIcon.setLayoutParams(layoutParams);
                }
            }
        });

        // The sensor is offset 10% and the band 21% of the width from the end edge. A width of
        // 1000 gives 100 and 210, with top margins at 70% and 18% of the height.
        ellipseBikeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (ellipseBikeLayout.getWidth() != 0) {
                    ellipseBikeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ellipseBikeSensorIcon.getLayoutParams();
                    layoutParams.setMarginEnd(ellipseBikeLayout.getWidth() / 10);
                    layoutParams.topMargin = ellipseBikeLayout.getHeight() * 70 / 100;
                    ellipseBikeSensorIcon.setLayoutParams(layoutParams);
                    layoutParams = (RelativeLayout.LayoutParams) ellipseBikeBandIcon.getLayoutParams();
                    layoutParams.setMarginEnd(ellipseBikeLayout.getWidth() * 21 / 100);
                    layoutParams.topMargin = ellipseBikeLayout.getHeight() * 18 / 100;
                    ellipseBikeBandIcon.setLayoutParams(layoutParams);
                }
            }
        });

        // The band icon is placed from the start edge, at 56% of the width, while the sensor is
        // offset from the end edge by 4%. The two offsets are measured from opposite sides.
        treadmillLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (treadmillLayout.getWidth() != 0) {
                    treadmillLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) treadmillSensorIcon.getLayoutParams();
                    layoutParams.setMarginEnd(treadmillLayout.getWidth() * 4 / 100);
                    layoutParams.topMargin = treadmillLayout.getHeight() * 80 / 100;
                    treadmillSensorIcon.setLayoutParams(layoutParams);
                    layoutParams = (RelativeLayout.LayoutParams) treadmillBandIcon.getLayoutParams();
                    layoutParams.setMarginStart(treadmillLayout.getWidth() * 56 / 100);
                    layoutParams.topMargin = treadmillLayout.getHeight() * 17 / 100;
                    treadmillBandIcon.setLayoutParams(layoutParams);
                }
            }
        });

        // Only the sensor's top margin is set, at 71% of the height. Its horizontal position stays
        // as the layout resource gives it.
        runningShoesLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (runningShoesLayout.getWidth() != 0) {
                    runningShoesLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) runningShoesSensorIcon.getLayoutParams();
                    layoutParams.topMargin = runningShoesLayout.getHeight() * 71 / 100;
                    runningShoesSensorIcon.setLayoutParams(layoutParams);
                    layoutParams = (RelativeLayout.LayoutParams) runningShoesBandIcon.getLayoutParams();
                    layoutParams.setMarginStart(runningShoesLayout.getWidth() * 4 / 100);
                    layoutParams.topMargin = runningShoesLayout.getHeight() * 19 / 100;
                    runningShoesBandIcon.setLayoutParams(layoutParams);
                }
            }
        });

        // Both icons are placed from the start edge, the sensor at 3% and the band at 8% of the
        // width. The sensor sits lower, at 40% of the height against 30%.
        abdominalWheelLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (abdominalWheelLayout.getWidth() != 0) {
                    abdominalWheelLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) abdominalWheelSensorIcon.getLayoutParams();
                    layoutParams.setMarginStart(abdominalWheelLayout.getWidth() * 3 / 100);
                    layoutParams.topMargin = abdominalWheelLayout.getHeight() * 40 / 100;
                    abdominalWheelSensorIcon.setLayoutParams(layoutParams);
                    layoutParams = (RelativeLayout.LayoutParams) abdominalWheelBandIcon.getLayoutParams();
                    layoutParams.setMarginStart(abdominalWheelLayout.getWidth() * 8 / 100);
                    layoutParams.topMargin = abdominalWheelLayout.getHeight() * 30 / 100;
                    abdominalWheelBandIcon.setLayoutParams(layoutParams);
                }
            }
        });

        // The band picture has only a band icon. This matches loadData, which points sensorTagIcon
        // at the dynamic bike's sensor icon for BAND.
        bandLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (bandLayout.getWidth() != 0) {
                    bandLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bandBandIcon.getLayoutParams();
                    layoutParams.setMarginEnd(bandLayout.getWidth() * 8 / 100);
                    layoutParams.topMargin = bandLayout.getHeight() * 39 / 100;
                    bandBandIcon.setLayoutParams(layoutParams);
                }
            }
        });

        preferences = getPrefs();

        app = ((BaseApplication) getApp());
        // The band name and address come from the preferences that the connect paths write, so a
        // previously chosen band is known before any broadcast. BandReceiver replaces them on each
        // broadcast. showDeviceDialog lists them as the connected row.
        bandName = preferences.getString("BTBandName", "");
        bandAddress = preferences.getString("BTBandAddress", "");
        // Battery level last stored by BandReceiver through app.setBandBattery.
        bandBattery = app.getBandBattery();

        // The switch image comes from the adapter's current state in its no_select form.
        // onFocusChange swaps in the select form when focus arrives.
        if (BluetoothHelper.isEnabled()) {
            bluetoothOn = true;
            switchIcon.setImageResource(R.drawable.tag_switch_on_no_select);
        } else {
            bluetoothOn = false;
            switchIcon.setImageResource(R.drawable.tag_switch_off_no_select);
        }

        // All three receivers are registered on the activity here and unregistered in onDestroy.
        // Only broadcasts with these exact action strings reach the band and sensor receivers.
        bluetoothStateReceiver = new BluetoothStateReceiver();
        activity.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        bandReceiver = new BandReceiver();
        activity.registerReceiver(bandReceiver, new IntentFilter("com.quasanor.VRSportTV.action.BandConnect"));

        sensorReceiver = new SensorReceiver();
        activity.registerReceiver(sensorReceiver, new IntentFilter("com.quasanor.VRSportTV.action.SensorConnect"));

        // Which services are bound or running is read from this shared helper rather than tracked
        // in this fragment.
        connectionManager = BindServiceHelper.getInstance();

        // The scanner is created without listeners, and all three are attached before any scan can
        // begin. In this class, scans start only from showDeviceDialog and updateConnectionState.
        bluetoothScanner = new BluetoothScanner();
        bluetoothScanner.setPairListener(new BluetoothScanner.PairResultListener() {
            @Override
            public void onPairResult(BluetoothDevice bandDevice, BluetoothDevice sensorDevice) {
                // In BAND mode only the band matters. If there is no band device, or a band is
                // already connected, the icons are redrawn and the method returns. Otherwise it
                // falls through to the band connect below, and the later BAND check skips the
                // sensor block.
                if (sensorSportType == SensorSportType.BAND) {
                    if (bandDevice == null || bandState == STATE_CONNECTED) {
                        if (bandState == STATE_CONNECTED) {
                            if (focusPosition == FOCUS_BAND)
                                loadImage(R.drawable.bt_tag_band_connect_select, bandTagIcon);
                            else
                                bandTagIcon.setImageResource(R.drawable.bt_tag_band_connect_no_select);

                            if (focusPosition == FOCUS_STATE)
                                connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                            else
                                connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);
                        } else {
                            // A refresh that found nothing ends as disconnected. The tag and state
                            // icon then stop showing refresh, and clicks that refuse work while
                            // refreshing are accepted again.
                            if (bandState == STATE_REFRESHING)
                                bandState = STATE_DISCONNECTED;

                            if (focusPosition == FOCUS_BAND)
                                loadImage(R.drawable.bt_tag_band_disconnect_select, bandTagIcon);
                            else
                                bandTagIcon.setImageResource(R.drawable.bt_tag_band_disconnect_no_select);

                            if (focusPosition == FOCUS_STATE)
                                connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_select);
                            else
                                connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_no_select);
                        }
                        return;
                    }
                } else if ((bandDevice == null || bandState == STATE_CONNECTED)
                        && (sensorDevice == null || sensorState == STATE_CONNECTED)) {
                    // The enclosing branch is reached only when neither part has anything to
                    // connect: each device is null, or its part is already connected. If neither
                    // part is connected here, both devices were null, so any refreshing state goes
                    // back to disconnected, everything is drawn disconnected, and the method
                    // returns.
                    if (bandState != STATE_CONNECTED && sensorState != STATE_CONNECTED) {
                        if (bandState == STATE_REFRESHING)
                            bandState = STATE_DISCONNECTED;

                        if (sensorState == STATE_REFRESHING)
                            sensorState = STATE_DISCONNECTED;

                        if (focusPosition == FOCUS_BAND)
                            loadImage(R.drawable.bt_tag_band_disconnect_select, bandTagIcon);
                        else
                            bandTagIcon.setImageResource(R.drawable.bt_tag_band_disconnect_no_select);

                        if (focusPosition == FOCUS_SENSOR)
                            loadImage(R.drawable.bt_tag_sensor_disconnect_select, sensorTagIcon);
                        else
                            sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_disconnect_no_select);

                        if (focusPosition == FOCUS_STATE)
                            connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_select);
                        else
                            connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_no_select);
                        return;
                    }

                    // At this point at least one part is connected. Example for ROWING_MACHINE
                    // with the band connected and no sensor found: the state icon shows
                    // disconnect, the band tag shows connect, and a refreshing sensorState becomes
                    // disconnected just below.
                    if (focusPosition == FOCUS_STATE) {
                        switch (sensorSportType) {
                            case EXERCISE_BIKE:
                            case DYNAMIC_BIKE:
                            case ROWING_MACHINE:
                            case ELLIPSE_BIKE:
                            case ABDOMINAL_WHEEL:
                                if (bandState == STATE_CONNECTED)
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_select);
                                else
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                                break;
                            default:
                                connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                                break;
                        }
                    } else {
                        switch (sensorSportType) {
                            case EXERCISE_BIKE:
                            case DYNAMIC_BIKE:
                            case ROWING_MACHINE:
                            case ELLIPSE_BIKE:
                            case ABDOMINAL_WHEEL:
                                if (bandState == STATE_CONNECTED)
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_no_select);
                                else
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);
                                break;
                            default:
                                connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);
                                break;
                        }
                    }

                    // A connected band settles a refreshing sensor as disconnected, and a
                    // connected sensor does the same for a refreshing band in the next block. No
                    // part is left refreshing after this early return.
                    if (bandState == STATE_CONNECTED) {
                        if (sensorState == STATE_REFRESHING)
                            sensorState = STATE_DISCONNECTED;

                        if (focusPosition == FOCUS_BAND)
                            loadImage(R.drawable.bt_tag_band_connect_select, bandTagIcon);
                        else
                            bandTagIcon.setImageResource(R.drawable.bt_tag_band_connect_no_select);
                    } else {
                        if (focusPosition == FOCUS_BAND)
                            loadImage(R.drawable.bt_tag_band_disconnect_select, bandTagIcon);
                        else
                            bandTagIcon.setImageResource(R.drawable.bt_tag_band_disconnect_no_select);
                    }

                    if (sensorState == STATE_CONNECTED) {
                        if (bandState == STATE_REFRESHING)
                            bandState = STATE_DISCONNECTED;

                        if (focusPosition == FOCUS_SENSOR)
                            loadImage(R.drawable.bt_tag_sensor_connect_select, sensorTagIcon);
                        else
                            sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_connect_no_select);
                    } else {
                        if (focusPosition == FOCUS_SENSOR)
                            loadImage(R.drawable.bt_tag_sensor_disconnect_select, sensorTagIcon);
                        else
                            sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_disconnect_no_select);
                    }
                    return;
                }

                // For the band connect, the chosen band is saved first, so later refreshes and
                // dialog switches treat it as the saved band. Nothing waits for the result here;
                // BandReceiver handles it.
                if (bandDevice != null && bandState != STATE_CONNECTED) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("BTBandName", bandDevice.getName());
                    editor.putString("BTBandAddress", bandDevice.getAddress());
                    editor.apply();

                    // If the helper reports this band name as disconnected, the service class it
                    // names is started and bound. Otherwise -4 is sent to that band's existing
                    // messenger. Both startService and bindService are used, so the service keeps
                    // running after this fragment unbinds.
                    if (connectionManager.isBandDisconnected(bandDevice.getName())) {
                        Intent intent = new Intent(activity, connectionManager.getBandServiceClass(bandDevice.getName()));
                        activity.startService(intent);
                        activity.bindService(intent, connectionManager.getBandConnection(bandDevice.getName()), Context.BIND_AUTO_CREATE);
                    } else {
                        Message message = Message.obtain();
                        message.what = -4;
                        try {
                            connectionManager.getBandMessenger(bandDevice.getName()).send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (bandState == STATE_REFRESHING) {
                    bandState = STATE_DISCONNECTED;
                }

                // The sensor half mirrors the band half but writes BTDeviceName and
                // BTDeviceAddress. When there is no sensor to connect, a refreshing sensorState
                // goes back to disconnected.
                if (sensorSportType != SensorSportType.BAND) {
                    if (sensorDevice != null && sensorState != STATE_CONNECTED) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("BTDeviceName", sensorDevice.getName());
                        editor.putString("BTDeviceAddress", sensorDevice.getAddress());
                        editor.apply();

                        // With a network, request 48 is posted and its handlers finish the
                        // connect. Without one, the service is bound, or 10 is sent directly if
                        // the messenger already exists.
                        if (NetworkUtil.isNetworkAvailable(activity)) {
                            List<Object> params = new ArrayList<>(2);
                            params.add(sensorDevice.getName());
                            params.add(sensorDevice.getAddress());
                            postRequest2(48, params);
                        } else if (connectionManager.getSensorMessenger() == null) {
                            Intent intent = new Intent(activity, SensorConnectService.class);
                            activity.bindService(intent, connectionManager.getSensorConnection(), Context.BIND_AUTO_CREATE);
                        } else {
                            Message message = Message.obtain();
                            message.what = 10;
                            try {
                                connectionManager.getSensorMessenger().send(message);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (sensorState == STATE_REFRESHING) {
                        sensorState = STATE_DISCONNECTED;
                    }
                }
            }
        });

        bluetoothScanner.setOneDeviceListener(new BluetoothScanner.ScanDeviceListener() {
            @Override
            public void onDeviceFound(BTDeviceType deviceType, BluetoothDevice bluetoothDevice) {
                // Called for each device found. Duplicates are dropped by address, so a device
                // reported twice keeps one row. Example: with rows at 0 and 1, a new band is
                // appended at index 2, and bandIndexByAddress maps its address to 2. BandReceiver
                // later uses that to rebind just that row. Any type other than band goes to the
                // sensor collections.
                if (deviceType == BTDeviceType.band) {
                    if (!bandDevicesByAddress.containsKey(bluetoothDevice.getAddress())) {
                        BTDevice record = new BTDevice();
                        record.setName(bluetoothDevice.getName());
                        record.setAddress(bluetoothDevice.getAddress());
                        bandDevices.add(record);
                        bandDevicesByAddress.put(bluetoothDevice.getAddress(), record);
                        bandIndexByAddress.put(bluetoothDevice.getAddress(), bandDevices.size() - 1);
                        // notifyDataSetChanged needs bandAdapter. It exists here because, in this
                        // class, scanDevices is called only from showDeviceDialog after that
                        // method has built the adapter for that type.
                        bandAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (!sensorDevicesByAddress.containsKey(bluetoothDevice.getAddress())) {
                        BTDevice record = new BTDevice();
                        record.setName(bluetoothDevice.getName());
                        record.setAddress(bluetoothDevice.getAddress());
                        sensorDevices.add(record);
                        sensorDevicesByAddress.put(bluetoothDevice.getAddress(), record);
                        sensorIndexByAddress.put(bluetoothDevice.getAddress(), sensorDevices.size() - 1);
                        sensorAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        bluetoothScanner.setFinishListener(new BluetoothScanner.ScanFinishListener() {
            @Override
            public void onScanFinished(BTDeviceType deviceType) {
                // Runs when a scanDevices run ends. The scanning flag is cleared first, so dialog
                // taps work again. If the part is still disconnected and the scan found something,
                // the first device is connected automatically. If nothing was found, the remind
                // text says so. If the part is connected or refreshing, the text is cleared.
                if (deviceType == BTDeviceType.band) {
                    bandScanning = false;

                    // Index 0 is the first device this scan reported. showDeviceDialog cleared the
                    // list before the scan and re-adds a row only for a connected band, which
                    // cannot be the case in this disconnected branch.
                    if (bandState == STATE_DISCONNECTED) {
                        if (bandDevices.size() > 0) {
                            bandState = STATE_REFRESHING;
                            // The tag and state icons switch to refresh only when the dialog is
                            // closed. With it open, they keep their images until a broadcast or
                            // focus change redraws them. The remind text is updated either way.
                            if (!bandDialog.isShowing()) {
                                if (focusPosition == FOCUS_STATE)
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_refresh_select);
                                else
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_refresh_no_select);

                                if (focusPosition == FOCUS_BAND)
                                    loadImage(R.drawable.bt_tag_band_refresh_select, bandTagIcon);
                                else
                                    bandTagIcon.setImageResource(R.drawable.bt_tag_band_refresh_no_select);
                            }

                            bandRemindText.setText(getString(R.string.connect_band) + bandDevices.get(0).getName());

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("BTBandName", bandDevices.get(0).getName());
                            editor.putString("BTBandAddress", bandDevices.get(0).getAddress());
                            editor.apply();

                            // This uses the same start-or-message choice as the pair listener:
                            // startService plus bindService when the helper reports the band as
                            // disconnected, otherwise -4 to its messenger.
                            if (connectionManager.isBandDisconnected(bandDevices.get(0).getName())) {
                                Intent intent = new Intent(activity, connectionManager.getBandServiceClass(bandDevices.get(0).getName()));
                                activity.startService(intent);
                                activity.bindService(intent, connectionManager.getBandConnection(bandDevices.get(0).getName()), Context.BIND_AUTO_CREATE);
                            } else {
                                Message message = Message.obtain();
                                message.what = -4;
                                try {
                                    connectionManager.getBandMessenger(bandDevices.get(0).getName()).send(message);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            bandRemindText.setText(getString(R.string.nearby_no_band));
                        }
                    } else {
                        bandRemindText.setText("");
                    }
                } else {
                    sensorScanning = false;

                    // The sensor counterpart auto-connects its index 0 the same way and saves
                    // BTDeviceName and BTDeviceAddress. It then posts request 48 when a network is
                    // present, and otherwise binds the service or sends 10.
                    if (sensorState == STATE_DISCONNECTED) {
                        if (sensorDevices.size() > 0) {
                            sensorState = STATE_REFRESHING;
                            if (!sensorDialog.isShowing()) {
                                if (focusPosition == FOCUS_STATE)
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_refresh_select);
                                else
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_refresh_no_select);

                                if (focusPosition == FOCUS_SENSOR)
                                    loadImage(R.drawable.bt_tag_sensor_refresh_select, sensorTagIcon);
                                else
                                    sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_refresh_no_select);
                            }

                            sensorRemindText.setText(getString(R.string.connect_sensor) + sensorDevices.get(0).getName());

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("BTDeviceName", sensorDevices.get(0).getName());
                            editor.putString("BTDeviceAddress", sensorDevices.get(0).getAddress());
                            editor.apply();

                            if (NetworkUtil.isNetworkAvailable(activity)) {
                                List<Object> params = new ArrayList<>(2);
                                params.add(sensorDevices.get(0).getName());
                                params.add(sensorDevices.get(0).getAddress());
                                postRequest2(48, params);
                            } else {
                                if (connectionManager.getSensorMessenger() == null) {
                                    Intent intent = new Intent(activity, SensorConnectService.class);
                                    activity.bindService(intent, connectionManager.getSensorConnection(), Context.BIND_AUTO_CREATE);
                                } else {
                                    Message message = Message.obtain();
                                    message.what = 10;
                                    try {
                                        connectionManager.getSensorMessenger().send(message);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            sensorRemindText.setText(getString(R.string.nearby_no_sensor));
                        }
                    } else {
                        sensorRemindText.setText("");
                    }
                }
            }
        });
    }

    /**
     * Shows the picture for the sportType argument, restores focus, and refreshes connections once
     * location permission is held. A null type does nothing, not even the refresh. A repeat call
     * with the same type skips the picture switch but still restores focus and runs the permission
     * check and refresh.
     */
    @Override
    public void loadData() {
        Bundle args = getArgs();
        SensorSportType sportType = (SensorSportType) args.getSerializable("sensorSportType");

        if (sportType != null) {
            // On the first call with a type, only the new picture is made visible, and both
            // aliases are pointed at its icons.
            if (sensorSportType == null) {
                sensorSportType = sportType;
                switch (sensorSportType) {
                    case EXERCISE_BIKE:
                        exerciseBikeLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = exerciseBikeBandIcon;
                        sensorTagIcon = exerciseBikeSensorIcon;
                        break;
                    case DYNAMIC_BIKE:
                    // OTHER has no picture of its own and uses the dynamic bike's picture,
                    // including its icons.
                    case OTHER:
                        dynamicBikeLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = dynamicBikeBandIcon;
                        sensorTagIcon = dynamicBikeSensorIcon;
                        break;
                    case ROWING_MACHINE:
                        rowingMachineLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = rowingMachineBandIcon;
                        sensorTagIcon = rowingMachineSensorIcon;
                        break;
                    case ELLIPSE_BIKE:
                        ellipseBikeLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = ellipseBikeBandIcon;
                        sensorTagIcon = ellipseBikeSensorIcon;
                        break;
                    case ABDOMINAL_WHEEL:
                        abdominalWheelLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = abdominalWheelBandIcon;
                        sensorTagIcon = abdominalWheelSensorIcon;
                        break;
                    case TREADMILL:
                        treadmillLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = treadmillBandIcon;
                        sensorTagIcon = treadmillSensorIcon;
                        break;
                    case RUNNING_SHOES:
                        runningShoesLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = runningShoesBandIcon;
                        sensorTagIcon = runningShoesSensorIcon;
                        break;
                    // BAND shows the band picture, which has no sensor icon. sensorTagIcon points
                    // at the dynamic bike's sensor icon so that redraws touching it still have a
                    // view, and onKeyDown never moves focus there in BAND mode.
                    case BAND:
                        bandLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = bandBandIcon;
                        sensorTagIcon = dynamicBikeSensorIcon;
                        break;
                }
            } else if (sensorSportType != sportType) {
                switch (sensorSportType) {
                    case EXERCISE_BIKE:
                        exerciseBikeLayout.setVisibility(View.GONE);
                        break;
                    case DYNAMIC_BIKE:
                    case OTHER:
                        dynamicBikeLayout.setVisibility(View.GONE);
                        break;
                    case ROWING_MACHINE:
                        rowingMachineLayout.setVisibility(View.GONE);
                        break;
                    case ELLIPSE_BIKE:
                        ellipseBikeLayout.setVisibility(View.GONE);
                        break;
                    case ABDOMINAL_WHEEL:
                        abdominalWheelLayout.setVisibility(View.GONE);
                        break;
                    case TREADMILL:
                        treadmillLayout.setVisibility(View.GONE);
                        break;
                    case RUNNING_SHOES:
                        runningShoesLayout.setVisibility(View.GONE);
                        break;
                    case BAND:
                        bandLayout.setVisibility(View.GONE);
                        break;
                }

                switch (sportType) {
                    case EXERCISE_BIKE:
                        exerciseBikeLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = exerciseBikeBandIcon;
                        sensorTagIcon = exerciseBikeSensorIcon;
                        break;
                    case OTHER:
                    case DYNAMIC_BIKE:
                        dynamicBikeLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = dynamicBikeBandIcon;
                        sensorTagIcon = dynamicBikeSensorIcon;
                        break;
                    case ROWING_MACHINE:
                        rowingMachineLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = rowingMachineBandIcon;
                        sensorTagIcon = rowingMachineSensorIcon;
                        break;
                    case ELLIPSE_BIKE:
                        ellipseBikeLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = ellipseBikeBandIcon;
                        sensorTagIcon = ellipseBikeSensorIcon;
                        break;
                    case ABDOMINAL_WHEEL:
                        abdominalWheelLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = abdominalWheelBandIcon;
                        sensorTagIcon = abdominalWheelSensorIcon;
                        break;
                    case TREADMILL:
                        treadmillLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = treadmillBandIcon;
                        sensorTagIcon = treadmillSensorIcon;
                        break;
                    case RUNNING_SHOES:
                        runningShoesLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = runningShoesBandIcon;
                        sensorTagIcon = runningShoesSensorIcon;
                        break;
                    case BAND:
                        bandLayout.setVisibility(View.VISIBLE);
                        bandTagIcon = bandBandIcon;
                        sensorTagIcon = dynamicBikeSensorIcon;
                        break;
                }

                sensorSportType = sportType;
            }

            // Focus returns to the icon that focusPosition names. For the tags, these are the
            // aliases just set. onFocusChange then draws that icon's select image.
            switch (focusPosition) {
                case FOCUS_SWITCH:
                    switchIcon.requestFocus();
                    break;
                case FOCUS_STATE:
                    connectionStateIcon.requestFocus();
                    break;
                case FOCUS_BAND:
                    bandTagIcon.requestFocus();
                    break;
                case FOCUS_SENSOR:
                    sensorTagIcon.requestFocus();
                    break;
            }

            // Without coarse location permission, the permission is requested and the refresh
            // waits for onRequestPermissionsResult; the rationale check only logs. With the
            // permission already granted, updateConnectionState runs immediately.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Log.i(TAG, "This need some explain");
                }
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);
            } else {
                updateConnectionState();
            }
        }
    }

    /**
     * Moves focus with the D-pad through the switch, state icon, band tag and sensor tag, in that
     * order from top to bottom. focusPosition is set before requestFocus, so redraws see the new
     * position. Up and down are always consumed, even when focus cannot move, such as up from the
     * switch. Other keys return false and are left to the caller.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                switch (focusPosition) {
                    case FOCUS_STATE:
                        focusPosition = FOCUS_SWITCH;
                        switchIcon.requestFocus();
                        break;
                    case FOCUS_BAND:
                        focusPosition = FOCUS_STATE;
                        connectionStateIcon.requestFocus();
                        break;
                    case FOCUS_SENSOR:
                        focusPosition = FOCUS_BAND;
                        bandTagIcon.requestFocus();
                        break;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switch (focusPosition) {
                    case FOCUS_SWITCH:
                        focusPosition = FOCUS_STATE;
                        connectionStateIcon.requestFocus();
                        break;
                    case FOCUS_STATE:
                        focusPosition = FOCUS_BAND;
                        bandTagIcon.requestFocus();
                        break;
                    case FOCUS_BAND:
                        // In BAND mode the band tag is the last stop, because the sensor alias
                        // points at an icon in a picture that is not shown.
                        if (sensorSportType != SensorSportType.BAND) {
                            focusPosition = FOCUS_SENSOR;
                            sensorTagIcon.requestFocus();
                        }
                        break;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_switch:
                // Clicks are ignored while a toggle is in progress. bluetoothOn is not changed
                // here; BluetoothStateReceiver updates it and clears the in-progress flag once the
                // adapter reaches STATE_ON or STATE_OFF.
                if (!enablingBluetooth && !disablingBluetooth) {
                    if (bluetoothOn) {
                        BluetoothHelper.disable();
                        disablingBluetooth = true;
                    } else {
                        BluetoothHelper.enable();
                        enablingBluetooth = true;
                    }
                }
                break;
            case R.id.img_connection_state:
                // A refresh is refused with a toast while either part is connecting. The band is
                // checked first, so when both are refreshing only the band message appears.
                if (bandState == STATE_REFRESHING)
                    showToast(getString(R.string.has_connecting_band));
                else if (sensorState == STATE_REFRESHING)
                    showToast(getString(R.string.has_connecting_sensor));
                else {
                    // A refresh runs only when something is missing: in BAND mode only the band
                    // counts, otherwise either part. Example: TREADMILL with the band connected
                    // and the sensor disconnected runs updateConnectionState; with both connected,
                    // the click does nothing.
                    if (sensorSportType == SensorSportType.BAND ? (bandState != STATE_CONNECTED) : (bandState != STATE_CONNECTED || sensorState != STATE_CONNECTED)) {
                        updateConnectionState();
                    }
                }
                break;
            case R.id.img_exercise_bike_band:
            case R.id.img_dynamic_bike_band:
            case R.id.img_rowing_machine_band:
            case R.id.img_ellipse_bike_band:
            case R.id.img_treadmill_band:
            case R.id.img_running_shoes_band:
            case R.id.img_abdominal_wheel_band:
            case R.id.img_band_band:
                // All eight band icons lead to the same dialog. A band connect in progress blocks
                // it with a toast, but a running scan does not.
                if (bandState == STATE_REFRESHING)
                    showToast(getString(R.string.connecting_band));
                else
                    showDeviceDialog(true);
                break;
            case R.id.img_exercise_bike_sensor:
            case R.id.img_dynamic_bike_sensor:
            case R.id.img_rowing_machine_sensor:
            case R.id.img_ellipse_bike_sensor:
            case R.id.img_treadmill_sensor:
            case R.id.img_running_shoes_sensor:
            case R.id.img_abdominal_wheel_sensor:
                if (sensorState == STATE_REFRESHING)
                    showToast(getString(R.string.connecting_sensor));
                else
                    showDeviceDialog(false);
                break;
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * these three calls depend on initViews having registered them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(bluetoothStateReceiver);
        activity.unregisterReceiver(bandReceiver);
        activity.unregisterReceiver(sensorReceiver);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Redraws an icon when it gains or loses focus, using hasFocus rather than focusPosition.
        // For tags, the image goes to the bandTagIcon or sensorTagIcon alias rather than to v.
        // They are the same view as long as focus only reaches icons in the visible picture.
        switch (v.getId()) {
            case R.id.img_switch:
                if (hasFocus) {
                    if (bluetoothOn)
                        switchIcon.setImageResource(R.drawable.tag_switch_on_select);
                    else
                        switchIcon.setImageResource(R.drawable.tag_switch_off_select);
                } else {
                    if (bluetoothOn)
                        switchIcon.setImageResource(R.drawable.tag_switch_on_no_select);
                    else
                        switchIcon.setImageResource(R.drawable.tag_switch_off_no_select);
                }
                break;
            case R.id.img_connection_state:
                if (hasFocus) {
                    // The states are added and matched through the distinct sums set up at the
                    // state constants. Example: band connected (3) plus sensor refreshing (1)
                    // gives 4, the STATE_CONNECTED + STATE_REFRESHING case, so the refresh image
                    // appears.
                    switch (bandState + sensorState) {
                        case STATE_DISCONNECTED:
                            connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_select);
                            break;
                        // A sum of 3 means one part is connected and the other disconnected. For
                        // the five listed types, a band alone shows disconnect. A sensor alone, or
                        // either part alone for any other type, shows connect.
                        case STATE_CONNECTED:
                            switch (sensorSportType) {
                                case EXERCISE_BIKE:
                                case DYNAMIC_BIKE:
                                case ROWING_MACHINE:
                                case ELLIPSE_BIKE:
                                case ABDOMINAL_WHEEL:
                                    if (bandState == STATE_CONNECTED)
                                        connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_select);
                                    else
                                        connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                                    break;
                                default:
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                                    break;
                            }
                            break;
                        // Sums of 1, 2 and 4 all involve a refreshing part and show the refresh
                        // image. A sum of 6 means both parts are connected.
                        case STATE_REFRESHING + STATE_DISCONNECTED:
                        case STATE_REFRESHING + STATE_REFRESHING:
                        case STATE_CONNECTED + STATE_REFRESHING:
                            connectionStateIcon.setImageResource(R.drawable.bt_state_refresh_select);
                            break;
                        case STATE_CONNECTED + STATE_CONNECTED:
                            connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                            break;
                    }
                } else {
                    switch (bandState + sensorState) {
                        case STATE_DISCONNECTED:
                            connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_no_select);
                            break;
                        case STATE_CONNECTED:
                            switch (sensorSportType) {
                                case EXERCISE_BIKE:
                                case DYNAMIC_BIKE:
                                case ROWING_MACHINE:
                                case ELLIPSE_BIKE:
                                case ABDOMINAL_WHEEL:
                                    if (bandState == STATE_CONNECTED)
                                        connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_no_select);
                                    else
                                        connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);
                                    break;
                                default:
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);
                                    break;
                            }
                            break;
                        case STATE_REFRESHING + STATE_DISCONNECTED:
                        case STATE_REFRESHING + STATE_REFRESHING:
                        case STATE_CONNECTED + STATE_REFRESHING:
                            connectionStateIcon.setImageResource(R.drawable.bt_state_refresh_no_select);
                            break;
                        case STATE_CONNECTED + STATE_CONNECTED:
                            connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);
                            break;
                    }
                }
                break;
            case R.id.img_exercise_bike_band:
            case R.id.img_dynamic_bike_band:
            case R.id.img_rowing_machine_band:
            case R.id.img_ellipse_bike_band:
            case R.id.img_treadmill_band:
            case R.id.img_running_shoes_band:
            case R.id.img_abdominal_wheel_band:
            case R.id.img_band_band:
                if (hasFocus) {
                    // When focused, a state outside the three constants draws nothing. When
                    // unfocused, the default branch below draws the connect image.
                    switch (bandState) {
                        case STATE_DISCONNECTED:
                            loadImage(R.drawable.bt_tag_band_disconnect_select, bandTagIcon);
                            break;
                        case STATE_REFRESHING:
                            loadImage(R.drawable.bt_tag_band_refresh_select, bandTagIcon);
                            break;
                        case STATE_CONNECTED:
                            loadImage(R.drawable.bt_tag_band_connect_select, bandTagIcon);
                            break;
                    }
                } else {
                    switch (bandState) {
                        case STATE_DISCONNECTED:
                            bandTagIcon.setImageResource(R.drawable.bt_tag_band_disconnect_no_select);
                            break;
                        case STATE_REFRESHING:
                            bandTagIcon.setImageResource(R.drawable.bt_tag_band_refresh_no_select);
                            break;
                        // This default covers STATE_CONNECTED and any other value. The sensor
                        // switch further down has the same default.
                        default:
                            bandTagIcon.setImageResource(R.drawable.bt_tag_band_connect_no_select);
                            break;
                    }
                }
                break;
            case R.id.img_exercise_bike_sensor:
            case R.id.img_dynamic_bike_sensor:
            case R.id.img_rowing_machine_sensor:
            case R.id.img_ellipse_bike_sensor:
            case R.id.img_treadmill_sensor:
            case R.id.img_running_shoes_sensor:
            case R.id.img_abdominal_wheel_sensor:
                if (hasFocus) {
                    switch (sensorState) {
                        case STATE_DISCONNECTED:
                            loadImage(R.drawable.bt_tag_sensor_disconnect_select, sensorTagIcon);
                            break;
                        case STATE_REFRESHING:
                            loadImage(R.drawable.bt_tag_sensor_refresh_select, sensorTagIcon);
                            break;
                        case STATE_CONNECTED:
                            loadImage(R.drawable.bt_tag_sensor_connect_select, sensorTagIcon);
                            break;
                    }
                } else {
                    switch (sensorState) {
                        case STATE_DISCONNECTED:
                            sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_disconnect_no_select);
                            break;
                        case STATE_REFRESHING:
                            sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_refresh_no_select);
                            break;
                        default:
                            sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_connect_no_select);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Opens the band or sensor list dialog, building it on first use. It starts a new scan for
     * that type unless one is already running or a connect is in progress. When no scan starts,
     * the dialog shows the list left from the previous scan.
     */
    private void showDeviceDialog(boolean isBand) {
        Dialog dialog = isBand ? bandDialog : sensorDialog;
        // Each dialog is built once per kind and reused. bandRemindText, sensorRemindText and both
        // adapters exist only after the first call for their kind, which is why the receivers
        // check the remind text for null. The record maps fill only after the adapter exists, so
        // the containsKey guard in the receivers also keeps notifyItemChanged from reaching a
        // missing adapter.
        if (dialog == null) {
            // With a non-null root, inflate attaches the layout to the new LinearLayout and
            // returns that LinearLayout. The dialog's content is therefore the wrapper, and
            // findViewById searches inside it.
            View view = getLayoutInflater(null).inflate(R.layout.dialog_bt_list, new LinearLayout(activity));
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            if (isBand) {
                bandRemindText = (TextView) view.findViewById(R.id.tv_remind);
                bandAdapter = new BTDeviceAdapter(activity, bandDevices);
                bandAdapter.setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(View targetView, int position) {
                        // Taps are refused while this type is scanning, since the scan is still
                        // appending rows, and while a connect for this type is in progress.
                        if (bandScanning)
                            showToast(getString(R.string.scanning_band));
                        else {
                            if (bandState == STATE_REFRESHING)
                                showToast(getString(R.string.connecting_band));
                            else {
                                // The state goes to refreshing before any message is sent. From
                                // then on, refresh clicks and dialog opens for this part are
                                // refused until the state changes again, for example when
                                // BandReceiver handles the next broadcast.
                                bandState = STATE_REFRESHING;
                                // isConnected marks the connected entry. Tapping it sends -3 to that
                                // band's service, but only when some band service is running.
                                if (bandDevices.get(position).isConnected()) {
                                    // Tapping the connected band leaves the preferences unchanged.
                                    // The row's connected mark changes only when BandReceiver next
                                    // handles a broadcast for its address.
                                    bandRemindText.setText(getString(R.string.disconnect_band) + bandDevices.get(position).getName());
                                    if (connectionManager.isAnyBandServiceRunning()) {
                                        Message message = Message.obtain();
                                        message.what = -3;
                                        try {
                                            connectionManager.getBandMessenger(bandDevices.get(position).getName()).send(message);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    bandRemindText.setText(getString(R.string.connect_band) + bandDevices.get(position).getName());

                                    // The previous band is read before the preferences are
                                    // overwritten below. Its row loses the connected mark. If its
                                    // service is running, -3 goes to it with bandConnectPending
                                    // armed, so its first disconnected broadcast is skipped.
                                    String oldBandName = preferences.getString("BTBandName", "");
                                    String oldBandAddress = preferences.getString("BTBandAddress", "");
                                    if (bandDevicesByAddress.get(oldBandAddress) != null) {
                                        bandDevicesByAddress.get(oldBandAddress).setConnected(false);
                                        bandAdapter.notifyItemChanged(bandIndexByAddress.get(oldBandAddress));
                                    }

                                    if (connectionManager.isBandServiceRunning(oldBandName)) {
                                        bandDisconnectCount = 0;
                                        bandConnectPending = true;
                                        Message message = Message.obtain();
                                        message.what = -3;
                                        try {
                                            connectionManager.getBandMessenger(oldBandName).send(message);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("BTBandName", bandDevices.get(position).getName());
                                    editor.putString("BTBandAddress", bandDevices.get(position).getAddress());
                                    editor.apply();

                                    // The new band is connected with the same start-or-message
                                    // choice as the pair listener, after its name and address have
                                    // replaced the old ones in the preferences.
                                    if (connectionManager.isBandDisconnected(bandDevices.get(position).getName())) {
                                        Intent intent = new Intent(activity, connectionManager.getBandServiceClass(bandDevices.get(position).getName()));
                                        activity.startService(intent);
                                        activity.bindService(intent, connectionManager.getBandConnection(bandDevices.get(position).getName()), Context.BIND_AUTO_CREATE);
                                    } else {
                                        Message message = Message.obtain();
                                        message.what = -4;
                                        try {
                                            connectionManager.getBandMessenger(bandDevices.get(position).getName()).send(message);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                recyclerView.setAdapter(bandAdapter);
            } else {
                sensorRemindText = (TextView) view.findViewById(R.id.tv_remind);
                sensorAdapter = new BTDeviceAdapter(activity, sensorDevices);
                sensorAdapter.setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(View targetView, int position) {
                        if (sensorScanning)
                            showToast(getString(R.string.scanning_sensor));
                        else {
                            if (sensorState == STATE_REFRESHING)
                                showToast(getString(R.string.connecting_sensor));
                            else {
                                sensorState = STATE_REFRESHING;

                                // Sensor rows follow the band pattern. Tapping the connected row
                                // sends 9 if the sensor service is running. Any other row is saved
                                // to the preferences and connected.
                                if (sensorDevices.get(position).isConnected()) {
                                    sensorRemindText.setText(getString(R.string.disconnect_sensor) + sensorDevices.get(position).getName());
                                    if (connectionManager.isSensorServiceRunning()) {
                                        Message message = Message.obtain();
                                        message.what = 9;
                                        try {
                                            connectionManager.getSensorMessenger().send(message);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    sensorRemindText.setText(getString(R.string.connect_sensor) + sensorDevices.get(position).getName());

                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("BTDeviceName", sensorDevices.get(position).getName());
                                    editor.putString("BTDeviceAddress", sensorDevices.get(position).getAddress());
                                    editor.apply();

                                    // With a network, the connection goes through request 48, and
                                    // onMessageError or onMessageSuccess carries it on. Without
                                    // one, it goes straight to the service: bind first, or 9 then
                                    // 10 as in those handlers.
                                    if (NetworkUtil.isNetworkAvailable(activity)) {
                                        List<Object> params = new ArrayList<>(2);
                                        params.add(sensorDevices.get(position).getName());
                                        params.add(sensorDevices.get(position).getAddress());
                                        postRequest2(48, params);
                                    } else {
                                        if (connectionManager.getSensorMessenger() == null) {
                                            Intent intent = new Intent(activity, SensorConnectService.class);
                                            activity.bindService(intent, connectionManager.getSensorConnection(), Context.BIND_AUTO_CREATE);
                                        } else {
                                            if (SensorConnectService.connected) {
                                                sensorDisconnectCount = 0;
                                                sensorConnectPending = true;
                                                Message message = Message.obtain();
                                                message.what = 9;
                                                try {
                                                    connectionManager.getSensorMessenger().send(message);
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            Message message = Message.obtain();
                                            message.what = 10;
                                            try {
                                                connectionManager.getSensorMessenger().send(message);
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                recyclerView.setAdapter(sensorAdapter);
            }

            // Both dialogs take 32% of the screen width and 60% of its height, centered. On a 1920
            // by 1080 display that is 614 by 648 pixels, since the int cast drops the fraction of
            // 614.4.
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (isBand) {
                bandDialog = new Dialog(activity, R.style.DialogStyle);
                bandDialog.setContentView(view);
                if (bandDialog.getWindow() != null)
                    bandDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                WindowManager.LayoutParams params = bandDialog.getWindow().getAttributes();
                params.gravity = Gravity.CENTER;
                params.width = (int) (metrics.widthPixels * 0.32);
                params.height = (int) (metrics.heightPixels * 0.6);
                // The edited attributes are passed to onWindowAttributesChanged so the window
                // applies the new size and gravity.
                bandDialog.onWindowAttributesChanged(params);
            } else {
                sensorDialog = new Dialog(activity, R.style.DialogStyle);
                sensorDialog.setContentView(view);
                if (sensorDialog.getWindow() != null)
                    sensorDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                WindowManager.LayoutParams params = sensorDialog.getWindow().getAttributes();
                params.gravity = Gravity.CENTER;
                params.width = (int) (metrics.widthPixels * 0.32);
                params.height = (int) (metrics.heightPixels * 0.6);
                sensorDialog.onWindowAttributesChanged(params);
            }
        }

        if (isBand) {
            bandDialog.show();
            // A new scan starts only if none is running and no connect is in progress. The three
            // collections are cleared together just before it, keeping list positions and the
            // index map in step.
            if (!bandScanning && bandState != STATE_REFRESHING) {
                bandScanning = true;
                bandDevicesByAddress.clear();
                bandDevices.clear();
                bandIndexByAddress.clear();

                // The already connected band is put back first, marked connected with its last
                // battery level. It is listed even if the scan does not report it, and the
                // scan-finish auto-connect is not reached because the state is connected.
                if (bandState == STATE_CONNECTED) {
                    BTDevice record = new BTDevice();
                    record.setName(bandName);
                    record.setAddress(bandAddress);
                    record.setBattery(bandBattery);
                    record.setConnected(true);
                    if (!bandDevices.contains(record)) {
                        bandDevices.add(record);
                        bandDevicesByAddress.put(bandAddress, record);
                        bandIndexByAddress.put(bandAddress, bandDevices.size() - 1);
                    }
                    bandAdapter.notifyDataSetChanged();
                }

                // The remind text shows scanning until onScanFinished replaces it. The scan starts
                // from the enable callback, so it runs only after BluetoothHelper reports the
                // adapter enabled.
                bandRemindText.setText(getString(R.string.scanning_band));
                BluetoothHelper.enableBluetooth(new BluetoothHelper.EnableCallback() {
                    @Override
                    public void onEnabled() {
                        // 3000 and the device type are passed to scanDevices. Found devices arrive
                        // through onDeviceFound, and the end of the run through onScanFinished
                        // with the same type.
                        bluetoothScanner.scanDevices(3000, BTDeviceType.band);
                    }
                });
            }
        } else {
            // The sensor side repeats the band steps with the sensor collections, the stored
            // sensorName, sensorAddress and sensorBattery, and BTDeviceType.sensor.
            sensorDialog.show();
            if (!sensorScanning && sensorState != STATE_REFRESHING) {
                sensorScanning = true;
                sensorDevicesByAddress.clear();
                sensorDevices.clear();
                sensorIndexByAddress.clear();

                if (sensorState == STATE_CONNECTED) {
                    BTDevice record = new BTDevice();
                    record.setName(sensorName);
                    record.setAddress(sensorAddress);
                    record.setBattery(sensorBattery);
                    record.setConnected(true);
                    if (!sensorDevices.contains(record)) {
                        sensorDevices.add(record);
                        sensorDevicesByAddress.put(sensorAddress, record);
                        sensorIndexByAddress.put(sensorAddress, sensorDevices.size() - 1);
                    }
                    sensorAdapter.notifyDataSetChanged();
                }

                sensorRemindText.setText(getString(R.string.scanning_sensor));
                BluetoothHelper.enableBluetooth(new BluetoothHelper.EnableCallback() {
                    @Override
                    public void onEnabled() {
                        bluetoothScanner.scanDevices(3000, BTDeviceType.sensor);
                    }
                });
            }
        }
    }

    /**
     * Refreshes connections. First, any running band or sensor service marks its part as
     * connected. If that already satisfies the sport type, the state icon shows connect and the
     * method stops. Otherwise each missing part is marked refreshing, and scanPairDevices looks
     * for the saved addresses once Bluetooth is on, with onPairResult finishing the work. While a
     * part is already refreshing, only refresh images are drawn and no scan starts.
     */
    private void updateConnectionState() {
        if (bandState != STATE_REFRESHING && sensorState != STATE_REFRESHING) {
            // A running band service counts as connected without waiting for a broadcast. A part
            // whose service is not running keeps its current state at this step.
            if (connectionManager.isAnyBandServiceRunning()) {
                bandState = STATE_CONNECTED;
                if (focusPosition == FOCUS_BAND)
                    loadImage(R.drawable.bt_tag_band_connect_select, bandTagIcon);
                else
                    bandTagIcon.setImageResource(R.drawable.bt_tag_band_connect_no_select);
            }

            if (connectionManager.isSensorServiceRunning()) {
                sensorState = STATE_CONNECTED;
                if (focusPosition == FOCUS_SENSOR)
                    loadImage(R.drawable.bt_tag_sensor_connect_select, sensorTagIcon);
                else
                    sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_connect_no_select);
            }

            if (sensorSportType == SensorSportType.BAND) {
                if (bandState == STATE_CONNECTED) {
                    if (focusPosition == FOCUS_STATE)
                        connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                    else
                        connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);

                    return;
                }
            } else {
                if (bandState == STATE_CONNECTED && sensorState == STATE_CONNECTED) {
                    if (focusPosition == FOCUS_STATE)
                        connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                    else
                        connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);

                    return;
                }
            }

            // Example: DYNAMIC_BIKE with the band service running and the sensor's not. bandState
            // becomes connected and the check above fails, so the state icon shows refresh and
            // only sensorState becomes refreshing. The scan then receives a null band address and
            // the saved BTDeviceAddress.
            if (focusPosition == FOCUS_STATE)
                connectionStateIcon.setImageResource(R.drawable.bt_state_refresh_select);
            else
                connectionStateIcon.setImageResource(R.drawable.bt_state_refresh_no_select);

            if (bandState != STATE_CONNECTED) {
                bandState = STATE_REFRESHING;
                if (focusPosition == FOCUS_BAND)
                    loadImage(R.drawable.bt_tag_band_refresh_select, bandTagIcon);
                else
                    bandTagIcon.setImageResource(R.drawable.bt_tag_band_refresh_no_select);
            }

            if (sensorSportType != SensorSportType.BAND && sensorState != STATE_CONNECTED) {
                sensorState = STATE_REFRESHING;
                if (focusPosition == FOCUS_SENSOR)
                    loadImage(R.drawable.bt_tag_sensor_refresh_select, sensorTagIcon);
                else
                    sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_refresh_no_select);
            }

            BluetoothHelper.enableBluetooth(new BluetoothHelper.EnableCallback() {
                @Override
                public void onEnabled() {
                    // Addresses are read when the callback runs, not when the refresh started. A
                    // part that is connected by then, or the sensor in BAND mode, is passed as
                    // null. A missing preference is also null.
                    String bandAddress = (bandState == STATE_CONNECTED) ? null : preferences.getString("BTBandAddress", null);
                    String sensorAddress = (sensorState == STATE_CONNECTED || sensorSportType == SensorSportType.BAND) ? null : preferences.getString("BTDeviceAddress", null);
                    bluetoothScanner.scanPairDevices(bandAddress, sensorAddress);
                }
            });
        } else {
            // Something is still connecting, so no state changes and no scan starts. All three
            // icons show refresh, including the tag of a part that is already connected.
            if (focusPosition == FOCUS_BAND)
                loadImage(R.drawable.bt_tag_band_refresh_select, bandTagIcon);
            else
                bandTagIcon.setImageResource(R.drawable.bt_tag_band_refresh_no_select);

            if (focusPosition == FOCUS_SENSOR)
                loadImage(R.drawable.bt_tag_sensor_refresh_select, sensorTagIcon);
            else
                sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_refresh_no_select);

            if (focusPosition == FOCUS_STATE)
                connectionStateIcon.setImageResource(R.drawable.bt_state_refresh_select);
            else
                connectionStateIcon.setImageResource(R.drawable.bt_state_refresh_no_select);
        }
    }

    /**
     * Handles the answer to the request made in loadData. Only PERMISSION_REQUEST_CODE is handled,
     * and because a single permission was requested, only the first result is read. After a
     * denial, connections are refreshed only when the state icon is clicked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateConnectionState();
            }
        }
    }

    /**
     * Keeps bluetoothOn and the switch image in step with the adapter, including changes made
     * outside this screen. Reaching STATE_ON or STATE_OFF also ends a toggle started by onClick.
     * The two TURNING states are only logged.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // getIntExtra returns ERROR when the extra is missing. ERROR matches no case, so
                // such a broadcast changes nothing.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "STATE_ON 蓝牙开启");
                        bluetoothOn = true;
                        enablingBluetooth = false;
                        if (focusPosition == FOCUS_SWITCH)
                            switchIcon.setImageResource(R.drawable.tag_switch_on_select);
                        else
                            switchIcon.setImageResource(R.drawable.tag_switch_on_no_select);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "STATE_OFF 蓝牙关闭");
                        bluetoothOn = false;
                        disablingBluetooth = false;
                        if (focusPosition == FOCUS_SWITCH)
                            switchIcon.setImageResource(R.drawable.tag_switch_off_select);
                        else
                            switchIcon.setImageResource(R.drawable.tag_switch_off_no_select);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i(TAG, "STATE_TURNING_ON 蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i(TAG, "STATE_TURNING_OFF 蓝牙正在关闭");
                        break;
                }
            }
        }
    }

    /**
     * Turns a band service broadcast into bandState, the band's row in the dialog list, the icons
     * and the stored band name. On connect, it also sends 1 and then 3 to the connected band's
     * messenger.
     */
    private class BandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras: btName, address, isConnect and battery. A battery of -1 means none was
            // reported and is not written to the row. The level is kept through app.setBandBattery,
            // and initViews reads it back through getBandBattery.
            Bundle bundle = intent.getExtras();
            // Each broadcast must carry extras, because getExtras is used without a null check.
            final String btName = bundle.getString("btName");
            final String address = bundle.getString("address");
            // A missing isConnect extra reads as false and counts as a disconnect. State and
            // battery are written before the pending check below, so even a skipped disconnect
            // broadcast still sets bandState to disconnected and updates the row.
            bandState = bundle.getBoolean("isConnect") ? STATE_CONNECTED : STATE_DISCONNECTED;
            bandBattery = bundle.getInt("battery", -1);
            app.setBandBattery(bandBattery);

            // The index map gives the row position, so notifyItemChanged rebinds only that row. An
            // address not in the current list leaves the list untouched.
            if (bandDevicesByAddress.containsKey(address)) {
                BTDevice record = bandDevicesByAddress.get(address);
                record.setConnected(bandState == STATE_CONNECTED);
                if (bandBattery != -1)
                    record.setBattery(bandBattery);
                bandAdapter.notifyItemChanged(bandIndexByAddress.get(address));
            }

            if (bandState == STATE_CONNECTED) {
                try {
                    Message message = Message.obtain();
                    message.what = 1;
                    // Both sends share one try block, so if the first throws, 3 is not sent. The
                    // messenger comes from getConnectedBandMessenger rather than from a lookup by
                    // name.
                    connectionManager.getConnectedBandMessenger().send(message);
                    message = Message.obtain();
                    message.what = 3;
                    connectionManager.getConnectedBandMessenger().send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                if (bandRemindText != null)
                    bandRemindText.setText("");

                // While the sensor is connecting, the icons are left showing refresh.
                // SensorReceiver redraws both tags when its broadcast arrives.
                if (sensorState != STATE_REFRESHING) {
                    if (focusPosition == FOCUS_BAND)
                        loadImage(R.drawable.bt_tag_band_connect_select, bandTagIcon);
                    else
                        bandTagIcon.setImageResource(R.drawable.bt_tag_band_connect_no_select);

                    // With both parts connected, everything shows connect. With the sensor not
                    // connected, the state icon follows the same five-type split as
                    // onMessageSuccess.
                    if (sensorState == STATE_CONNECTED) {
                        if (focusPosition == FOCUS_STATE)
                            connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                        else
                            connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);

                        if (focusPosition == FOCUS_SENSOR)
                            loadImage(R.drawable.bt_tag_sensor_connect_select, sensorTagIcon);
                        else
                            sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_connect_no_select);
                    } else {
                        switch (sensorSportType) {
                            case EXERCISE_BIKE:
                            case DYNAMIC_BIKE:
                            case ROWING_MACHINE:
                            case ELLIPSE_BIKE:
                            case ABDOMINAL_WHEEL:
                                if (focusPosition == FOCUS_STATE)
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_select);
                                else
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_no_select);
                                break;
                            default:
                                if (focusPosition == FOCUS_STATE)
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                                else
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);
                                break;
                        }

                        if (focusPosition == FOCUS_SENSOR)
                            loadImage(R.drawable.bt_tag_sensor_disconnect_select, sensorTagIcon);
                        else
                            sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_disconnect_no_select);
                    }
                }

                // The connected band's name and address are kept so that showDeviceDialog can put
                // it back as the connected row. Both are set to null on disconnect.
                bandName = btName;
                bandAddress = address;
            } else {
                // Example with bandConnectPending armed by a band switch: the first disconnected
                // broadcast raises the count to 1 and returns before any redraw. The second raises
                // it to 2 and is handled, and then both values reset. Without the flag, the first
                // broadcast is handled at once.
                if (bandConnectPending) {
                    bandDisconnectCount++;
                    if (bandDisconnectCount < 2)
                        return;
                }

                bandDisconnectCount = 0;
                bandConnectPending = false;

                if (bandRemindText != null)
                    bandRemindText.setText("");

                if (sensorState != STATE_REFRESHING) {
                    if (focusPosition == FOCUS_BAND)
                        loadImage(R.drawable.bt_tag_band_disconnect_select, bandTagIcon);
                    else
                        bandTagIcon.setImageResource(R.drawable.bt_tag_band_disconnect_no_select);

                    if (sensorState == STATE_CONNECTED) {
                        if (focusPosition == FOCUS_SENSOR)
                            loadImage(R.drawable.bt_tag_sensor_connect_select, sensorTagIcon);
                        else
                            sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_connect_no_select);

                        if (focusPosition == FOCUS_STATE)
                            connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                        else
                            connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);
                    } else {
                        if (focusPosition == FOCUS_SENSOR)
                            loadImage(R.drawable.bt_tag_sensor_disconnect_select, sensorTagIcon);
                        else
                            sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_disconnect_no_select);

                        if (focusPosition == FOCUS_STATE)
                            connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_select);
                        else
                            connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_no_select);
                    }
                }

                bandName = null;
                bandAddress = null;
            }
        }
    }

    /**
     * Has the same structure as BandReceiver, but for the sensor and without messages to the
     * service. On connect, it also records the connection in a local row and uploads it from a
     * worker thread.
     */
    private class SensorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            final String btName = bundle.getString("btName");
            final String address = bundle.getString("address");
            // A missing isConnect extra reads as false and counts as a disconnect. As with the
            // band, the state and row are updated before the pending check further down.
            sensorState = bundle.getBoolean("isConnect") ? STATE_CONNECTED : STATE_DISCONNECTED;
            // Battery -1 means none was reported. The value is handed to app.setSensorBattery as it
            // stands.
            sensorBattery = bundle.getInt("battery", -1);
            app.setSensorBattery(sensorBattery);

            if (sensorDevicesByAddress.containsKey(address)) {
                BTDevice record = sensorDevicesByAddress.get(address);
                record.setConnected(sensorState == STATE_CONNECTED);
                if (sensorBattery != -1)
                    record.setBattery(sensorBattery);
                sensorAdapter.notifyItemChanged(sensorIndexByAddress.get(address));
            }

            if (sensorState == STATE_CONNECTED) {
                if (sensorRemindText != null)
                    sensorRemindText.setText("");

                // While the band is connecting, nothing is redrawn. Otherwise the state icon shows
                // connect whatever the band's state, and each tag shows its own part.
                if (bandState != STATE_REFRESHING) {
                    if (focusPosition == FOCUS_STATE)
                        connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                    else
                        connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);

                    if (focusPosition == FOCUS_SENSOR)
                        loadImage(R.drawable.bt_tag_sensor_connect_select, sensorTagIcon);
                    else
                        sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_connect_no_select);

                    if (bandState == STATE_CONNECTED) {
                        if (focusPosition == FOCUS_BAND)
                            loadImage(R.drawable.bt_tag_band_connect_select, bandTagIcon);
                        else
                            bandTagIcon.setImageResource(R.drawable.bt_tag_band_connect_no_select);
                    } else {
                        if (focusPosition == FOCUS_BAND)
                            loadImage(R.drawable.bt_tag_band_disconnect_select, bandTagIcon);
                        else
                            bandTagIcon.setImageResource(R.drawable.bt_tag_band_disconnect_no_select);
                    }
                }

                sensorName = btName;
                sensorAddress = address;

                // Runs on its own thread because onReceive runs on the main thread. The same
                // timestamp string is stored as timeStamp in the local row and sent with request
                // 47. The row stays until that request succeeds.
                new Thread() {
                    @Override
                    public void run() {
                        String firmware = String.valueOf(System.currentTimeMillis());
                        DeviceInfo info = new DeviceInfo();
                        info.setName(btName);
                        info.setAddress(address);
                        info.setUserId(app.getCurrentUserId());
                        info.setTimeStamp(firmware);
                        // A separate SQLiteManager is opened and closed on this worker thread
                        // around the single insert. onMessageSuccess opens its own instance to
                        // delete the row.
                        SQLiteManager helper = new SQLiteManager(activity);
                        helper.open();
                        helper.insertBTRecord(info);
                        helper.close();

                        if (NetworkUtil.isNetworkAvailable(activity)) {
                            // There are seven parameters in a fixed order: name, address, user id,
                            // the literal 3, the timestamp, then latitude and longitude from the
                            // preferences, each an empty string when none is saved. Request 47 is
                            // posted only with a network; without one, the local row stays.
                            List<Object> params = new ArrayList<>(7);
                            params.add(btName);
                            params.add(address);
                            params.add(app.getCurrentUserId());
                            params.add("3");
                            params.add(firmware);
                            params.add(preferences.getString("latitude", ""));
                            params.add(preferences.getString("longitude", ""));
                            postRequest2(47, params);
                        }
                    }
                }.start();
            } else {
                // Uses the same skip rule as the band. With sensorConnectPending armed by a 9 sent
                // during a switch, the first disconnected broadcast is dropped here, after
                // sensorState and the row have already been updated.
                if (sensorConnectPending) {
                    sensorDisconnectCount++;
                    if (sensorDisconnectCount < 2)
                        return;
                }

                sensorDisconnectCount = 0;
                sensorConnectPending = false;

                if (sensorRemindText != null)
                    sensorRemindText.setText("");

                if (bandState != STATE_REFRESHING) {
                    if (focusPosition == FOCUS_SENSOR)
                        loadImage(R.drawable.bt_tag_sensor_disconnect_select, sensorTagIcon);
                    else
                        sensorTagIcon.setImageResource(R.drawable.bt_tag_sensor_disconnect_no_select);

                    if (bandState == STATE_CONNECTED) {
                        if (focusPosition == FOCUS_BAND)
                            loadImage(R.drawable.bt_tag_band_connect_select, bandTagIcon);
                        else
                            bandTagIcon.setImageResource(R.drawable.bt_tag_band_connect_no_select);

                        // With the band connected and no sensor, the five-type split chooses
                        // between the disconnect and connect state icons, as in onMessageSuccess.
                        switch (sensorSportType) {
                            case EXERCISE_BIKE:
                            case DYNAMIC_BIKE:
                            case ROWING_MACHINE:
                            case ELLIPSE_BIKE:
                            case ABDOMINAL_WHEEL:
                                if (focusPosition == FOCUS_STATE)
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_select);
                                else
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_no_select);
                                break;
                            default:
                                if (focusPosition == FOCUS_STATE)
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_connect_select);
                                else
                                    connectionStateIcon.setImageResource(R.drawable.bt_state_connect_no_select);
                                break;
                        }
                    } else {
                        if (focusPosition == FOCUS_BAND)
                            loadImage(R.drawable.bt_tag_band_disconnect_select, bandTagIcon);
                        else
                            bandTagIcon.setImageResource(R.drawable.bt_tag_band_disconnect_no_select);

                        if (focusPosition == FOCUS_STATE)
                            connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_select);
                        else
                            connectionStateIcon.setImageResource(R.drawable.bt_state_disconnect_no_select);
                    }
                }

                // Set to null so that showDeviceDialog, which re-adds a row only while sensorState
                // is connected, has no stale sensor to list.
                sensorName = null;
                sensorAddress = null;
            }
        }
    }
}
