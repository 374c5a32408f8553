package com.caldedex.lagutimur;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: hands the service itself to a bound client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
