/*
 * Runs the lobby for a race of up to five riders: it scans for BLE sensors whose names start with
 * "QiDong" (except "QiDongA" and "QiDongC") and places each in one of five slots, while a web QR
 * page, keyed by a random state, lets users join through the socket client. Each join arrives as a
 * "<"-separated string and fills the nickname and head rows in join order. Start needs two held
 * sensors and a scene file; it then pairs sensors and users by position and launches UnityActivity
 * with a "@"-joined configure string. When the race ends, a broadcast brings per-device metrics,
 * and each paired device gets a local SQLite record and, when online, an upload (request 42) whose
 * success deletes that record.
 */
package com.quasanor.VRSportTV.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.util.BluetoothHelper;
import com.quasanor.VRSportTV.util.FileUtil;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.util.SQLiteManager;
import com.quasanor.VRSportTV.util.SocketClient;
import com.quasanor.VRSportTV.activity.UnityActivity;
import com.quasanor.VRSportTV.bean.VrScene;
import com.quasanor.VRSportTV.bean.SportRecordItem;
import com.quasanor.VRSportTV.bean.BTDevice;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.httpbean.SportRecord;
import com.solrolin.framework.BaseFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The fragment is itself the LeScanCallback handed to startLeScan and stopLeScan, so onLeScan
 * below receives every scan result.
 */
public class ContestFragment extends BaseFragment implements BluetoothAdapter.LeScanCallback, View.OnClickListener {

    private final String tag = "ContestFragment";
    /**
     * The btName rows follow slot index (0 to 4), but the nickname and head rows follow join
     * order, so row N of one need not belong to row N of the other.
     */
    private TextView btName1, btName2, btName3, btName4, btName5, nickname1, nickname2, nickname3, nickname4, nickname5;
    private ImageView head1, head2, head3, head4, head5, startButton;
    private LinearLayout waitTextLayout;
    private WebView webView;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Kept in step with every startLeScan and stopLeScan call so that a scan is never started
     * twice or stopped when none is running.
     */
    private boolean scanning;
    //5个空位的空闲标记
    private List<Integer> freeSlots = new ArrayList<Integer>(5);
    //蓝牙设备和空位的映射表
    private Map<String, Integer> slotByName = new HashMap<String, Integer>(5);
    //蓝牙设备和上一次被扫到时间的映射表
    private Map<String, Long> lastSeenByName = new HashMap<String, Long>(5);
    //蓝牙设备名和userid的映射表
    private Map<String, String> userIdByName = new HashMap<String, String>(5);
    //蓝牙设备名和Mac地址的映射表
    private Map<String, String> addressByName = new HashMap<String, String>(5);
    //比赛开始时配对的蓝牙设备名和Mac地址
    private Map<String, String> raceAddressByName = new HashMap<String, String>(5);
    private VrScene sceneInfo;
    private Intent unityIntent;
    private UnityRestartReceiver unityRestartReceiver;
    private StopSportReceiver stopSportReceiver;
    /**
     * Set when the race is launched; onStart reads it on return to open a fresh socket session and
     * QR page.
     */
    private boolean pendingRestart;
    private SocketClient socketClient;
    /**
     * A 32-character hex string (a random UUID with its dashes removed), given both to the socket
     * client and to the QR page URL so joins from that page reach this session.
     */
    private String state;
    /**
     * Number of joins reported by the socket since the last resetUi; it picks which nickname and
     * head row to fill and keeps counting past five, where no row is updated.
     */
    private int connectedCount;
    //私有数据存放5个设备的信息
    private ArrayList<String> btNames = new ArrayList<String>(5);
    /**
     * userIds, nicknames and headPaths are parallel lists in join order, each capped at five, so
     * index i describes the same user in all three.
     */
    private ArrayList<String> userIds = new ArrayList<String>(5);
    private ArrayList<String> nicknames = new ArrayList<String>(5);
    private ArrayList<String> headPaths = new ArrayList<String>(5);
    //排行比赛私有数据存放5个设备的信息
    private ArrayList<String> rankNicknames = new ArrayList<String>(5);
    /**
     * Copies of nicknames and headPaths taken when the race starts and passed to Unity; resetUi
     * does not clear them.
     */
    private ArrayList<String> rankHeadPaths = new ArrayList<String>(5);
    /**
     * Built once in initViews and reused by every connect call, in both loadData and onStart.
     */
    private SocketClient.StateListener stateListener;

    @Override
    protected int getLayoutId() {

        return R.layout.fragment_contest;
    }

    @Override
    public void hideKeyboard() {
        // Only stops an active BLE scan, guarded by the scanning flag.
        if (scanning) {
            bluetoothAdapter.stopLeScan(this);
            scanning = false;
        }
    }

    /**
     * Frees all five slots and clears joined users, but leaves userIdByName, raceAddressByName,
     * btNames and the rank lists alone, so results of a race already started can still be paired
     * when StopSportReceiver fires.
     */
    private void resetUi() {
        connectedCount = 0;
        freeSlots.clear();
        slotByName.clear();
        addressByName.clear();
        lastSeenByName.clear();
        userIds.clear();
        nicknames.clear();
        headPaths.clear();
        // Refills slots 0 to 4 in ascending order, so the next sensor seen takes slot 0.
        for (int i = 0; i < 5; i++) {
            freeSlots.add(i);
        }
        btName1.setText("");
        btName2.setText("");
        btName3.setText("");
        btName4.setText("");
        btName5.setText("");
        nickname1.setText(getString(R.string.waiting_join));
        nickname2.setText(getString(R.string.waiting_join));
        nickname3.setText(getString(R.string.waiting_join));
        nickname4.setText(getString(R.string.waiting_join));
        nickname5.setText(getString(R.string.waiting_join));
        loadImage(R.drawable.contest_head, head1);
        loadImage(R.drawable.contest_head, head2);
        loadImage(R.drawable.contest_head, head3);
        loadImage(R.drawable.contest_head, head4);
        loadImage(R.drawable.contest_head, head5);
        waitTextLayout.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void initViews() {
        //显示标题栏
        setTitleBarHidden(true);
        btName1 = findView(R.id.tv_bt_name1);
        btName2 = findView(R.id.tv_bt_name2);
        btName3 = findView(R.id.tv_bt_name3);
        btName4 = findView(R.id.tv_bt_name4);
        btName5 = findView(R.id.tv_bt_name5);
        nickname1 = findView(R.id.tv_nickname1);
        nickname2 = findView(R.id.tv_nickname2);
        nickname3 = findView(R.id.tv_nickname3);
        nickname4 = findView(R.id.tv_nickname4);
        nickname5 = findView(R.id.tv_nickname5);
        head1 = findView(R.id.img_head1);
        head2 = findView(R.id.img_head2);
        head3 = findView(R.id.img_head3);
        head4 = findView(R.id.img_head4);
        head5 = findView(R.id.img_head5);
        startButton = findView(R.id.img_start);
        waitTextLayout = findView(R.id.ly_wait_text);
        webView = findView(R.id.webView);
        // Focus goes to the start button, which stays hidden after resetUi until at least two
        // users have joined.
        startButton.requestFocus();
        startButton.setOnClickListener(this);
        socketClient = SocketClient.getInstance();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        unityRestartReceiver = new UnityRestartReceiver();
        // The restart action triggers a delayed relaunch of Unity; the stop action carries race
        // results to save and upload.
        IntentFilter filter = new IntentFilter("com.quasanor.VRSportTV.action.UnityRestart.More");
        registerAppReceiver(unityRestartReceiver, filter);
        stopSportReceiver = new StopSportReceiver();
        IntentFilter stopFilter = new IntentFilter("com.quasanor.VRSportTV.action.FiveStopSport");
        registerAppReceiver(stopSportReceiver, stopFilter);
        //根据屏幕大小动态调整用户二维码显示大小
        int windowHeight = getResources().getDisplayMetrics().heightPixels;
        // The QR area is 34% of screen height with a 3:4 aspect; for a 1080-pixel screen, 1080*34
        // = 36720, /100f = 367.2, giving 367 high and (int)(367*3/4f) = (int)275.25 = 275 wide.
        int contentHeight = (int) (windowHeight * 34 / 100f);
        ViewGroup.LayoutParams wvlp = webView.getLayoutParams();
        wvlp.width = (int) (contentHeight * 3 / 4f);
        wvlp.height = contentHeight;
        webView.setLayoutParams(wvlp);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setInitialScale(88);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        stateListener = new SocketClient.StateListener() {
            @Override
            public void onResult(boolean result, final String value) {
                // On success the value holds userid, nickname and an optional head path separated
                // by "<"; for "u1<Tom<h.png" this yields strings[0]="u1", strings[1]="Tom",
                // strings[2]="h.png", and the code reads strings[1] without a length check, so at
                // least two fields are required.
                if (result) {
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            String[] strings = value.split("<");
                            // Only the first five joins are stored; later joins still raise
                            // connectedCount but add nothing to the lists.
                            if (userIds.size() < 5) {
                                userIds.add(strings[0]);
                            }
                            if (nicknames.size() < 5) {
                                nicknames.add(strings[1]);
                            }
                            if (headPaths.size() < 5) {
                                if (strings.length > 2) {
                                    headPaths.add(strings[2]);
                                } else {
                                    // An empty entry keeps headPaths the same length as userIds
                                    // and nicknames, so indexes stay aligned when a user has no
                                    // head image.
                                    headPaths.add("");
                                }
                            }
                            connectedCount++;
                            // The count after increment picks the row: the third join writes
                            // nickname3, and a sixth join matches no case.
                            switch (connectedCount) {
                                case 1:
                                    nickname1.setText(strings[1]);
                                    break;
                                case 2:
                                    nickname2.setText(strings[1]);
                                    break;
                                case 3:
                                    nickname3.setText(strings[1]);
                                    break;
                                case 4:
                                    nickname4.setText(strings[1]);
                                    break;
                                case 5:
                                    nickname5.setText(strings[1]);
                                    break;
                            }
                            // Without a head path the row keeps the default contest_head image set
                            // by resetUi.
                            if (strings.length > 2) {
                                switch (connectedCount) {
                                    case 1:
                                        loadImage(strings[2], head1);
                                        break;
                                    case 2:
                                        loadImage(strings[2], head2);
                                        break;
                                    case 3:
                                        loadImage(strings[2], head3);
                                        break;
                                    case 4:
                                        loadImage(strings[2], head4);
                                        break;
                                    case 5:
                                        loadImage(strings[2], head5);
                                        break;
                                }
                            }
                            // Two joined users reveal the start button and give it focus; onClick
                            // still checks separately that two sensors are held.
                            if (connectedCount > 1) {
                                waitTextLayout.setVisibility(View.GONE);
                                startButton.setVisibility(View.VISIBLE);
                                startButton.requestFocus();
                            } else {
                                waitTextLayout.setVisibility(View.VISIBLE);
                                startButton.setVisibility(View.GONE);
                            }
                        }
                    });
                } else if (value.equals("false")) {
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            showToast("服务器操作失败！");
                        }
                    });
                }
            }
        };
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, which limits delivery
        // to broadcasts sent from within the app.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the socket session before leaving; the four D-pad keys are reported as
        // handled (true), and every other key returns false.
        boolean keyDown = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                socketClient.disconnect();
                activity.goBack();
                keyDown = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                keyDown = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyDown = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyDown = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyDown = true;
                break;
        }
        return keyDown;
    }

    @Override
    public void loadData() {
        // The UI is reset first; the scan starts only in the enable callback, and the scanning
        // guard prevents a second start if one is already running.
        resetUi();
        BluetoothHelper.enableBluetooth(new BluetoothHelper.EnableCallback() {
            @Override
            public void onEnabled() {
                if (!scanning) {
                    bluetoothAdapter.startLeScan(ContestFragment.this);
                    scanning = true;
                }
            }
        });
        //随机产生一个UUID字符串作为web端的state
        state = UUID.randomUUID().toString().replace("-", "");
        socketClient.setState(state);
        socketClient.connect(stateListener);
        // sceneInfo may be absent from the arguments; onClick checks for null before using it.
        sceneInfo = getArgs().getParcelable("sceneInfo");
        webView.loadUrl("http://www.sportqr.example/vrbicycle/webapp/wechat_code.html?state=" + state);
        Log.i(tag, "The usl state is " + state);
    }

    @Override
    protected void onMessageSuccess(Message message) {
        switch (message.what) {
            // Request code 42 is the result upload. Once it succeeds the local record matching
            // the bean's end date is deleted.
            case 42:
                BaseResponse response = (BaseResponse) message.obj;
                if (response != null) {
                    //删除本地保存的这条运动记录
                    final SportRecord bean = (SportRecord) response.getMessage();
                    // The delete runs on its own thread with its own SQLiteManager, which it opens
                    // and closes around the single call.
                    new Thread() {
                        @Override
                        public void run() {
                            SQLiteManager sqlite = new SQLiteManager(activity);
                            sqlite.open();
                            sqlite.deleteSportRecord(bean.getEndDateFormat());
                            sqlite.close();
                        }
                    }.start();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_start:
                // Counts sensors currently holding a slot, not joined users; fewer than two blocks
                // the start with a toast.
                if (slotByName.size() < 2) {
                    showToast("蓝牙传感器数量不足");
                    return;
                }
                // Checked before the scan and socket stop, so without a scene file the lobby stays
                // as it was.
                File modelFile = sceneInfo == null ? null : FileUtil.getSceneFile(activity, sceneInfo.getRelativePath());
                if (modelFile == null) {
                    return;
                }
                // Stopping the scan freezes the slot maps for the race, and pendingRestart makes
                // onStart open a new socket session when this screen returns.
                if (scanning) {
                    bluetoothAdapter.stopLeScan(this);
                    scanning = false;
                }
                socketClient.disconnect();
                pendingRestart = true;
                // The snapshot maps and btNames are cleared before refilling so that no pairing
                // from an earlier race remains.
                userIdByName.clear();
                raceAddressByName.clear();
                btNames.clear();
                //用于排序,按空位序号排序
                Comparator<Map.Entry<String, Integer>> valueComparator = new Comparator<Map.Entry<String, Integer>>() {
                    @Override
                    public int compare(Map.Entry<String, Integer> lhs, Map.Entry<String, Integer> rhs) {
                        return lhs.getValue().compareTo(rhs.getValue());
                    }
                                                 };
                // Sorting by slot index gives a stable order; for {"QiDong7"=2, "QiDong3"=0} the
                // list becomes QiDong3, then QiDong7.
                List<Map.Entry<String, Integer>> entryList = new ArrayList<Map.Entry<String, Integer>>(slotByName.entrySet());
                Collections.sort(entryList, valueComparator);
                // The i-th sensor by slot is paired with the i-th joined user, so btNames ends
                // with min(users, sensors) entries; with 3 users and 2 sensors only the first two
                // users get a device and userIdByName entry.
                for (int i = 0; i < nicknames.size(); i++) {
                    if (i < entryList.size()) {
                        btNames.add(entryList.get(i).getKey());
                        userIdByName.put(entryList.get(i).getKey(), userIds.get(i));
                        raceAddressByName.put(entryList.get(i).getKey(), addressByName.get(entryList.get(i).getKey()));
                    }
                }
                // The rank lists take all joined nicknames and head paths, which can be more than
                // the number of paired sensors.
                rankNicknames.clear();
                rankNicknames.addAll(nicknames);
                rankHeadPaths.clear();
                rankHeadPaths.addAll(headPaths);
                StringBuilder configure = new StringBuilder();
                configure.append(sceneInfo.getSceneId()).append("@");
                File unity3DFile = new File(FileUtil.getExternalDir(activity) + "vrScene/unity3D/", sceneInfo.getUnity3DPath());
                configure.append("file://").append(unity3DFile.getAbsolutePath()).append("@");
                File unity2DFile = new File(FileUtil.getExternalDir(activity) + "vrScene/two/", sceneInfo.getUnity2DPath());
                configure.append("file://").append(unity2DFile.getAbsolutePath()).append("@");
                // getAbsoluteFile is appended through its toString, which yields the absolute
                // path.
                configure.append("file://").append(modelFile.getAbsoluteFile()).append("@");
                configure.append(sceneInfo.getName()).append("@");
                File explodedViewFile = new File(FileUtil.getExternalDir(activity) + "pic/", sceneInfo.getExplodedViewPath());
                configure.append("file://").append(explodedViewFile.getAbsoluteFile()).append("@");
                configure.append("0@");
                configure.append(btNames.size()).append("@");
                configure.append("0@").append("10@").append("0");
                Bundle bundle = new Bundle();
                bundle.putString("type", "five");
                bundle.putString("raceType", "Riding");
                bundle.putString("configure", configure.toString());
                //传入5个用户的全部信息
                ArrayList<BTDevice> btRecords = new ArrayList<BTDevice>(btNames.size());
                for (String btName : btNames) {
                    btRecords.add(new BTDevice(btName));
                }
                bundle.putParcelableArrayList("btNameList", btRecords);
                bundle.putStringArrayList("nicknameList", rankNicknames);
                bundle.putStringArrayList("headPathList", rankHeadPaths);
                unityIntent = new Intent(activity, UnityActivity.class);
                unityIntent.putExtras(bundle);
                // The intent is kept so UnityRestartReceiver can relaunch Unity with the same
                // extras.
                startActivity(unityIntent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in initViews; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        activity.unregisterReceiver(unityRestartReceiver);
        activity.unregisterReceiver(stopSportReceiver);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Devices without a name or address are skipped, since the name is the map key and the
        // address is stored for the race.
        if (device.getName() == null || device.getAddress() == null) {
            return;
        }
        //限定扫描的蓝牙名
        if (!device.getName().startsWith("QiDong") || device.getName().startsWith("QiDongA") || device.getName().startsWith("QiDongC")) {
            return;
        }
        boolean changed = false;
        String name = device.getName();
        // A known device only refreshes its last-seen time; a new one takes a slot only while
        // fewer than five are held, so a sixth device is ignored until a slot frees up.
        if (slotByName.containsKey(name)) {
            lastSeenByName.put(name, System.currentTimeMillis());
        } else if (slotByName.size() < 5) {
            // freeSlots is kept sorted, so get(0) is the lowest free slot; with [1, 3] free, the
            // new device takes slot 1.
            slotByName.put(name, freeSlots.get(0));
            addressByName.put(name, device.getAddress());
            freeSlots.remove(0);
            lastSeenByName.put(name, System.currentTimeMillis());
            changed = true;
        }
        // Expiry runs only when some matching device is scanned; a device last seen more than
        // 10000 ms ago loses its slot, while exactly 10000 ms is kept.
        long now = System.currentTimeMillis();
        for (String key : lastSeenByName.keySet()) {
            // 10s
            if (now - lastSeenByName.get(key) > 10 * 1000) {
                // The freed slot is returned and the list re-sorted so the lowest slot is reused
                // first.
                freeSlots.add(slotByName.get(key));
                Collections.sort(freeSlots);
                slotByName.remove(key);
                addressByName.remove(key);
                lastSeenByName.remove(key);
                changed = true;
                // Leaving the loop after one removal avoids a ConcurrentModificationException from
                // changing lastSeenByName while iterating its keySet, so at most one device
                // expires per callback.
                break;
            }
        }
        // All five rows are cleared, then each held name is written into the row of its slot, so a
        // freed slot shows blank.
        if (changed) {
            btName1.setText("");
            btName2.setText("");
            btName3.setText("");
            btName4.setText("");
            btName5.setText("");
            for (Map.Entry<String, Integer> entry : slotByName.entrySet()) {
                switch (entry.getValue()) {
                    case 0:
                        btName1.setText(entry.getKey());
                        break;
                    case 1:
                        btName2.setText(entry.getKey());
                        break;
                    case 2:
                        btName3.setText(entry.getKey());
                        break;
                    case 3:
                        btName4.setText(entry.getKey());
                        break;
                    case 4:
                        btName5.setText(entry.getKey());
                        break;
                }
            }
        }
    }

    @Override
    public int getBackgroundRes() {
        return R.color.back_ground;
    }

    @Override
    public String getTitle() {
        return "好友竞速";
    }

    private class UnityRestartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Relaunches Unity 2000 ms after the broadcast with the saved intent; nothing happens
            // if no race has been started.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (unityIntent != null) {
                        startActivity(unityIntent);
                    }
                }
            }, 2000);
        }
    }

    private class StopSportReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras carry the race time and four maps keyed by device name; if any map is
            // missing, nothing is saved.
            Bundle data = intent.getExtras();
            final String time = data.getString("time");
            // The raw date goes into the local record and its URL-encoded form into the upload;
            // encoding turns "10:05:00" into "10%3A05%3A00" and the space into "+". If encoding
            // failed, the upload would carry "".
            String endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));
            String endDateFormat = "";
            try {
                endDateFormat = URLEncoder.encode(endDate, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            HashMap<String, String> mileageMap = (HashMap<String, String>) data.getSerializable("mileageMap");
            HashMap<String, String> aveSpeedMap = (HashMap<String, String>) data.getSerializable("aveSpeedMap");
            HashMap<String, String> consumeMap = (HashMap<String, String>) data.getSerializable("consumeMap");
            HashMap<String, String> maxSpeedMap = (HashMap<String, String>) data.getSerializable("maxSpeedMap");
            if (mileageMap == null || aveSpeedMap == null || consumeMap == null || maxSpeedMap == null) {
                return;
            }
            final String sportType;
            // "band" maps to sport type 6; any other value, including a missing one (default
            // "sensor"), maps to 1.
            if (data.getString("sportType", "sensor").equals("band")) {
                sportType = "6";
            } else {
                sportType = "1";
            }
            SharedPreferences prefs = getPrefs();
            // Iterates the pairing made at start, so each paired device gets its own record; a
            // device absent from a metric map gets a null value for that metric.
            for (Map.Entry<String, String> entry : userIdByName.entrySet()) {
                final String category = entry.getKey();//设备名字
                final String userid = entry.getValue();//得到user的Id
                final String mileage = mileageMap.get(category);
                final String aveSpeed = aveSpeedMap.get(category);
                final String consume = consumeMap.get(category);
                final String maxSpeed = maxSpeedMap.get(category);
                final SportRecordItem config = new SportRecordItem();
                // Integer.valueOf throws NumberFormatException for a null or non-numeric time.
                config.setTime(Integer.valueOf(time));
                config.setAveSpeed(aveSpeed);
                config.setConsume(consume);
                config.setMileage(mileage);
                config.setMaxSpeed(maxSpeed);
                config.setUserId(userid);
                config.setDate(endDate);
                config.setDeviceName(category);
                config.setDeviceAddress(raceAddressByName.get(category));
                config.setLongitude("");
                config.setLatitude("");
                config.setSportType(sportType);
                config.setType("vr");
                config.setVrId("");
                // Thirteen values in the fixed order request 42 expects; the device name and
                // address here come from preferences (default "error"), not from the race pairing
                // used in the local record.
                final List<Object> dataList = new ArrayList<Object>(13);
                dataList.add(time);
                dataList.add(aveSpeed);
                dataList.add(consume);
                dataList.add(mileage);
                dataList.add(maxSpeed);
                dataList.add(userid);
                dataList.add("vr");
                dataList.add(endDateFormat);
                dataList.add(prefs.getString("BTDeviceName", "error"));
                dataList.add(prefs.getString("BTDeviceAddress", "error"));
                dataList.add("3");
                dataList.add(",");
                dataList.add(sportType);
                // One thread per device stores the record first and uploads it only when the
                // network is up; offline, the record stays in SQLite, and a successful upload
                // removes it in onMessageSuccess.
                new Thread() {
                    @Override
                    public void run() {
                        SQLiteManager sqlite = new SQLiteManager(activity);
                        sqlite.open();
                        sqlite.insertSportRecord(config);
                        sqlite.close();
                        if (NetworkUtil.isNetworkAvailable(activity)) {
                            getRequestSimple(42, dataList);
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scan is stopped while paused; onStart restarts it when Bluetooth is enabled.
        if (scanning) {
            bluetoothAdapter.stopLeScan(this);
            scanning = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On return from a launched race, a new state, socket connection and QR page start a fresh
        // join session.
        if (pendingRestart) {
            pendingRestart = false;
            //随机产生一个UUID字符串作为web端的state
            state = UUID.randomUUID().toString().replace("-", "");
            socketClient.setState(state);
            socketClient.connect(stateListener);
            webView.loadUrl("http://www.sportqr.example/vrbicycle/webapp/wechat_code.html?state=" + state);
            Log.i(tag, "The usl state is " + state);
        }
        // When Bluetooth is on and no scan is running, such as after onPause, slots and joined
        // users are reset before scanning starts again.
        if (BluetoothHelper.isEnabled()) {
            if (!scanning) {
                resetUi();
                bluetoothAdapter.startLeScan(this);
                scanning = true;
            }
        }
    }
}
