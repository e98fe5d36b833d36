/*
 * Bridges the cache's CacheListener callback to AudioCacheService. Each status change for an audio
 * URL goes through the receiver's service field, which is read at every call rather than kept by
 * this listener.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Hands status changes of a loaded map to the service of the receiver that installed it, which
 * rebroadcasts them as STATUS_CHANGE.
 */
final class LoadedCacheListener implements CacheListener
{
	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String audioFileUrl, ItemStatus status)
	{
		receiver.service.broadcastStatusChange(audioFileUrl, status);
	}
}
