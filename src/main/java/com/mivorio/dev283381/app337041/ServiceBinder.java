package com.mivorio.dev283381.app337041;

import android.app.Service;
import android.os.Binder;

/** The binder the app's services return from onBind: it hands a bound screen the service. */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
