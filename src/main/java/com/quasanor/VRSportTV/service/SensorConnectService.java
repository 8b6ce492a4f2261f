/*
 * Keeps a Bluetooth LE link to one stored sensor and forwards its speed readings. onCreate
 * connects at once, using the device name and address saved in shared preferences. The device name
 * picks one of two GATT callbacks, and each runs its own handshake as a chain of callbacks: every
 * completed read, write or notification starts the next step. Results leave the service by two
 * routes: connection broadcasts with CONNECT_ACTION, and speed Messages sent to whatever Messenger
 * a client registered through the handler. The static running and connected flags expose state to
 * other code, and disconnecting tells a deliberate disconnect apart from a link that dropped.
 */
package com.quasanor.VRSportTV.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.quasanor.VRSportTV.util.BluetoothHelper;
import com.quasanor.VRSportTV.util.ByteUtil;
import com.quasanor.VRSportTV.application.BaseApplication;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * 传感器连接服务
 *
 * 1.用于连接蓝牙gatt，并且与传感器进行交互（写入秘钥，读取电池电量，监听速度变化并发送给Activity。）
 * 2.处理Activity发来的消息，处理断开连接和重新连接的情况
 * 3.向Activity发送广播，传递连接状态和电池电量信息
 *
 * @see BluetoothGatt 蓝牙gatt
 * @see BluetoothGattCallback 蓝牙gatt回调
 */
public class SensorConnectService extends Service {

    private static final String TAG = "SensorConnectService";

    /** 连接状态广播的Action */
    private static final String CONNECT_ACTION = "com.quasanor.VRSportTV.action.SensorConnect";

    /** XOR校验传感器的数据消息 */
    private static final int MSG_XOR_SENSOR_DATA = 3;

    /** 指令传感器的数据消息 */
    private static final int MSG_COMMAND_SENSOR_DATA = 4;

    /**
     * Codes a client sends to this service's messenger: 7 stores msg.replyTo as the receiver of
     * speed messages, 8 clears it, 9 disconnects the sensor and 10 connects it again.
     */
    private static final int MSG_SET_REPLY_TO = 7;
    private static final int MSG_CLEAR_REPLY_TO = 8;
    private static final int MSG_DISCONNECT = 9;
    private static final int MSG_CONNECT = 10;

    /**
     * The XOR callback uses these two UUIDs for the battery read that starts its handshake.
     */
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_INFO_GATT_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * The XOR callback writes its keys to the 2a5c characteristic and receives encrypted speed
     * notifications on 2a5b, both in this service.
     */
    private static final UUID CUSTOMIZED_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    private static final UUID SECRET_KEY_GATT_CHARACTERISTIC_UUID = UUID.fromString("00002a5c-0000-1000-8000-00805f9b34fb");
    private static final UUID SPEED_AND_STEPS_GATT_CHARACTERISTIC_UUID = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
    /**
     * The command callback listens for notifications on f8f3 and sends every command to f8f2.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000f8f1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000f8f2-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000f8f3-0000-1000-8000-00805f9b34fb");

    /** 服务是否运行 */
    public static boolean running;

    /** 是否已连接传感器 */
    public static boolean connected;

    /** 蓝牙gatt */
    private BluetoothGatt gatt;

    /** 客户端消息信使 */
    private Messenger replyMessenger;

    /** 消息信使 */
    private Messenger messenger;

    /** 是否在断开传感器的蓝牙连接 */
    private volatile boolean disconnecting;

    /**
     * Because onCreate starts the connection, the first bind or start of the service is enough to
     * start talking to the sensor.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "The service onCreate() is doing");

        running = true;

        // The handler holds the service only through a weak reference, so messages that arrive
        // after the service has been collected are dropped without effect.
        messenger = new Messenger(new ServiceHandler(this));

        this.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "The onBind() is doing");

        // Every client gets the same binder and controls the service only with Message codes,
        // never through method calls.
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "The onStartCommand() is doing");

        // Start requests do no extra work here, because connecting already happened in onCreate.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "The onDestroy() is doing");

        // disconnect sets disconnecting before dropping the link, so the status-59 reconnect in
        // CommandGattCallback does not fire while the service is shutting down.
        this.disconnect();

        running = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "The onUnbind() is doing");

        return super.onUnbind(intent);
    }

    /** 连接蓝牙的gatt */
    private void connect() {
        Log.i(TAG, "The connect() is doing");

        // Clearing the flag first lets a later unexpected drop with status 59 start an automatic
        // reconnect again.
        this.disconnecting = false;

        // Both values default to the empty string, so a missing entry is tested below with
        // equals("") rather than with a null check.
        final SharedPreferences sharedPreferences = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        //获取蓝牙名称和地址
        final String btName = sharedPreferences.getString("BTDeviceName", "");
        final String address = sharedPreferences.getString("BTDeviceAddress", "");

        Log.i(TAG, "The bluetooth name is " + btName + " and address is " + address);

        // With no stored address nothing is attempted and a failure broadcast goes out at once.
        // Unlike the callbacks' broadcasts, this one carries no battery extra.
        if (address.equals("")) {
            Log.w(TAG, "The bluetooth address is null!");

            final Intent intent = new Intent(CONNECT_ACTION);
            final Bundle bundle = new Bundle();
            bundle.putBoolean("isConnect", false);
            bundle.putString("btName", btName);
            bundle.putString("address", address);
            intent.putExtras(bundle);
            this.sendBroadcast(intent);
        } else {
            //开启蓝牙
            BluetoothHelper.enableBluetooth(new BluetoothHelper.EnableCallback() {
                @Override
                public void onEnabled() {
                    //生成回调
                    final BluetoothGattCallback bluetoothGattCallback;
                    // Names that start with either of the two prefixes use the command protocol.
                    // Every other name, including an empty one, gets the XOR protocol. Each
                    // connect builds a fresh callback, so its battery, key, writeCount and
                    // notified state start over.
                    if (btName.startsWith("QiDongA") || btName.startsWith("QiDongB")) {
                        bluetoothGattCallback = new CommandGattCallback();
                    } else {
                        bluetoothGattCallback = new XorGattCallback();
                    }

                    //获取蓝牙设备并连接其gatt
                    gatt = BluetoothHelper.getRemoteDevice(address).connectGatt(SensorConnectService.this, false, bluetoothGattCallback);
                    gatt.connect();
                }
            });
        }
    }
    /** 断开蓝牙连接 */
    private void disconnect() {
        // Set first, so any connection-state callback caused by the disconnect below is seen as a
        // deliberate disconnect.
        this.disconnecting = true;

        //如果未断开gatt的连接，则先断开
        if (this.gatt != null) {
            Log.i(TAG, "Now will be disconnect the gatt connect");

            // Only disconnect is called here. close happens in the callbacks' failure branch of
            // onConnectionStateChange once the link reports that it is down.
            gatt.disconnect();

            this.gatt = null;
        }

        // connected is cleared right away rather than waiting for the callback.
        connected = false;
    }

    /** 自定义消息处理类，关联服务的弱引用防止内存泄漏 */
    private static class ServiceHandler extends Handler {
        private WeakReference<SensorConnectService> serviceRef;

        private ServiceHandler(SensorConnectService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final SensorConnectService service = serviceRef.get();

            if (service != null) {
                // Unknown what codes are ignored, and so is every message once the service is
                // gone.
                switch (msg.what) {
                    //设置消息收件者
                    case MSG_SET_REPLY_TO:
                        // msg.replyTo is whatever the client attached, so a client that sent none
                        // leaves replyMessenger null and speed messages stop.
                        service.replyMessenger = msg.replyTo;
                        break;
                    //清空消息收件者
                    case MSG_CLEAR_REPLY_TO:
                        service.replyMessenger = null;
                        break;
                    //断开传感器蓝牙连接
                    case MSG_DISCONNECT:
                        service.disconnect();
                        break;
                    //连接传感器蓝牙
                    case MSG_CONNECT:
                        service.connect();
                        break;
                }
            }
        }
    }

    /** XOR校验的蓝牙gatt回调 */
    private class XorGattCallback  extends BluetoothGattCallback {
        /* 电池电量          */
        private int battery = -1;

        /* 写入特征的次数 */
        private int writeCount;

        /* 秘钥 */
        private byte[] key;

        /* 是否还需要发送连接成功消息 */
        private boolean notified = true;

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "The gatt status is " + status + " and new status is " + newState);

            // Only a successful status together with STATE_CONNECTED counts as success. Any other
            // pair, including a normal disconnect, takes the failure branch.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {//连接成功
                Log.i(TAG, "Connect to " + gatt.getDevice().getName() + " " + gatt.getDevice().getAddress());

                gatt.discoverServices();//搜索服务
            } else {//连接失败
                connected = false;
                // Once closed, this gatt can't be reused. Reconnecting needs connect(), which
                // builds a new gatt and a new callback.
                gatt.close();

                this.broadcastState(false, gatt);
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {//搜索服务成功

                Log.i(TAG, "Discover services success!");

                final BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
                // The lookup is null-safe, so a device without the battery service ends in the
                // same failure path as one without the characteristic.
                final BluetoothGattCharacteristic batteryInfoGattCharacteristic = batteryService == null ? null : batteryService.getCharacteristic(BATTERY_INFO_GATT_CHARACTERISTIC_UUID);

                if (batteryInfoGattCharacteristic == null) {
                    Log.w(TAG, "The battery characteristic is null!");

                    this.broadcastState(false, gatt);

                    gatt.disconnect();
                } else {
                    //读取电池电量信息
                    gatt.readCharacteristic(batteryInfoGattCharacteristic);
                }
            } else {//搜索服务失败
                Log.w(TAG, "Discover services fail!");

                this.broadcastState(false, gatt);

                gatt.disconnect();
            }
        }
        /**
         * The first key write happens whether or not the battery read succeeded. A failed read
         * leaves battery at -1 in every later broadcast.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final byte[] value = characteristic.getValue();//获取BATTERY_INFO_UUID的值

                // Masking reads the byte as unsigned, so 0xFF gives 255 rather than -1.
                this.battery = value[0] & 0xFF;

                Log.i(TAG, "The battery characteristic value is " + battery);
            } else {
                Log.w(TAG, "The battery characteristic read fail!");
            }

            //对电池信息作出响应后写入秘钥
            final BluetoothGattService customizedService = gatt.getService(CUSTOMIZED_SERVICE_UUID);
            // The write made here is counted in onCharacteristicWrite, which sends two more keys
            // before notifications are turned on.
            BluetoothGattCharacteristic gattCharacteristic = customizedService == null ? null : customizedService.getCharacteristic(SECRET_KEY_GATT_CHARACTERISTIC_UUID);
            //如果为空则断开并广播断开消息
            if (gattCharacteristic == null) {
                Log.w(TAG, "The 2a5c characteristic is null!");

                connected = false;

                this.broadcastState(false, gatt);

                gatt.disconnect();
            } else {
                //随机生成秘钥并写入
                final byte[] data = ByteUtil.intToBytesReversed(new Random().nextInt());

                // The key carries its own check byte. Byte 2 is rebuilt from w = k0^k1^k3: its
                // high nibble is w's high nibble and its low nibble is the inverted low nibble.
                // For example, k0=0x12, k1=0x34 and k3=0x56 give w=0x70, so byte 2 becomes 0x7F.
                final byte w = (byte) (data[0] ^ data[1] ^ data[3]);
                data[2] = (byte) ((~w & 0x0F) | (w & 0xF0));

                //写入gatt
                gattCharacteristic.setValue(data);
                // This first key is kept only in the local data array. Only the keys sent by
                // onCharacteristicWrite are stored in key.
                gatt.writeCharacteristic(gattCharacteristic);

                Log.i(TAG, "0. The send data is " + ByteUtil.bytesToString(data));
            }
        }
        /**
         * writeCount counts successful key writes. After the first and second it sends a fresh
         * key, so three keys go out in all, and key is left holding the third one, which
         * onCharacteristicChanged uses for decryption. After the third success it turns on
         * notifications for speed data.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {//写入成功

                Log.i(TAG, "The characteristic has success write");

                this.writeCount++;

                // Writes 1 and 2 send another key; write 3 falls through to set up notifications.
                if (this.writeCount < 3) {
                    //重复写入随机生成的秘钥，共三次
                    BluetoothGattCharacteristic gattCharacteristic = gatt.getService(CUSTOMIZED_SERVICE_UUID).getCharacteristic(SECRET_KEY_GATT_CHARACTERISTIC_UUID);

                    this.key = ByteUtil.intToBytesReversed(new Random().nextInt());
                    final byte w = (byte) (key[0] ^ key[1] ^ key[3]);
                    key[2] = (byte) ((~w & 0x0F) | (w & 0xF0));

                    gattCharacteristic.setValue(key);
                    gatt.writeCharacteristic(gattCharacteristic);

                    Log.i(TAG, this.writeCount + ". The send data is " + ByteUtil.bytesToString(key));
                } else {
                    //获取特征gatt2a5b
                    BluetoothGattCharacteristic gattCharacteristic = gatt.getService(CUSTOMIZED_SERVICE_UUID).getCharacteristic(SPEED_AND_STEPS_GATT_CHARACTERISTIC_UUID);

                    if (gattCharacteristic == null) {//如果特征为空则广播断开并断开蓝牙
                        connected = false;

                        this.broadcastState(false, gatt);

                        gatt.disconnect();
                    } else {
                        //设置特征通知
                        gatt.setCharacteristicNotification(gattCharacteristic, true);

                        //设置描述为通知值，开启通知
                        List<BluetoothGattDescriptor> descriptorList = gattCharacteristic.getDescriptors();
                        // Every descriptor of the characteristic gets the enable-notification
                        // value, not only the client configuration descriptor.
                        for (BluetoothGattDescriptor descriptor : descriptorList) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                            //最多重复10次写入描述
                            for (int j = 0; j < 10; j++) {
                                // writeDescriptor returns false when the request can't be queued.
                                // It is retried straight away up to ten times, and after the tenth
                                // failure the loop only logs; it neither disconnects nor
                                // broadcasts.
                                if (gatt.writeDescriptor(descriptor)) break;

                                if (j == 9) {
                                    Log.w(TAG, "Write descriptor fail!");
                                }
                            }
                        }
                    }
                }
            } else {//写入失败则断开并广播断开
                Log.w(TAG, "Write characteristic fail!");

                this.broadcastState(false, gatt);

                gatt.disconnect();
            }
        }

        /**
         * A successful descriptor write only logs. The link counts as connected only once the
         * first notification arrives.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {//写入描述成功
                Log.i(TAG, "The descriptor has success write");
            } else {//写入失败则断开并广播断开
                Log.w(TAG, "Write descriptor fail!");

                this.broadcastState(false, gatt);

                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // connected is set on any notification, even one that is not a speed frame.
            connected = true;//设置连接状态为真

            final byte[] value = characteristic.getValue();
            // Only the first five bytes are decoded, so a notification must carry at least five
            // bytes.
            final byte[] values = new byte[5];

            //用秘钥解密前五个字节
            values[0] = (byte) (value[0] ^ (((this.key[0] & 0xF0) | (this.key[1] & 0x0F))));
            values[1] = (byte) (value[1] ^ this.key[3]);
            values[2] = (byte) (value[2] ^ this.key[2]);
            values[3] = (byte) (value[3] ^ this.key[1]);
            values[4] = (byte) (value[4] ^ this.key[0]);

            // The lowest bit of key byte 2 decides which bytes are also inverted. If it is even,
            // bytes 0, 2 and 4 are inverted; if it is odd, bytes 1 and 3. With key byte 2 equal to
            // 0x7F from the example above, bytes 1 and 3 are inverted.
            if ((key[2] & 0x01) == 0) {
                values[0] = (byte) (values[0] ^ 0xFF);
                values[2] = (byte) (values[2] ^ 0xFF);
                values[4] = (byte) (values[4] ^ 0xFF);
            } else {
                values[1] = (byte) (values[1] ^ 0xFF);
                values[3] = (byte) (values[3] ^ 0xFF);
            }

            // Only frames whose first decoded byte is 0x33 give a speed. Other frames change
            // nothing beyond the connected flag.
            if (values[0] == (byte) 0x33) {//首字节为0x33时，从第二个字节开始取四个字节 ，此字节序列转为int为当前的速度
                final byte[] step = Arrays.copyOfRange(values, 1, 5);

                final int currentSpeed = ByteUtil.bytesToInt(step);

                // notified starts true, so only the first speed frame of each callback broadcasts
                // a successful connection.
                if (this.notified) {//如果未通知监听者，则广播
                    this.notified = false;
                    this.broadcastState(true, gatt);
                }

                //通过Messenger发送消息(向Activity发送当前速度数据)
                if (replyMessenger != null) {
                    final Message msg = Message.obtain();
                    msg.what = MSG_XOR_SENSOR_DATA;
                    msg.arg1 = currentSpeed;

                    try {
                        // A RemoteException, such as one raised when the client process has died,
                        // is only printed. replyMessenger stays set, so later frames try the same
                        // client again.
                        replyMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * 广播连接和电池电量消息
         *
         * @param isConnect 是否连接
         * @param gatt 蓝牙Gatt
         */
        private void broadcastState(boolean isConnect, final BluetoothGatt gatt) {
            //以Action发送广播
            final Intent intent = new Intent(CONNECT_ACTION);
            // Receivers get isConnect, battery (-1 until a read succeeds), btName and address. The
            // name comes from the device and may be null.
            final Bundle bundle = new Bundle();
            bundle.putBoolean("isConnect", isConnect);
            bundle.putInt("battery", battery);
            bundle.putString("btName", gatt.getDevice().getName());
            bundle.putString("address", gatt.getDevice().getAddress());
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    /** 指令协议的蓝牙Gatt回调 */
    private class CommandGattCallback extends BluetoothGattCallback {
        /* 电池电量 */
        private int battery = -1;

        /* 写入秘钥的次数 */
        private int writeCount;

        /* 秘钥 */
        private byte[] key;

        /* 是否还需要发送连接成功消息 */
        private boolean notified = true;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "The gatt status is " + status + " and new status is " + newState);

            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {//如果成功
                Log.i(TAG, "Connect to " + gatt.getDevice().getName() + " " + gatt.getDevice().getAddress());

                gatt.discoverServices();//搜索服务
            } else {//失败
                connected = false;

                // Broadcasting happens before close, while the gatt object is still open.
                this.broadcastState(false, gatt);

                gatt.close();

                //如果不是主动断开，且状态为59并已断开，则重新连接
                if (!disconnecting && status == 59 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    connect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {//搜索服务功能成功

                Log.i(TAG, "Discover services success!");

                //设置通知
                final BluetoothGattService gattService = gatt.getService(SERVICE_UUID);
                // A missing service and a missing f8f3 characteristic both lead to the same
                // failure handling.
                final BluetoothGattCharacteristic gattCharacteristic = gattService == null ? null : gattService.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
                //如果通知为空（无法创建通知）则通知Activity失败并断开
                if (gattCharacteristic == null) {
                    Log.w(TAG, "The f8f3 notify characteristic is null!");

                    connected = false;

                    this.broadcastState(false, gatt);

                    gatt.disconnect();
                } else {
                    //创建通知
                    gatt.setCharacteristicNotification(gattCharacteristic, true);

                    final List<BluetoothGattDescriptor> descriptorList = gattCharacteristic.getDescriptors();
                    //设置描述为通知值
                    for (BluetoothGattDescriptor descriptor : descriptorList) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        //尝试十次
                        for (int j = 0; j < 10; j++) {
                            // Each attempt is retried at once when the request can't be queued.
                            // The tenth failure broadcasts failure and disconnects.
                            if (gatt.writeDescriptor(descriptor)) break;

                            if (j == 9) {
                                Log.w(TAG, "Write f8f3 notify characteristic descriptor fail!");

                                this.broadcastState(false, gatt);

                                gatt.disconnect();
                            }
                        }
                    }
                }
            } else {
                Log.w(TAG, "Discover services fail!");

                this.broadcastState(false, gatt);

                //搜索服务失败时，断开蓝牙
                gatt.disconnect();
            }
        }

        /**
         * Each successful descriptor write sends the opening command 0x01 0x02 on f8f2. The
         * sensor's replies drive the rest of the handshake in onCharacteristicChanged, keyed by
         * byte 1.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                Log.i(TAG, "The descriptor has success write");

                // Service SERVICE_UUID was already found in onServicesDiscovered before any
                // descriptor write, so only the characteristic is checked here.
                BluetoothGattCharacteristic gattCharacteristic = gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_CHARACTERISTIC_UUID);

                if (gattCharacteristic == null) {
                    Log.w(TAG, "The f8f2 write characteristic is null!");

                    connected = false;

                    this.broadcastState(false, gatt);

                    gatt.disconnect();
                } else {
                    gattCharacteristic.setValue(new byte[]{0x01, 0x02});
                    gatt.writeCharacteristic(gattCharacteristic);
                }
            } else {
                Log.w(TAG, "Write descriptor fail!");

                this.broadcastState(false, gatt);

                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Byte 1 of each notification is its message type. Bytes from index 2 on hold that
            // type's payload.
            final byte[] data = characteristic.getValue();

            //有数据通知
            if (data[1] == (byte) 0x04) {
                connected = true;

                if (this.notified) {//如果没有通知过，则通知
                    this.notified = false;

                    this.broadcastState(true, gatt);
                }

                //高字节*256 + 低字节
                final int currentSpeed = ((data[3] << 8) & 0xFF00) | (data[4] & 0xFF);

                if (replyMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_COMMAND_SENSOR_DATA;
                    msg.arg1 = currentSpeed;

                    try {
                        replyMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }

            } else {//写特征
                // Replies go out on f8f2 of the same service the notification came from.
                final BluetoothGattService gattService = characteristic.getService();
                final BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);

                // Each reply triggers the next command: 0x02 carries the battery level and is
                // answered with parameters (0x01 0x03), 0x03 is answered with a key write (0x01
                // 0x01), and 0x01 is answered with the device-type command 0x01 0x04.
                switch (data[1]) {
                    //写入秘钥的结果（之后写入设备类型）
                    case 0x01:
                        // data[2] equal to 1 means success, but the next command is sent whatever
                        // the result.
                        Log.i(TAG, "Write secret key " + (data[2] == 1 ? "success" : "fail"));
                        //写入设备类型
                        gattCharacteristic.setValue(new byte[]{0x01, 0x04});
                        gatt.writeCharacteristic(gattCharacteristic);
                        break;
                    //设置设备类型的结果（之后写入秘钥）
                    case 0x03:
                        Log.i(TAG, "Set device type " + (data[2] == 1 ? "success" : "fail"));
                        //生成随机秘钥
                        final byte[] secretKey = ByteUtil.intToBytes(new Random().nextInt());

                        byte w = (byte) (secretKey[0] ^ secretKey[1] ^ secretKey[3]);
                        secretKey[2] = (byte) ((~w & 0x0F) | (w & 0xF0));

                        //写入秘钥
                        gattCharacteristic.setValue(new byte[]{0x01, 0x01, secretKey[0], secretKey[1], secretKey[2], secretKey[3]});

                        Log.i(TAG, this.writeCount + ". Secret key value : " + ByteUtil.bytesToString(secretKey));

                        gatt.writeCharacteristic(gattCharacteristic);
                        break;
                    case 0x02:
                        // The battery byte is read as unsigned, from 0 to 255, and goes into every
                        // later broadcast.
                        this.battery = data[2] & 0xFF;
                        Log.i(TAG, "The battery is " + this.battery);

                        // The value is scaled by 1000 and the cast drops any fraction, so 3.5
                        // becomes 3500 and 3.5004 also becomes 3500.
                        byte[] byteCal = ByteUtil.intToBytes((int) (BaseApplication.currentMet * 1000));
                        // Layout: 0x01 0x03 0x00, then the four bytes of the scaled value at
                        // indexes 3 to 6.
                        byte[] sendBytes = new byte[7];
                        sendBytes[0] = 0x01;
                        sendBytes[1] = 0x03;
                        sendBytes[2] = 0x00;
                        System.arraycopy(byteCal, 0, sendBytes, 3, 4);
                        //写入设备参数
                        gattCharacteristic.setValue(sendBytes);

                        gatt.writeCharacteristic(gattCharacteristic);
                        break;
                }
            }
        }

        /**
         * The command type is byte 1 of the value just written. Only key writes (type 0x01) are
         * counted: the write from reply 0x03 counts as the first, and the second and third each
         * send a fresh key, after which nothing more is written from here.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                Log.i(TAG, "The characteristic has success write and value is " + ByteUtil.bytesToString(characteristic.getValue()));

                final byte type = characteristic.getValue()[1];
                //写入秘钥
                switch (type) {
                    case 0x01:
                        this.writeCount++;

                        if (this.writeCount < 3) {
                            //生成随机秘钥
                            this.key = ByteUtil.intToBytes(new Random().nextInt());

                            final byte w = (byte) (this.key[0] ^ this.key[1] ^ this.key[3]);
                            this.key[2] = (byte) ((~w & 0x0F) | (w & 0xF0));

                            //重复写入秘钥
                            characteristic.setValue(new byte[]{0x01, 0x01, this.key[0], this.key[1], this.key[2], this.key[3]});
                            gatt.writeCharacteristic(characteristic);

                            Log.i(TAG, this.writeCount + ". Secret key value : " + ByteUtil.bytesToString(this.key));
                        }
                        break;
                }
            } else {
                // Any failed write, of any command type, broadcasts failure and ends the link.
                Log.w(TAG, "Write characteristic fail!");

                this.broadcastState(false, gatt);

                gatt.disconnect();
            }
        }

        /**
         * Sends the same extras as the XOR callback's broadcast, with this callback's own battery
         * value.
         */
        private void broadcastState(boolean isConnect, BluetoothGatt gatt) {
            //用Action发送广播
            final Intent intent = new Intent(CONNECT_ACTION);
            final Bundle bundle = new Bundle();
            bundle.putBoolean("isConnect", isConnect);
            bundle.putInt("battery", this.battery);
            bundle.putString("btName", gatt.getDevice().getName());
            bundle.putString("address", gatt.getDevice().getAddress());
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }
}
