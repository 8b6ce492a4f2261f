/*
 * Starts and stops BluetoothLeService under Robolectric and checks its lifecycle through the
 * messages it logs under its own tag.
 */
package com.jaldero.sdk.band.Ble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import host.Host;

/** The manifest's BluetoothLeService: starting and stopping it runs its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    @Test
    public void startAndStopRunItsLifecycle() {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        Intent intent = new Intent(app, BluetoothLeService.class);
        // A non-null match shows that the manifest declares the service.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));

        app.startService(intent);
        // The log is read only after host.run(100), giving the queued lifecycle calls a chance to
        // run.
        host.run(100);
        assertEquals(asList("The service onCreate() is doing", "The onStartCommand() is doing"), logged());
        app.stopService(intent);
        host.run(100);
        // ShadowLog keeps earlier entries, so the second list repeats the first two messages.
        assertEquals(asList("The service onCreate() is doing", "The onStartCommand() is doing", "The onDestroy() is doing"), logged());
    }

    /**
     * Collects only the message texts logged under the "BluetoothLeService" tag, in order.
     */
    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothLeService")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
