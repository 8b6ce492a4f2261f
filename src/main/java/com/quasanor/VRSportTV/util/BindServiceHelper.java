/*
 * Tracks bound connections to a sensor service and two band services, FIT and R5S, keeping one
 * Messenger per service. Each ServiceConnection sets its messenger when the platform connects it
 * and sets it to null on disconnect, so a non-null messenger means bound. Band lookups choose FIT
 * when the name starts with "FIT" and R5S for every other name. The running checks also require
 * the service's own static connected flag. getRunningBandServices and collectBandConnections use
 * the services' running flags to pick which connections to hand back.
 */
package com.quasanor.VRSportTV.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.quasanor.VRSportTV.bean.ServiceBinding;
import com.quasanor.VRSportTV.service.FITBandConnectService;
import com.quasanor.VRSportTV.service.R5SBandConnectService;
import com.quasanor.VRSportTV.service.SensorConnectService;

import java.util.ArrayList;
import java.util.List;

public class BindServiceHelper {

    /**
     * Created in getInstance under the class lock; the public constructor can still make separate
     * instances, each with its own connections and messengers.
     */
    private static BindServiceHelper instance;

    /**
     * Null until the sensor service connects, and null again after it disconnects or
     * setSensorMessenger clears it.
     */
    private Messenger sensorMessenger;

    private Messenger fitMessenger;
    private Messenger r5sMessenger;
    /**
     * Made once per helper so that the same connection object serves both the binding and the
     * later unbinding of each service.
     */
    private SensorServiceConnection sensorConnection;
    private FitServiceConnection fitConnection;
    private R5SServiceConnection r5sConnection;

    private String tag = "BindServiceUtil";

    public BindServiceHelper(){
        this.sensorConnection = new SensorServiceConnection();
        this.fitConnection = new FitServiceConnection();
        this.r5sConnection = new R5SServiceConnection();
    }

    public static BindServiceHelper getInstance(){
        if(instance == null){
            synchronized (BindServiceHelper.class){
                if(instance == null){
                    instance = new BindServiceHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Platform callbacks that write the enclosing helper's FIT messenger; the R5S and sensor
     * connections below do the same for their own messengers.
     */
    private class FitServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(tag,"The fit band service has connect");
            fitMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(tag,"The fit band service has disconnect");
            fitMessenger = null;
        }
    }

    private class R5SServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(tag,"The r5s band service has connect");
            r5sMessenger = new Messenger(service);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(tag,"The r5s band service has disconnect");
            r5sMessenger = null;
        }
    }
    /**
     * Public type with a private constructor: only the helper creates it, and callers reach it
     * through getSensorConnection.
     */
    public class SensorServiceConnection implements ServiceConnection {

        private SensorServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(tag,"The sensor service has connect");
            sensorMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(tag,"The sensor service has disconnect");
            sensorMessenger = null;
        }
    }

    public void setSensorMessenger(Messenger sensorMessenger) {
        this.sensorMessenger = sensorMessenger;
    }

    /**
     * Null or empty names give false. Example: "FIT-7" checks the FIT messenger and
     * FITBandConnectService.isConnected, while "R5S-2" or any unrecognized name checks R5S.
     */
    public boolean isBandServiceRunning(String connectTo){
        if(TextUtils.isEmpty(connectTo))
            return  false;
        if(connectTo.startsWith("FIT")){
            return fitMessenger != null && FITBandConnectService.isConnected;
        }else{
            return r5sMessenger != null && R5SBandConnectService.isConnected;
        }
    }
    public boolean isSensorServiceRunning(){
        return sensorMessenger != null && SensorConnectService.connected;
    }

    /**
     * Looks only at the messenger, not the service's connected flag; connectTo must be non-null
     * because it is not checked here.
     */
    public boolean isBandDisconnected(String connectTo){
        if(connectTo.startsWith("FIT")){
            return fitMessenger == null;
        }else{
            return r5sMessenger == null;
        }
    }

    public  Messenger getSensorMessenger(){
        return sensorMessenger;
    }


    /**
     * Same prefix rule as above; returns null while the chosen service is not bound.
     */
    public Messenger getBandMessenger(String connectTo) {
        return connectTo.startsWith("FIT")?fitMessenger:r5sMessenger;
    }

    public SensorServiceConnection getSensorConnection() {
        return sensorConnection;
    }

    /**
     * Paired with getBandConnection so that a band is bound with the matching service class and
     * connection.
     */
    public Class<?> getBandServiceClass(String connectTo) {
        return connectTo.startsWith("FIT")?FITBandConnectService.class:R5SBandConnectService.class;
    }

    public ServiceConnection getBandConnection(String connectTo) {
        return connectTo.startsWith("FIT")?fitConnection:r5sConnection;
    }

    public boolean isAnyBandServiceRunning(){
        return (fitMessenger != null && FITBandConnectService.isConnected)||
                (r5sMessenger != null && R5SBandConnectService.isConnected);
    }

    /**
     * FIT is tried first, so when both bands are connected the FIT messenger wins; returns null
     * when neither qualifies.
     */
    public Messenger getConnectedBandMessenger(){
        return FITBandConnectService.isConnected&&fitMessenger != null?fitMessenger:
                R5SBandConnectService.isConnected&&r5sMessenger != null?r5sMessenger:null;
    }

    /**
     * Driven by the services' isServiceRunning flags rather than the messengers, so a running
     * service is listed even before its connection callback fires. FIT comes first when both run.
     */
    public List<ServiceBinding> getRunningBandServices() {
        List<ServiceBinding> list = new ArrayList<ServiceBinding>();
        if(FITBandConnectService.isServiceRunning){
            ServiceBinding binding = new ServiceBinding();
            binding.setServiceClass(FITBandConnectService.class);
            binding.setConnection(fitConnection);
            list.add(binding);
        }
        if(R5SBandConnectService.isServiceRunning){
            ServiceBinding binding = new ServiceBinding();
            binding.setServiceClass(R5SBandConnectService.class);
            binding.setConnection(r5sConnection);
            list.add(binding);
        }
        return list;
    }

    /**
     * Also sets each returned band's messenger to null, so the running and messenger checks report
     * that band as gone at once; an explicit unbind does not trigger onServiceDisconnected.
     */
    public List<ServiceConnection> collectBandConnections() {
        List<ServiceConnection> results = new ArrayList<>();
        if(FITBandConnectService.isServiceRunning&&fitConnection != null) {
            results.add(fitConnection);
            fitMessenger = null;
        }
        if(R5SBandConnectService.isServiceRunning&&r5sConnection != null) {
            results.add(r5sConnection);
            r5sMessenger = null;
        }
        return results;
    }
}
