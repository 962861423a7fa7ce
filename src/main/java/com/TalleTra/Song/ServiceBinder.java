/*
 * Hands the bound service to local clients through a weak reference, so get() gives null once the
 * service has been collected.
 */
package com.TalleTra.Song;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds a reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<>(service);
	}
}
