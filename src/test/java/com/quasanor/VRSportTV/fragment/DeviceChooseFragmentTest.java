/*
 * Checks that the band tile on the device choice screen switches the application's sport type to
 * BAND, resets the MET to its default, marks the sport as pedometer-based and shows the band
 * section. It then checks that, once the band service reports a connection, the Bluetooth icon
 * shows the connected drawable. Radio.nearTheTv places the simulated devices before
 * DeviceChoice.reach launches the app.
 */
package com.quasanor.VRSportTV.fragment;

import static android.view.KeyEvent.KEYCODE_BACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.bean.SensorSportType;
import com.quasanor.VRSportTV.service.Clients;
import com.quasanor.VRSportTV.service.R5SBandConnectService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import host.ble.Radio;

/** The device choice: a tile sets the sport type (and its MET) and opens the connect screen for it; the Bluetooth icon shows the connection. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChooseFragmentTest {

    /** Leaves the app's static Bluetooth state as a new process has it, for the tests that follow in this JVM. */
    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void bandTileMakesBandTheSportSoTheConnectedBandLightsTheIcon() {
        // Devices are in range before launch, so the band can connect once its tile is chosen.
        Radio.nearTheTv();
        Host host = DeviceChoice.reach();
        assertTrue(DeviceChoice.shown(host) instanceof DeviceChooseFragment);

        ((BaseApplication) host.current().getApplication()).setSportType(SensorSportType.ROWING_MACHINE);
        // Three steps right of the dynamic bike is the band tile.
        DeviceChoice.tile(host, 3);
        assertEquals(SensorSportType.BAND, BaseApplication.getCurrentSportType());
        assertEquals(BaseApplication.defaultMet, BaseApplication.currentMet, 0f);
        assertTrue(BaseApplication.isPedometerSport());
        assertEquals(View.VISIBLE, DeviceChoice.shown(host).getView().findViewById(R.id.ly_band).getVisibility());

        // Waits on the service's static flag. The @After reset clears this kind of static state
        // for later tests.
        assertTrue(host.runUntil(8000, () -> R5SBandConnectService.isConnected));
        host.run(500);
        host.press(KEYCODE_BACK);
        ImageView icon = DeviceChoice.shown(host).getView().findViewById(R.id.img_bt_connect);
        // getCreatedFromResId tells which drawable resource the icon was last given, here the
        // connected icon.
        assertEquals(R.drawable.tag_bt_connect_no_check, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
