/*
 * Binder holding a service reference, which a client in the same process reads through getService.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder that hands the bound service instance to a client in the same process.
 */
final class ServiceBinder extends Binder
{
	private final Service service;

	ServiceBinder(Service service)
	{
		this.service = service;
	}

	/**
	 * Returns the base Service type, so callers cast it to the concrete service.
	 */
	final Service getService()
	{
		return service;
	}
}
