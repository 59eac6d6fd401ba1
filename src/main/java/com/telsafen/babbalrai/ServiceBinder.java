/*
 * Lets a bound client reach the service through serviceRef. get() returns null once the service
 * has been collected, so callers must check for null.
 */
package com.telsafen.babbalrai;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients. It holds its service weakly, so a client keeps no dead service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
