/*
 * Runs a multi-player race screen. Bluetooth LE advertisements from the devices named in the
 * "btNameList" extra are each turned into a progress value, and the progress values keep three
 * ranking lists, a scene video and looping music up to date until someone reaches the finish. Scan
 * callbacks hand the raw bytes to a small thread pool. Each task first throttles its device and
 * records a baseline reading, then moves that player up the shared list under a lock and posts
 * adapter refreshes to the UI thread. Reaching 240 stops scanning and the video and shows a
 * podium, from which restart re-arms the whole cycle. The scanning flag pairs every start of the
 * scan with one stop across back, finish, onStop and onRestart.
 */
package com.quasanor.VRSportTV.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.util.ByteUtil;
import com.quasanor.VRSportTV.util.VideoDecodeUtil;
import com.quasanor.VRSportTV.adapter.VideoMoreAdapter;
import com.quasanor.VRSportTV.adapter.VideoMoreBottomAdapter;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.bean.BTDevice;
import com.quasanor.VRSportTV.bean.VrScene;
import com.quasanor.VRSportTV.bean.RankItem;
import com.solrolin.framework.DisplayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own scan callback, surface callback and click listener, so the executor, adapters
 * and ranking maps are reached from both pool threads and the UI thread.
 */
public class VideoMoreActivity extends Activity implements BluetoothAdapter.LeScanCallback, SurfaceHolder.Callback, View.OnClickListener {

    private final String TAG = "VideoMoreActivity";

    // 参赛者排名数据

    private List<RankItem> rankList;

    /**
     * Maps each entrant's name to the last time a scan task was accepted for it. It also serves as
     * the membership filter in onLeScan. It is guarded by the activity's monitor.
     */
    private Map<String, Long> lastSeenTimes;

    /**
     * Maps name to the entrant's current position in rankList. It must be updated together with
     * every move in rankList, under the ScanTask.class lock.
     */
    private Map<String, Integer> rankIndexMap;

    /**
     * Holds each device's first accepted reading. Later readings are measured against it, so
     * clearing it makes the next reading of each device a new zero point.
     */
    private Map<String, Integer> baseValueMap;

    // 结束界面相关控件

    private boolean endShown;

    /**
     * Tells which end-screen button is highlighted: true means exit, false means restart. It only
     * matters while endShown is true.
     */
    private boolean exitSelected;

    private TextView firstNameText;

    private TextView secondNameText;

    private TextView thirdNameText;

    private TextView firstDistanceText;

    private TextView secondDistanceText;

    private TextView thirdDistanceText;

    private ImageView restartButton;

    private ImageView exitButton;

    private LinearLayout thirdRankLayout;

    private RelativeLayout endLayout;

    private VideoMoreAdapter leftAdapter;

    private VideoMoreAdapter rightAdapter;

    private VideoMoreBottomAdapter bottomAdapter;

    private MediaPlayer mediaPlayer;

    // 视频解码相关实例

    private VideoDecodeUtil scenePlayer;

    private Surface surface;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * A fixed pool of six threads with a queue of twelve. When the queue is full the oldest
     * waiting task is dropped. After shutdownNow, DiscardOldestPolicy silently drops new tasks
     * instead of throwing, so late scan callbacks do no harm.
     */
    private ExecutorService executor;

    /**
     * Read and written only on the UI thread. It guards against calling startLeScan or stopLeScan
     * twice.
     */
    private boolean scanning;

    /**
     * Devices whose names start with "QiDongB" carry a 24-bit unsigned value in bytes 15 to 17,
     * high byte first. For example, 0x01 0x02 0x03 gives 0x010203 = 66051. The shift left by 24
     * and then unsigned right by 8 drops the sign extension of byte 15. Other devices are read
     * from bytes 9 to 12 through ByteUtil.
     */
    private int readSignal(byte[] scanBytes, String deviceName) {
        return deviceName.startsWith("QiDongB") ?
                ((scanBytes[15] << 24) >>> 8) | ((scanBytes[16] << 8) & 0xFF00) | (scanBytes[17] & 0xFF) :
                ByteUtil.bytesToInt(Arrays.copyOfRange(scanBytes, 9, 13));
    }

    /**
     * Turns a 1-based rank into a slot of the 15-wide bottom strip, with first place in the centre
     * and later ranks alternating outwards. Rank 1 goes to slot 7, rank 2 to 8, rank 3 to 6, rank
     * 4 to 9, and rank 15 to 0.
     */
    private int mapBottomPosition(int targetPosition) {
        return targetPosition % 2 == 0 ? targetPosition / 2 + 7 : 7 - (targetPosition - 1) / 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "The onCreate() is doing");

        // Keeps the display awake for the whole race, since input comes from Bluetooth and not
        // from touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_more);

        // 初始化结束页面相关控件
        firstNameText = findViewById(R.id.tv_bt_name1);
        secondNameText = findViewById(R.id.tv_bt_name2);
        thirdNameText = findViewById(R.id.tv_bt_name3);
        firstDistanceText = findViewById(R.id.tv_distance1);
        secondDistanceText = findViewById(R.id.tv_distance2);
        thirdDistanceText = findViewById(R.id.tv_distance3);
        restartButton = findViewById(R.id.img_restart);
        exitButton = findViewById(R.id.img_exit);
        endLayout = findViewById(R.id.ly_end);
        thirdRankLayout = findViewById(R.id.ly_num3);
        restartButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        // 获取需要设置尺寸的View
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        // 根据分辨率设置控件尺寸
        // ImageView = 高度 * width atributy / 1080
        ImageView imgLeft = findViewById(R.id.img_bg_left);
        ViewGroup.LayoutParams lp = imgLeft.getLayoutParams();
        // Width scales with screen height against a 1080-pixel reference. For example, a
        // 720-pixel-high screen gives 58 pixels.
        lp.width = (int) (screenHeight * 87 / 1080f);
        imgLeft.setLayoutParams(lp);

        int width = 45;
        int height = 335;
        double scale = 0.28;
        ImageView imgRight = findViewById(R.id.img_bg_right);
        lp = imgRight.getLayoutParams();
        // Height is 28% of the screen height, and width keeps the 45:335 image ratio. On a 1080
        // screen that gives 302 by 40 pixels.
        lp.width = (int) (screenHeight * scale * width / height);
        lp.height = (int) (screenHeight * scale);
        imgRight.setLayoutParams(lp);

        int width2 = 1250;
        int height2 = 301;
        double scale2 = 0.36;
        lp = endLayout.getLayoutParams();
        // Width is 36% of the screen width, and height is screen width times 301/1250. On a
        // 1920-wide screen that gives 691 by 462 pixels.
        lp.width = (int) (screenWidth * scale2);
        lp.height = (int) (screenWidth * height2 / (float) width2);
        endLayout.setLayoutParams(lp);

        double scale3 = 0.03;
        View bottomBgLy = findViewById(R.id.view_bottom_bg);
        float dp2 = DisplayUtil.dip2px(this, 2.0f);
        float bottomHeight = screenWidth * 22/1658f;
        lp = bottomBgLy.getLayoutParams();
        // Adds 2dp, 3% of the screen width and a 22/1658 share of the width. On a 1920-wide screen
        // that is about 83 pixels plus 2dp.
        lp.height = (int) (dp2 + screenWidth * scale3 + bottomHeight);
        bottomBgLy.setLayoutParams(lp);

        // 给参赛者的排名数据进行初始化，并根据这个数据初始化排名列表控件
        ArrayList<BTDevice> recordList = getIntent().getExtras().getParcelableArrayList("btNameList");
        if (recordList != null) {
            rankList = new ArrayList<>(recordList.size() + 1);
            lastSeenTimes = new HashMap<>(recordList.size());
            rankIndexMap = new HashMap<>(recordList.size());
            // Filled by the scan tasks on the pool threads, and cleared by restart on this one.
            baseValueMap = new ConcurrentHashMap<>(recordList.size());

            long initTime = System.currentTimeMillis();
            for (int i = 0; i < recordList.size(); ++i) {
                String btName = recordList.get(i).getName();
                RankItem rankItem = new RankItem();
                rankItem.setName(btName);
                rankList.add(rankItem);
                rankIndexMap.put(btName, i);
                // Every entrant starts as just seen, so no scan task passes the one-second
                // throttle until a second after start-up. rankList starts in intent order,
                // matching rankIndexMap.
                lastSeenTimes.put(btName, initTime);
            }
        }

        bottomAdapter = new VideoMoreBottomAdapter(VideoMoreActivity.this, rankList);
        RecyclerView recyclerView = findViewById(R.id.recycler_view_bottom);
        LinearLayoutManager manager = new LinearLayoutManager(VideoMoreActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(bottomAdapter);

        leftAdapter = new VideoMoreAdapter(true, VideoMoreActivity.this, rankList);
        recyclerView = findViewById(R.id.recycler_view_left);
        manager = new LinearLayoutManager(VideoMoreActivity.this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(leftAdapter);

        rightAdapter = new VideoMoreAdapter(false, VideoMoreActivity.this, rankList);
        recyclerView = findViewById(R.id.recycler_view_right);
        manager = new LinearLayoutManager(VideoMoreActivity.this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(rightAdapter);

        // 若参赛者数量不足8人，那么隐藏右侧排行榜的控件
        if (rankList.size() < 8) {
            RelativeLayout rightRankLy = findViewById(R.id.ly_ranking_right);
            ImageView rightArrowLeft = findViewById(R.id.img_ranking_right_arrow_left);
            ImageView rightArrowRight = findViewById(R.id.img_ranking_right_arrow_right);

            rightRankLy.setVisibility(View.INVISIBLE);
            rightArrowLeft.setVisibility(View.INVISIBLE);
            rightArrowRight.setVisibility(View.INVISIBLE);
        }

        // Scanning starts here with scanning set to true, so onStop and back can stop it exactly
        // once.
        executor = new ThreadPoolExecutor(6, 6, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(12), new ThreadPoolExecutor.DiscardOldestPolicy());

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 开始扫描信号
        bluetoothAdapter.startLeScan(this);
        scanning = true;

        VrScene vrScene = getIntent().getExtras().getParcelable("sceneInfo");
        if (vrScene != null) {
            scenePlayer = new VideoDecodeUtil(this, vrScene);
            scenePlayer.setSpeedFactor(20.0);

            SurfaceView surfaceView = findViewById(R.id.surface_view);
            surfaceView.getHolder().addCallback(this);
        }

        // 从raw文件中生成播放器
        mediaPlayer = MediaPlayer.create(this, R.raw.amame);
        // 开始播放
        mediaPlayer.start();
        // 设置循环播放
        mediaPlayer.setLooping(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "Surface view has created");
        // Only stored here. Decoding waits for surfaceChanged, which always follows creation with
        // a known size.
        surface = holder.getSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "Surface view has changed");
        // Also runs on every later size change. The restart button reuses the same stored surface.
        scenePlayer.startDecoding(surface);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "Surface view has destroy");
        scenePlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "The onDestroy() is doing");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Drops advertisements from unnamed devices and from names not given in the intent before
        // any task is queued.
        if (device.getName() != null && device.getAddress() != null && lastSeenTimes.containsKey(device.getName())) {
            executor.execute(new ScanTask(device, scanRecord));
        }
    }

    // 用于更新排名的线程
    private class ScanTask implements Runnable {
        private BluetoothDevice device;
        private byte[] scanBytes;

        private ScanTask(BluetoothDevice device, byte[] scanBytes) {
            this.device = device;
            this.scanBytes = scanBytes;
        }

        @Override
        public void run() {
            // The check and the update of the last-seen time happen under one lock. Of two tasks
            // for one device within a second, only the first goes on.
            synchronized (VideoMoreActivity.this) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastSeenTimes.get(device.getName()) >= 1000L) {
                    lastSeenTimes.put(device.getName(), currentTime);
                } else {
                    return;
                }
            }

            // The first accepted reading of a device only becomes its baseline, in the else
            // branch, and does not change the ranking.
            if (baseValueMap.containsKey(device.getName())) {
                // Progress is the reading minus the baseline. For example, a baseline of 1000 and
                // a reading of 1120 give 120.
                final int targetValue = readSignal(scanBytes, device.getName()) - baseValueMap.get(device.getName());
                synchronized (ScanTask.class) {
                    // 获取参赛者排名位置
                    final int rankIndex = rankIndexMap.get(device.getName());
                    int insertIndex = rankIndex;

                    // 按照目标值进行排出排名在参赛者组中的插入位置
                    for (int i = rankIndex - 1; i >= 0; --i) {
                        if (targetValue <= rankList.get(i).getTarget()) {
                            insertIndex = i + 1;
                            break;
                        }
                        insertIndex = i;
                    }

                    final RankItem rankItem = rankList.get(rankIndex);
                    rankItem.setTarget(targetValue);

                    if (insertIndex != rankIndex) { // 需要更新排名
                        // The add shifts the old entry to rankIndex + 1, and the remove then
                        // deletes it. Continuing the example, this gives [50, 45, 40].
                        rankList.add(insertIndex, rankItem);
                        rankList.remove(rankIndex + 1);

                        // 更新排名列表条目的排名位置索引
                        for (int i = insertIndex; i <= rankIndex; ++i) {
                            String btName = rankList.get(i).getName();
                            if (i == insertIndex) {
                                rankIndexMap.put(btName, insertIndex);
                            } else {
                                rankIndexMap.put(btName, rankIndexMap.get(btName) + 1);
                            }
                        }

                        // 变量会被内部类引用，使用final进行修饰
                        final int newIndex = insertIndex;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Refreshes only the rows between the old and new places. If they
                                // span the left/right split at 7, both lists are refreshed. For
                                // example, from 9 to 3 this refreshes right rows 0 to 2 and left
                                // rows 3 to 6.
                                if (rankIndex < 7) {
                                    leftAdapter.notifyItemRangeChanged(newIndex, rankIndex - newIndex + 1);
                                } else if (newIndex < 7) {
                                    rightAdapter.notifyItemRangeChanged(0, rankIndex - 7 + 1);
                                    leftAdapter.notifyItemRangeChanged(newIndex, 7 - newIndex);
                                } else {
                                    rightAdapter.notifyItemRangeChanged(newIndex - 7, rankIndex - newIndex + 1);
                                }
                                bottomAdapter.notifyItemRangeChanged(0,15);
                            }
                        });
                    } else { // 位置没变更
                        // Without a change of place, a row is refreshed only once the target runs
                        // more than 15 past the adjusted target. The adjusted target is then reset
                        // through clampTarget.
                        if (targetValue - rankItem.getAdjustedTarget() > 15) {
                            rankItem.clampTarget();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (rankIndex < 7) {
                                        leftAdapter.notifyItemChanged(rankIndex);
                                    } else {
                                        rightAdapter.notifyItemChanged(rankIndex - 7);
                                    }

                                    // mapBottomPosition takes a 1-based rank, hence the + 1.
                                    bottomAdapter.notifyItemChanged(mapBottomPosition(rankIndex + 1));
                                }
                            });
                        }
                    }
                }

                // 240 is the finish value. This check runs outside the ranking lock, on every task
                // whose target reaches it.
                if (targetValue >= 240) { // 达到终点
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Several finishing tasks may post this, and the visibility check
                            // makes sure only the first one stops the race and fills the podium.
                            if (endLayout.getVisibility() != View.VISIBLE) {
                                scenePlayer.pause();
                                if (scanning) {
                                    scanning = false;
                                    bluetoothAdapter.stopLeScan(VideoMoreActivity.this);
                                    executor.shutdownNow();
                                }
                                endLayout.setVisibility(View.VISIBLE);

                                endShown = true;
                                exitSelected = false;
                                restartButton.requestFocus();
                                restartButton.setImageResource(R.drawable.video_more_end_restart_select);
                                exitButton.setImageResource(R.drawable.video_more_end_exit_no_select);

                                firstNameText.setText(rankList.get(0).getShortName());
                                // Distance is the target times BaseApplication.defaultMet, cut to
                                // a whole number of metres.
                                String distance = (int) (rankList.get(0).getTarget() * BaseApplication.defaultMet) + "m";
                                firstDistanceText.setText(distance);
                                secondNameText.setText(rankList.get(1).getShortName());
                                distance = (int) (rankList.get(1).getTarget() * BaseApplication.defaultMet) + "m";
                                secondDistanceText.setText(distance);
                                if (rankList.size() > 2) { // 第三名存在
                                    leftAdapter.notifyItemRangeChanged(0, 3);
                                    thirdRankLayout.setVisibility(View.VISIBLE);
                                    thirdNameText.setText(rankList.get(2).getShortName());
                                    distance = (int) (rankList.get(2).getTarget() * BaseApplication.defaultMet) + "m";
                                    thirdDistanceText.setText(distance);
                                } else {
                                    leftAdapter.notifyItemRangeChanged(0, 2);
                                    thirdRankLayout.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                }
            } else {
                // Stores the baseline that later readings are measured against.
                baseValueMap.put(device.getName(), readSignal(scanBytes, device.getName()));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: { // 按下了返回键，退出页面
                Log.i(TAG, "The key back has clicked");
                if (scanning) {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(this);
                    executor.shutdownNow();
                }
                finish();
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                // Left and right only move the highlight between the end-screen buttons while that
                // screen is shown. Otherwise they are consumed with no effect.
                if (endShown && exitSelected) {
                    exitSelected = false;
                    exitButton.setImageResource(R.drawable.video_more_end_exit_no_select);
                    restartButton.setImageResource(R.drawable.video_more_end_restart_select);
                    restartButton.requestFocus();
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (endShown && !exitSelected) {
                    exitSelected = true;
                    restartButton.setImageResource(R.drawable.video_more_end_restart_no_select);
                    exitButton.setImageResource(R.drawable.video_more_end_exit_select);
                    exitButton.requestFocus();
                }
                break;
            }
            default: {
                result = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.img_exit:
                finish();
                break;
            case R.id.img_restart:
                endShown = false;
                // Clearing the baselines makes each device's next accepted reading its new zero
                // point. The list order and rankIndexMap are kept, so the new race starts from the
                // previous order with every target at zero.
                baseValueMap.clear();
                for (RankItem rankItem : rankList) {
                    rankItem.setTarget(0);
                    rankItem.setAdjustedTarget(0);
                }
                bottomAdapter.notifyItemRangeChanged(0, 15);
                endLayout.setVisibility(View.GONE);
                scenePlayer.startDecoding(surface);
                scanning = true;
                // A pool that has been shut down cannot run tasks, so a new one is made before the
                // scan starts again.
                executor = new ThreadPoolExecutor(6, 6, 0, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(12), new ThreadPoolExecutor.DiscardOldestPolicy());
                bluetoothAdapter.startLeScan(this);
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "The onRestart() is doing");

        if (mediaPlayer != null) {
            mediaPlayer.start();
        }

        // The scanning flag keeps start and stop paired with onStop, so a scan is never started
        // twice. While the end screen shows the race stays stopped: restart starts it again.
        if (!scanning && !endShown) {
            scanning = true;
            executor = new ThreadPoolExecutor(6, 6, 0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(12), new ThreadPoolExecutor.DiscardOldestPolicy());
            bluetoothAdapter.startLeScan(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "The onStop() is doing");

        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }

        // Stops the scan and drops queued and running tasks. onRestart resumes them only while no
        // end screen is showing.
        if (scanning) {
            scanning = false;
            bluetoothAdapter.stopLeScan(this);
            executor.shutdownNow();
        }
    }
}
