package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; clients read the service back
 * through serviceRef. The reference is weak so a kept binder does not keep the service alive.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
