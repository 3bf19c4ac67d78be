package com.mivorio.dev679314.app844633;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the services return from onBind. A bound client reaches the service itself through
 * service.get(); the reference is weak so a binder kept by a client does not hold a destroyed
 * service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
