/*
 * Hands the bound service object itself to the client, so it works only when client and service
 * share a process.
 */
package com.music.gururandhawasongs;

import android.os.Binder;

/**
 * The binder that a service hands to the clients that bind to it in the same process.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(final T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
