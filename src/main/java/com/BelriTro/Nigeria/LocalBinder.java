package com.BelriTro.Nigeria;

import android.app.Service;
import android.os.Binder;

/**
 * A binder for clients in this process: it hands the bound client the service itself.
 */
public class LocalBinder<T extends Service> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
