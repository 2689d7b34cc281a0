/*
 * Binder subclass holding only a weak reference to its service; clients read serviceRef.get() and
 * must cope with null once the service is collected.
 */
package com.mivorio.dev616728.app618328;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What the app's bound services hand back: a weak reference to the service, so a screen that
 * outlives it does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
