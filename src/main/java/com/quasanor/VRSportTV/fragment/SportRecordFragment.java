/*
 * Shows the signed-in user's sport records as a paged list driven by a TV remote's D-pad, next to
 * a Bluetooth-connect button and a download button. initViews wires the views, picks the connect
 * icon from the running band and sensor services and registers two broadcast receivers. loadData
 * then restores focus, fetches the profile if it is not cached and requests page 1. onKeyDown
 * moves the focus kept in focusedItem between the buttons and the list, and asks for the next page
 * as the user nears the end; onMessageSuccess and onMessageError handle the replies by request
 * code.
 */
package com.quasanor.VRSportTV.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.util.BindServiceHelper;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.adapter.SportRecordAdapter;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.bean.SportRecordItem;
import com.quasanor.VRSportTV.httpbean.SportRecord;
import com.quasanor.VRSportTV.httpbean.UserInfo;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SportRecordFragment extends BaseFragment implements View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * The three focusable targets the D-pad logic can treat as current, tracked in focusedItem
     * rather than read back from the view tree.
     */
    private enum CheckView {
        IMG_BT_CONNECT, IMG_DOWNLOAD, RECYCLER_VIEW
    }

    /**
     * Starts on the list in initViews; loadData requests focus on whatever it holds, and both
     * receivers read it to choose the highlighted or plain connect icon.
     */
    private CheckView focusedItem;

    private TextView nicknameView;
    private ImageView headView;
    private ImageView btConnectView;
    private ImageView downloadView;
    private ImageView downArrowView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SportRecordAdapter adapter;
    private SharedPreferences prefs;
    private BaseApplication app;

    /**
     * Shared helper asked whether band or sensor services are running, which decides between the
     * connected and disconnected connect icons.
     */
    private BindServiceHelper bandManager;

    /**
     * Keeps page requests from overlapping: set true right before each code-12 request and cleared
     * by a code-12 reply with a list or by a code-12 error.
     */
    private boolean loading;
    /**
     * Set when a page comes back empty, which also hides the down arrow; loadData clears it again.
     */
    private boolean noMoreData;
    /**
     * Count of pages received so far; each request asks for pageIndex + 1, so after page 1 arrives
     * (pageIndex 1) the next request asks for page 2.
     */
    private int pageIndex;

    private BandConnectReceiver bandReceiver;
    private SensorConnectReceiver sensorReceiver;

    /**
     * Links the permission request made in onClick to its answer in onRequestPermissionsResult.
     */
    private final int locationRequestCode = 200;

    /**
     * Passed to the adapter when it is created; onMessageSuccess appends rows here and then
     * notifies the adapter.
     */
    private List<SportRecordItem> records = new ArrayList<>();

    @Override
    protected void initViews() {
        setTitleBarHidden(true);
        focusedItem = CheckView.RECYCLER_VIEW;
        nicknameView = findView(R.id.tv_nickname);
        headView = findView(R.id.img_head);
        btConnectView = findView(R.id.img_bt_connect);
        downloadView = findView(R.id.img_download);
        downArrowView = findView(R.id.img_down_arrow);
        recyclerView = findView(R.id.recyclerView);
        // Only the two buttons get focus listeners, because only their icons switch between
        // checked and no-check states.
        btConnectView.setOnFocusChangeListener(this);
        downloadView.setOnFocusChangeListener(this);
        btConnectView.setOnClickListener(this);
        downloadView.setOnClickListener(this);
        recyclerView.setOnClickListener(this);
        // Kept in a field because onKeyDown reads the fully visible row positions from it to page
        // up and down.
        layoutManager = new LinearLayoutManager(activity);
        adapter = new SportRecordAdapter(activity, records);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        prefs = getPrefs();
        app = (BaseApplication) getApp();

        bandManager = BindServiceHelper.getInstance();

        // Head image is 3.5% of the screen width
        int width = getResources().getDisplayMetrics().widthPixels * 35 / 1000;
        // For a 1920-pixel-wide screen, 1920 * 35 / 1000 gives 67 after integer division, so the
        // head becomes a 67 by 67 square.
        ViewGroup.LayoutParams params = headView.getLayoutParams();
        params.width = width;
        params.height = width;
        headView.setLayoutParams(params);

        // Initial, unfocused connect icon: connected when the sensor service runs, or in pedometer
        // mode when any band service runs; otherwise disconnected.
        if (bandManager.isSensorServiceRunning()) {
            btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
        } else {
            if (BaseApplication.isPedometerSport()) {
                if (bandManager.isAnyBandServiceRunning())
                    btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                else
                    btConnectView.setImageResource(R.drawable.tag_bt_no_connect_no_check);
            } else {
                btConnectView.setImageResource(R.drawable.tag_bt_no_connect_no_check);
            }
        }

        // Both receivers stay registered until onDestroy, so connection changes update the icon
        // while this fragment exists.
        bandReceiver = new BandConnectReceiver();
        activity.registerReceiver(bandReceiver, new IntentFilter("com.quasanor.VRSportTV.action.BandConnect"));

        sensorReceiver = new SensorConnectReceiver();
        activity.registerReceiver(sensorReceiver, new IntentFilter("com.quasanor.VRSportTV.action.SensorConnect"));
    }

    /**
     * Only a failed page request needs handling here: clearing loading lets the next DPAD_DOWN try
     * again.
     */
    @Override
    protected void onMessageError(Message msg) {
        switch (msg.what) {
            case 12:
                loading = false;
                break;
        }
    }

    /**
     * Returns true for all four directional keys, even when nothing moves, so they are consumed
     * here; every other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isEventHandle = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (focusedItem == CheckView.RECYCLER_VIEW) {
                    // Pages up by one screen, where count is the number of fully visible rows:
                    // first 12 and last 16 give count 5 and a scroll to row 7. When row 0 is
                    // already fully visible, focus leaves the list for the connect button.
                    int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    int count = lastVisibleItemPosition - firstVisibleItemPosition + 1;
                    int index = firstVisibleItemPosition;
                    if (index == 0) {
                        focusedItem = CheckView.IMG_BT_CONNECT;
                        btConnectView.requestFocus();
                    } else {
                        // Clamped at 0, so first 3 and last 7 scroll to row 0 instead of -2.
                        index -= count;
                        if (index < 0) {
                            index = 0;
                        }
                        recyclerView.smoothScrollToPosition(index);
                    }

                }
                isEventHandle = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // From either button, down returns focus to the list; inside the list it pages
                // forward by one screen.
                switch (focusedItem) {
                    case IMG_BT_CONNECT:
                    case IMG_DOWNLOAD:
                        focusedItem = CheckView.RECYCLER_VIEW;
                        recyclerView.requestFocus();
                        break;
                    case RECYCLER_VIEW:
                        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                        int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                        int count = lastVisibleItemPosition - firstVisibleItemPosition + 1;
                        // index is the row one screen further down: first 20 and last 24 give
                        // count 5 and index 29.
                        int index = lastVisibleItemPosition + count;
                        // With 40 records and last 24, row 29 is loaded, so the list scrolls
                        // there, and 40 - 29 = 11 sends no prefetch; one row further (last 25,
                        // index 30, 10 remaining) does.
                        if (index < records.size()) {
                            // Prefetch the next page when few records remain below the next screen
                            if ((records.size() - (lastVisibleItemPosition + count)) < 11) {
                                // The prefetch is skipped while a request is in flight; offline it
                                // only shows the no-network toast, and the scroll below still
                                // runs.
                                if (!loading) {
                                    if (NetworkUtil.isNetworkAvailable(activity)) {
                                        loading = true;
                                        List<Object> params = new ArrayList<>(3);
                                        params.add(app.getCurrentUserId());
                                        // Page numbers start at 1, hence pageIndex + 1; the page
                                        // size is sent as the string 20.
                                        params.add(pageIndex + 1);
                                        params.add("20");
                                        getRequestSimple(12, params);
                                    } else {
                                        showToast("无网络连接");
                                    }
                                }
                            }
                            recyclerView.smoothScrollToPosition(lastVisibleItemPosition + count);
                        } else {
                            // The target row is past the loaded data, so another page is requested
                            // unless an empty page has already marked the end of the list.
                            if (!noMoreData && !loading) {
                                if (NetworkUtil.isNetworkAvailable(activity)) {
                                    loading = true;
                                    List<Object> params = new ArrayList<>(3);
                                    params.add(app.getCurrentUserId());
                                    params.add(pageIndex + 1);
                                    params.add("20");
                                    getRequestSimple(12, params);
                                } else {
                                    showToast("无网络连接");
                                }
                            }
                            // Meanwhile the list scrolls to the last loaded row, skipping the
                            // scroll when that row is already the last fully visible one.
                            if (lastVisibleItemPosition != records.size() - 1) {
                                recyclerView.smoothScrollToPosition(records.size() - 1);
                            }
                        }
                        break;
                }
                isEventHandle = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right move only between the two buttons; inside the list they change
                // nothing but are still consumed.
                if (focusedItem == CheckView.IMG_DOWNLOAD) {
                    btConnectView.requestFocus();
                    focusedItem = CheckView.IMG_BT_CONNECT;
                }
                isEventHandle = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (focusedItem == CheckView.IMG_BT_CONNECT) {
                    downloadView.requestFocus();
                    focusedItem = CheckView.IMG_DOWNLOAD;
                }
                isEventHandle = true;
                break;
            default:
                break;
        }

        return isEventHandle;
    }

    @Override
    public void loadData() {
        // Focus is restored first, so coming back to this fragment lands on the last tracked
        // target.
        switch (focusedItem) {
            case IMG_BT_CONNECT:
                btConnectView.requestFocus();
                break;
            case IMG_DOWNLOAD:
                downloadView.requestFocus();
                break;
            case RECYCLER_VIEW:
                recyclerView.requestFocus();
                break;
        }
        String nickname = prefs.getString("nickname", "");
        String headUrl = prefs.getString("headUrl", "");
        // The profile request (code 10) goes out only when either cached value is empty and the
        // device is online; otherwise the cached nickname and head image show at once.
        if (nickname.equals("") || headUrl.equals("")) {
            if (NetworkUtil.isNetworkAvailable(activity)) {
                List<Object> params = new ArrayList<>(1);
                params.add(app.getCurrentUserId());
                getRequestSimple(10, params);
            }
        } else {
            nicknameView.setText(nickname);
            loadImage(headUrl, headView);
        }
        // Reloads from page 1: the list, page count and end flag are reset and the down arrow is
        // shown again. loading is set so DPAD_DOWN cannot send a second request before the reply.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            records.clear();
            pageIndex = 0;
            noMoreData = false;
            loading = true;
            downArrowView.setVisibility(View.VISIBLE);
            List<Object> params = new ArrayList<>(3);
            params.add(app.getCurrentUserId());
            params.add(1);
            params.add("20");
            getRequestSimple(12, params);
        } else {
            showToast("无网络连接");
        }
    }

    @Override
    protected void onMessageSuccess(Message msg) {
        // Replies are told apart by msg.what, the same code that was passed to getRequestSimple.
        switch (msg.what) {
            case 12:
                BaseResponse<List<SportRecord>> recordListResponse = (BaseResponse<List<SportRecord>>) msg.obj;
                if (recordListResponse != null && recordListResponse.getMessage() != null) {
                    // A non-empty page appends one row per record and advances pageIndex; an empty
                    // page marks the end of the data and hides the down arrow.
                    if (recordListResponse.getMessage().size() > 0) {
                        for (SportRecord record : recordListResponse.getMessage()) {
                            // Each record becomes display strings: the day gets the 日 suffix, and
                            // the numeric values pass through String.valueOf.
                            SportRecordItem config = new SportRecordItem();
                            config.setMonth(record.getCreateDate().getMonth());
                            config.setDay(record.getCreateDate().getDay() + "日");
                            config.setMileage(String.valueOf(record.getCyclingDistance()));
                            config.setTimeCount(record.getTimeCount());
                            config.setAveSpeed(String.valueOf(record.getAveSpeed()));
                            config.setConsume(String.valueOf(record.getConsumptionCalories()));
                            records.add(config);
                        }
                        adapter.notifyDataSetChanged();
                        pageIndex++;
                    } else {
                        noMoreData = true;
                        downArrowView.setVisibility(View.INVISIBLE);
                    }
                    loading = false;
                }
                break;
            case 10:
                BaseResponse<UserInfo> userInfoResponse = (BaseResponse<UserInfo>) msg.obj;
                // The profile is cached in preferences so that later loadData calls can skip this
                // request. headUrl stores the full address built from the logo path, while
                // headUrlShort keeps the path alone.
                if (userInfoResponse != null) {
                    UserInfo info = userInfoResponse.getMessage();
                    String url = "http://www.vendor.example/vrbicycle" + info.getUserLogo();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("nickname", info.getUserNickName());
                    editor.putString("phone", info.getUserPhone());
                    editor.putString("headUrl", url);
                    editor.putString("headUrlShort", info.getUserLogo());
                    editor.putString("sex", info.getUserSex());
                    editor.putString("age", info.getUserAge());
                    editor.putString("signature", info.getUserSignature());
                    editor.putInt("height", info.getUserHeight());
                    editor.putInt("weight", info.getUserWeight());
                    editor.putInt("levelId", info.getLevelId());
                    editor.putInt("currentGrowth", info.getUserGrowthValue());
                    // Growth needed in total for the next level is current growth plus the
                    // remaining experience, e.g. 120 + 80 gives 200.
                    editor.putInt("countGrowth", info.getUserGrowthValue() + info.getNextLevelExp());
                    editor.apply();
                    loadImage(url, headView);
                    nicknameView.setText(info.getUserNickName());
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sport_record;
    }

    @Override
    protected int getBackgroundRes() {
        return R.color.sport_bg;
    }

    @Override
    public void onClick(View v) {
        // The list is also registered as a click target but has no case here, so clicks on it do
        // nothing.
        switch (v.getId()) {
            case R.id.img_download:
                activity.startFragment(OfflineSceneFragment.class);
                break;
            case R.id.img_bt_connect:
                // The device picker opens only once coarse location is granted. When a rationale
                // is due, the click logs it before asking again.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") ==
                        PackageManager.PERMISSION_GRANTED)
                    activity.startFragment(DeviceChooseFragment.class);
                else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_COARSE_LOCATION"))
                        Log.i("SportRecordFragment", "This need some explain");
                    ActivityCompat.requestPermissions(activity,
                            new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                            locationRequestCode);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the two receivers that initViews registered on the same activity.
        super.onDestroy();
        activity.unregisterReceiver(bandReceiver);
        activity.unregisterReceiver(sensorReceiver);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Swaps each button between its checked (focused) and no-check drawable. For the connect
        // button, pedometer mode counts a running band or sensor service as connected; otherwise
        // only the sensor service counts.
        switch (v.getId()) {
            case R.id.img_download:
                if (hasFocus) {
                    downloadView.setImageResource(R.drawable.tag_download_check);
                } else {
                    downloadView.setImageResource(R.drawable.tag_download_no_check);
                }
                break;
            case R.id.img_bt_connect:
                if (hasFocus) {
                    if (BaseApplication.isPedometerSport()) {
                        if (bandManager.isAnyBandServiceRunning() || bandManager.isSensorServiceRunning())
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                        else
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_check);
                    } else {
                        if (bandManager.isSensorServiceRunning())
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                        else
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_check);
                    }
                } else {
                    if (BaseApplication.isPedometerSport()) {
                        if (bandManager.isAnyBandServiceRunning() || bandManager.isSensorServiceRunning())
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                        else
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                    } else {
                        if (bandManager.isSensorServiceRunning())
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                        else
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Opens the device picker only for this fragment's request code and only when the first
        // result is a grant; a denial or an empty result does nothing.
        if (requestCode == locationRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.startFragment(DeviceChooseFragment.class);
        }
    }

    /**
     * Reacts only in pedometer mode. A connect broadcast shows the connected icon, and a
     * disconnect still shows connected while the sensor service runs; focusedItem decides between
     * the check and no-check versions.
     */
    private class BandConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BaseApplication.isPedometerSport()) {
                // Reads the boolean isConnect extra; a missing key reads as false and is treated
                // as a disconnect.
                if (intent.getExtras().getBoolean("isConnect")) {
                    if (focusedItem == CheckView.IMG_BT_CONNECT)
                        btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                    else
                        btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                } else {
                    if (bandManager.isSensorServiceRunning()) {
                        if (focusedItem == CheckView.IMG_BT_CONNECT)
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                        else
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                    } else {
                        if (focusedItem == CheckView.IMG_BT_CONNECT)
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_check);
                        else
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                    }
                }
            }
        }
    }

    /**
     * Acts in every mode. A connect broadcast shows the connected icon, while a disconnect falls
     * back to connected only in pedometer mode with a band service running.
     */
    private class SensorConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().getBoolean("isConnect")) {
                if (focusedItem == CheckView.IMG_BT_CONNECT)
                    btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                else
                    btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
            } else {
                if (BaseApplication.isPedometerSport() && bandManager.isAnyBandServiceRunning()) {
                    if (focusedItem == CheckView.IMG_BT_CONNECT)
                        btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                    else
                        btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                } else {
                    if (focusedItem == CheckView.IMG_BT_CONNECT)
                        btConnectView.setImageResource(R.drawable.tag_bt_no_connect_check);
                    else
                        btConnectView.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                }
            }
        }
    }
}
