/*
 * Pairs a service class with the ServiceConnection used to bind to it, so the two can be passed
 * around together.
 */
package com.quasanor.VRSportTV.bean;

import android.content.ServiceConnection;

public class ServiceBinding {

    private Class<?> serviceClass;
    private ServiceConnection connection;

    public Class<?> getServiceClass() {
        return serviceClass;
    }

    public void setConnection(ServiceConnection connection) {
        this.connection = connection;
    }

    public void setServiceClass(Class<?> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public ServiceConnection getConnection() {
        return connection;
    }
}
