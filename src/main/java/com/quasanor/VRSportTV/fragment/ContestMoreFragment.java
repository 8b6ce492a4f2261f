/*
 * Runs a Bluetooth LE scan for sensors whose names start with "QiDong" but not "QiDongA" or
 * "QiDongC". It shows up to 15 of them in a five-column grid, sorted by the number in the last six
 * characters of each name, and starts a multi-player session once at least two are listed. Each
 * scan callback becomes a DeviceScanTask on a six-thread pool. The task records when the device
 * was last seen in the synchronized deviceLastSeen map and posts every list change to the
 * main-thread handler, so devices and the adapter are only changed on the UI thread. About once a
 * second a task sweeps the map and removes devices unseen for over 10 seconds. onStart and
 * loadData start scanning with a new executor; onPause, hideKeyboard and the start button stop it,
 * and the scanning flag keeps starts and stops paired.
 */
package com.quasanor.VRSportTV.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.util.FileUtil;
import com.quasanor.VRSportTV.activity.UnityActivity;
import com.quasanor.VRSportTV.activity.VideoMoreActivity;
import com.quasanor.VRSportTV.adapter.ContestMoreAdapter;
import com.quasanor.VRSportTV.bean.VrScene;
import com.quasanor.VRSportTV.bean.BTDevice;
import com.solrolin.framework.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 多人竞技
 */
public class ContestMoreFragment extends BaseFragment implements BluetoothAdapter.LeScanCallback, View.OnClickListener {

    /**
     * Kept in ascending serial order by the insertion code in DeviceScanTask. The adapter holds
     * this same list, so every change must be followed by a notify call on the main thread.
     */
    private ArrayList<BTDevice> devices = new ArrayList<>(15);

    private ImageView startButton;
    private ContestMoreAdapter deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True between a startLeScan and the matching stop. It keeps a second registration and a
     * second executor from being created.
     */
    private boolean scanning;
    private LinearLayout waitTextLayout;
    private VrScene sceneInfo;
    /**  存放蓝牙设备的名称及最近一次的出现时间  */
    private Map<String,Long> deviceLastSeen = Collections.synchronizedMap(new HashMap<String,Long>(15));
    /** 上一次扫描的时间 */
    private volatile long lastSweepTime;
    /**
     * Replaced each time scanning starts, because shutdownNow leaves an executor unable to take
     * tasks. With six threads and a queue of 12, a burst of callbacks drops the oldest queued
     * sighting instead of blocking the scan callback.
     */
    private ThreadPoolExecutor scanExecutor;

    /**
     * Binary search by serial that needs ascending order and returns the index or -1. For serials
     * [100,250,400] and a search for 400: mid=1 holds 250, so low=2; mid=2 matches and 2 is
     * returned. A device that never entered the full list gives -1.
     */
    private int findDeviceIndex(int serial,List<BTDevice> deviceList){
        int low=0;
        int high=deviceList.size()-1;

        while(low<=high){
            int mid=(low+high)/2;
            int serialOfDevice=devices.get(mid).getSerial();

            if(serial>serialOfDevice){
                low=mid+1;
            }else if(serial<serialOfDevice){
                high=mid-1;
            }else{
                return mid;
            }
        }
        return -1;
    }

    @Override
    protected void initViews() {
        setTitleBarHidden(true);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        startButton = findView(R.id.img_start);
        waitTextLayout = findView(R.id.ly_wait_text);
        startButton.setOnClickListener(this);
        deviceAdapter = new ContestMoreAdapter(activity,devices);
        RecyclerView recyclerView = findView(R.id.recyclerView);
        // Five columns with the 15-device cap gives at most three rows.
        recyclerView.setLayoutManager(new GridLayoutManager(activity,5));
        recyclerView.setAdapter(deviceAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // All four D-pad directions are reported as handled; every other key is not.
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    @Override
    public void loadData() {
        // The start button is only visible once two or more devices are listed.
        if (startButton.getVisibility() == View.VISIBLE){
            startButton.requestFocus();
        }
        // Without a "sceneInfo" argument, sceneInfo stays null and the start button does nothing.
        sceneInfo = getArgs().getParcelable("sceneInfo");
        // Zero means the first task after this point starts a new sweep interval instead of
        // sweeping at once.
        lastSweepTime = 0;
        // onStart may already have begun scanning, and the flag keeps this from starting it twice.
        if (!scanning) {
            scanExecutor = new ThreadPoolExecutor(6,6,0,
                    TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>(12),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
            bluetoothAdapter.startLeScan(this);
            scanning = true;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_contest_more;
    }

    @Override
    public void hideKeyboard() {
        if (scanning){
            bluetoothAdapter.stopLeScan(this);
            scanning = false;
            // shutdownNow interrupts running tasks and drops queued ones. Runnables that were
            // already posted to the handler still run.
            scanExecutor.shutdownNow();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_start:
                if (sceneInfo != null){
                    // Fewer than two sensors only shows a toast, and the scan keeps running.
                    if (devices.size() < 2){
                        showToast("\u81f3\u5c11\u9700\u89812\u4e2a\u4f20\u611f\u5668");
                        return;
                    }
                    // The scan stops before the list is handed on, so no later task changes
                    // devices after it has been put into the extras.
                    if (scanning){
                        bluetoothAdapter.stopLeScan(this);
                        scanning = false;
                        scanExecutor.shutdownNow();
                    }
                    if (sceneInfo.isVr()){
                        File sceneFile = FileUtil.getSceneFile(activity,sceneInfo.getRelativePath());
                        // If the scene file is missing, the method returns after the scan has
                        // already stopped; onStart starts it again the next time the fragment
                        // starts.
                        if (sceneFile == null){
                            showToast("\u573a\u666f\u6240\u9700\u6587\u4ef6\u4e22\u5931\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u5f53\u524d\u9875\u9762");
                            return;
                        }
                        ArrayList<String> nicknameList = new ArrayList<>(devices.size());
                        for (BTDevice sportRecord : devices){
                            String nickname = sportRecord.getName();
                            // Drops the first eight characters of the device name. A name shorter
                            // than that throws StringIndexOutOfBoundsException.
                            nicknameList.add(nickname.substring(8, nickname.length()));
                        }
                        StringBuilder configure = new StringBuilder();
                        configure.append(sceneInfo.getSceneId()).append("@")
                                .append("file://").append(new File(FileUtil.getExternalDir(activity) + "vrScene/unity3D/",
                                        sceneInfo.getUnity3DPath()).getAbsolutePath()).append("@")
                                .append("file://").append(new File(FileUtil.getExternalDir(activity) + "vrScene/two/",
                                        sceneInfo.getUnity2DPath()).getAbsolutePath()).append("@")
                                .append("file://").append(sceneFile.getAbsoluteFile()).append("@")
                                .append(sceneInfo.getName()).append("@")
                                .append("file://").append(new File(FileUtil.getExternalDir(activity) + "pic/",
                                        sceneInfo.getExplodedViewPath()).getAbsoluteFile())
                                .append("@")
                                .append("0@").append(devices.size()).append("@0@")
                                .append("10@")
                                .append("0");

                        Bundle args = new Bundle();
                        args.putString("type","more");
                        args.putString("deviceType","TVMutil");
                        args.putString("raceType","Riding");
                        args.putString("configure",configure.toString());
                        args.putParcelableArrayList("btNameList",devices);
                        args.putStringArrayList("nicknameList",nicknameList);
                        args.putStringArrayList("headPathList",nicknameList);
                        Intent intent = new Intent(activity,UnityActivity.class);
                        intent.putExtras(args);
                        startActivity(intent);
                    }else {
                        Bundle args = new Bundle();
                        args.putParcelableArrayList("btNameList",devices);
                        args.putParcelable("sceneInfo",sceneInfo);
                        Intent intent = new Intent(activity,VideoMoreActivity.class);
                        intent.putExtras(args);
                        activity.startActivity(intent);
                    }
                }
                break;
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Devices without a name or address are ignored, since the name is the key used everywhere
        // else.
        if (device.getName() == null || device.getAddress() == null) {
            return;
        }
        if (device.getName().startsWith("QiDong") &&
                !device.getName().startsWith("QiDongA") &&
                !device.getName().startsWith("QiDongC")){
            // Every sighting is submitted, including repeats of a known device. DeviceScanTask
            // removes duplicates through the map and uses each repeat to refresh the last-seen
            // time.
            scanExecutor.execute(new DeviceScanTask(device.getName()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(scanning){
            bluetoothAdapter.stopLeScan(this);
            scanning = false;
            scanExecutor.shutdownNow();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts from empty: the list and map are cleared so earlier devices are not kept.
        // Changing 15 items redraws every cell the grid can hold.
        if(!scanning){
            devices.clear();
            deviceLastSeen.clear();
            startButton.setVisibility(View.GONE);
            waitTextLayout.setVisibility(View.VISIBLE);
            deviceAdapter.notifyItemRangeChanged(0,15);
            lastSweepTime = 0;
            scanExecutor = new ThreadPoolExecutor(6,6,0,
                    TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>(12),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
            bluetoothAdapter.startLeScan(this);
            scanning = true;
        }
    }

    /**
     * Processes one sighting on a pool thread. It stamps the device's last-seen time, posts an
     * insertion the first time the device appears, sweeps out silent devices at most once a
     * second, and always posts a refresh of the button and waiting text.
     */
    private class DeviceScanTask implements Runnable {
        /**加入列表的蓝牙设备名*/
        private String deviceName;
        private DeviceScanTask(String deviceName){
            this.deviceName=deviceName;
        }

        @Override
        public void run() {
            //记录扫描到的蓝牙设备的时间
            long currentTime = System.currentTimeMillis();
            // The first task after a reset sets the sweep clock, so no sweep happens until a
            // second has passed.
            if (lastSweepTime == 0){
                lastSweepTime = currentTime;
            }
            //记录设备最近一次的出现时间；查与存在同一次put中完成，同一设备只有第一次扫描得到null
            if (deviceLastSeen.put(deviceName,currentTime) == null){
                // 如果设备第一次被扫描到，将它加入列表

                //向主线程发送消息，在RecyclerView中按序号添加一个元素
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // At 15 devices a new one is still stamped in the map but not shown. Later
                        // sightings find a value already in the map, so it stays hidden until it
                        // goes unseen for over 10 seconds and is removed from the map.
                        if (devices.size() < 15){
                            if (devices.size() == 0){
                                devices.add(new BTDevice(deviceName));
                                deviceAdapter.notifyItemChanged(0);
                            }else {
                                int low=0;
                                int high=devices.size()-1;
                                int mid;
                                // The serial is the integer value of the last six characters, so a
                                // name ending in "000123" gives 123. A tail that is not numeric
                                // throws NumberFormatException.
                                int serial = Integer.parseInt(deviceName.substring
                                        (deviceName.length() - 6, deviceName.length()));

                                // Shrinks the window until low and high are equal or adjacent. low
                                // only moves past elements smaller than serial. Example with
                                // [10,20,30,40] and serial 25: mid=1 gives low=1, mid=2 gives
                                // high=2, and the loop stops.
                                while (high - low > 1){
                                    mid=(high+low)/2;
                                    if (serial > devices.get(mid).getSerial()){
                                        low = mid;
                                    }else {
                                        high = mid;
                                    }
                                }

                                // low equals high only when the list has a single element, which
                                // is then compared directly to decide whether to append or
                                // prepend.
                                if (low == high){
                                    if (serial > devices.get(0).getSerial()){
                                        devices.add(new BTDevice(deviceName));
                                        deviceAdapter.notifyItemChanged(1);
                                    }else {
                                        devices.add(0,new BTDevice(deviceName));
                                        deviceAdapter.notifyItemRangeChanged(0,2);
                                    }
                                }else {
                                    // Three outcomes: above high, so append; between low and high,
                                    // so insert at high; otherwise insert at low. Continuing the
                                    // example, 25 lies between 20 and 30, so it goes in at index
                                    // 2, giving [10,20,25,30,40], and 3 items from index 2 are
                                    // refreshed.
                                    if (serial > devices.get(low).getSerial()){
                                        if (serial > devices.get(high).getSerial()){
                                            devices.add(new BTDevice(deviceName));
                                            deviceAdapter.notifyItemChanged(devices.size()-1);
                                        }else {
                                            devices.add(high,new BTDevice(deviceName));
                                            deviceAdapter.notifyItemRangeChanged(high,devices.size() - high);
                                        }
                                    }else {
                                        // Reached only when serial is not above devices[low],
                                        // which happens only with low still at 0, so the new
                                        // device goes to the front.
                                        devices.add(low,new BTDevice(deviceName));
                                        deviceAdapter.notifyItemRangeChanged(low,devices.size() - low);
                                    }
                                }
                            }
                        }
                    }
                });
            }
            //每1秒遍历一次所有的设备，做错误处理，判断它们是否已经从蓝牙信号范围中消失
            if ((currentTime - lastSweepTime) > 1000){
                // Sweeps happen at most about once a second, driven by incoming sightings; with no
                // sightings nothing is swept.
                lastSweepTime = currentTime;
                //遍历同步集合时须持有它的锁，否则其它线程同时存入会使遍历出错
                synchronized (deviceLastSeen){
                    Iterator<Map.Entry<String,Long>> iterator = deviceLastSeen.entrySet().iterator();
                    Map.Entry<String,Long> entry;
                    String code;

                    while (iterator.hasNext()){
                        entry = iterator.next();
                        code = entry.getKey();
                        // The serial is read now, because the posted removal runs later and finds
                        // the device by serial instead of by a position that may have shifted.
                        final int serial = Integer.parseInt(code.substring(code.length() - 6, code.length()));
                        // An entry untouched for more than 10,000 ms is treated as gone.
                        if ((currentTime - entry.getValue()) > 10000){
                            //从集合中移除超时(10秒)的元素
                            iterator.remove();
                            //向主线程发送消息，在RecyclerView中移除一个元素
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The position is found at run time on the main thread, after
                                    // any insertions posted earlier have already been applied.
                                    int position = findDeviceIndex(serial, devices);
                                    // 列表已满时未加入列表的设备不在列表中
                                    if (position < 0) {
                                        return;
                                    }
                                    devices.remove(position);
                                    // Refreshes from the removed position to the end. For example,
                                    // removing index 1 from four devices leaves three and
                                    // refreshes 3 items starting at index 1.
                                    deviceAdapter.notifyItemRangeChanged(position,devices.size() - position + 1);
                                }
                            });
                        }
                    }
                }
            }

            // Runs after every sighting. Zero or one device shows the waiting text; exactly two
            // shows the button and gives it focus; larger counts leave both views as they are.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    switch (devices.size()){
                        case 0:
                        case 1:
                            startButton.setVisibility(View.GONE);
                            waitTextLayout.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            waitTextLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.VISIBLE);
                            startButton.requestFocus();
                            break;
                    }
                }
            });
        }
    }
}
