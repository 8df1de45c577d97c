package com.bravenix.degung.terbaik.terlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance; the reference does not keep the service alive.
 */
class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceReference;

    ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
