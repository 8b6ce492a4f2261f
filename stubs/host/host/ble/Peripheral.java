// Stand-in for a Bluetooth LE device near the TV that only advertises its name: the base of the devices the Radio holds.
package host.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Peripheral {

    final String name;
    final String address;
    /** The system's device object for this address, the one the app gets from scans and getRemoteDevice. */
    final BluetoothDevice device;
    volatile boolean inRange;

    Peripheral(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** What the device advertises in each scan record: its flags, then its complete name. */
    byte[] advertisement() {
        return withName(new byte[]{2, 0x01, 0x06});
    }

    /** These AD structures (length, type, data), then the complete local name's. */
    final byte[] withName(byte[] structures) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = Arrays.copyOf(structures, structures.length + 2 + n.length);
        // The length counts the type byte too, so the name "Band" adds 5, 0x09, then its four
        // bytes.
        record[structures.length] = (byte) (n.length + 1);
        record[structures.length + 1] = 0x09;
        System.arraycopy(n, 0, record, structures.length + 2, n.length);
        return record;
    }

    /** Once a second, on the main looper, while in range. */
    void tick() {
    }

    /** Runs on the main looper when the device goes out of range. */
    void leave() {
        inRange = false;
    }
}
