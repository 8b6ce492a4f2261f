/*
 * Runs the Unity race scene and feeds it live exercise data from Android. onCreate reads the
 * launch extras and sends Unity its init messages. When type is "one" it then binds the sensor
 * and/or band service; in the other modes it seeds per-device state for the BLE scan that onStart
 * starts and onStop stops. Service replies reach BandHandler and SensorHandler on the main thread,
 * while each scan result becomes a WheelSpeedTask on a thread pool; both push speeds and calories
 * to Unity and update the totals. GameOver turns those totals into a summary broadcast, after
 * which the D-pad closes the activity and may ask onDestroy to broadcast a restart.
 */
package com.quasanor.VRSportTV.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import com.quasanor.VRSportTV.util.BluetoothHelper;
import com.quasanor.VRSportTV.util.ByteUtil;
import com.quasanor.VRSportTV.util.FileUtil;
import com.quasanor.VRSportTV.util.StepLengthCalculator;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.bean.BandStepInfo;
import com.quasanor.VRSportTV.bean.SensorSportType;
import com.quasanor.VRSportTV.bean.BTDevice;
import com.quasanor.VRSportTV.service.FITBandConnectService;
import com.quasanor.VRSportTV.service.R5SBandConnectService;
import com.quasanor.VRSportTV.service.SensorConnectService;
import com.google.unity.GoogleUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Registered as the LE scan callback in onStart, so onLeScan runs for every advertisement seen
 * while the non-"one" modes are scanning.
 */
public class UnityActivity extends GoogleUnityActivity implements BluetoothAdapter.LeScanCallback {

    private static final String TAG = "UnityActivity";

    /* Message client */
    private Messenger bandClientMessenger;          //手环服务客户端
    /**
     * Both client messengers wrap handlers created in onCreate on the main thread, so every
     * service reply is handled there; each is passed as replyTo when registering with its service.
     */
    private Messenger sensorClientMessenger;        //传感器服务客户端

    /* Message server */
    private Messenger sensorServiceMessenger;       //传感器服务服务端
    /**
     * Set when a binding connects and cleared when it drops; onDestroy only messages a service
     * whose messenger is still non-null.
     */
    private Messenger bandServiceMessenger;            //手环服务服务端

    /**
     * Runs the WheelSpeedTask built for each accepted scan result, keeping that work off the scan
     * callback; shut down in onDestroy.
     */
    private ThreadPoolExecutor threadPoolExecutor;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Read only when type is "one": "sensor", "band" or "all" chooses which services onCreate
     * binds, and the value goes out as sportType in the StopSport broadcast.
     */
    private String dataFrom;        //运动数据来源
    private SensorSportType deviceType;     //传感器设备类型

    /**
     * Defaults to 45 when the extra is missing, and only ever set when type is "one"; it is the
     * weight factor of the sensor calorie formulas.
     */
    private int userWeight;     //用户的体重
    /**
     * Defaults to 170; BandHandler turns it into a step length for its speed.
     */
    private int userHeight;

    private String sceneId;
    private String raceType;
    /**
     * "one" means a single player fed by the bound services; any other value reads the player
     * lists and is fed by scanning, and "five" alone also keeps per-player totals for the summary.
     */
    private String type;    //游戏的类型

    /**
     * Set by GameOver and cleared by onKeyDown; the D-pad only closes the activity while it is
     * true.
     */
    private boolean isGameOver; //游戏是否结束
    /**
     * Set only by D-pad left after a game over; onDestroy then sends the restart broadcast
     * matching the mode.
     */
    private boolean isWantRestart;

    /**
     * Keeps onStart from starting a second scan and onStop from stopping one that never started.
     */
    private boolean isScanning;

    /**
     * Single-player totals written by the handler callbacks on the main thread and read by
     * GameOver; maxSpeed holds 3.6 times the largest speed seen.
     */
    private float mileage;
    private float consume;
    private float maxSpeed;

    //five
    private Map<String,Float> consumeMap;
    /**
     * With consumeMap above, keyed by device name and created only for type "five"; onCreate seeds
     * each device with 0 so GameOver finds an entry even for a device never heard.
     */
    private Map<String,Float> maxSpeedMap;

    /**
     * Wheel counts at a device's baseline and at its latest accepted reading in "five" mode;
     * GameOver takes their difference as the distance.
     */
    private Map<String,Integer> firstWheelMap;
    private Map<String,Integer> lastWheelMap;

    /**
     * Previous accepted wheel count per device; a missing key means the next accepted reading only
     * sets the baseline.
     */
    private Map<String,Integer> beforeWheelMap;
    /**
     * Time of the last reading that produced a speed, per device. Its key set also decides which
     * devices onLeScan accepts and which players GameOver reports.
     */
    private Map<String,Long> timeMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"The onCreate() is doing");

        //初始化
        bandClientMessenger = new Messenger(new BandHandler(this));
        sensorClientMessenger = new Messenger(new SensorHandler(this));

        // Six fixed threads and a 12-slot queue; when the queue is full, DiscardOldestPolicy drops
        // the oldest waiting reading so newer ones still run.
        threadPoolExecutor = new ThreadPoolExecutor(6,6,0, TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>(12),new ThreadPoolExecutor.DiscardOldestPolicy());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //获取信息
        Bundle bundle = getIntent().getExtras();
        // Any value other than "more", "five" included, initialises Unity as the single-screen
        // "TV" device.
        type = bundle.getString("type","");
        if(type.equals("more")){
            //发送给Unity初始化信息
            UnityPlayer.UnitySendMessage("Global","InitDevice","TVMutil");
            Log.i(TAG,"InitDevice(TVMutil)");
        }else{
            //发送给Unity初始化信息
            UnityPlayer.UnitySendMessage("Global","InitDevice","TV");
            Log.i(TAG,"InitDevice(TV)");
        }

        UnityPlayer.UnitySendMessage("Global","InitGameType","Race");
        Log.i(TAG,"InitGameType(Race)");

        UnityPlayer.UnitySendMessage("Global","InitEnterType","None");
        Log.i(TAG,"InitEnterType(None)");

        // Defaults to "Riding"; the handlers compare it with "Rowing" and "Riding" to pick calorie
        // factors and speed scaling.
        raceType = bundle.getString("raceType","Riding");
        UnityPlayer.UnitySendMessage("Global","InitRaceType",raceType);
        Log.i(TAG,"InitRaceType(" + raceType + ")");

        UnityPlayer.UnitySendMessage("Global","InitMap",bundle.getString("configure"));
        Log.i(TAG,"InitMap(" + bundle.getString("configure") + ")");

        String path = "file://" + new File(FileUtil.getExternalDir(this),"configureTV.txt").getAbsolutePath();
        path = path.trim();
        UnityPlayer.UnitySendMessage("Global","InitGlobalConfigFilePath",path);
        Log.i(TAG,"InitGlobalConfigFilePath(" +  path + ")");

        if(type.equals("one")) {
            dataFrom = bundle.getString("dataFrom");
            deviceType = (SensorSportType) bundle.getSerializable("deviceType");

            String bandType = bundle.getString("bandType","");

            // With a null or unrecognised dataFrom nothing is bound, so Unity gets the init
            // messages but no live data.
            if (dataFrom != null) {
                switch (dataFrom) {
                    case "sensor": //传感器
                        Intent intent = new Intent(UnityActivity.this, SensorConnectService.class);
                        bindService(intent, new SensorServiceConnection(), BIND_AUTO_CREATE);
                        break;
                    case "band": //手环
                        Intent bandServiceIntent = null;

                        // Any bandType other than "fit", the empty default included, binds the R5S
                        // service.
                        switch (bandType){
                            case "fit":
                                bandServiceIntent = new Intent(UnityActivity.this,FITBandConnectService.class);
                                break;
                            default:
                                bandServiceIntent = new Intent(UnityActivity.this,R5SBandConnectService.class);
                                break;
                        }
                        bindService(bandServiceIntent, new BandServiceConnection(), BIND_AUTO_CREATE);
                        break;
                    // Binds both services; BandServiceConnection then sees dataFrom "all" and
                    // skips its code 7 message, which only goes out when dataFrom is "band".
                    case "all": //全部连接
                        //绑定传感器服务
                        Intent sensorServiceIntent = new Intent(UnityActivity.this, SensorConnectService.class);
                        bindService(sensorServiceIntent, new SensorServiceConnection(), BIND_AUTO_CREATE);

                        //绑定手环
                        switch (bandType){
                            case "fit":
                                bandServiceIntent = new Intent(UnityActivity.this,FITBandConnectService.class);
                                break;
                            default:
                                bandServiceIntent = new Intent(UnityActivity.this,R5SBandConnectService.class);
                                break;
                        }
                        bindService(bandServiceIntent, new BandServiceConnection(), BIND_AUTO_CREATE);
                        break;
                    default:
                        break;
                }
            }

            userWeight = bundle.getInt("weight", 45);
            userHeight = bundle.getInt("height",170);

            sceneId = bundle.getString("sceneId","");

            //发送给Unity初始化信息
            String info = bundle.getString("headUrl","") + "<" + bundle.getString("nickname","") + "<0<" + "QiDong";
            // Fields are joined with '<': head URL, nickname, 0 and the player name "QiDong", the
            // same name the handlers put before each UpdatePlayerRidingSpeed value.
            UnityPlayer.UnitySendMessage("Global","InitPlayer",info);
            Log.i(TAG,"InitPlayer("+ info +")");
        }else{
            List<BTDevice> bts = bundle.getParcelableArrayList("btNameList");
            List<String> nicks = bundle.getStringArrayList("nicknameList");
            List<String> headPaths = bundle.getStringArrayList("headPathList");

            // On a missing list the method returns before StarReadyConfig is sent and before
            // timeMap is created.
            if(bts == null || nicks == null || headPaths == null){
                Log.e(TAG,"The bluetooth list, nickname or head path list is null!");
                return;
            }

            // Players are capped at the smaller of the device and nickname list sizes, e.g. 5
            // devices and 4 nicknames give 4 InitPlayer calls.
            int length;
            if(bts.size() > nicks.size()){
                length = nicks.size();
            }else{
                length = bts.size();
            }

            for(int i = 0;i < length;i++){
                // The device name is the last field, so it matches the userName prefix that
                // WheelSpeedTask sends with each speed.
                UnityPlayer.UnitySendMessage("Global","InitPlayer",headPaths.get(i) + "<" + nicks.get(i) + "<0<" + bts.get(i).getName());
                Log.i(TAG,"InitPlayer(" + headPaths.get(i) + "<" + nicks.get(i) + "<0<" + bts.get(i).getName() + ")");
            }

            if(type.equals("five")){
                consumeMap = new ConcurrentHashMap<>(bts.size());
                maxSpeedMap = new ConcurrentHashMap<>(bts.size());

                firstWheelMap = new ConcurrentHashMap<>(bts.size());
                lastWheelMap = new ConcurrentHashMap<>(bts.size());
            }

            // Created for every non-"one" mode, unlike the "five" maps above, because
            // WheelSpeedTask uses both whatever the mode.
            timeMap = new HashMap<>(bts.size());
            beforeWheelMap = new ConcurrentHashMap<>(bts.size());

            // One timestamp serves all devices, so readings in each device's first second after
            // creation are ignored.
            long nowTime = System.currentTimeMillis();

            for(BTDevice b : bts){
                timeMap.put(b.getName(),nowTime);
                // A player whose device is never handled still ends the game, with no distance,
                // calories or speed.
                if(type.equals("five")){
                    firstWheelMap.put(b.getName(),0);
                    lastWheelMap.put(b.getName(),0);
                    consumeMap.put(b.getName(),0f);
                    maxSpeedMap.put(b.getName(),0f);
                }
            }
        }

        // Sent last, once every init message is out; in the multiplayer modes it is reached only
        // when all three lists were present.
        UnityPlayer.UnitySendMessage("Global","StarReadyConfig","true");
        Log.i(TAG,"StarReadyConfig(true)");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG,"The onDestroy() is doing");

        // Discards queued WheelSpeedTasks; a task already running may still finish.
        threadPoolExecutor.shutdownNow();

        //通知传感器服务
        if(sensorServiceMessenger != null) {
            try {
                Message message = Message.obtain();
                // Code 8 goes to both services before the band client unregisters.
                message.what = 8;
                sensorServiceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        //通知手环服务并注销客户端
        if(bandServiceMessenger != null) {
            try {
                Message message = Message.obtain();
                message.what = 8;
                bandServiceMessenger.send(message);

                message = Message.obtain();
                message.what = 18;
                bandServiceMessenger.send(message);

                // The -2 message carries the same bandClientMessenger that the -1 registration in
                // BandServiceConnection sent as replyTo.
                message = Message.obtain();
                message.what = -2;
                message.replyTo = bandClientMessenger;
                bandServiceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Reset before broadcasting so the request is acted on once; the action chosen tells the
        // receiver which mode the restart is for.
        if(isWantRestart){
            isWantRestart = false;
            Intent toActivityIntent = new Intent();

            if(type.equals("one")){
                toActivityIntent.setAction("com.quasanor.VRSportTV.action.UnityRestart.One");
            }else{
                toActivityIntent.setAction("com.quasanor.VRSportTV.action.UnityRestart.More");
            }

            sendBroadcast(toActivityIntent);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both D-pad keys are consumed even before the game is over, but act only once GameOver
        // has set isGameOver; right just closes, left also requests the restart broadcast from
        // onDestroy. Other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(isGameOver){
                    isGameOver = false;
                    finish();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT: //返回选人
                if(isGameOver){
                    isGameOver = false;
                    isWantRestart = true;
                    finish();
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }


    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Advertisements without a name or address are dropped, since the name is the lookup key.
        if(device.getName() == null || device.getAddress() == null)  return;

        // Only devices listed at launch are handled. Names starting with "QiDongB" carry a 3-byte
        // big-endian count in record bytes 15 to 17: byte 15 shifted left 24 then right 8 unsigned
        // lands in bits 16 to 23 without sign extension, so bytes 0x01, 0x02, 0x03 give 0x010203 =
        // 66051.
        if(timeMap.containsKey(device.getName())){
            if(device.getName().startsWith("QiDongB")){
                threadPoolExecutor.execute(new WheelSpeedTask((scanRecord[15] << 24 >>> 8) | (scanRecord[16] << 8 & 0xff00) | (scanRecord[17] & 0xff),device.getName()));

            }else{
                // Other listed devices carry the count in record bytes 9 to 12, converted by
                // ByteUtil.bytesToInt.
                threadPoolExecutor.execute(new WheelSpeedTask(ByteUtil.bytesToInt(Arrays.copyOfRange(scanRecord,9,13)),device.getName()));
            }
        }
    }


    /**
     * 手环连接服务
     */
    private class BandServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG,"The band service has connect");

            // Registration order is -1 with bandClientMessenger as replyTo, then 17, then 7 only
            // when dataFrom is "band".
            bandServiceMessenger = new Messenger(service);

            //注册
            try {
                Message message = Message.obtain();
                message.what = -1;
                message.replyTo = bandClientMessenger;
                bandServiceMessenger.send(message);

                message = Message.obtain();
                message.what = 17;
                bandServiceMessenger.send(message);

                if(dataFrom.equals("band")){
                    message = Message.obtain();
                    message.what = 7;
                    bandServiceMessenger.send(message);
                }
            }catch (RemoteException e){
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG,"The band service has disconnect");
            // Clearing it makes onDestroy skip the band messages.
            bandServiceMessenger = null;
        }
    }

    /**
     * 传感器连接服务
     */
    private class SensorServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG,"The sensor service has connect");
            // Code 7 with sensorClientMessenger as replyTo is the only message sent on connect.
            sensorServiceMessenger = new Messenger(service);

            //注册客户端
            try{
                Message message =  Message.obtain();
                message.what = 7;
                message.replyTo = sensorClientMessenger;
                sensorServiceMessenger.send(message);
            }catch (RemoteException e){
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG,"The sensor service has disconnect");
            sensorServiceMessenger = null;
        }
    }

    /**
     * Turns band step reports (what 11) into speed and calories and forwards heart rate (what 17).
     * It holds the activity weakly; the first report only sets the baseline, and later step
     * reports change nothing once the activity has been collected.
     */
    private static class BandHandler extends Handler {

        private WeakReference<UnityActivity> activityRef;

        /**
         * The first step report after creation only stores the baseline and sends nothing to
         * Unity.
         */
        private boolean isFirst = true;

        private int lastSteps;
        /**
         * lastDistance and lastCalorie are set only on that first report, so mileage and consume
         * are totals since then; lastSteps moves on each later report, so speed uses the step
         * change between two reports.
         */
        private int lastDistance;
        private float lastCalorie;

        private BandHandler(UnityActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UnityActivity activity = activityRef.get();

            switch (msg.what) {
                case 11://手环
                    BandStepInfo bandStepInfo = (BandStepInfo)(msg.getData().getSerializable("stepInfo"));
                    if(bandStepInfo == null)   break;

                    int currStep = bandStepInfo.getSteps();
                    int currDistance = bandStepInfo.getDistance();
                    float currCalorie = (float)(bandStepInfo.getCalories());

                    if(isFirst){
                        isFirst = false;
                        lastSteps = currStep;
                        lastDistance = currDistance;
                        lastCalorie = currCalorie;
                        return;
                    }

                    // Example: a reported distance of 1500 after a baseline of 500 gives a mileage
                    // of 1.0.
                    if(activity != null) {
                        //更新里程信息
                        activity.mileage = (currDistance - lastDistance) / 1000f;

                        //计算玩家的移动速度
                        float speed = (currStep - lastSteps) * StepLengthCalculator.calculateStepLength(activity.userHeight) / 100f;
                        // The logged speed is the step delta times
                        // StepLengthCalculator.calculateStepLength(userHeight) / 100; Unity later
                        // receives 10 times this value.
                        Log.i(TAG, "The true speed is " + speed + " m/s");

                        //更新卡路里信息
                        activity.consume = currCalorie - lastCalorie;
                        // Rounded to 2 places with HALF_DOWN from the float's exact binary value,
                        // e.g. a consume of 3.456f is shown as "3.46".
                        String showCall = new BigDecimal(activity.consume).setScale(2, BigDecimal.ROUND_HALF_DOWN).toString();

                        if (3.6 * speed > activity.maxSpeed) {
                            activity.maxSpeed = 3.6f * speed;
                        }

                        Log.i(TAG, "The true speed is " + speed + " m/s");

                        //发送信息给Unity
                        UnityPlayer.UnitySendMessage("Global", "UpdatePlayerRidingSpeed", "QiDong<" + (speed * 10));
                        UnityPlayer.UnitySendMessage("Global", "UpdateWatchCalorie", showCall);

                        // Updated only after sending, so the next report measures steps since this
                        // one.
                        lastSteps = currStep;
                    }
                    break;
                case 17: //手环
                    // Heart rate comes in arg1 and is forwarded even when the activity is gone.
                    UnityPlayer.UnitySendMessage("Global","UpdateWatchHeart",String.valueOf(msg.arg1));
                    break;
            }
        }
    }

    /**
     * Handles two sensor feeds: what 3 carries a running count whose change gives speed, while
     * what 4 carries a value that is scaled straight into speed. Both share isFirst and a
     * three-slot history used to fill in readings whose speed is zero.
     */
    private static class SensorHandler extends Handler {

        private WeakReference<UnityActivity> activityRef;

        /**
         * Shared by both message kinds: whichever arrives first sends heart rate 0 to Unity, and a
         * what 3 message also sets the count baseline.
         */
        private boolean isFirst = true;

        /**
         * Raw speeds of the last three readings, newest first; they hold computed speeds, not the
         * smoothed values sent, so a run of zeros fades to 0 instead of repeating.
         */
        private float lastSpeed;
        private float prevSpeed;
        private float prevPrevSpeed;

        /**
         * Count at the baseline, used for distance, and at the previous reading, used for speed.
         */
        private int firstCount;
        private int lastCount;

        private SensorHandler(UnityActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UnityActivity activity = activityRef.get();

            if(activity == null)  return;

            switch (msg.what){
                case 3:
                    int currentCount = msg.arg1;

                    // A count lower than the previous one restarts both baselines, so mileage is
                    // set back to 0 and this reading's speed is 0.
                    if(isFirst || currentCount - lastCount < 0){
                        isFirst = false;
                        firstCount = currentCount;
                        lastCount = currentCount;
                        //发送信息给Unity
                        UnityPlayer.UnitySendMessage("Global","UpdateWatchHeart","0");
                    }

                    //更新里程信息
                    activity.mileage = (currentCount - firstCount) * BaseApplication.currentMet / 1000 * 0.725f;

                    //计算玩家的移动速度
                    float speed = BaseApplication.currentMet * (currentCount - lastCount);

                    //抖动
                    if(currentCount - lastCount == 7){
                        // A count step of exactly 7 lowers the speed by a random 0.0 to 1.5 in
                        // steps of 0.1 (nextInt(16) / 10); the lowered value feeds the calories,
                        // maxSpeed and display below.
                        Random random = new Random();
                        speed -= random.nextInt(16) / 10f;
                    }

                    //更新卡路里信息
                    if(activity.raceType.equals("Rowing")){
                        // The calorie increment is userWeight × speed × 1.96 / 4200 × 0.366, times
                        // 2.7 for Rowing or 10 for the abdominal wheel; Rowing is tested first, so
                        // the wheel factor applies only outside Rowing. With the default weight 45
                        // and speed 2 the base increment is about 0.0154, narrowed to float by +=.
                        activity.consume += activity.userWeight * speed *1.96 / 4200 * 0.366 * 2.7;
                    }else if(activity.deviceType == SensorSportType.ABDOMINAL_WHEEL){//腹肌轮
                        activity.consume += activity.userWeight * speed * 1.96f / 4200 * 0.366 * 10;
                    }else {
                        activity.consume += activity.userWeight * speed * 1.96f / 4200 * 0.366;
                    }

                    // Rounded to 2 places with HALF_DOWN, while GameOver later rounds the same
                    // total to 1 place HALF_UP.
                    String showCall = new BigDecimal(activity.consume).setScale(2,BigDecimal.ROUND_HALF_DOWN).toString();

                    // maxSpeed keeps 3.6 times the largest raw speed, taken before any zero-speed
                    // smoothing.
                    if(3.6 * speed > activity.maxSpeed){
                        activity.maxSpeed = 3.6f * speed;
                    }

                    float showSpeed;

                    // A zero speed is replaced for display: Rowing shows the previous speed, else
                    // the one before it, else half the oldest; other race types show a quarter of
                    // the previous speed. Rowing speeds 4, 0, 0, 0, 0 display as 4, 4, 4, 2, 0.
                    if(speed == 0){
                        //抖动
                        if(activity.raceType.equals("Rowing")){
                            if(lastSpeed == 0){
                                if(prevSpeed == 0){
                                    showSpeed = prevPrevSpeed / 2;
                                }else{
                                    showSpeed = prevSpeed;
                                }
                            }else{
                                showSpeed = lastSpeed;
                            }
                        }else{
                            showSpeed = lastSpeed / 4;
                        }
                    }else{
                        showSpeed = speed;
                    }

                    // Set only after the speed is worked out, so the next count is measured from
                    // this one.
                    lastCount = currentCount;

                    //发送信息给Unity
                    if(activity.raceType.equals("Riding")){
                        // Riding doubles the displayed speed; the "QiDong" prefix matches the
                        // player name sent in InitPlayer.
                        UnityPlayer.UnitySendMessage("Global","UpdatePlayerRidingSpeed","QiDong<" + (showSpeed * 2));
                    }else{
                        UnityPlayer.UnitySendMessage("Global","UpdatePlayerRidingSpeed","QiDong<" + showSpeed);
                    }

                    UnityPlayer.UnitySendMessage("Global","UpdateWatchCalorie",showCall);

                    // Shifts the history by one, storing the raw speed rather than the displayed
                    // one.
                    prevPrevSpeed = prevSpeed;
                    prevSpeed = lastSpeed;
                    lastSpeed = speed;

                    break;
                case 4:
                    // Each value is used on its own, not as a difference: 2000 adds 0.002 to
                    // mileage and gives a speed of 2000 / 1000 × 0.97 = 1.94.
                    int treadCount = msg.arg1;

                    // No baseline is kept for this feed; the first message only resets the heart
                    // display.
                    if(isFirst){
                        isFirst = false;

                        //发送信息给Unity
                        UnityPlayer.UnitySendMessage("Global","UpdateWatchHeart","0");
                    }

                    //更新里程信息
                    activity.mileage += (treadCount / 1000000F);

                    //计算玩家的移动速度
                    float currentSpeed = (treadCount / 1000f) * 0.97f;

                    //更新卡路里信息
                    if(activity.raceType.equals("Rowing")){
                        // Same calorie factors and Rowing-first order as the count feed.
                        activity.consume += activity.userWeight * currentSpeed * 1.96 / 4200 * 0.366 * 2.7;
                    }else if(activity.deviceType == SensorSportType.ABDOMINAL_WHEEL){//腹肌轮
                        activity.consume += activity.userWeight * currentSpeed * 1.96f / 4200 * 0.366 * 10;
                    }else{
                        activity.consume += activity.userWeight * currentSpeed * 1.96f / 4200 * 0.366;
                    }

                    if(3.6 * currentSpeed > activity.maxSpeed){
                        activity.maxSpeed = 3.6f * currentSpeed;
                    }

                    float showSpe;

                    // Same zero-speed display rule as the count feed, drawing on the same shared
                    // history.
                    if(currentSpeed == 0){
                        //抖动
                        if(activity.raceType.equals("Rowing")){
                            if(lastSpeed == 0){
                                if(prevSpeed == 0){
                                    showSpe = prevPrevSpeed / 2;
                                }else{
                                    showSpe = prevSpeed;
                                }
                            }else{
                                showSpe = lastSpeed;
                            }
                        }else{
                            showSpe  = lastSpeed / 4;
                        }
                    }else{
                        showSpe = currentSpeed;
                    }

                    //发送信息给Unity
                    if(activity.raceType.equals("Riding")){
                        UnityPlayer.UnitySendMessage("Global","UpdatePlayerRidingSpeed","QiDong<" + (showSpe * 2));
                    }else{
                        UnityPlayer.UnitySendMessage("Global","UpdatePlayerRidingSpeed","QiDong<" + showSpe);
                    }

                    String nowCall = new BigDecimal(activity.consume).setScale(2,BigDecimal.ROUND_HALF_DOWN).toString();
                    UnityPlayer.UnitySendMessage("Global","UpdateWatchCalorie",nowCall);

                    // The history shift mirrors the count feed, so the two feeds smooth from one
                    // history.
                    prevPrevSpeed = prevSpeed;
                    prevSpeed = lastSpeed;
                    lastSpeed = currentSpeed;
                    break;
            }
        }
    }

    /**
     * One scan reading for one device, run on the pool; it turns the change in wheel count since
     * the last accepted reading into a speed for that player.
     */
    private class WheelSpeedTask implements Runnable{

        private String userName;
        private int wheelCount;

        private WheelSpeedTask(int wheelCount,String userName){
            this.wheelCount = wheelCount;
            this.userName = userName;
        }

        @Override
        public void run() {
            long nowTime = System.currentTimeMillis();
            long lastTime;
            // Each reading is handled whole under the activity lock, as WheelSpeedTask runs on
            // pool threads: two readings of one player must not both pass the one-second check,
            // start from the same baseline or add to the same totals at once.
            synchronized (UnityActivity.this){
                // onLeScan only queues names already in timeMap, so the lookup finds a timestamp.
                lastTime = timeMap.get(userName);

                // Readings less than 1000 ms after the last speed update are dropped entirely,
                // which limits each player to at most one speed message per second.
                if(nowTime - lastTime >= 1000) {
                    // The first accepted reading per device only records its baseline and leaves
                    // timeMap unchanged, so the next reading, even right after it, already gives a
                    // speed.
                    if(beforeWheelMap.containsKey(userName)){

                        int lastWheel = beforeWheelMap.get(userName);
                        beforeWheelMap.put(userName,wheelCount);

                        // Example: counts 1200 then 1205 give 5 × defaultMet.
                        float speed = (wheelCount - lastWheel) * BaseApplication.defaultMet;

                        if(type.equals("five")) {
                            //存储
                            lastWheelMap.put(userName,wheelCount);

                            //卡路里
                            consumeMap.put(userName,consumeMap.get(userName) + (50 * speed * 1.96f / 4200));

                            //最大速度
                            if (speed * 3.6f > maxSpeedMap.get(userName)) {
                                maxSpeedMap.put(userName, speed * 3.6f);
                            }

                            // The random reduction comes after calories and maxSpeed, so only the
                            // value sent to Unity is lowered, and only in "five" mode.
                            if(wheelCount - lastWheel == 7){
                                Random random = new Random();
                                speed -=random.nextInt(16) / 10f;
                            }
                        }

                        //发送信息给Unity
                        UnityPlayer.UnitySendMessage("Global", "UpdatePlayerRidingSpeed", userName + "<" + speed);

                        // Updated only after a speed is produced, making this reading the start of
                        // the next one-second window.
                        timeMap.put(userName, nowTime);
                    }else{
                        if(type.equals("five")) {
                            //数据初始化
                            firstWheelMap.put(userName, wheelCount);
                            lastWheelMap.put(userName,wheelCount);

                            consumeMap.put(userName,0f);
                            maxSpeedMap.put(userName,0f);
                        }

                        beforeWheelMap.put(userName,wheelCount);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG,"The onPause() is doing");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG,"The onStart() is doing");

        // Scanning serves only the non-"one" modes, and starts only when no scan is already
        // running.
        if(!type.equals("one")) {
            if(BluetoothHelper.isEnabled() && !isScanning) {
                bluetoothAdapter.startLeScan(UnityActivity.this);
                isScanning = true;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG,"The onStop() is doing");

        // Stops the scan whenever the activity is no longer visible; onStart restarts it, and
        // timeMap keeps the old timestamps across the gap.
        if(!type.equals("one")) {
            if(isScanning) {
                bluetoothAdapter.stopLeScan(UnityActivity.this);
                isScanning = false;
            }
        }
    }

    public void BackToAndroid(){
        Log.i(TAG,"The BackToAndroid has called");
        // Closes without setting isWantRestart, so onDestroy sends a restart broadcast only if one
        // was already requested.
        finish();
    }

    public void GameOver(String timeString){
        // Sets isGameOver in every mode but builds a summary only when type is not "more". The
        // time arrives as "H:M:S", e.g. "0:12:30".
        isGameOver = true;

        if(!type.equals("more")) {

            //时分秒转成毫秒
            String[] times = timeString.split(":");
            int hour = Integer.parseInt(times[0]);
            int minute = Integer.parseInt(times[1]);
            int second = Integer.parseInt(times[2]);

            // "0:12:30" gives (0 × 3600 + 12 × 60 + 30) × 1000 = 750000 ms; the 1000L makes the
            // product long, while the seconds sum itself is int.
            long sportTime = (hour * 3600 + minute * 60 + second) * 1000L;

            if (type.equals("one")) {
                // Summary values are rounded to 1 place HALF_UP. The average is mileage × 3600000
                // / sportTime, so 5.0 over 750000 ms gives 24.0.
                String showMile = new BigDecimal(this.mileage).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                String showAve = new BigDecimal(this.mileage * (3600 * 1000) / sportTime).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                String showCall = new BigDecimal(this.consume).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                String showMaxSpeed = new BigDecimal(this.maxSpeed).setScale(1, BigDecimal.ROUND_HALF_UP).toString();

                //发送广播给所有Activity
                Intent intent = new Intent("com.quasanor.VRSportTV.action.StopSport");
                Bundle outBundle = new Bundle();
                outBundle.putString("type", "unity");
                outBundle.putString("vrId", sceneId);
                outBundle.putString("time", String.valueOf(sportTime));
                outBundle.putString("mileage", showMile);
                outBundle.putString("aveSpeed", showAve);
                outBundle.putString("consume", showCall);
                outBundle.putString("maxSpeed", showMaxSpeed);
                outBundle.putString("sportType", dataFrom);

                intent.putExtras(outBundle);
                sendBroadcast(intent);
            } else {
                // One entry per device in timeMap; "five" seeds every map in onCreate, so a device
                // never heard still gets entries, reported as 0.0.
                HashMap<String,String> showMileMap = new HashMap<>(timeMap.size());
                HashMap<String,String> showAveMap = new HashMap<>(timeMap.size());
                HashMap<String,String> showCallMap = new HashMap<>(timeMap.size());
                HashMap<String,String> showMaxSpeedMap = new HashMap<>(timeMap.size());

                float mile;
                for(String code : timeMap.keySet()){
                    // Distance is the wheel count gained since the baseline times defaultMet,
                    // divided by 1000.
                    mile = (lastWheelMap.get(code) - firstWheelMap.get(code)) * BaseApplication.defaultMet / 1000;

                    showMileMap.put(code,new BigDecimal(mile).setScale(1,BigDecimal.ROUND_HALF_UP).toString());

                    showAveMap.put(code,new BigDecimal(mile * (3600 * 1000) / sportTime).setScale(1,BigDecimal.ROUND_HALF_UP).toString());

                    showCallMap.put(code,new BigDecimal(consumeMap.get(code)).setScale(1,BigDecimal.ROUND_HALF_UP).toString());

                    showMaxSpeedMap.put(code,new BigDecimal(maxSpeedMap.get(code)).setScale(1,BigDecimal.ROUND_HALF_UP).toString());
                }

                //发送广播给所有Activity
                Intent intent = new Intent("com.quasanor.VRSportTV.action.FiveStopSport");
                // The time goes out as a string of milliseconds shared by every player, and the
                // four maps as serializable HashMaps keyed by device name.
                Bundle outBundle = new Bundle();
                outBundle.putString("time",String.valueOf(sportTime));
                outBundle.putSerializable("mileageMap",showMileMap);
                outBundle.putSerializable("aveSpeedMap",showAveMap);
                outBundle.putSerializable("consumeMap",showCallMap);
                outBundle.putSerializable("maxSpeedMap",showMaxSpeedMap);

                intent.putExtras(outBundle);
                sendBroadcast(intent);
            }
        }
    }
}
