/*
 * Hosts the app's fragments, starting at the mode-select screen, and keeps workout results flowing
 * to the server. When a workout ends, a broadcast builds a record that is saved to SQLite first
 * and then posted with request code 46 if a network is up. Each time connectivity comes back, a
 * worker thread re-posts every stored sport record (code 42 or 46) and device record (code 47).
 * onMessageSuccess deletes the local row once the server answers, so a row stays queued until an
 * upload succeeds. The three receivers are registered in onCreate and must be unregistered in
 * onDestroy. The back key leaves only from the login screen, after a pending-download dialog or a
 * double press, and stops the sensor service before finishing.
 */
package com.quasanor.VRSportTV.activity;

import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.bean.DeviceInfo;
import com.quasanor.VRSportTV.bean.SportRecordItem;
import com.quasanor.VRSportTV.bean.ServiceBinding;
import com.quasanor.VRSportTV.fragment.LoginFragment;
import com.quasanor.VRSportTV.fragment.ModeSelectFragment;
import com.quasanor.VRSportTV.fragment.SceneFragment;
import com.quasanor.VRSportTV.httpbean.SportRecord;
import com.quasanor.VRSportTV.service.SensorConnectService;
import com.quasanor.VRSportTV.util.BindServiceHelper;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.util.SQLiteManager;
import com.quasanor.VRSportTV.util.SceneDownloader;
import com.solrolin.framework.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 主Activity，负责Fragment的管理
 */

public class MainActivity extends BaseActivity {

    /**
     * Started when an active, available network is reported, this receiver kicks off the upload of
     * queued records.
     */
    private MainActivity.ConnectivityReceiver connectivityReceiver;
    private Dialog exitDialog;
    private BindServiceHelper serviceManager;
    private BaseApplication app;
    private StopSportReceiver stopSportReceiver;
    private MainActivity.BluetoothStateReceiver bluetoothReceiver;

    /**
     * True between onResume and onPause, so the growth notice is only broadcast while this
     * activity is in the foreground.
     */
    private boolean resumed;
    /**
     * Set only by the StopSportReceiver worker thread just before it posts a new record, and
     * cleared when the growth broadcast goes out, so each save shows the notice at most once;
     * volatile so that write is seen by the thread that runs onMessageSuccess.
     */
    private volatile boolean sportSaved;

    /**
     * Only reached from the back key when downloads are still queued. A new view tree is inflated
     * on every call, but the Dialog object is created once and then reused.
     */
    private void showExitDialog() {
        // With a parent and no attach flag, inflate attaches the layout to the throwaway
        // LinearLayout and returns that LinearLayout, so root is the wrapper and the lookups below
        // search inside it.
        View root = getLayoutInflater().inflate(R.layout.dialog_notify, new LinearLayout(this));
        TextView tvContent = (TextView) root.findViewById(R.id.tv_text);
        TextView confirmTv = (TextView) root.findViewById(R.id.tv_confirm);
        TextView cancelTv = (TextView) root.findViewById(R.id.tv_cancel);
        final RelativeLayout confirmLayout = (RelativeLayout) root.findViewById(R.id.ly_confirm);
        final RelativeLayout cancelLayout = (RelativeLayout) root.findViewById(R.id.ly_cancel);

        tvContent.setText("尚有未完成的下载任务，确定退出？");
        confirmTv.setText("退出");
        cancelTv.setText("取消");
        // Lets the D-pad move focus left and right between the two buttons on a remote control.
        confirmLayout.setNextFocusRightId(R.id.ly_cancel);
        cancelLayout.setNextFocusLeftId(R.id.ly_confirm);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Exit path: cancel every queued download, then stop the sensor service if it
                    // is running. The service is unbound before stopService because a service
                    // still bound with BIND_AUTO_CREATE is not destroyed by stopService alone. The
                    // messenger is cleared so nothing is sent to it afterwards.
                    case R.id.ly_confirm:
                        exitDialog.dismiss();
                        SceneDownloader.cancelAll();
                        if (SensorConnectService.running) {
                            unbindService(serviceManager.getSensorConnection());
                            Intent sensor = new Intent(MainActivity.this, SensorConnectService.class);
                            stopService(sensor);
                            serviceManager.setSensorMessenger(null);

                            // When the service had to be stopped, finish runs 500 ms later through
                            // the activity's handler rather than at once; with no service running
                            // the activity finishes immediately.
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 500);
                        } else {
                            finish();
                        }
                        break;
                    case R.id.ly_cancel:
                        exitDialog.dismiss();
                        break;
                }
            }
        };

        confirmLayout.setOnClickListener(clickListener);
        cancelLayout.setOnClickListener(clickListener);

        // Without touch, the only cue for which button is selected is this background: the focused
        // button gets the theme's transparent color and loses it when focus moves away.
        View.OnFocusChangeListener changeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switch (v.getId()) {
                        case R.id.ly_confirm:
                            confirmLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.theme_transparent_color));
                            break;
                        case R.id.ly_cancel:
                            cancelLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.theme_transparent_color));
                            break;
                    }
                } else {
                    switch (v.getId()) {
                        case R.id.ly_confirm:
                            confirmLayout.setBackground(null);
                            break;
                        case R.id.ly_cancel:
                            cancelLayout.setBackground(null);
                            break;
                    }
                }
            }
        };
        confirmLayout.setOnFocusChangeListener(changeListener);
        cancelLayout.setOnFocusChangeListener(changeListener);

        DisplayMetrics m = getResources().getDisplayMetrics();
        // On first use the window is made fullscreen and sized from the screen. For example,
        // 1920×1080 gives 1920*4/10 = 768 by 1080*3/10 = 324 pixels, centered. Later calls keep
        // that size.
        if (exitDialog == null) {
            exitDialog = new Dialog(this, R.style.DialogStyle);
            exitDialog.setContentView(root);
            if (exitDialog.getWindow() == null) {
                Log.w("MainActivity", "Dialog getWindow() return null!");
            } else {
                //全屏，隐藏状态栏
                exitDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowManager.LayoutParams attributes = exitDialog.getWindow().getAttributes();
                attributes.gravity = Gravity.CENTER;
                attributes.width = m.widthPixels * 4 / 10;
                attributes.height = m.heightPixels * 3 / 10;
                exitDialog.onWindowAttributesChanged(attributes);
            }
        } else {
            // A reused dialog is dismissed and given the fresh view, whose listeners were created
            // in this call and capture its layouts.
            exitDialog.dismiss();
            exitDialog.setContentView(root);
        }

        exitDialog.show();
    }

    @Override
    public void onMessageSuccess(Message msg) {
        switch (msg.what) {
            case 42:
            case 46:
                BaseResponse res = (BaseResponse) msg.obj;
                if (res != null) {
                    SQLiteManager helper = new SQLiteManager(this);
                    helper.open();
                    // The reply's message is cast to SportRecord, and its end date is the key that
                    // the local queued row is deleted by, so that record is not sent again on the
                    // next reconnect.
                    helper.deleteSportRecord(((SportRecord) res.getMessage()).getEndDateFormat());
                    helper.close();
                    // Raised after any saved sport record so SceneFragment can react to the new
                    // data.
                    SceneFragment.loadPending = true;
                    // A growth notice needs all three: the record came from a workout that just
                    // ended, the activity is visible, and the server returned a growth value. It
                    // goes out as a broadcast carrying growth and the cycling distance.
                    if (sportSaved && resumed && res.getGrowth() != null) {
                        //保存成功给予提示
                        sportSaved = false;
                        Intent showGrowth = new Intent("com.quasanor.VRSportTV.action.ShowGrowth");
                        Bundle b = new Bundle();
                        b.putString("growth", res.getGrowth());
                        b.putString("distance", String.valueOf(((SportRecord) res.getMessage()).getCyclingDistance()));
                        showGrowth.putExtras(b);
                        sendBroadcast(showGrowth);
                    }
                }
                break;
            case 47:
                res = (BaseResponse) msg.obj;
                // Device rows are deleted only on a success reply, keyed by the request parameter
                // the response echoes, so failed ones remain for the next upload pass.
                if (res.isSuccess()) {
                    SQLiteManager helper = new SQLiteManager(this);
                    helper.open();
                    helper.deleteBTRecord(res.getParam());
                    helper.close();
                }
                break;
        }
    }

    @Override
    public int getContainerId() {
        return R.id.content_frame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitleBarColorId(R.color.theme_color);

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The mode-select screen is the first fragment shown in the container returned by
        // getContainerId.
        startFragment(ModeSelectFragment.class);
        app = (BaseApplication) getApplication();
        serviceManager = BindServiceHelper.getInstance();

        //启动正在运行的绑定服务
        for (ServiceBinding binding : serviceManager.getRunningBandServices()) {
            bindService(new Intent(this, binding.getServiceClass()), binding.getConnection(), Service.BIND_AUTO_CREATE);
        }

        connectivityReceiver = new MainActivity.ConnectivityReceiver();
        IntentFilter nf = new IntentFilter();
        nf.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each receiver registered here has a matching unregisterReceiver in onDestroy; adding one
        // without the other leaks it.
        registerReceiver(connectivityReceiver, nf);

        bluetoothReceiver = new MainActivity.BluetoothStateReceiver();
        IntentFilter bf = new IntentFilter();
        bf.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(bluetoothReceiver, bf);

        stopSportReceiver = new StopSportReceiver();
        IntentFilter sf = new IntentFilter();
        sf.addAction("com.quasanor.VRSportTV.action.StopSport");
        registerReceiver(stopSportReceiver, sf);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("MainActivity", "The onDestroy() is doing");
        // These three must stay in step with the registrations in onCreate, because unregistering
        // a receiver that was never registered throws.
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(stopSportReceiver);
        //如果Service还存在，解绑它们
        for (ServiceConnection conn : serviceManager.collectBandConnections()) {
            unbindService(conn);
        }
    }

    /**
     * Makes the very first back press on the login screen always count as a first press; it is
     * never set back to true.
     */
    private boolean firstBackPress = true;

    /**
     * Time of the last back press that showed the "press again" toast, used for the one-second
     * double-press window.
     */
    private long exitClickTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (!super.onKeyDown(keyCode, event)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back only exits from the login screen; on any other fragment it returns to
                    // the previous fragment through goBack.
                    if (getCurrentFragment() instanceof LoginFragment) {
                        SceneFragment.loadPending = true;
                        // Pending downloads take priority: the confirmation dialog is shown
                        // instead of the double-press check.
                        if (SceneDownloader.hasTasks()) {
                            //下载中
                            showExitDialog();
                            return true;
                        }
                        //再次判断是否退出
                        if (firstBackPress || System.currentTimeMillis() - exitClickTime >= 1000) {
                            //第一次点击
                            exitClickTime = System.currentTimeMillis();
                            firstBackPress = false;
                            showToast("再按一次退出");
                            return true;
                        }
                        // Same shutdown as the dialog's exit button: unbind, stop, clear the
                        // messenger, then finish 500 ms later if the service was running.
                        if (SensorConnectService.running) {
                            unbindService(serviceManager.getSensorConnection());
                            Intent sensor = new Intent(this, SensorConnectService.class);
                            stopService(sensor);
                            serviceManager.setSensorMessenger(null);

                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 500);
                        } else {
                            finish();
                        }
                    } else {
                        goBack();
                    }
                    return true;
            }
            // The fragments move the focus on the D-pad themselves; any other key, such as volume, goes on to the system.
            return keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        Log.i("MainActivity", "The onPause() is doing");
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        Log.i("MainActivity", "The onResume() is doing");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("MainActivity", "The onStart() is doing");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("MainActivity", "The onStop() is doing");
    }

    //网络改变广播接收器
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {//网络变化
                // A new upload thread starts on every report of an available network, and nothing
                // is done when the network drops; queued rows simply wait.
                ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    Log.d("MainActivity", "连接上网络：" + activeNetInfo.getTypeName());
                    //网络恢复，上传本地数据
                    new RecordLoaderThread().start();
                } else {
                    Log.w("MainActivity", "网络断开！");
                }
            }
        }
    }

    /**
     * Sends every queued row without deleting anything itself. Rows are removed only by
     * onMessageSuccess, so an upload that fails stays in the database and is retried on the next
     * connectivity change.
     */
    private class RecordLoaderThread extends Thread {

        @Override
        public void run() {
            // Both tables are read in one open/close of the database, and the database is closed
            // before any request is posted.
            SQLiteManager helper = new SQLiteManager(MainActivity.this);
            helper.open();
            List<SportRecordItem> sportRecords = helper.getSportRecords();
            List<DeviceInfo> btRecords = helper.getBTRecords();
            helper.close();
            if (sportRecords != null) {
                for (SportRecordItem record : sportRecords) {
                    // A vr record with no vrId goes as code 42 with 13 parameters that leave out
                    // vrId. Every other record goes as code 46 with 14 parameters, where vrId
                    // follows the type; the parameter order must match what each request expects.
                    if (record.getType().equals("vr") && TextUtils.isEmpty(record.getVrId())) {
                        List<Object> param = new ArrayList<>(13);
                        param.add(record.getTime());
                        param.add(record.getAveSpeed());
                        param.add(record.getConsume());
                        param.add(record.getMileage());
                        param.add(record.getMaxSpeed());
                        param.add(record.getUserId());
                        param.add(record.getType());
                        param.add(record.getEncodedDate());
                        param.add(record.getDeviceName());
                        param.add(record.getDeviceAddress());
                        param.add(record.getLongitude());
                        param.add(record.getLatitude());
                        param.add(record.getSportType());
                        postRequest(42, param);
                    } else {
                        List<Object> param = new ArrayList<>(14);
                        param.add(record.getTime());
                        param.add(record.getAveSpeed());
                        param.add(record.getConsume());
                        param.add(record.getMileage());
                        param.add(record.getMaxSpeed());
                        param.add(record.getUserId());
                        param.add(record.getType());
                        param.add(record.getVrId());
                        param.add(record.getEncodedDate());
                        param.add(record.getDeviceName());
                        param.add(record.getDeviceAddress());
                        param.add(record.getLongitude());
                        param.add(record.getLatitude());
                        param.add(record.getSportType());
                        postRequest(46, param);
                    }
                }
            }

            if (btRecords != null) {
                for (DeviceInfo info : btRecords) {
                    // Device records are sent as code 47 with the name, the address, the user, a
                    // fixed "3" and the timestamp, in that order.
                    List<Object> param = new ArrayList<>(5);
                    param.add(info.getName());
                    param.add(info.getAddress());
                    param.add(info.getUserId());
                    param.add("3");
                    param.add(info.getTimeStamp());
                    postRequest(47, param);
                }
            }
        }
    }

    /**
     * 停止运动广播接收器
     */
    private class StopSportReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every value arrives as a string extra. time must parse as a decimal integer because
            // it is converted with Integer.valueOf further down.
            Bundle extras = intent.getExtras();
            final String type = extras.getString("type");
            final String vrId = extras.getString("vrId");
            final String time = extras.getString("time");
            final String mileage = extras.getString("mileage");
            final String aveSpeed = extras.getString("aveSpeed");
            final String consume = extras.getString("consume");
            final String maxSpeed = extras.getString("maxSpeed");
            // The end time is formatted once. The local record keeps the plain text, while the
            // request gets the URL-encoded form, e.g. a time part 12:30:05 becomes 12%3A30%3A05
            // and the space becomes +.
            final String endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));
            final String userId = app.getCurrentUserId();
            // Stays empty only if UTF-8 encoding fails, which it never does on Java since every
            // platform must support UTF-8.
            String end = "";
            try {
                end = URLEncoder.encode(endTime, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            final String sportType;
            // A missing sportType extra defaults to "sensor". A band workout is sent as "6", and
            // any other source is mapped from the application's current sport type.
            String src = extras.getString("sportType", "sensor");
            if (src.equals("band")) {
                sportType = "6";
            } else {//运动车类型，1-动感自行车；2-划船器；3-室内单车；4-椭圆机；5-其他
                switch (BaseApplication.getCurrentSportType()) {
                    case DYNAMIC_BIKE://1-动感自行车
                        sportType = "1";
                        break;
                    case ROWING_MACHINE://2-划船器
                        sportType = "2";
                        break;
                    case EXERCISE_BIKE://3-室内单车
                        sportType = "3";
                        break;
                    case ELLIPSE_BIKE://4-椭圆机
                        sportType = "4";
                        break;
                    default://5-其他
                        sportType = "5";
                        break;
                }
            }
            Log.i("MainActivity", "Now will be stop sport");
            // With no type extra, nothing is saved or sent; the values above are simply discarded.
            if (type != null) {
                SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                final SportRecordItem record = new SportRecordItem();
                record.setTime(Integer.valueOf(time));
                record.setAveSpeed(aveSpeed);
                record.setConsume(consume);
                record.setMileage(mileage);
                record.setMaxSpeed(maxSpeed);
                record.setUserId(userId);
                record.setDate(endTime);
                record.setVrId(vrId);
                // The device name and address come from the app's private preferences and fall
                // back to the literal "error" when they were never stored.
                record.setDeviceName(preferences.getString("BTDeviceName", "error"));
                record.setDeviceAddress(preferences.getString("BTDeviceAddress", "error"));
                record.setLongitude("");
                record.setSportType("");
                record.setSportType(sportType);

                // The parameters follow the same order as the code 46 list in RecordLoaderThread,
                // with vrId in eighth place and the encoded end time after it.
                final List<Object> param = new ArrayList<>(14);
                param.add(Integer.valueOf(time));
                param.add(aveSpeed);
                param.add(consume);
                param.add(mileage);
                param.add(maxSpeed);
                param.add(userId);
                // A type of "real" is stored as "2d"; every other value becomes "vr".
                if (type.equals("real")) { // 2d运动记录
                    record.setType("2d");
                    param.add("2d");
                } else { // vr运动记录
                    record.setType("vr");
                    param.add("vr");
                }
                param.add(vrId);
                param.add(end);
                param.add(preferences.getString("BTDeviceName", "error"));
                param.add(preferences.getString("BTDeviceAddress", "error"));
                param.add("3");
                param.add(",");
                param.add(sportType);
                // Database and network work runs off the calling thread.
                new Thread() {
                    @Override
                    public void run() {
                        //先保存到本地，有网络时再发送到服务器
                        SQLiteManager helper = new SQLiteManager(MainActivity.this);
                        helper.open();
                        // The row is inserted before any upload, so a workout is kept even when
                        // the post fails or no network is up. Without a network, it waits for
                        // RecordLoaderThread after the next reconnect.
                        helper.insertSportRecord(record);
                        helper.close();
                        if (NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                            sportSaved = true;
                            postRequest(46, param);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * 蓝牙状态广播接收器
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // A missing extra defaults to Integer.MIN_VALUE, which matches no case, so that
                // broadcast is ignored.
                int blueState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                // Bluetooth state changes are only logged; nothing else in the activity reacts to
                // them.
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i("MainActivity", "STATE_TURNING_ON 蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("MainActivity", "STATE_ON 蓝牙开启");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i("MainActivity", "STATE_TURNING_OFF 蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.i("MainActivity", "STATE_OFF 蓝牙关闭");
                        break;
                }
            }
        }
    }
}
