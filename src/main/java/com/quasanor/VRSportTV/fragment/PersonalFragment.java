/*
 * Runs the personal-centre screen of a TV app, which is driven by a remote's D-pad. The screen
 * shows the user's nickname and head image, a Bluetooth-status icon, a download icon and a row of
 * tiles for device choice, sport records, offline scenes, logout and about. initViews binds the
 * views, sets the first icon state and registers two broadcast receivers, and onDestroy
 * unregisters them. loadData restores focus and fills the profile either from preferences or from
 * request 10, whose reply onMessageSuccess saves and shows. The focusedItem field is the shared
 * record of where focus is: onKeyDown moves it with scale animations, loadData reads it back, and
 * the receivers use it to pick the focused or unfocused icon.
 */
package com.quasanor.VRSportTV.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.httpbean.UserInfo;
import com.quasanor.VRSportTV.util.BindServiceHelper;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own click, focus-change and global-layout listener. onClick and
 * onFocusChange therefore switch on the view id to tell their sources apart, while onGlobalLayout
 * serves realText alone.
 */
public class PersonalFragment extends BaseFragment implements View.OnClickListener,
        View.OnFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener {

    /*权限请求码*/
    private final int permissionRequestCode = 200;
    private final String logTag = "PersonalFragment";
    /**
     * Both receivers are kept in fields so that onDestroy can unregister the exact instances that
     * initViews registered.
     */
    private BandConnectReceiver bandReceiver;
    private SensorConnectReceiver sensorReceiver;
    /**
     * Logical focus position, kept by hand. onKeyDown chooses each move from this value rather
     * than from the view that actually holds focus. Any code that calls requestFocus on a tracked
     * view must also set this field to match, or later key presses and icon updates act on the
     * wrong element. initViews starts it at TV_MY.
     */
    private CheckView focusedItem;
    /*各个界面*/
    private TextView nicknameText,
                            myText,
                            realText;
    private ImageView headImage,
                            myBgImage,
                            realBgImage,
                            fictitiousBgImage,
                            watchBgImage,
                            rankingBgImage,
                            btConnectImage,
                            downloadImage;
    /**
     * Its bottom margin is computed in onGlobalLayout from realText's measured height.
     */
    private LinearLayout navigationLayout;
    /**
     * Row tiles: logoutLayout is the tile that CheckView.LY_SETTING refers to. Inside
     * showLogoutDialog and showAboutDialog, locals with the same names as logoutLayout and
     * aboutLayout shadow these fields.
     */
    private RelativeLayout bluetoothLayout,
                                sportRecordLayout,
                                offlineSceneLayout,
                                logoutLayout,
                                aboutLayout;

    /*Dialog*/
    private Dialog dialog;
    /**
     * Holds both the login keys cleared on logout and the profile keys written by onMessageSuccess
     * and read by loadData.
     */
    private SharedPreferences preferences;
    private BaseApplication app;
    /**
     * Shared BindServiceHelper instance, asked whether the sensor service or any band service is
     * running; its answers decide the connected or not-connected Bluetooth icon.
     */
    private BindServiceHelper deviceManager;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * setup happens in initViews instead.
     */
    public PersonalFragment() {

    }

    /**
     * Builds the logout confirmation from dialog_notify on every call. Confirm clears the stored
     * login keys and the app's user id, then opens LoginFragment; cancel only closes the dialog.
     */
    private void showLogoutDialog() {
        // With a non-null root, inflate attaches the layout to this new LinearLayout and returns
        // the LinearLayout. The dialog's content is therefore the wrapper, and findViewById still
        // reaches the inner views.
        View logoutLayout = getLayoutInflater(null).inflate(R.layout.dialog_notify,
               new LinearLayout(activity));
        TextView logoutText = (TextView) logoutLayout.findViewById(R.id.tv_text);
        logoutText.setText("确认注销？");

        final RelativeLayout confirmLayout = (RelativeLayout) logoutLayout.findViewById(R.id.ly_confirm);
        final RelativeLayout cancelLayout = (RelativeLayout) logoutLayout.findViewById(R.id.ly_cancel);

        // Explicit left/right links let the remote move focus between the two buttons.
        confirmLayout.setNextFocusRightId(R.id.ly_cancel);
        cancelLayout.setNextFocusLeftId(R.id.ly_confirm);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss first, so the dialog never stays over LoginFragment after
                // confirm.
                if(dialog != null) {
                    dialog.dismiss();
                }
                if(v.getId() == R.id.ly_confirm) {
                    // Only userId, phone and pwd are set to empty strings here; other stored keys
                    // such as nickname and headUrl remain in the preferences.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("userId", "");
                    editor.putString("phone", "");
                    editor.putString("pwd", "");
                    editor.apply();
                    app.setUserId("");
                    activity.startFragment(LoginFragment.class);
                }
            }
        };
        confirmLayout.setOnClickListener(onClickListener);
        cancelLayout.setOnClickListener(onClickListener);

        // With no pointer on a TV remote, the focused button is marked by the theme's transparent
        // color, and the background is cleared when focus leaves.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    switch (view.getId()) {
                        case R.id.ly_confirm:
                            confirmLayout.setBackgroundColor(getColor(R.color.theme_transparent_color));
                            break;
                        case R.id.ly_cancel:
                            cancelLayout.setBackgroundColor(getColor(R.color.theme_transparent_color));
                            break;
                        default:
                            break;
                    }
                }
                else {
                    switch (view.getId()) {
                        case R.id.ly_confirm:
                            confirmLayout.setBackground(null);
                            break;
                        case R.id.ly_cancel:
                            cancelLayout.setBackground(null);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        confirmLayout.setOnFocusChangeListener(onFocusChangeListener);
        cancelLayout.setOnFocusChangeListener(onFocusChangeListener);

        // Window size is a fraction of the screen in integer math; on 1920x1080 the dialog is
        // 1920*4/10 = 768 by 1080*3/10 = 324 pixels.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The Dialog is built once and kept in the field, which both dialog methods share. Later
        // calls only swap the content view, so flags, gravity and size stay as set when the Dialog
        // was first built.
        if(dialog == null) {
            dialog = new Dialog(activity, R.style.DialogStyle);
            dialog.setContentView(logoutLayout);
            if(dialog.getWindow() != null) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = dm.widthPixels * 4 / 10;
                layoutParams.height = dm.heightPixels * 3 / 10;
                dialog.onWindowAttributesChanged(layoutParams);
            }
            else {
                Log.w(logTag, "Dialog getWindow() return null!");
            }
        }
        else {
            // Dismissed before the content swap, then shown again by the show call below.
            dialog.dismiss();
            dialog.setContentView(logoutLayout);
        }
        dialog.show();
    }

    /**
     * Shows this app's label joined directly to its versionName with no separator, in the shared
     * Dialog.
     */
    private void showAboutDialog() {
        View aboutLayout = getLayoutInflater(null).inflate(R.layout.dialog_about,
                         new LinearLayout(activity));
        TextView versionText = (TextView) aboutLayout.findViewById(R.id.tv_version);
        PackageManager manager = activity.getPackageManager();
        // Looks up this package's own info. If the lookup throws, the stack trace is printed and
        // the version text keeps whatever the layout gave it.
        try {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            String version = info.applicationInfo.loadLabel(manager).toString();
            version += info.versionName;
            versionText.setText(version);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // On 1920x1080 the window is 1920*22/100 = 422 by 1080*46/100 = 496 pixels, truncated.
        // These sizes apply only if this call is the one that creates the Dialog.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if(dialog == null) {
            dialog = new Dialog(activity, R.style.DialogStyle);
            dialog.setContentView(aboutLayout);
            if(dialog.getWindow() != null) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = dm.widthPixels * 22 / 100;
                layoutParams.height = dm.heightPixels * 46 / 100;
                dialog.onWindowAttributesChanged(layoutParams);
            }
            else {
                Log.w(logTag, "Dialog getWindow() return null!");
            }
        }
        else {
            dialog.dismiss();
            dialog.setContentView(aboutLayout);
        }
        dialog.show();
    }

    @Override
    protected int getBackgroundRes() {
        return R.color.sport_bg;
    }

    @Override
    protected void initViews() {
        setTitleBarHidden(true);
        // Focus starts on the "my" text, so the first loadData requests focus there and the
        // Bluetooth icon starts in its unfocused form.
        focusedItem = CheckView.TV_MY;

        nicknameText = findView(R.id.tv_nickname);
        myText = findView(R.id.tv_my);
        realText = findView(R.id.tv_real);

        headImage = findView(R.id.img_head);
        myBgImage = findView(R.id.img_my_bg);
        realBgImage = findView(R.id.img_real_bg);
        fictitiousBgImage = findView(R.id.img_fictitious_bg);
        watchBgImage = findView(R.id.img_watch_bg);
        rankingBgImage = findView(R.id.img_ranking_bg);
        btConnectImage = findView(R.id.img_bt_connect);
        downloadImage = findView(R.id.img_download);

        navigationLayout = findView(R.id.ly_navigation);
        bluetoothLayout = findView(R.id.ly_bluetooth);
        sportRecordLayout = findView(R.id.ly_sport_record);
        offlineSceneLayout = findView(R.id.ly_offline_scene);
        logoutLayout = findView(R.id.ly_logout);
        aboutLayout = findView(R.id.ly_about);

        ImageView personalImage = findView(R.id.img_personal);

        // The background images are sized from realText's measured size, which exists only after
        // layout, so onGlobalLayout finishes that part of the setup.
        realText.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Only these three views get the focus handler; the row tiles show focus through the scale
        // animations in onKeyDown instead.
        myText.setOnFocusChangeListener(this);
        btConnectImage.setOnFocusChangeListener(this);
        downloadImage.setOnFocusChangeListener(this);

        btConnectImage.setOnClickListener(this);
        downloadImage.setOnClickListener(this);
        bluetoothLayout.setOnClickListener(this);
        sportRecordLayout.setOnClickListener(this);
        offlineSceneLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);

        preferences = getPrefs();
        app = (BaseApplication) getApp();
        deviceManager = BindServiceHelper.getInstance();

        // The head image is 3.5% and the personal icon 2.8% of screen width, both square. At 1920
        // pixels that gives 1920*35/1000 = 67 and 1920*28/1000 = 53.
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int imageSize = widthPixels * 35 / 1000;

        ViewGroup.LayoutParams params = headImage.getLayoutParams();
        params.width = imageSize;
        params.height = imageSize;
        headImage.setLayoutParams(params);

        imageSize = widthPixels * 28 / 1000;
        params = personalImage.getLayoutParams();
        params.width = imageSize;
        params.height = imageSize;
        personalImage.setLayoutParams(params);

        // A running sensor service means connected in any mode, and a running band service counts
        // only in pedometer mode. The unfocused drawables are used because focus starts on TV_MY.
        if(deviceManager.isSensorServiceRunning()) {
            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
        }
        else {
            if(BaseApplication.isPedometerSport()) {
                if(deviceManager.isAnyBandServiceRunning()) {
                    btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                }
                else {
                    btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                }
            }
            else {
                btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
            }
        }

        // Each receiver listens for one app-defined action. onDestroy unregisters both, so this
        // registration and that call must stay paired.
        bandReceiver = new BandConnectReceiver();
        activity.registerReceiver(bandReceiver, new IntentFilter("com.quasanor.VRSportTV.action.BandConnect"));

        sensorReceiver = new SensorConnectReceiver();
        activity.registerReceiver(sensorReceiver, new IntentFilter("com.quasanor.VRSportTV.action.SensorConnect"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_personal;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_bt_connect:
            case R.id.ly_bluetooth:
                // Location permission gates the device chooser, and a grant from the system prompt
                // opens the same screen through onRequestPermissionsResult. When a rationale is
                // due, a log line is written before the request.
                if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    activity.startFragment(DeviceChooseFragment.class);
                }
                else {
                    // Permission is not granted
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        Log.i(logTag, "This need some explain");
                    }
                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            permissionRequestCode);
                }
                break;
            case R.id.img_download:
            case R.id.ly_offline_scene:
                activity.startFragment(OfflineSceneFragment.class);
                break;
            case R.id.ly_sport_record:
                activity.startFragment(SportRecordFragment.class);
                break;
            // The LY_SETTING tile is the one that asks for logout.
            case R.id.ly_logout:
                showLogoutDialog();
                break;
            case R.id.ly_about:
                showAboutDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the Bluetooth icon on band connect broadcasts, but only in pedometer mode; otherwise
     * the broadcast is ignored. The icon takes its focused form when focusedItem is IMG_BT_CONNECT
     * and its unfocused form otherwise.
     */
    private class BandConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(BaseApplication.isPedometerSport()) {
                boolean isConnect = intent.getExtras().getBoolean("isConnect");
                if(isConnect) {
                    if(focusedItem == CheckView.IMG_BT_CONNECT)
                        btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                    else
                        btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                }
                else {
                    // A band disconnect still shows connected while the sensor service runs, which
                    // matches the rule in onFocusChange.
                    if(deviceManager.isSensorServiceRunning()) {
                        if(focusedItem == CheckView.IMG_BT_CONNECT)
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                        else
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                    }
                    else {
                        if(focusedItem == CheckView.IMG_BT_CONNECT)
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_check);
                        else
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                    }
                }
            }
        }
    }

    /**
     * Unlike the band receiver, this receiver acts in every mode, since a sensor connection counts
     * whether or not pedometer mode is on.
     */
    private class SensorConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnect = intent.getExtras().getBoolean("isConnect");
            if(isConnect) {
                if(focusedItem == CheckView.IMG_BT_CONNECT)
                    btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                else
                    btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
            }
            else {
                // On sensor disconnect the icon stays connected only when pedometer mode is on and
                // some band service is still running.
                if(BaseApplication.isPedometerSport() && deviceManager.isAnyBandServiceRunning()) {
                        if(focusedItem == CheckView.IMG_BT_CONNECT)
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                        else
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                }
                else {
                    if(focusedItem == CheckView.IMG_BT_CONNECT)
                        btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_check);
                    else
                        btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                }
            }
        }
    }

    /**
     * Unregisters the two receivers registered in initViews, so broadcasts no longer touch this
     * fragment's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(bandReceiver);
        activity.unregisterReceiver(sensorReceiver);
    }

    /**
     * Handles remote keys for this screen. It returns true for the four D-pad keys and Back even
     * when the current focus has no move for that key, so those keys are always consumed; any
     * other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // New animations are built on each key press. Both scale about the view's centre over 1000
        // ms, and setFillAfter keeps the end scale, so a tile stays at 1.2x until the shrink
        // animation runs on it.
        ScaleAnimation scaleBigAnimation = new ScaleAnimation(1.0f, 1.2f,
                1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleBigAnimation.setDuration(1000);
        scaleBigAnimation.setFillAfter(true);
        ScaleAnimation scaleSmallAnimation = new ScaleAnimation(1.2f, 1.0f,
                1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleSmallAnimation.setDuration(1000);
        scaleSmallAnimation.setFillAfter(true);

        boolean isOnKeyDown = true;
        switch (keyCode) {
            // From any row tile, DOWN shrinks the tile and returns focus to TV_MY. From either top
            // icon, it drops to the Bluetooth tile and enlarges it.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switch (focusedItem) {
                    case LY_BLUETOOTH:
                        bluetoothLayout.clearAnimation();
                        bluetoothLayout.startAnimation(scaleSmallAnimation);

                        myText.requestFocus();
                        focusedItem = CheckView.TV_MY;
                        break;
                    case LY_SETTING:
                        logoutLayout.clearAnimation();
                        logoutLayout.startAnimation(scaleSmallAnimation);

                        myText.requestFocus();
                        focusedItem = CheckView.TV_MY;
                        break;
                    case LY_ABOUT:
                        aboutLayout.clearAnimation();
                        aboutLayout.startAnimation(scaleSmallAnimation);

                        myText.requestFocus();
                        focusedItem = CheckView.TV_MY;
                        break;
                    case IMG_BT_CONNECT:
                    case IMG_DOWNLOAD:
                        bluetoothLayout.clearAnimation();
                        bluetoothLayout.startAnimation(scaleBigAnimation);

                        bluetoothLayout.requestFocus();
                        focusedItem = CheckView.LY_BLUETOOTH;
                        break;
                    case LY_SPORT_RECORD:
                        sportRecordLayout.clearAnimation();
                        sportRecordLayout.startAnimation(scaleSmallAnimation);

                        myText.requestFocus();
                        focusedItem = CheckView.TV_MY;
                        break;
                    case LY_OFFLINE_SCENE:
                        sportRecordLayout.clearAnimation();
                        offlineSceneLayout.startAnimation(scaleSmallAnimation);
                        myText.requestFocus();
                        focusedItem = CheckView.TV_MY;
                        break;
                    default:
                        break;
                }
                break;
            // RIGHT walks the row in the order Bluetooth, sport record, offline scene, setting,
            // about, then wraps from about back to Bluetooth, shrinking the old tile and growing
            // the new one. Among the top icons, Bluetooth moves to download, and download has no
            // right move.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switch (focusedItem) {
                    case TV_MY:
                        // Set before startFragment, so the page choice is already in place when
                        // SceneFragment is shown.
                        SceneFragment.currentPage = SceneFragment.CurrentPage.REAL;
                        activity.startFragment(SceneFragment.class);
                        break;
                    case LY_BLUETOOTH:
                        bluetoothLayout.clearAnimation();
                        bluetoothLayout.startAnimation(scaleSmallAnimation);

                        sportRecordLayout.startAnimation(scaleBigAnimation);
                        sportRecordLayout.requestFocus();
                        focusedItem = CheckView.LY_SPORT_RECORD;
                        break;
                    case LY_SPORT_RECORD:
                        sportRecordLayout.clearAnimation();
                        sportRecordLayout.startAnimation(scaleSmallAnimation);

                        offlineSceneLayout.startAnimation(scaleBigAnimation);
                        offlineSceneLayout.requestFocus();
                        focusedItem = CheckView.LY_OFFLINE_SCENE;
                        break;
                    case LY_OFFLINE_SCENE:
                        offlineSceneLayout.clearAnimation();
                        offlineSceneLayout.startAnimation(scaleSmallAnimation);

                        logoutLayout.startAnimation(scaleBigAnimation);
                        logoutLayout.requestFocus();
                        focusedItem = CheckView.LY_SETTING;
                        break;
                    case LY_SETTING:
                        logoutLayout.clearAnimation();
                        logoutLayout.startAnimation(scaleSmallAnimation);

                        aboutLayout.startAnimation(scaleBigAnimation);
                        aboutLayout.requestFocus();
                        focusedItem = CheckView.LY_ABOUT;
                        break;
                    case LY_ABOUT:
                        aboutLayout.clearAnimation();
                        aboutLayout.startAnimation(scaleSmallAnimation);
                        bluetoothLayout.startAnimation(scaleBigAnimation);
                        bluetoothLayout.requestFocus();
                        focusedItem = CheckView.LY_BLUETOOTH;
                        break;
                    case IMG_BT_CONNECT:
                        downloadImage.requestFocus();
                        focusedItem = CheckView.IMG_DOWNLOAD;
                        break;
                    default:
                        break;
                }
                break;
            // From TV_MY, UP enters the row at the Bluetooth tile. From any row tile it leaves for
            // the Bluetooth icon, never for the download icon.
            case KeyEvent.KEYCODE_DPAD_UP:
                switch (focusedItem) {
                    case TV_MY:
                        bluetoothLayout.startAnimation(scaleBigAnimation);
                        bluetoothLayout.requestFocus();
                        focusedItem = CheckView.LY_BLUETOOTH;
                        break;
                    case LY_BLUETOOTH:
                        bluetoothLayout.clearAnimation();
                        bluetoothLayout.startAnimation(scaleSmallAnimation);

                        btConnectImage.requestFocus();
                        focusedItem = CheckView.IMG_BT_CONNECT;
                        break;
                    case LY_SPORT_RECORD:
                        sportRecordLayout.clearAnimation();
                        sportRecordLayout.startAnimation(scaleSmallAnimation);

                        btConnectImage.requestFocus();
                        focusedItem = CheckView.IMG_BT_CONNECT;
                        break;
                    case LY_OFFLINE_SCENE:
                        offlineSceneLayout.clearAnimation();
                        offlineSceneLayout.startAnimation(scaleSmallAnimation);

                        btConnectImage.requestFocus();
                        focusedItem = CheckView.IMG_BT_CONNECT;
                        break;
                    case LY_SETTING:
                        logoutLayout.clearAnimation();
                        logoutLayout.startAnimation(scaleSmallAnimation);

                        btConnectImage.requestFocus();
                        focusedItem = CheckView.IMG_BT_CONNECT;
                        break;
                    case LY_ABOUT:
                        aboutLayout.clearAnimation();
                        aboutLayout.startAnimation(scaleSmallAnimation);

                        btConnectImage.requestFocus();
                        focusedItem = CheckView.IMG_BT_CONNECT;
                        break;
                    default:
                        break;
                }
                break;
            // LEFT reverses the RIGHT order, wrapping from Bluetooth to about. From TV_MY it opens
            // RankingFragment, and from download it returns to the Bluetooth icon.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switch (focusedItem) {
                    case TV_MY:
                        activity.startFragment(RankingFragment.class);
                        break;
                    case LY_BLUETOOTH:
                        bluetoothLayout.clearAnimation();
                        bluetoothLayout.startAnimation(scaleSmallAnimation);

                        aboutLayout.startAnimation(scaleBigAnimation);
                        aboutLayout.requestFocus();
                        focusedItem = CheckView.LY_ABOUT;
                        break;
                    case LY_SPORT_RECORD:
                        sportRecordLayout.clearAnimation();
                        sportRecordLayout.startAnimation(scaleSmallAnimation);

                        bluetoothLayout.startAnimation(scaleBigAnimation);
                        bluetoothLayout.requestFocus();
                        focusedItem = CheckView.LY_BLUETOOTH;
                        break;
                    case LY_OFFLINE_SCENE:
                        offlineSceneLayout.clearAnimation();
                        offlineSceneLayout.startAnimation(scaleSmallAnimation);

                        sportRecordLayout.startAnimation(scaleBigAnimation);
                        sportRecordLayout.requestFocus();
                        focusedItem = CheckView.LY_SPORT_RECORD;
                        break;
                    case LY_SETTING:
                        logoutLayout.clearAnimation();
                        logoutLayout.startAnimation(scaleSmallAnimation);

                        offlineSceneLayout.startAnimation(scaleBigAnimation);
                        offlineSceneLayout.requestFocus();
                        focusedItem = CheckView.LY_OFFLINE_SCENE;
                        break;
                    case LY_ABOUT:
                        aboutLayout.clearAnimation();
                        aboutLayout.startAnimation(scaleSmallAnimation);

                        logoutLayout.startAnimation(scaleBigAnimation);
                        logoutLayout.requestFocus();
                        focusedItem = CheckView.LY_SETTING;
                        break;
                    case IMG_DOWNLOAD:
                        btConnectImage.requestFocus();
                        focusedItem = CheckView.IMG_BT_CONNECT;
                        break;
                    default:
                        break;
                }
                break;
            // Back opens LoginFragment rather than leaving the screen.
            case KeyEvent.KEYCODE_BACK:
                activity.startFragment(LoginFragment.class);
                break;
            default:
                isOnKeyDown = false;
                break;
        }

        return isOnKeyDown;
    }

    /**
     * Requests focus on the view that matches focusedItem, so focus returns to where onKeyDown
     * left it. Then it fills the profile, showing it from preferences only when nickname and
     * headUrl are both non-empty. Otherwise it sends request 10 when the network is up; when
     * offline, the text and image stay as the layout set them.
     */
    @Override
    public void loadData() {
        switch (focusedItem) {
            case IMG_BT_CONNECT:
                btConnectImage.requestFocus();
                break;
            case IMG_DOWNLOAD:
                downloadImage.requestFocus();
                break;
            case TV_MY:
                myText.requestFocus();
                break;
            case LY_BLUETOOTH:
                bluetoothLayout.requestFocus();
                break;
            case LY_SPORT_RECORD:
                sportRecordLayout.requestFocus();
                break;
            case LY_OFFLINE_SCENE:
                offlineSceneLayout.requestFocus();
                break;
            case LY_SETTING:
                logoutLayout.requestFocus();
                break;
            case LY_ABOUT:
                aboutLayout.requestFocus();
                break;
            default:
                break;
        }

        String nickname = preferences.getString("nickname", "");
        String headUrl = preferences.getString("headUrl", "");
        if(nickname.equals("") || headUrl.equals("")) {
            if(NetworkUtil.isNetworkAvailable(activity)) {
                // Request 10 carries just the user id, and its reply is handled in onMessageSuccess
                // under the same code.
                List<Object> paramList = new ArrayList<>(1);
                paramList.add(app.getCurrentUserId());
                // 10: user info request
                getRequestSimple(10, paramList);
            }
        }
        else {
            nicknameText.setText(nickname);
            loadImage(headUrl, headImage);
        }
    }

    @Override
    public void onMessageSuccess(Message msg) {
        // Replies are dispatched on the request code; only 10 is handled, and a null response is
        // ignored.
        switch (msg.what) {
            case 10:
                BaseResponse responseMessage = (BaseResponse) msg.obj;
                if(responseMessage != null) {
                    UserInfo userInfo = (UserInfo) responseMessage.getMessage();
                    // The stored headUrl is a fixed server prefix plus the logo path, while
                    // headUrlShort keeps the bare path.
                    String headUrl = "http://www.sportapp.example/vrbicycle" + userInfo.getUserLogo();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("nickname", userInfo.getUserNickName());
                    editor.putString("phone", userInfo.getUserPhone());
                    editor.putString("headUrl", headUrl);
                    editor.putString("headUrlShort", userInfo.getUserLogo());
                    editor.putString("sex", userInfo.getUserSex());
                    editor.putString("age", userInfo.getUserAge());
                    editor.putString("signature", userInfo.getUserSignature());
                    editor.putInt("height", userInfo.getUserHeight());
                    editor.putInt("weight", userInfo.getUserWeight());
                    editor.putInt("levelId", userInfo.getLevelId());
                    editor.putInt("currentGrowth", userInfo.getUserGrowthValue());
                    // Stored as the sum of current growth and nextLevelExp, for example 300 + 200
                    // = 500.
                    editor.putInt("countGrowth", userInfo.getUserGrowthValue()
                                    + userInfo.getNextLevelExp());
                    // Once these keys are saved with a non-empty nickname and headUrl, the next
                    // loadData shows them from preferences and sends no request.
                    editor.apply();

                    loadImage(headUrl, headImage);
                    nicknameText.setText(userInfo.getUserNickName());
                }
                break;
            default:
                break;
        }
    }

    /**
     * The Bluetooth icon counts as connected when the sensor service runs or, in pedometer mode
     * only, when any band service runs. This is the same rule initViews and the receivers apply,
     * and focus then picks the check or no_check drawable.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.img_bt_connect:
                if(hasFocus) {
                    if(BaseApplication.isPedometerSport()) {
                        if(deviceManager.isAnyBandServiceRunning() ||
                                deviceManager.isSensorServiceRunning())
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                        else
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_check);
                    }
                    else {
                        if(deviceManager.isSensorServiceRunning()) {
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                        }
                        else {
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_check);
                        }
                    }
                }
                else {
                    if(BaseApplication.isPedometerSport()) {
                        if(deviceManager.isAnyBandServiceRunning() ||
                                deviceManager.isSensorServiceRunning())
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                        else
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                    }
                    else {
                        if(deviceManager.isSensorServiceRunning()) {
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                        }
                        else {
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                        }
                    }
                }
                break;
            case R.id.img_download:
                if(hasFocus)
                    downloadImage.setImageResource(R.drawable.tag_download_check);
                else
                    downloadImage.setImageResource(R.drawable.tag_download_no_check);
                break;
            // INVISIBLE rather than GONE keeps the background's space, so nothing around it
            // shifts.
            case R.id.tv_my:
                if(hasFocus)
                    myBgImage.setVisibility(View.VISIBLE);
                else
                    myBgImage.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Runs after layout, when realText has a measured size. It removes itself first so it runs
     * once, because the layout-param changes below trigger another layout pass.
     */
    @Override
    public void onGlobalLayout() {
        realText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int width = realText.getWidth();
        int height = realText.getHeight();
        // Big backgrounds take realText's width times 100/70 and twice its height, so a 140x60
        // text gives 200x120. The "my" background is half as wide: 140/2*100/70 = 100, with the
        // same 120 height. The halving truncates first, so a width of 141 also gives 100.
        int largeWidth = width * 100 / 70;
        int largeHeight = height * 100 / 50;

        RelativeLayout.LayoutParams bigParams = new RelativeLayout.LayoutParams(largeWidth, largeHeight);
        RelativeLayout.LayoutParams smallParams = new RelativeLayout.LayoutParams(width / 2 * 100 / 70, largeHeight);

        realBgImage.setLayoutParams(bigParams);
        fictitiousBgImage.setLayoutParams(bigParams);
        watchBgImage.setLayoutParams(bigParams);
        myBgImage.setLayoutParams(smallParams);
        rankingBgImage.setLayoutParams(bigParams);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The navigation bar's bottom margin is 9% of screen height minus half realText's height;
        // on a 1080-pixel screen with a 60-pixel text, 97 - 30 = 67 pixels. The cast needs
        // navigationLayout's parent to be a PercentRelativeLayout.
        int offset = dm.heightPixels * 9 / 100 - height / 2;

        PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams)
                                navigationLayout.getLayoutParams();
        layoutParams.bottomMargin = offset;
        navigationLayout.setLayoutParams(layoutParams);
    }

    /**
     * Completes the request made in onClick. Only request code 200 with a non-empty result is
     * handled, and a denial leaves the screen unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty
        if (requestCode == permissionRequestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activity.startFragment(DeviceChooseFragment.class);
            }
        }
    }

    /**
     * Logical focus positions for focusedItem: two top icons, the "my" text and five row tiles,
     * where LY_SETTING stands for logoutLayout.
     */
    private enum CheckView {
        IMG_BT_CONNECT,
        IMG_DOWNLOAD,
        TV_MY,
        LY_BLUETOOTH,
        LY_SPORT_RECORD,
        LY_OFFLINE_SCENE,
        LY_SETTING,
        LY_ABOUT
    }
}
