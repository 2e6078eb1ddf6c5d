package com.BelriTro.Nigeria;

import android.app.Service;

/**
 * The binder that the playback services hand their clients; see LocalBinder.
 */
public class ServiceBinder<T extends Service> extends LocalBinder<T> {
    public ServiceBinder(T service) {
        super(service);
    }
}
