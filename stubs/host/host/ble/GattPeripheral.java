// Stand-in for a Bluetooth LE device's GATT server: Robolectric's BluetoothGatt shadow carries the app's calls, and the device answers them on its own thread.
package host.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GattPeripheral extends Peripheral {

    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** What a connection attempt to a device that is not there ends with (GATT_ERROR), and after how long. */
    private static final int NOT_THERE = 133;
    private static final long CONNECT_TIMEOUT_MS = 5000;
    /** A link the device dropped (GATT_CONN_TIMEOUT). */
    private static final int LINK_LOST = 8;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService thread;
    private volatile Link link;

    GattPeripheral(String name, String address) {
        super(name, address);
        thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
    }

    /** The services one connection discovers, made new for it. */
    abstract List<BluetoothGattService> services();

    /** A value the app wrote; runs on the device's thread. */
    abstract void written(UUID characteristic, byte[] value);

    /** The link went down; runs on the device's thread. */
    void disconnected() {
    }

    /** Runs the work on the device's own thread, after what it is doing now. */
    void later(Runnable work) {
        thread.execute(work);
    }

    /** Sends a notification if the app has switched them on for this characteristic; runs on the device's thread. */
    void notify(UUID characteristic, byte[] value) {
        Link l = link;
        // Nothing is sent without a live link and an enabled subscription, so values before the
        // app writes the client config are dropped.
        if (l == null || !l.subscribed.contains(characteristic)) {
            return;
        }
        BluetoothGattCharacteristic c = l.characteristics.get(characteristic);
        c.setValue(value);
        l.app.onCharacteristicChanged(l.gatt, c, value);
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    @Override
    void leave() {
        super.leave();
        Link l = link;
        if (l != null) {
            later(() -> drop(l, LINK_LOST));
        }
    }

    /** connectGatt was called for this address: the link comes up shortly if the device is in range. */
    private void connecting(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link l = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(l);
        for (BluetoothGattService s : services()) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                l.characteristics.put(c.getUuid(), c);
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        if (inRange) {
            // A device in range connects 100 ms after connectGatt, on its own thread, and only if
            // it is still in range and the link was not dropped meanwhile.
            main.postDelayed(() -> later(() -> {
                if (!l.down && inRange) {
                    link = l;
                    l.app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                }
            }), 100);
        } else {
            // A device out of range fails after five seconds with status 133.
            main.postDelayed(() -> later(() -> {
                if (!l.down) {
                    l.down = true;
                    l.app.onConnectionStateChange(gatt, NOT_THERE, BluetoothProfile.STATE_DISCONNECTED);
                }
            }), CONNECT_TIMEOUT_MS);
        }
    }

    /** Ends the link and tells the app; runs on the device's thread. */
    private void drop(Link l, int status) {
        if (l.down) {
            return;
        }
        l.down = true;
        l.subscribed.clear();
        if (link == l) {
            link = null;
            disconnected();
        }
        l.app.onConnectionStateChange(l.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * One connection: it sits between the shadow and the app's callback, passing the shadow's answers on and
     * letting the device see what the app writes.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
        final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
        /** Device thread only. */
        boolean down;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        /** The shadow reports connect() as connected at once and disconnect() as disconnected; the device answers instead. */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The shadow's own connected report is ignored, since the device sends that itself. A
            // disconnect the app asks for ends with GATT_SUCCESS after any queued device work.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                later(() -> drop(this, BluetoothGatt.GATT_SUCCESS));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            UUID uuid = c.getUuid();
            // The value is copied before queuing so a later write by the app cannot change it, and
            // the device sees it only while this link is still the current one.
            byte[] value = c.getValue().clone();
            later(() -> {
                if (link == this) {
                    written(uuid, value);
                }
            });
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CLIENT_CONFIG)) {
                UUID uuid = d.getCharacteristic().getUuid();
                // Only the exact enable-notification bytes switch notifications on; any other
                // value, indications included, switches them off.
                boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                later(() -> {
                    if (on) {
                        subscribed.add(uuid);
                    } else {
                        subscribed.remove(uuid);
                    }
                });
            }
            app.onDescriptorWrite(g, d, status);
        }
    }
}
