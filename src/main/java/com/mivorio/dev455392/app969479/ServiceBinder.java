/*
 * Keeps the service through a weak reference, so the binder does not keep it alive; get() can
 * return null.
 */
package com.mivorio.dev455392.app969479;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service: it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
