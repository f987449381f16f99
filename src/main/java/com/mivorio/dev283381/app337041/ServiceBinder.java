package com.mivorio.dev283381.app337041;

import android.app.Service;

/** Binder that hands a bound client the service itself. */
public class ServiceBinder extends android.os.Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
