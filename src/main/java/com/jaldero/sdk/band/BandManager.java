/*
 * Drives a Bluetooth LE wristband over GATT through one command queue, whose head is the command
 * last written to the band. Public calls post CommandTask jobs to a single-thread executor; these
 * append Command objects and wake CommandThread, which writes the head through sendNextCommand and
 * then waits on the queue until a matching reply frame, a timeout or a disconnect removes it.
 * Timeouts arrive on a separate looper thread through TimeOutHandler, which resends the head or
 * drops acknowledgement commands. Notification bytes pass through FrameParser into onFrame, which
 * decodes sleep, heart-rate, blood-pressure, step and battery frames, queues acknowledgements for
 * frames the band sends unprompted, and posts listener callbacks to the main thread. connect()
 * starts the sender thread, and GattCallback chains service discovery, two descriptor writes and a
 * final SERVICES_DISCOVERED report.
 */
package com.jaldero.sdk.band;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldero.sdk.band.callback.BloodPressureListener;
import com.jaldero.sdk.band.callback.ConnectionListener;
import com.jaldero.sdk.band.callback.StepDataListener;
import com.jaldero.sdk.band.callback.RealtimeHeartRateListener;
import com.jaldero.sdk.band.listener.BatteryListener;
import com.jaldero.sdk.band.listener.HeartRateListener;
import com.jaldero.sdk.band.listener.SleepDataListener;
import com.jaldero.sdk.band.parcel.BandRecord;
import com.jaldero.sdk.band.parcel.GattUuids;
import com.jaldero.sdk.band.parcel.StepData;
import com.jaldero.sdk.band.parcel.UserInfo;
import com.jaldero.sdk.band.protocol.ByteUtils;
import com.jaldero.sdk.band.protocol.DelayCalculator;
import com.jaldero.sdk.band.protocol.FrameParser;
import com.jaldero.sdk.band.protocol.Logger;
import com.jaldero.sdk.band.protocol.PacketBuilder;
import com.jaldero.sdk.band.protocol.TimeUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Description : 控制类
 */

public class BandManager {
    private String tag = BandManager.class.getSimpleName();
    /**
     * Stored as the application context in the constructor and passed to connectGatt in connect().
     */
    private Context context;
    private String deviceAddress;
    /**
     * Set by connect(); disconnect() sets it to null, after which sendNextCommand drops the head
     * command instead of writing it.
     */
    private BluetoothGatt gatt;
    /**
     * The listener fields are read inside Runnables posted to mainHandler, so the listener in
     * place when the callback runs on the main thread is the one called, not the one set when the
     * frame arrived.
     */
    private RealtimeHeartRateListener realtimeHeartRateListener;
    private volatile StepDataListener stepDataListener;
    private volatile BatteryListener batteryListener;
    private volatile SleepDataListener sleepDataListener;
    private volatile HeartRateListener heartRateListener;
    private ConnectionListener connectionListener;
    private BloodPressureListener bloodPressureListener;
    /**
     * A single-thread executor, so CommandTask jobs append to the queue in the same order the
     * public methods were called.
     */
    private Executor executor;
    /**
     * Loop condition of CommandThread; connect() sets it and the shutdown thread started by
     * disconnect() clears it.
     */
    private volatile boolean running;
    /**
     * Pending commands, index 0 being the one in flight. The list's own monitor is also the
     * wait/notify channel: CommandThread waits on it after a send, and a matching reply, a timeout
     * drop or a disconnect removes the head and calls notifyAll so the next command goes out.
     */
    private final List<Command> commandQueue;
    private volatile CommandThread commandThread;
    /**
     * Main-looper handler; listener callbacks, including the battery timeout, are posted through
     * it so apps receive them on the UI thread.
     */
    private Handler mainHandler;
    /**
     * Fed raw notification bytes in onCharacteristicChanged; the byte arrays it passes to its
     * listener are decoded in onFrame, with byte 1 as the opcode.
     */
    private FrameParser packetParser;
    /**
     * Number of heart-rate packets requested by the last COMMAND_GET_TODAY_HEART_RATE task;
     * onFrame treats the packet whose index byte equals it as the last one.
     */
    private volatile int packetCount;
    /**
     * Sleep summary from the last answered 0xA6 type 0x02 frame, or null when that frame held no
     * light or deep sleep.
     */
    private volatile BandRecord sleepData;
    /**
     * While true, a successful write of the step-request frame schedules another step request one
     * second later, forming a polling loop.
     */
    private volatile boolean stepMonitoring;
    /**
     * Day buffer of heart-rate values, 36 per packet: slot (packetIndex - 1) * 36 + k holds value
     * k of that packet, and 288 (8 packets of 36) is the padded length handed to
     * HeartRateListener. It is written in onFrame and read by the listener on the main thread.
     */
    private final List<Integer> heartRates = Collections.synchronizedList(new ArrayList<Integer>(288));
    /**
     * Gates only the onBloodPressure callback; readings are still decoded and acknowledged while
     * it is false.
     */
    private volatile boolean bloodPressureEnabled;
    /**
     * Latest reading stamped today; within one frame a later same-day record overwrites an earlier
     * one.
     */
    private volatile int systolicPressure;
    private volatile int diastolicPressure;
    /**
     * 超时处理，依据蓝牙指令延迟计算算法，计算出每个指令的超时时间，进行相应处理
     */
    private volatile TimeOutHandler timeOutHandler;

    /**
     * Handler bound to the background looper started in the constructor; each delayed message
     * carries a Command in obj. The manager is held through a WeakReference, so a pending timeout
     * does not keep it reachable, and a message that fires after it is collected does nothing.
     */
    private static class TimeOutHandler extends Handler {
        private WeakReference<BandManager> bleOperateManagerReference;

        private TimeOutHandler(BandManager manager) {
            bleOperateManagerReference = new WeakReference<BandManager>(manager);
        }

        /**
         * Overriding dispatchMessage rather than handleMessage means every message is treated as a
         * timeout; the what field, set to the command id, is not read here.
         */
        @Override
        public void dispatchMessage(Message msg) {
            BandManager manager = bleOperateManagerReference.get();
            if (manager != null) {
                manager.handleCommandTimeout((Command) msg.obj);
            }
        }
    }

    /**
     * 超时时间已到：回复类指令直接移除；其它指令若仍在队首则重发
     *
     * @param command 发送的指令
     */
    private void handleCommandTimeout(final Command command) {
        // An empty queue means the command already left it, through a reply, a drop or
        // disconnect() clearing it, so there is nothing to act on.
        if (commandQueue.size() <= 0) {
            return;
        }
        // Commands flagged waitForResponse are the acknowledgements built by enqueueCommand;
        // getOpcode returns -1 for them, so no frame answers them, and this timeout is what
        // normally removes them and wakes CommandThread. They are not resent.
        if (command.isWaitForResponse()) {
            synchronized (commandQueue) {
                Logger.debug(tag, describeCommand(command.getCommandId()) + "");
                commandQueue.remove(0);
                commandQueue.notifyAll();
                if (commandQueue.size() > 0) {
                    for (int i = 0; i < commandQueue.size(); i++) {
                        Logger.debug(tag, (i + 1) + ". " + describeCommand(commandQueue.get(i).getCommandId()));
                    }
                } else {
                    Logger.debug(tag, "commandList 内没有待发送命令");
                }
            }
        } else {
            // Other commands are resent only if this exact command is still the head: id plus
            // creation timestamp identify it, so a leftover timer of a command that was answered
            // and removed finds a different head and is ignored.
            if (command.getCommandId() == commandQueue.get(0).getCommandId()
                    && command.getTimestamp() == commandQueue.get(0).getTimestamp()) {
                // The heart-rate request is queued as several commands with the same id built in
                // one loop, so their timestamps can coincide; data[5], the packet index, tells
                // them apart. Example: the timer for packet 2 fires while packet 3 is the head, 2
                // differs from 3, nothing is resent.
                if (command.getCommandId() == 0x2A) {
                    if (command.getData()[5] == commandQueue.get(0).getData()[5]) {
                        Logger.debug(tag, describeCommand(command.getCommandId()) + " "+command.getData()[5] + "/" + 8 + " 午时已到！重发指令!");
                        // sendNextCommand increments the retry count and arms a new timer, or
                        // drops the command once the count is above 3.
                        sendNextCommand();
                    }
                } else {
                    Logger.debug(tag, describeCommand(command.getCommandId()) + " 午时已到！重发指令!");
                    sendNextCommand();
                }
            }
        }
    }

    /**
     * Sender loop. It first waits on the manager's monitor while the queue is empty, woken by
     * CommandTask, enqueueCommand or disconnect(), then holds the queue lock to send the head and
     * waits on the queue. That wait releases the lock, letting onFrame and the timeout path take
     * it to remove the head.
     */
    private class CommandThread extends Thread {
        @Override
        public void run() {
            try {
                while (running) {
                    synchronized (BandManager.this) {
                        if (commandQueue.size() == 0) {
                            BandManager.this.wait();
                        }
                    }
                    synchronized (commandQueue) {
                        // Checked again under the queue lock because disconnect() may clear the
                        // queue between the two blocks; with running false the loop then exits.
                        if (commandQueue.size() > 0) {
                            sendNextCommand();
                            commandQueue.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 周期指令，依次执行
     */
    private void sendNextCommand() {
        // Works on the head without removing it first; CommandThread calls it under the queue lock
        // for a first send, and handleCommandTimeout calls it on the timer thread for a resend. A
        // null gatt drops the head, a retry count above 3 drops it, otherwise it is written and a
        // timer armed, or dropped when the timer handler does not exist yet.
        final Command command = commandQueue.get(0);
        if (gatt == null) {
            synchronized (commandQueue) {
                Logger.debug(tag, describeCommand(command.getCommandId()) + " bluetoothGatt == null，commandList.size = " + commandQueue.size());
                commandQueue.remove(0);
                commandQueue.notifyAll();
            }
        } else if (command.getRetryCount() > 3) {
            synchronized (commandQueue) {
                Logger.debug(tag,
                        describeCommand(command.getCommandId()) + " 请求数据超时3次，commandList.size = " + commandQueue.size());
                commandQueue.remove(0);
                commandQueue.notifyAll();
                if (commandQueue.size() > 0) {
                    for (int i = 0; i < commandQueue.size(); i++) {
                        Logger.debug(tag, (i + 1) + ". " + describeCommand(commandQueue.get(i).getCommandId()));
                    }
                } else {
                    Logger.debug(tag, "commandList 内没有待发送命令");
                }
            }
            // Of the command types, only the battery query reports exhaustion to a listener, and
            // that callback is posted to the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (command.getCommandId()) {
                        case CommandTask.COMMAND_GET_BATTERY:
                            if (batteryListener != null) batteryListener.onTimeout();
                            break;
                    }
                }
            });
        } else {
            command.setRetryCount(command.getRetryCount() + 1);
            byte[] data = PacketBuilder.buildCommand(command.getCommandId(), command.getData());
            Logger.debug(tag, describeCommand(command.getCommandId()) + " send : " + ByteUtils.bytesToHex(data));
            BluetoothGattService service = gatt.getService(GattUuids.MAIN_SERVICE);
            //服务尚未发现时不写，由超时器重发
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(GattUuids.WRITE_CHARACTERISTIC);
                characteristic.setValue(data);
                // The band's answer to this write arrives as a notification frame handled by
                // onFrame, not through the write itself.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(characteristic);
            }
            //启动一个超时器
            if (timeOutHandler == null) {
                // The handler is created on its own thread after the constructor returns; until
                // then a command cannot be timed, so it is removed rather than left at the head
                // with nothing to resend or remove it.
                Logger.error(tag, "timeOutHandler is null!");
                synchronized (commandQueue) {
                    Logger.debug(tag, describeCommand(command.getCommandId()) + "");
                    commandQueue.remove(0);
                    commandQueue.notifyAll();
                    if (commandQueue.size() > 0) {
                        for (int i = 0; i < commandQueue.size(); i++) {
                            Logger.debug(tag, (i + 1) + ". " + describeCommand(commandQueue.get(i).getCommandId()));
                        }
                    } else {
                        Logger.debug(tag, "commandList 内没有待发送命令");
                    }
                }
            } else {
                // The timeout comes from DelayCalculator by command id and frame length;
                // acknowledgements are capped at 50 ms because their timeout is what removes them,
                // and the commands behind them wait for that removal.
                int delayTime = DelayCalculator.delayFor(command.getCommandId(), data.length);
                if (delayTime > 50 && command.isWaitForResponse()) {
                    delayTime = 50;
                }
                // The Command itself travels in obj so handleCommandTimeout can compare it with
                // whatever is at the head when the timer fires.
                Message message = Message.obtain();
                message.what = command.getCommandId();
                message.obj = command;
                timeOutHandler.sendMessageDelayed(message, delayTime);
            }
        }
    }

    /**
     * Maps a command id to a label used in debug logs; it has no effect on what is sent.
     */
    private String describeCommand(int commandId) {
        switch (commandId) {
            case CommandTask.COMMAND_GET_BATTERY:
                return "";
            case CommandTask.COMMAND_ACTION_START:
                return "";
            case CommandTask.COMMAND_SET_DRINK:
                return "";
            case CommandTask.COMMAND_SET_USER_INFO:
                return "设置用户信息";
            case CommandTask.COMMAND_GET_TODAY_STEPS:
                return "获取当天步数";
            case CommandTask.COMMAND_START_TEST_HEARTRATE:
                return "开始测量实时心率数据";
            case CommandTask.COMMAND_STOP_TEST_HEARTRATE:
                return "停止测量实时心率数据";
            case CommandTask.COMMAND_FIND_WATCH:
                return "开始寻找手环";
            case CommandTask.COMMAND_STOP_FIND_WATCH:
                return "停止寻找手环";
            case CommandTask.COMMAND_SET_TIME_SYNTAX:
                return "设置时间制式";
            case CommandTask.COMMAND_SET_GESTURE_DETECTION:
                return "";
            case CommandTask.COMMAND_SET_HEARTRATE_AUTO_TEST:
                return "开启或关闭心率自动监测";
            case CommandTask.COMMAND_SET_NO_SIT_ALERT:
                return "开启关闭久坐提醒";
            case CommandTask.COMMAND_SYNC_HISTORY_DATA:
                return "同步时间后同步数据";
            case CommandTask.COMMAND_GET_TODAY_SLEEP:
                return "获取当天睡眠";
            case CommandTask.COMMAND_GET_YESTERDAY_SLEEP:
                return "获取昨天睡眠";
            case CommandTask.COMMAND_GET_TODAY_HEART_RATE:
                return "获取当天心率";
            case CommandTask.COMMAND_RECEIVE_EFFICIENT_DATA:
                return "对手环上传全天数据进行回复";
            case CommandTask.COMMAND_RECEIVE_BLOOD_PRESSURE_DATA:
                return "对手环上传血压数据进行回复";
            case CommandTask.COMMAND_SET_TARGET_REPLY:
                return "对手环获取运动及睡眠目标进行回复";
            case CommandTask.COMMAND_SET_MESSAGE_LENGTH:
                return "对手环设置消息提醒最大长度进行回复";
            default:
                return "";
        }
    }

    /**
     * Inserts an acknowledgement after the head and after earlier acknowledgements but ahead of
     * ordinary commands. Example: queue [A, R1, B] with R1 flagged starts at position 1, moves to
     * 2 past R1, stops at B, giving [A, R1, R2, B]. It is called from onFrame while the queue lock
     * is held.
     */
    private void enqueueCommand(int commandId, byte[] data) {
        //队首指令已发出、正等其回复或超时，回复类指令排在它之后
        int position = commandQueue.isEmpty() ? 0 : 1;
        for (int i = position; i < commandQueue.size(); i++) {
            if (commandQueue.get(i).isWaitForResponse()) {
                position = i + 1;
            } else {
                break;
            }
        }
        // Each of the four acknowledgement ids becomes a Command flagged waitForResponse with the
        // given bytes; other ids add nothing to the queue.
        switch (commandId) {
            case CommandTask.COMMAND_RECEIVE_EFFICIENT_DATA:
                Command receiveEffectiveDataCommand = new Command(CommandTask.COMMAND_RECEIVE_EFFICIENT_DATA,
                        System.currentTimeMillis());
                receiveEffectiveDataCommand.setWaitForResponse(true);
                receiveEffectiveDataCommand.setData(data);
                commandQueue.add(position, receiveEffectiveDataCommand);
                break;
            case CommandTask.COMMAND_RECEIVE_BLOOD_PRESSURE_DATA:
                Command bloodPressureCommand = new Command(CommandTask.COMMAND_RECEIVE_BLOOD_PRESSURE_DATA,
                        System.currentTimeMillis());
                bloodPressureCommand.setWaitForResponse(true);
                bloodPressureCommand.setData(data);
                commandQueue.add(position, bloodPressureCommand);
                break;
            case CommandTask.COMMAND_SET_TARGET_REPLY:
                Command setTargetReplyCommand = new Command(CommandTask.COMMAND_SET_TARGET_REPLY,
                        System.currentTimeMillis());
                setTargetReplyCommand.setWaitForResponse(true);
                setTargetReplyCommand.setData(data);
                commandQueue.add(position, setTargetReplyCommand);
                break;
            case CommandTask.COMMAND_SET_MESSAGE_LENGTH:
                Command setMessageLengthCommand = new Command(CommandTask.COMMAND_SET_MESSAGE_LENGTH,
                        System.currentTimeMillis());
                setMessageLengthCommand.setWaitForResponse(true);
                setMessageLengthCommand.setData(data);
                commandQueue.add(position, setMessageLengthCommand);
                break;
        }
        // Wakes CommandThread when it is parked on the manager's monitor; getState also reads
        // WAITING while the thread waits on the queue after a send, and that wait is ended by the
        // head's removal instead.
        if (commandThread.getState() == Thread.State.WAITING) {
            synchronized (BandManager.this) {
                BandManager.this.notifyAll();
            }
        }
    }

    /**
     * Sets up the queue, handlers and frame parser; no Bluetooth work starts until connect().
     */
    public BandManager(Context context, String bluetoothAddress) {
        this.context = context.getApplicationContext();
        this.deviceAddress = bluetoothAddress;
        executor = Executors.newSingleThreadExecutor();
        commandQueue = Collections.synchronizedList(new ArrayList<Command>());
        mainHandler = new Handler(Looper.getMainLooper());
        // This thread owns a Looper for TimeOutHandler, so timeout processing, resends included,
        // runs off the main thread. The field is assigned asynchronously, and sendNextCommand
        // handles it still being null.
        new Thread() {

            @Override
            public void run() {
                Looper.prepare();
                BandManager.this.timeOutHandler = new TimeOutHandler(BandManager.this);
                Looper.loop();
            }
        }.start();
        packetParser = new FrameParser();
        // onFrame handles one frame under the queue lock in four stages: log by opcode, decode
        // data and queue acknowledgements, post listener callbacks to the main thread, then remove
        // the head if the frame answers it.
        packetParser.setListener(new FrameParser.Listener() {
            @Override
            public void onFrame(final byte[] packet) {
                synchronized (commandQueue) {
                    // An opcode such as 0xA6 can be a reply or an upload the band starts itself;
                    // this flag, true when the unsigned byte 1 equals the head's getOpcode(), is
                    // what separates the two in the stages below.
                    final boolean isMatchesResponse =
                            commandQueue.size() > 0 && commandQueue.get(0).getOpcode() == (packet[1] & 0xFF);
                    switch (packet[1] & 0xFF) {
                        case 0xA0:
                            Logger.debug(tag, "同步时间后同步数据 back : " + ByteUtils.bytesToHex(packet));
                            break;
                        case 0x82:
                            // Byte 5 selects which setting the 0x82 reply belongs to, using the
                            // sub-codes CommandTask puts in the second data byte.
                            switch (packet[5]) {
                                case 0x00:
                                    Logger.debug(tag, "设置时间制式 back : " + ByteUtils.bytesToHex(packet));
                                    break;
                                case 0x04:
                                    Logger.debug(tag, "开启或关闭心率自动监测 back : " + ByteUtils.bytesToHex(packet));
                                    break;
                                case 0x06:
                                    Logger.debug(tag, "" + ByteUtils.bytesToHex(packet));
                                    break;
                                default:
                                    Logger.debug(tag, "" + ByteUtils.bytesToHex(packet));
                                    break;
                            }
                            break;
                        case 0x94://开启关闭久坐提醒返回
                            Logger.debug(tag, "开启关闭久坐提醒 back : " + ByteUtils.bytesToHex(packet));
                            break;
                        case 0x84://设置用户信息返回
                            Logger.debug(tag, "设置用户信息 back : " + ByteUtils.bytesToHex(packet));
                            break;
                        case 0x93:
                            switch (packet[4]) {
                                case 0x00:
                                    Logger.debug(tag, "开始寻找手环 back : " + ByteUtils.bytesToHex(packet));
                                    break;
                                default:
                                    Logger.debug(tag, "停止寻找手环 back : " + ByteUtils.bytesToHex(packet));
                                    break;
                            }
                            break;
                        case 0x83:
                            Logger.debug(tag, "" + ByteUtils.bytesToHex(packet));
                            break;
                        case 0x85:
                            Logger.debug(tag, "" + ByteUtils.bytesToHex(packet));
                            break;
                        case 0x86:
                            switch (packet[4]) {
                                case 0x00:
                                    Logger.debug(tag, "获取当天步数 back : " + ByteUtils.bytesToHex(packet));
                                    break;
                                case 0x01:
                                    Logger.debug(tag, "开始测量实时心率数据 back : " + ByteUtils.bytesToHex(packet));
                                    break;
                                default:
                                    Logger.debug(tag, "停止测量实时心率数据 back : " + ByteUtils.bytesToHex(packet));
                                    break;
                            }
                            break;
                        case 0xA6:
                            // For 0xA6, byte 7 is the data type: 0x02 sleep, 0x03 heart rate,
                            // anything else whole-day data, as both the logging and the decoding
                            // below treat it.
                            switch (packet[7]) {
                                case 0x02:
                                    if (isMatchesResponse) {
                                        Logger.debug(tag, "获取全天睡眠数据 back : " + ByteUtils.bytesToHex(packet));
                                    } else {
                                        Logger.info(tag, "手环上传历史睡眠数据 receive : " + ByteUtils.bytesToHex(packet));
                                    }
                                    break;
                                case 0x03:
                                    if (isMatchesResponse) {
                                        Logger.debug(tag, "获取全天心率数据 back : " + ByteUtils.bytesToHex(packet));
                                    } else {
                                        Logger.info(tag, "手环上传历史心率数据 receive : " + ByteUtils.bytesToHex(packet));
                                    }
                                    break;
                                default:
                                    if (isMatchesResponse) {
                                        Logger.debug(tag, "获取全天数据 back : " + ByteUtils.bytesToHex(packet));
                                    } else {
                                        Logger.info(tag, "手环上传历史全天数据 receive : " + ByteUtils.bytesToHex(packet));
                                    }
                                    break;
                            }
                            break;
                        case 0xAA:
                            switch (packet[4]) {
                                case 0x00:
                                    Logger.info(tag, "手环上传历史血压数据 receive : " + ByteUtils.bytesToHex(packet));
                                    break;
                                case 0x01:
                                    Logger.debug(tag, "" + ByteUtils.bytesToHex(packet));
                                    break;
                                case 0x02:
                                    Logger.info(tag, "手环询问是否接收血压数据 receive : " + ByteUtils.bytesToHex(packet));
                                    break;
                                case 0x03:
                                    Logger.info(tag, "手环上传原始血压数据 receive : " + ByteUtils.bytesToHex(packet));
                                    break;
                                case 0x04:
                                    Logger.info(tag, "" + ByteUtils.bytesToHex(packet));
                                    break;
                                default:
                                    Logger.debug(tag, "" + ByteUtils.bytesToHex(packet));
                                    break;
                            }
                            break;
                        case 0xAD:
                            switch (packet[4]) {
                                case 0x01:
                                    Logger.info(tag, "手环获取运动及睡眠目标 receive : " + ByteUtils.bytesToHex(packet));
                                    break;
                                default:
                                    Logger.debug(tag, "" + ByteUtils.bytesToHex(packet));
                                    break;
                            }
                            break;
                        case 0xB3:
                            Logger.info(tag, "手环设置消息提醒最大长度 receive : " + ByteUtils.bytesToHex(packet));
                            break;
                        default:
                            Logger.error(tag, "" + ByteUtils.bytesToHex(packet));
                            break;
                    }
                    switch (packet[1] & 0xFF) {
                        case 0xA6:
                            // Only a frame answering the head is decoded; an unprompted 0xA6 of
                            // type 0x01 is acknowledged by echoing bytes 4 to 7, and other
                            // unprompted types are just logged.
                            if (isMatchesResponse) {
                                switch (packet[7]) {
                                    case 0x02: {
                                        // Bytes 8 to 22 give 15 bytes of 4 slots of 10 minutes,
                                        // 600 minutes in all, offsets 0 to 590. Slot value 0 adds
                                        // awake time, 1 light and 2 deep, and only light and deep
                                        // count toward totalSleepMinutes; 3 adds nothing.
                                        int awakeMinutes = 0;
                                        int lightSleepMinutes = 0;
                                        int deepSleepMinutes = 0;
                                        List<BandRecord.Entry> segments = new ArrayList<BandRecord.Entry>();
                                        BandRecord.Entry segment = null;
                                        int totalSleepMinutes = 0;
                                        // 每字节含 4 段，每段 2 位，对应 10 分钟；值为 3 的段不计入
                                        for (int index = 8; index < 23 && index < packet.length; index++) {
                                            // A byte equal to 0xFF is skipped as a whole, so its
                                            // four slots count toward no total.
                                            if ((packet[index] & 0xFF) != 0xFF) {
                                                for (int part = 0; part < 4; part++) {
                                                    // Example: index 9, part 2 gives offset 40 + 20 =
                                                    // 60, so start 01:00 and end 01:10.
                                                    int startOffset = (index - 8) * 40 + part * 10;
                                                    int startHour = startOffset / 60;
                                                    int startMinute = startOffset % 60;
                                                    int endHour = (startOffset + 10) / 60;
                                                    int endMinute = (startOffset + 10) % 60;
                                                    String endTime;
                                                    // Hours run 0 to 9, so the "0" prefix gives two
                                                    // digits; the last slot ends at hour 10, where that
                                                    // prefix would give "010:00", so a fixed string is
                                                    // used.
                                                    if (startOffset == 590) {
                                                        endTime = "10:00";
                                                    } else {
                                                        endTime = "0" + endHour + ":"
                                                                + (endMinute < 10 ? "0" + endMinute : endMinute);
                                                    }
                                                    // Part 0 reads the top two bits. Example: 0x1B is 00
                                                    // 01 10 11, giving states 0, 1, 2, 3 for parts 0 to
                                                    // 3; sign extension of a negative byte stays above
                                                    // bit 7, so the mask still yields the right pair.
                                                    int state = (packet[index] >> (3 - part) * 2) & 3;
                                                    // Equal consecutive states merge into one Entry
                                                    // growing in 10-minute steps; a change closes the
                                                    // open Entry, and state 3 leaves none open.
                                                    if (segment != null && segment.getLevel() == state) {
                                                        segment.setMinutes(segment.getMinutes() + 10);
                                                        segment.setEndTime(endTime);
                                                    } else {
                                                        if (segment != null) {
                                                            segments.add(segment);
                                                        }
                                                        if (state == 3) {
                                                            segment = null;
                                                        } else {
                                                            String startTime = "0" + startHour + ":"
                                                                    + (startMinute < 10 ? "0" + startMinute : startMinute);
                                                            segment = new BandRecord.Entry();
                                                            segment.setLevel(state);
                                                            segment.setMinutes(10);
                                                            segment.setStartTime(startTime);
                                                            segment.setEndTime(endTime);
                                                        }
                                                    }
                                                    switch (state) {
                                                        case 0:
                                                            awakeMinutes += 10;
                                                            break;
                                                        case 1:
                                                            lightSleepMinutes += 10;
                                                            totalSleepMinutes += 10;
                                                            break;
                                                        case 2:
                                                            deepSleepMinutes += 10;
                                                            totalSleepMinutes += 10;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                        if (segment != null) {
                                            segments.add(segment);
                                        }
                                        // With no light or deep sleep the record becomes null, and
                                        // the sleep listener is then called with null.
                                        if (totalSleepMinutes == 0) {
                                            sleepData = null;
                                            break;
                                        }
                                        sleepData = new BandRecord(totalSleepMinutes, awakeMinutes, lightSleepMinutes,
                                                deepSleepMinutes, segments);
                                        break;
                                    }
                                    case 0x03:
                                        // Needs 190 bytes for 36 values at bytes 10, 15, ..., 185,
                                        // and a packet index of at least 1 in byte 9; that byte is
                                        // signed, so an index above 127 reads negative and is
                                        // rejected too.
                                        if (packet.length < 190 || packet[9] < 1) {
                                            break;
                                        }
                                        for (int i = 10; i < 190; i += 5) {
                                            int heartRate = packet[i] & 0xFF;
                                            // 0xFF marks a slot without a reading and is stored as
                                            // 0.
                                            if (heartRate == 0xFF) {
                                                heartRate = 0;
                                            }
                                            // Slot = k + (packetIndex - 1) * 36; packet 2 at i =
                                            // 15 gives 1 + 36 = 37. An existing slot is
                                            // overwritten, so a resent packet replaces its values;
                                            // otherwise the value is appended, which lands in its
                                            // slot when packets arrive in order.
                                            if (heartRates.size() > (i - 10) / 5 + (packet[9] - 1) * 36) {
                                                heartRates.set((i - 10) / 5 + (packet[9] - 1) * 36, heartRate);
                                            } else {
                                                heartRates.add(heartRate);
                                            }
                                        }
                                        // After the last requested packet the list is padded with
                                        // zeros to 288 entries, the length of 8 full packets.
                                        if (packet[9] == packetCount && heartRates.size() < 288) {
                                            for (int size = heartRates.size(); size < 288; size++) {
                                                heartRates.add(0);
                                            }
                                        }
                                        break;
                                }
                            } else {
                                switch (packet[7]) {
                                    case 0x01:
                                        enqueueCommand(CommandTask.COMMAND_RECEIVE_EFFICIENT_DATA,
                                                new byte[]{packet[4], packet[5], packet[6], packet[7]});
                                        break;
                                }
                            }
                            break;
                        case 0xAD:
                            // An 0xAD frame that answers no queued command is a band request and
                            // gets an empty acknowledgement.
                            if (!isMatchesResponse) {
                                enqueueCommand(CommandTask.COMMAND_SET_TARGET_REPLY, new byte[]{});
                            }
                            break;
                        case 0xAA:
                            switch (packet[4]) {
                                case 0x00:
                                    // Records are 10 bytes from offset 5: a time read at 5 + i*10,
                                    // systolic at +4 and diastolic at +5. The bound 11 + i*10 <=
                                    // length keeps byte 10 + i*10 inside the frame even if the
                                    // length field claims more records.
                                    for (int i = 0; i < ByteUtils.readLength(packet) / 10 && 11 + i * 10 <= packet.length; i++) {
                                        // The time is in seconds; 28800 seconds (eight hours) is
                                        // taken off, and the cast to long comes before the
                                        // multiply by 1000, so the millisecond value does not
                                        // overflow int.
                                        if (TimeUtils.isSameDay(((long) (ByteUtils.readIntAt(packet, 5 + i * 10) - 28800) * 1000))) {
                                            systolicPressure = packet[9 + i * 10] & 0xFF;
                                            diastolicPressure = packet[10 + i * 10] & 0xFF;
                                        }
                                    }
                                    // The acknowledgement is queued whether or not any record was
                                    // from today.
                                    enqueueCommand(CommandTask.COMMAND_RECEIVE_BLOOD_PRESSURE_DATA, new byte[]{});
                                    break;
                            }
                            break;
                        case 0xB3:
                            // 0xB3 is acknowledged regardless of which command is at the head.
                            enqueueCommand(CommandTask.COMMAND_SET_MESSAGE_LENGTH, new byte[]{});
                            break;
                    }
                    // These Runnables run later on the main thread and read sleepData, heartRates
                    // and the pressure fields as they stand then, while packet is the frame
                    // captured here.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switch (packet[1] & 0xFF) {
                                case 0x86:
                                    // A 21-byte 0x86 frame is a step report: ints at offsets 6, 10
                                    // and 14 are passed as steps, distance and calories, with
                                    // bytes 5 and 18 as the other StepData values; 0x86 frames of
                                    // other lengths post nothing.
                                    if (packet.length == 21) {
                                        int steps = ByteUtils.readIntAt(packet, 6);
                                        int distance = ByteUtils.readIntAt(packet, 10);
                                        int calories = ByteUtils.readIntAt(packet, 14);
                                        if (stepDataListener != null) {
                                            stepDataListener.onStepData(
                                                    new StepData(packet[5],steps, distance, calories, packet[18]));
                                        }
                                    }
                                    break;
                                case 0xAA:
                                    switch (packet[4]) {
                                        case 0x00:
                                            // Sends the stored pressures, which may come from an
                                            // earlier frame when this one had no record from
                                            // today; diastolic is the first argument.
                                            if (bloodPressureListener != null && bloodPressureEnabled) bloodPressureListener.onBloodPressure(diastolicPressure,
                                                    systolicPressure);
                                            break;
                                    }
                                    break;
                                case 0xA6:
                                    switch (packet[7]) {
                                        case 0x02:
                                            if (sleepDataListener != null) sleepDataListener.onSleepData(sleepData);
                                            break;
                                        case 0x03:
                                            // The list is delivered when the answered packet is
                                            // the last requested one; the heartRates object itself
                                            // is passed.
                                            if (isMatchesResponse && packet.length > 9 && packet[9] == packetCount) if (heartRateListener
                                                != null) {
                                                heartRateListener.onHeartRates(heartRates);
                                            }
                                            break;
                                    }
                                    break;
                                case 0x83:
                                    // Byte 4 of the 0x83 reply, read unsigned, is the battery
                                    // value.
                                    if (batteryListener != null) batteryListener.onBattery(packet[4] & 0xFF);
                                    break;
                            }
                        }
                    });
                    // Removing the head and notifying wakes CommandThread for the next command;
                    // the head's timer still fires later and is ignored by the identity check in
                    // handleCommandTimeout.
                    if (isMatchesResponse) {
                        commandQueue.remove(0);
                        commandQueue.notifyAll();
                    }
                }
            }
        });
    }

    /**
     * Handles GATT events for one connection; connect() creates a new instance, so
     * descriptorWriteCount starts at 0 per connection. Setup runs service discovery, then the main
     * notify descriptor, then the heart-rate descriptor, then reports SERVICES_DISCOVERED.
     */
    private class GattCallback extends BluetoothGattCallback {
        private int descriptorWriteCount;

        /**
         * The heart-rate characteristic carries the live value in byte 1, read unsigned when the
         * posted Runnable runs; the main notify characteristic's bytes go to the frame parser.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            if (uuid.equals(GattUuids.HEART_RATE_CHARACTERISTIC.toString())) {
                if (realtimeHeartRateListener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            realtimeHeartRateListener.onHeartRate(characteristic.getValue()[1] & 0xFF);
                        }
                    });
                }
            } else if (uuid.equals(GattUuids.NOTIFY_CHARACTERISTIC.toString())) {
                packetParser.feed(characteristic.getValue());
            }
        }

        /**
         * A successful write of a 7-byte frame with byte 1 equal to 6 and byte 4 zero, while step
         * monitoring is on, queues another step request one second later; that request's own write
         * triggers the next, which gives the polling loop.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                Logger.debug(tag, "The characteristic has success write" + " and value is " + ByteUtils.bytesToHex(data));
                if (data.length == 7 && data[1] == 6 && data[4] == 0x00 && stepMonitoring) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            executor.execute(new CommandTask(CommandTask.COMMAND_GET_TODAY_STEPS));
                        }
                    }, 1000);
                }
            } else {
                Logger.error(tag, "Write characteristic fail!");
            }
        }

        /**
         * Status 0 with STATE_CONNECTED starts service discovery; every other combination closes
         * the GATT object and reports DISCONNECTED.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debug(tag, "The gatt status is " + status + " and new status is " + newState);
            if (status == 0 && newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.debug(tag, "Connect to " + gatt.getDevice().getName() + " " + gatt.getDevice().getAddress());
                gatt.discoverServices();
            } else {
                gatt.close();
                if (connectionListener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onConnectionStateChanged(CommandTask.DISCONNECTED);
                        }
                    });
                }
            }
        }

        /**
         * The first successful descriptor write, for the main notify characteristic, moves on to
         * enabling heart-rate notifications; later successes report SERVICES_DISCOVERED. A failed
         * write is only logged.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.debug(tag, "The descriptor has success write");
                descriptorWriteCount++;
                if (descriptorWriteCount == 1) {
                    BluetoothGattService service = gatt.getService(GattUuids.HEART_RATE_SERVICE);
                    if (service == null) {
                        gatt.disconnect();
                        if (connectionListener != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    connectionListener.onConnectionStateChanged(CommandTask.CONNECT_FAILED);
                                }
                            });
                        }
                    } else {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(GattUuids.HEART_RATE_CHARACTERISTIC);
                        gatt.setCharacteristicNotification(characteristic, true);

                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                        for (BluetoothGattDescriptor d : descriptors) {
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // writeDescriptor can return false while the stack is busy, so up to
                            // 10 immediate attempts are made per descriptor, with no pause between
                            // them.
                            for (int i = 0; i < 10; i++) {
                                if (gatt.writeDescriptor(d)) {
                                    Logger.debug(tag, "Write heart rate descriptor success, wait callback");
                                    break;
                                }
                                if (i == 9) {
                                    Logger.error(tag, "Write heart rate descriptor fail!");
                                }
                            }
                        }
                    }
                } else {
                    if (connectionListener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectionListener.onConnectionStateChanged(CommandTask.SERVICES_DISCOVERED);
                            }
                        });
                    }
                }
            } else {
                Logger.error(tag, "Write descriptor fail!");
            }
        }

        /**
         * On success, notifications are enabled on the main service's notify characteristic and
         * its descriptors written, and onDescriptorWrite continues the setup; an absent main
         * service or a failed discovery disconnects and reports CONNECT_FAILED.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.debug(tag, "Discover services success!");
                BluetoothGattService service = gatt.getService(GattUuids.MAIN_SERVICE);
                if (service == null) {
                    gatt.disconnect();
                    if (connectionListener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectionListener.onConnectionStateChanged(CommandTask.CONNECT_FAILED);
                            }
                        });
                    }
                } else {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(GattUuids.NOTIFY_CHARACTERISTIC);
                    gatt.setCharacteristicNotification(characteristic, true);

                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    for (BluetoothGattDescriptor d : descriptors) {
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        for (int i = 0; i < 10; i++) {
                            if (gatt.writeDescriptor(d)) {
                                Logger.debug(tag, "Write main descriptor success, wait callback");
                                break;
                            }
                            if (i == 9) {
                                Logger.error(tag, "Write main descriptor fail!");
                            }
                        }
                    }
                }
            } else {
                Logger.error(tag, "Discover services fail!");
                gatt.disconnect();
                if (connectionListener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onConnectionStateChanged(CommandTask.CONNECT_FAILED);
                        }
                    });
                }
            }
        }
    }

    /**
     * CONNECTED is posted right after the connect request, before any GATT callback; completion of
     * setup is reported later as SERVICES_DISCOVERED.
     */
    public void connect() {
        this.running = true;
        commandThread = new CommandThread();
        // autoConnect is false, so the stack makes a direct connection attempt.
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress).connectGatt(context, false, new GattCallback());
        gatt.connect();
        //gatt 就绪后再启动，connect() 前加入的指令不会因 gatt 为空被丢弃
        commandThread.start();
        if (connectionListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onConnectionStateChanged(CommandTask.CONNECTED);
                }
            });
        }
    }

    /**
     * Each field is cast to one byte, keeping its low 8 bits: a height of 180 goes out as 0xB4,
     * and 300 would become 0x2C (44).
     */
    public void setUserInfo(UserInfo userInfo) {
        byte[] data = new byte[4];
        data[0] = (byte) userInfo.getGender();
        data[1] = (byte) userInfo.getAge();
        data[2] = (byte) userInfo.getHeight();
        data[3] = (byte) userInfo.getWeight();
        executor.execute(new CommandTask(CommandTask.COMMAND_SET_USER_INFO, data));
    }

    /**
     * 查询电量
     *
     * @param batteryListener 电量监听
     */
    public void setBatteryListener(BatteryListener batteryListener) {
        // Setting the listener also queues a battery query; its result arrives through onBattery
        // from the 0x83 reply, or onTimeout once the retries run out.
        this.batteryListener = batteryListener;
        executor.execute(new CommandTask(CommandTask.COMMAND_GET_BATTERY));
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setRealtimeHeartRateListener(RealtimeHeartRateListener realtimeHeartRateListener) {
        this.realtimeHeartRateListener = realtimeHeartRateListener;
    }

    /**
     * Receives 21-byte 0x86 step frames, whether they were requested by getTodaySteps or by the
     * monitoring loop.
     */
    public void setStepDataListener(StepDataListener stepDataListener) {
        this.stepDataListener = stepDataListener;
    }

    /**
     * The GATT object is closed in onConnectionStateChange when the stack reports the disconnect,
     * using the object passed to that callback, so clearing the field here does not stop that
     * close.
     */
    public void disconnect() {
        if (gatt == null) {
            if (connectionListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.onConnectionStateChanged(CommandTask.DISCONNECTED);
                    }
                });
            }
        } else {
            Logger.debug(tag, "Now will be disconnect the gatt connect");
            if (connectionListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.onConnectionStateChanged(CommandTask.DISCONNECTING);
                    }
                });
            }
            gatt.disconnect();
            // With gatt null, a command that still reaches sendNextCommand is dropped instead of
            // written.
            gatt = null;
        }
        // Shutdown runs on a new thread: it stops the loop, clears the queue and notifies both
        // monitors, so CommandThread wakes from whichever wait it is in and exits.
        new Thread() {
            @Override
            public void run() {
                running = false;
                commandQueue.clear();
                synchronized (commandQueue) {
                    commandQueue.notifyAll();
                }
                synchronized (BandManager.this) {
                    BandManager.this.notifyAll();
                }
            }
        }.start();
    }

    public void getTodaySteps() {
        executor.execute(new CommandTask(CommandTask.COMMAND_GET_TODAY_STEPS));
    }

    public void startRealtimeHeartRate() {
        executor.execute(new CommandTask(CommandTask.COMMAND_START_TEST_HEARTRATE));
    }

    public void stopRealtimeHeartRate() {
        executor.execute(new CommandTask(CommandTask.COMMAND_STOP_TEST_HEARTRATE));
    }

    public void syncHistoryData() {
        executor.execute(new CommandTask(CommandTask.COMMAND_SYNC_HISTORY_DATA));
    }

    /**
     * Queues the first step request; later ones come from onCharacteristicWrite while the flag
     * stays set.
     */
    public void startStepMonitoring() {
        stepMonitoring = true;
        executor.execute(new CommandTask(CommandTask.COMMAND_GET_TODAY_STEPS));
    }

    public void stopStepMonitoring() {
        // Only clears the flag; a request already scheduled still runs, and the loop stops at that
        // request's write callback.
        stepMonitoring = false;
    }

    /**
     * 发送指令的子任务
     */
    private class CommandTask implements Runnable {
        /**
         * Executor job that turns one public call into queued Commands and then wakes
         * CommandThread. The int constants are command ids, passed to PacketBuilder and mapped to
         * reply opcodes by getOpcode; the byte constants are the states passed to
         * ConnectionListener.
         */
        private static final int COMMAND_SET_TIME_SYNTAX = 0x01;
        private static final int COMMAND_SET_HEARTRATE_AUTO_TEST = 0x02;
        private static final int COMMAND_SET_GESTURE_DETECTION = 0x03;
        private static final int COMMAND_SET_USER_INFO = 0x0B;
        private static final int COMMAND_GET_TODAY_STEPS = 0x0D;
        private static final int COMMAND_START_TEST_HEARTRATE = 0x0E;
        private static final int COMMAND_STOP_TEST_HEARTRATE = 0x0F;
        private static final int COMMAND_FIND_WATCH = 0x14;
        private static final int COMMAND_STOP_FIND_WATCH = 0x15;
        private static final int COMMAND_SET_NO_SIT_ALERT = 0x19;
        private static final int COMMAND_SYNC_HISTORY_DATA = 0x1E;
        private static final int COMMAND_GET_TODAY_SLEEP = 0x28;
        private static final int COMMAND_GET_YESTERDAY_SLEEP = 0x29;
        private static final int COMMAND_GET_TODAY_HEART_RATE = 0x2A;
        private static final int COMMAND_GET_BATTERY = 0x0A;
        private static final int COMMAND_ACTION_START = 0x0C;
        private static final int COMMAND_SET_DRINK = 0x32;
        private static final int COMMAND_RECEIVE_EFFICIENT_DATA = 0x64;
        private static final int COMMAND_RECEIVE_BLOOD_PRESSURE_DATA = 0x69;
        private static final int COMMAND_SET_TARGET_REPLY = 0x6B;
        private static final int COMMAND_SET_MESSAGE_LENGTH = 0x6E;

        private static final byte CONNECT_FAILED = 3;
        private static final byte SERVICES_DISCOVERED = 2;
        private static final byte CONNECTED = 1;
        private static final byte DISCONNECTING = 3;
        private static final byte DISCONNECTED = 4;

        private int commandId;
        private byte param;
        private byte[] payload;

        private CommandTask(int commandId) {
            this.commandId = commandId;
        }

        private CommandTask(int commandId, byte[] payload) {
            this.commandId = commandId;
            this.payload = payload;
        }

        @Override
        public void run() {
            Command command;
            switch (commandId) {
                case COMMAND_SET_TIME_SYNTAX:
                    command = new Command(COMMAND_SET_TIME_SYNTAX, System.currentTimeMillis());
                    // Setting commands send three bytes: 0x01, a sub-code and param; the sub-codes
                    // 0x00, 0x04 and 0x06 are the values onFrame's 0x82 logging tests at byte 5.
                    command.setData(new byte[]{COMMAND_SET_TIME_SYNTAX, 0x00, param});
                    commandQueue.add(command);
                    break;
                case COMMAND_SET_HEARTRATE_AUTO_TEST:
                    command = new Command(COMMAND_SET_HEARTRATE_AUTO_TEST, System.currentTimeMillis());
                    command.setData(new byte[]{COMMAND_SET_TIME_SYNTAX, 0x04, param});
                    commandQueue.add(command);
                    break;
                case COMMAND_SET_GESTURE_DETECTION:
                    command = new Command(COMMAND_SET_GESTURE_DETECTION, System.currentTimeMillis());
                    command.setData(new byte[]{COMMAND_SET_TIME_SYNTAX, 0x06, param});
                    commandQueue.add(command);
                    break;
                case COMMAND_SET_USER_INFO:
                    command = new Command(COMMAND_SET_USER_INFO, System.currentTimeMillis());
                    command.setData(payload);
                    commandQueue.add(command);
                    break;
                case COMMAND_GET_TODAY_STEPS:
                    command = new Command(COMMAND_GET_TODAY_STEPS, System.currentTimeMillis());
                    commandQueue.add(command);
                    break;
                case COMMAND_START_TEST_HEARTRATE:
                    command = new Command(COMMAND_START_TEST_HEARTRATE, System.currentTimeMillis());
                    commandQueue.add(command);
                    break;
                case COMMAND_STOP_TEST_HEARTRATE:
                    command = new Command(COMMAND_STOP_TEST_HEARTRATE, System.currentTimeMillis());
                    commandQueue.add(command);
                    break;
                case COMMAND_FIND_WATCH:
                    command = new Command(COMMAND_FIND_WATCH, System.currentTimeMillis());
                    commandQueue.add(command);
                    break;
                case COMMAND_STOP_FIND_WATCH:
                    command = new Command(COMMAND_STOP_FIND_WATCH, System.currentTimeMillis());
                    commandQueue.add(command);
                    break;
                case COMMAND_GET_BATTERY:
                    commandQueue.add(new Command(COMMAND_GET_BATTERY, System.currentTimeMillis()));
                    break;
                case COMMAND_ACTION_START:
                    command = new Command(COMMAND_ACTION_START, System.currentTimeMillis());
                    command.setData(new byte[]{0x00, 0x06, param});
                    commandQueue.add(command);
                    break;
                case COMMAND_SET_DRINK:
                    command = new Command(COMMAND_SET_DRINK, System.currentTimeMillis());
                    command.setData(payload);
                    commandQueue.add(command);
                    break;
                case COMMAND_SET_NO_SIT_ALERT:
                    command = new Command(COMMAND_SET_NO_SIT_ALERT, System.currentTimeMillis());
                    command.setData(new byte[]{});
                    commandQueue.add(command);
                    break;
                case COMMAND_SYNC_HISTORY_DATA:
                    commandQueue.add(new Command(COMMAND_SYNC_HISTORY_DATA, System.currentTimeMillis()));
                    break;
                case COMMAND_GET_TODAY_HEART_RATE:
                    // packetCount is minutes since midnight divided by 180, rounded up: 400
                    // minutes gives 2 remainder 40, so 3 packets, each requested by its own
                    // Command queued in order.
                    int minutes = TimeUtils.minutesBetween("00:00",
                            new SimpleDateFormat("", Locale.CHINA).format(new Date(System.currentTimeMillis())));
                    packetCount = minutes / 180;
                    if (minutes % 180 != 0) packetCount++;
                    final byte[] today = TimeUtils.todayDate();
                    for (byte i = 1; i <= packetCount; i++) {
                        // Request bytes: today's date in bytes 0 to 2, then 0x03, 8, and the
                        // 1-based packet index that handleCommandTimeout compares at data[5].
                        final byte[] data = new byte[6];
                        System.arraycopy(today, 0, data, 0, 3);
                        data[3] = 0x03;
                        data[4] = (byte) 8;
                        data[5] = i;
                        command = new Command(COMMAND_GET_TODAY_HEART_RATE, System.currentTimeMillis());
                        command.setData(data);

                        commandQueue.add(command);
                    }
                    break;
                case COMMAND_GET_TODAY_SLEEP:
                    commandQueue.add(new Command(COMMAND_GET_TODAY_SLEEP, System.currentTimeMillis()));
                    break;
            }
            //在锁内唤醒，指令线程查过空队列、尚未等待时也不会漏掉；connect() 前指令留在队列里
            synchronized (BandManager.this) {
                BandManager.this.notifyAll();
            }
        }
    }

    /**
     * 单个发送的指令类型
     */
    private class Command {
        /**
         * One queued request. commandId selects the frame and the expected reply opcode; data is
         * the payload for PacketBuilder and stays null for commands built without one; timestamp,
         * set at creation, is part of the identity handleCommandTimeout checks.
         */
        private int commandId;
        private byte[] data;
        /**
         * Incremented by sendNextCommand on each write, which runs on the sender thread for first
         * sends and on the timer thread for resends.
         */
        private volatile int retryCount;
        /**
         * Set only for acknowledgements made by enqueueCommand: they are inserted near the head,
         * get a timer capped at 50 ms, and are removed rather than resent when it fires.
         */
        private boolean waitForResponse;
        private long timestamp;

        private Command(int commandId, long timestamp) {
            this.commandId = commandId;
            this.timestamp = timestamp;
        }

        int getCommandId() {
            return commandId;
        }

        void setRetryCount(int num) {
            retryCount = num;
        }

        void setWaitForResponse(boolean waitForResponse) {
            this.waitForResponse = waitForResponse;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        int getRetryCount() {
            return retryCount;
        }

        public long getTimestamp() {
            return timestamp;
        }

        boolean isWaitForResponse() {
            return waitForResponse;
        }

        /**
         * Expected opcode, byte 1, of the reply to this command; several ids share one, such as
         * the three 0x86 commands. Ids without a case, the four acknowledgement ids among them,
         * give -1, which no unsigned byte equals, so they are never treated as answered.
         */
        int getOpcode() {
            switch (commandId) {
                case CommandTask.COMMAND_SET_TIME_SYNTAX:
                case CommandTask.COMMAND_SET_HEARTRATE_AUTO_TEST:
                case CommandTask.COMMAND_SET_GESTURE_DETECTION:
                    return 0x82;
                case CommandTask.COMMAND_GET_BATTERY:
                    return 0x83;
                case CommandTask.COMMAND_SET_USER_INFO:
                    return 0x84;
                case CommandTask.COMMAND_ACTION_START:
                    return 0x85;
                case CommandTask.COMMAND_GET_TODAY_STEPS:
                case CommandTask.COMMAND_START_TEST_HEARTRATE:
                case CommandTask.COMMAND_STOP_TEST_HEARTRATE:
                    return 0x86;
                case CommandTask.COMMAND_FIND_WATCH:
                case CommandTask.COMMAND_STOP_FIND_WATCH:
                    return 0x93;
                case CommandTask.COMMAND_SET_NO_SIT_ALERT:
                    return 0x94;
                case CommandTask.COMMAND_SYNC_HISTORY_DATA:
                    return 0xA0;
                case CommandTask.COMMAND_GET_TODAY_SLEEP:
                case CommandTask.COMMAND_GET_YESTERDAY_SLEEP:
                case CommandTask.COMMAND_GET_TODAY_HEART_RATE:
                    return 0xA6;
                case CommandTask.COMMAND_SET_DRINK:
                    return 0xAA;
                default:
                    return -1;
            }
        }
    }
}
