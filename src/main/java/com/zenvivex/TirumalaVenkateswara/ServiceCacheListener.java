/*
 * Cache listener adapter that passes each item status change straight to the service's
 * broadcastStatusChange.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Hands status changes of the map set in onCreate to the service, which rebroadcasts them as
 * STATUS_CHANGE.
 */
final class ServiceCacheListener implements CacheListener
{
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChanged(String audioFileUrl, ItemStatus status)
	{
		// Every change is forwarded, with no filtering, on the thread that reported it.
		service.broadcastStatusChange(audioFileUrl, status);
	}
}
