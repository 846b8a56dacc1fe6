package com.tormeren.blackpink_kpop_piano;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind; a bound client gets the service from it.
 */
public class ServiceBinder<S> extends Binder
{
    private final S service;

    public ServiceBinder(S service)
    {
        this.service=service;
    }

    public S getService()
    {
        return service;
    }
}
