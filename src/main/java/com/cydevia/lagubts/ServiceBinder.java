package com.cydevia.lagubts;

import android.os.Binder;

/**
 * The binder that a bound service returns, giving a caller in the same process the service
 * itself.
 */
public final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * The service object itself, which is usable only by a caller in the same process.
     */
    public T getService() {
        return service;
    }
}
