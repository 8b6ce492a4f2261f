package com.solrolin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.httpbean.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import server.StubServer;

/** The app's own HttpClient and ApiRequestHelper against the server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class StubServerClientTest {

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    private BaseResponse<?> send(int what, boolean post, Object... args) throws Exception {
        final Object[] reply = new Object[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = msg.obj;
            }
        };
        HttpClient.getInstance().execute((BaseApplicationImpl) RuntimeEnvironment.getApplication(), what,
                new ArrayList<>(Arrays.asList(args)), post, handler);
        long end = System.currentTimeMillis() + 10000;
        while (reply[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no reply to request " + what, reply[0]);
        return (BaseResponse<?>) reply[0];
    }

    @Test
    public void loginChecksPhoneAndPassword() throws Exception {
        BaseResponse<?> ok = send(2, true, "13800000001", "ride1234", "", "", "", "3", "1.0", "brand", "model");
        assertTrue(ok.isSuccess());
        assertEquals("1001", ((UserInfo) ok.getUserMessage()).getUserId());
        assertFalse(send(2, true, "13800000001", "wrong", "", "", "", "3", "1.0", "brand", "model").isSuccess());
    }

    @Test
    public void todayRankingSumsSavedRecords() throws Exception {
        String endDate = URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "UTF-8");
        assertTrue(send(42, false, "600000", "12", "90", "3.5", "20", "1001", "vr", endDate, "bt", "00:11", "3", ",", "1").isSuccess());
        assertTrue(send(42, false, "900000", "14", "140", "7.25", "25", "1002", "vr", endDate, "bt", "00:12", "3", ",", "1").isSuccess());
        List<?> rows = (List<?>) send(43, true, "1001").getMessage();
        assertEquals(2, rows.size());
        assertEquals("1002", ((UserInfo) rows.get(0)).getUserId());
        assertEquals("7.25", ((UserInfo) rows.get(0)).getUserTodayMileage());
        assertEquals("1001", ((UserInfo) rows.get(1)).getUserId());
        assertEquals("3.5", ((UserInfo) rows.get(1)).getUserTodayMileage());
    }
}
