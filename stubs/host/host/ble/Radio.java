// Stand-in for the Bluetooth devices near the TV, on Robolectric's Bluetooth shadows: the app's LE scans hear the devices in range, and each device keeps its own clock.
package host.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.caltenex.ble.conn.Device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Used on the main looper (the test's thread), as are the devices' setters. */
public class Radio {

    private static final long SCAN_POLL_MS = 100;
    private static final long TICK_MS = 1000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Peripheral> inRange = new LinkedHashMap<>();
    /** Per running scan, the addresses it has heard. */
    private Map<ScanCallback, Set<String>> heard = new IdentityHashMap<>();

    /** The TV's Bluetooth is on; nothing is in range yet. */
    public Radio() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main.postDelayed(this::scan, SCAN_POLL_MS);
        main.postDelayed(this::tick, TICK_MS);
    }

    /** What ./start puts near the TV: a sensor of each protocol, an R5S and a FIT band, and a QiDongC device the app does not list. */
    public static Radio nearTheTv() {
        Radio radio = new Radio();
        radio.sensor("QiDong-100721", "C0:51:00:00:7A:21", 76);
        radio.sensor("QiDongA-3C05", "C0:51:00:00:3C:05", 64);
        radio.r5sBand("R5S-1F2E", "D4:52:00:00:1F:2E", 88).setSteps(3250, 2400, 120);
        radio.fitBand("FIT-9B40", "D4:46:00:00:9B:40", 57).setSteps(1800, 1300, 70);
        radio.other("QiDongC-5D11", "C0:43:00:00:5D:11");
        return radio;
    }

    public QiDongSensor sensor(String name, String address, int battery) {
        return put(new QiDongSensor(name, address, battery));
    }

    public R5SBand r5sBand(String name, String address, int battery) {
        return put(new R5SBand(name, address, battery));
    }

    /** A FIT band: it advertises here, and the FIT SDK stand-in reaches it through the Device at its address. */
    public Device fitBand(String name, String address, int battery) {
        put(new Peripheral(name, address));
        Device band = Device.put(address);
        band.setBattery(battery);
        return band;
    }

    /** A device that only advertises its name. */
    public void other(String name, String address) {
        put(new Peripheral(name, address));
    }

    /** Takes the device at this address out of range: it is no longer heard, and its link drops. */
    public void remove(String address) {
        Peripheral p = inRange.remove(address);
        if (p != null) {
            p.leave();
        }
        Device.remove(address);
    }

    private <P extends Peripheral> P put(P p) {
        remove(p.address);
        p.inRange = true;
        inRange.put(p.address, p);
        return p;
    }

    /** Each scan running on the LE scanner hears each device in range once, in the order they came. */
    private void scan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        Map<ScanCallback, Set<String>> now = new IdentityHashMap<>();
        if (scanner != null) {
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                Set<String> addresses = heard.containsKey(callback) ? heard.get(callback) : new HashSet<>();
                now.put(callback, addresses);
                for (Peripheral p : inRange.values()) {
                    if (shadowOf(scanner).getScanCallbacks().contains(callback) && addresses.add(p.address)) {
                        // Every running scan hears every device in range, whatever ScanFilters or
                        // ScanSettings it was started with, and only once per scan, with a fixed
                        // RSSI of -60 and no scan record; a real Android scanner applies the
                        // filters and, with CALLBACK_TYPE_ALL_MATCHES, reports each advertisement
                        // it receives.
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                                new ScanResult(p.device, null, -60, SystemClock.elapsedRealtimeNanos()));
                    }
                }
            }
        }
        heard = now;
        main.postDelayed(this::scan, SCAN_POLL_MS);
    }

    /** Each second every device in range advertises, and each scan started with startLeScan hears its scan record. */
    private void tick() {
        for (Peripheral p : inRange.values()) {
            p.tick();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            for (Peripheral p : new ArrayList<>(inRange.values())) {
                if (shadowOf(adapter).getLeScanCallbacks().contains(callback)) {
                    // Legacy LeScanCallbacks get each device once a second at a fixed RSSI of -60,
                    // whereas on Android they fire for each advertisement the radio picks up.
                    callback.onLeScan(p.device, -60, p.advertisement());
                }
            }
        }
        main.postDelayed(this::tick, TICK_MS);
    }
}
