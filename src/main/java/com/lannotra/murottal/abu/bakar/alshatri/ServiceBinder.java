package com.lannotra.murottal.abu.bakar.alshatri;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its clients. The reference is weak so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

	/** The service */
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		this.serviceReference = new WeakReference<>(service);
	}
}
