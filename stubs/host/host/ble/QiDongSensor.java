// Stand-in for a QiDong sensor: its GATT services and its protocol, the XOR-coded running count (QiDong...) or the command handshake (QiDongA..., QiDongB...).
package host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class QiDongSensor extends GattPeripheral {

    private static final UUID BATTERY_SERVICE = uuid16(0x180F);
    private static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    private static final UUID COUNT_SERVICE = uuid16(0x1816);
    private static final UUID COUNT = uuid16(0x2A5B);
    private static final UUID KEY = uuid16(0x2A5C);
    private static final UUID COMMAND_SERVICE = uuid16(0xF8F1);
    private static final UUID COMMAND_IN = uuid16(0xF8F2);
    private static final UUID COMMAND_OUT = uuid16(0xF8F3);

    /** Command sensors talk through f8f1; the others send their count XOR-coded with the app's key. */
    private final boolean commands;
    private final int battery;
    private volatile int pace;
    /** The running count: the device thread moves it, the advertisement carries it. */
    private volatile int total;
    /** Device thread only, as is the field below. */
    private byte[] key;
    private boolean sending;

    QiDongSensor(String name, String address, int battery) {
        super(name, address);
        commands = name.startsWith("QiDongA") || name.startsWith("QiDongB");
        this.battery = battery;
    }

    /** How far the sensor's count moves each second from now on: XOR sensors send the total, command sensors this step. */
    public void setPace(int perSecond) {
        pace = perSecond;
    }

    /** Flags, then manufacturer data (company 0xFFFF) with the running count: bytes 15..17 (24 bits) for QiDongB..., else bytes 9..12; big-endian. */
    @Override
    byte[] advertisement() {
        int count = total;
        byte[] record = {2, 0x01, 0x06, 15, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (name.startsWith("QiDongB")) {
            record[15] = (byte) (count >> 16);
            record[16] = (byte) (count >> 8);
            record[17] = (byte) count;
        } else {
            record[9] = (byte) (count >>> 24);
            record[10] = (byte) (count >> 16);
            record[11] = (byte) (count >> 8);
            record[12] = (byte) count;
        }
        return withName(record);
    }

    @Override
    List<BluetoothGattService> services() {
        if (commands) {
            BluetoothGattService service = new BluetoothGattService(COMMAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic(service, COMMAND_IN, BluetoothGattCharacteristic.PROPERTY_WRITE);
            characteristic(service, COMMAND_OUT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            return Arrays.asList(service);
        }
        BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(batteryService, BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[]{(byte) battery});
        BluetoothGattService countService = new BluetoothGattService(COUNT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(countService, KEY, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(countService, COUNT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return Arrays.asList(batteryService, countService);
    }

    @Override
    void written(UUID characteristic, byte[] value) {
        // A key is kept only if it is four bytes and its third byte checks the others; a bad key
        // leaves the earlier one in place.
        if (characteristic.equals(KEY) && value.length == 4 && isKey(value, 0)) {
            key = value;
        } else if (characteristic.equals(COMMAND_IN) && value.length >= 2 && value[0] == 0x01) {
            switch (value[1]) {
                case 0x02: // battery
                    notify(COMMAND_OUT, new byte[]{0x01, 0x02, (byte) battery});
                    break;
                case 0x03: // parameters (the calorie factor)
                    notify(COMMAND_OUT, new byte[]{0x01, 0x03, 0x01});
                    break;
                case 0x01: // key
                    boolean good = value.length == 6 && isKey(value, 2);
                    if (good) {
                        key = Arrays.copyOfRange(value, 2, 6);
                    }
                    notify(COMMAND_OUT, new byte[]{0x01, 0x01, (byte) (good ? 1 : 0)});
                    break;
                case 0x04: // start sending counts
                    // Counting starts only after a good key; without one this command sends
                    // nothing.
                    sending = key != null;
                    break;
            }
        }
    }

    @Override
    void disconnected() {
        key = null;
        sending = false;
    }

    @Override
    void tick() {
        later(() -> {
            total += pace;
            if (commands) {
                if (sending) {
                    // Command sensors send the pace, the per-second step, as two big-endian bytes,
                    // not the total.
                    notify(COMMAND_OUT, new byte[]{0x01, 0x04, 0x00, (byte) (pace >> 8), (byte) pace});
                }
            } else if (key != null) {
                notify(COUNT, coded(total));
            }
        });
    }

    /** 0x33 and the count (big-endian), every other byte inverted as the key's third byte says, then XOR-ed with the key. */
    private byte[] coded(int count) {
        // Key 12 34 7F 56 with count 1: the third byte is odd, so bytes 1 and 3 are inverted,
        // giving 33 FF 00 FF 01; after the XOR this becomes 27 A9 7F CB 13.
        byte[] v = {0x33, (byte) (count >>> 24), (byte) (count >> 16), (byte) (count >> 8), (byte) count};
        int[] inverted = (key[2] & 0x01) == 0 ? new int[]{0, 2, 4} : new int[]{1, 3};
        for (int i : inverted) {
            v[i] ^= (byte) 0xFF;
        }
        v[0] ^= (byte) ((key[0] & 0xF0) | (key[1] & 0x0F));
        v[1] ^= key[3];
        v[2] ^= key[2];
        v[3] ^= key[1];
        v[4] ^= key[0];
        return v;
    }

    /** A key's third byte checks the other three: low nibble inverted, high nibble as is, of their XOR. */
    private static boolean isKey(byte[] b, int at) {
        byte w = (byte) (b[at] ^ b[at + 1] ^ b[at + 3]);
        // For 12 34 ? 56 the XOR of bytes 0, 1 and 3 is 0x70, so byte 2 must be 0x7F.
        return b[at + 2] == (byte) ((~w & 0x0F) | (w & 0xF0));
    }

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
