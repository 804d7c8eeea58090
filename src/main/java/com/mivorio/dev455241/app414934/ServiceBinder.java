/*
 * Holds a service only through a weak reference, so a bound client can reach the service without
 * keeping it alive.
 */
package com.mivorio.dev455241.app414934;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients, through which they reach the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * get() can return null once the service has been collected, so callers must check the result.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        this.serviceReference = new WeakReference<T>(service);
    }
}
