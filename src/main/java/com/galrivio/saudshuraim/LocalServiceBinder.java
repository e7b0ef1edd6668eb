/*
 * Wraps a service in a weak reference inside a Binder, for clients that bind in the same process.
 */
package com.galrivio.saudshuraim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A client in the same process reads the service
 * from serviceReference. The reference is weak so a client that keeps the binder does not keep a
 * destroyed service alive.
 */
public class LocalServiceBinder<T> extends Binder
{
	/**
	 * get() gives null once the service has been collected, so callers must check the result.
	 */
	public final WeakReference<T> serviceReference;

	public LocalServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
