package com.mivorio.dev130378.app151528;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. It holds the service only weakly, so a bound
 * client never keeps a destroyed service alive; clients check the result of get() for null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
