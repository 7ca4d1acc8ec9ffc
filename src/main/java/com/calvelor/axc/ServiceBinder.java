package com.calvelor.axc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands a bound client the service it was returned by.
 * @param <S> the type of the service.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * A weak reference to the bound service.
     */
    public final WeakReference<S> serviceReference;

    /**
     * Creates a binder for the service.
     * @param service the service returned to bound clients.
     */
    public ServiceBinder(final S service) {
        serviceReference = new WeakReference<>(service);
    }
}
