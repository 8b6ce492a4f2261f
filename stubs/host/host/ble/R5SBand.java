// Stand-in for an R5S band: answers framed commands (68 type len-lo len-hi payload checksum 16) with 0x80|type replies on its own thread, and sends heart rate on the standard Heart Rate Measurement while measuring.
package host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class R5SBand extends GattPeripheral {

    private static final UUID MAIN_SERVICE = UUID.fromString("d6b30001-c480-43bc-810b-bb52ab748526");
    private static final UUID COMMAND_IN = UUID.fromString("d6b30002-c480-43bc-810b-bb52ab748526");
    private static final UUID COMMAND_OUT = UUID.fromString("d6b30003-c480-43bc-810b-bb52ab748526");
    private static final UUID HEART_RATE_SERVICE = QiDongSensor.uuid16(0x180D);
    private static final UUID HEART_RATE_MEASUREMENT = QiDongSensor.uuid16(0x2A37);
    /** Bytes one notification carries; longer replies go in pieces. */
    private static final int CHUNK = 20;

    private final int battery;
    private volatile int[] today = {0, 0, 0};
    private volatile int bpm;
    private volatile int[] user;
    /** Device thread only. */
    private boolean measuring;

    R5SBand(String name, String address, int battery) {
        super(name, address);
        this.battery = battery;
    }

    /** Today's totals: steps, metres, kilocalories. */
    public R5SBand setSteps(int steps, int distance, int calories) {
        today = new int[]{steps, distance, calories};
        return this;
    }

    /** The wearer's pulse, sent once a second while the app has measuring on. */
    public void setHeartRate(int bpm) {
        this.bpm = bpm;
    }

    /** The user info the app last set: gender, age, height, weight; null before it sets any. */
    public int[] userInfo() {
        return user;
    }

    @Override
    List<BluetoothGattService> services() {
        BluetoothGattService main = new BluetoothGattService(MAIN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(main, COMMAND_IN, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(main, COMMAND_OUT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService heart = new BluetoothGattService(HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(heart, HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return Arrays.asList(main, heart);
    }

    @Override
    void written(UUID characteristic, byte[] frame) {
        int n = frame.length;
        // Frames that fail any check get no reply at all: the type, the end byte, the
        // little-endian length or the byte-sum checksum.
        if (!characteristic.equals(COMMAND_IN) || n < 6 || frame[0] != 0x68 || frame[n - 1] != 0x16
                || ((frame[2] & 0xFF) | (frame[3] & 0xFF) << 8) != n - 6 || frame[n - 2] != sum(frame, n - 2)) {
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 4, n - 2);
        switch (frame[1]) {
            case 0x03: // battery
                reply(0x83, (byte) battery);
                break;
            case 0x04: // user info: gender, age, height, weight
                user = new int[]{data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF};
                reply(0x84, (byte) 0x00);
                break;
            case 0x06:
                if (data[0] == 0x00) { // today's steps
                    int[] t = today;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(0x00);
                    out.write(0x00);
                    // Each total goes as four little-endian bytes, between two leading zeros and
                    // one trailing zero. That makes 15 data bytes, 21 once framed, sent as
                    // notifications of 20 and 1.
                    for (int v : t) {
                        out.write(v);
                        out.write(v >> 8);
                        out.write(v >> 16);
                        out.write(v >> 24);
                    }
                    out.write(0x00);
                    reply(0x86, out.toByteArray());
                } else { // 0x01 starts heart-rate measuring, 0x02 stops it
                    measuring = data[0] == 0x01;
                    reply(0x86, data[0]);
                }
                break;
            case 0x20: // the time, four little-endian bytes of seconds
                // The time is not kept; any set-time frame just gets a zero status.
                reply(0xA0, (byte) 0x00);
                break;
        }
    }

    @Override
    void disconnected() {
        measuring = false;
    }

    @Override
    void tick() {
        later(() -> {
            if (measuring && bpm > 0) {
                notify(HEART_RATE_MEASUREMENT, new byte[]{0x00, (byte) bpm});
            }
        });
    }

    private void reply(int type, byte... data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = 0x68;
        frame[1] = (byte) type;
        frame[2] = (byte) data.length;
        frame[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 2] = sum(frame, frame.length - 2);
        frame[frame.length - 1] = 0x16;
        for (int at = 0; at < frame.length; at += CHUNK) {
            notify(COMMAND_OUT, Arrays.copyOfRange(frame, at, Math.min(frame.length, at + CHUNK)));
        }
    }

    /**
     * The sum is of signed bytes, cut to one byte: 68 03 00 00 sums to 0x6B.
     */
    private static byte sum(byte[] b, int count) {
        int s = 0;
        for (int i = 0; i < count; i++) {
            s += b[i];
        }
        return (byte) s;
    }
}
