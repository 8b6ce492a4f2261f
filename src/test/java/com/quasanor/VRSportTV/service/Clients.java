/*
 * Gives the service tests a client shaped like the app's screens. newProcess resets the static
 * connection flags and the sport type, pick stores the chosen device in shared preferences, and
 * bind starts a service and waits for its Messenger. send posts a bare what/replyTo message, and
 * Inbox collects what the service sends back on the main looper. A test calls newProcess and pick
 * before bind, because the services find the stored device and the static flags once they start.
 * lastBroadcast then reads the connection broadcasts that Robolectric recorded.
 */
package com.quasanor.VRSportTV.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.bean.SensorSportType;
import com.quasanor.VRSportTV.util.BindServiceHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import host.Host;

/** Test helper: a client of the sensor and band services, bound as the screens bind them. */
public final class Clients {

    private Clients() {
    }

    /** The app keeps its Bluetooth state in statics, which outlive a test in this JVM: each test starts as a new process does. */
    public static void newProcess() {
        // Setting the helper's static instance field to null drops whatever an earlier test left
        // in it.
        ReflectionHelpers.setStaticField(BindServiceHelper.class, "instance", null);
        SensorConnectService.running = false;
        SensorConnectService.connected = false;
        R5SBandConnectService.isServiceRunning = false;
        R5SBandConnectService.isConnected = false;
        FITBandConnectService.isServiceRunning = false;
        FITBandConnectService.isConnected = false;
        ((BaseApplication) RuntimeEnvironment.getApplication()).setSportType(SensorSportType.DYNAMIC_BIKE);
    }

    /** Saves a device as the screens do when it is picked: prefix BTDevice for a sensor, BTBand for a band. */
    static void pick(String prefix, String name, String address) {
        Application app = RuntimeEnvironment.getApplication();
        // This is the private preferences file named after the package. apply writes to disk
        // later, but it updates the in-memory values at once, so a service bound right after sees
        // them.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(prefix + "Name", name).putString(prefix + "Address", address).apply();
    }

    /** Binds the service and gives its messenger once it is connected. */
    static Messenger bind(Host host, Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous connection, which can only capture effectively
        // final locals, hand the messenger back.
        Messenger[] bound = new Messenger[1];
        app.bindService(new Intent(app, service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection is delivered through the main looper, so the host has to run it. If it
        // has not connected within 1000 ms, the method returns null instead of failing.
        host.runUntil(1000, () -> bound[0] != null);
        return bound[0];
    }

    static void send(Messenger service, int what, Messenger replyTo) throws RemoteException {
        // Only what and replyTo are set; a null replyTo sends no client messenger, as in
        // send(service, 7, null).
        Message message = Message.obtain();
        message.what = what;
        message.replyTo = replyTo;
        service.send(message);
    }

    /** The last broadcast the app sent with this action (…action.SensorConnect or …action.BandConnect), or null. */
    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scanning from the end finds the newest match, so a disconnect broadcast sent after a
        // connect one is the one returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (("com.quasanor.VRSportTV.action." + action).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** A client's messenger on the main looper; it keeps what it is sent. */
    static final class Inbox extends Handler {
        final List<Message> got = new ArrayList<>();
        final Messenger messenger = new Messenger(this);

        Inbox() {
            // Bound to the main looper, so replies are handled only when the host runs that
            // looper, on the same thread as the test's checks.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) keeps a copy, because the looper recycles the delivered message
            // after handleMessage returns, which would clear its what and args in the list.
            got.add(Message.obtain(msg));
        }

        /** The last message with this what, or null. */
        Message last(int what) {
            for (int i = got.size() - 1; i >= 0; i--) {
                if (got.get(i).what == what) {
                    return got.get(i);
                }
            }
            return null;
        }

        /**
         * Counts every message with this what, for checks that a stream of replies has stopped
         * growing.
         */
        int count(int what) {
            int n = 0;
            for (Message m : got) {
                n += m.what == what ? 1 : 0;
            }
            return n;
        }
    }
}
