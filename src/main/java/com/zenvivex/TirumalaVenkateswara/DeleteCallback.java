/*
 * Runs on the main thread after FileDeleteTask finishes and updates the service's entry for the
 * URL.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Applies a FileDeleteTask result for one cached URL. A deleted file leaves the item not
 * downloaded and READY and is broadcast as DELETED; a file that could not be deleted is broadcast
 * as an ERROR naming its path.
 */
public class DeleteCallback
{
	private final AudioCacheService service;
	private final String audioUrl, filePath;

	public DeleteCallback(AudioCacheService service, String audioUrl, String filePath)
	{
		this.service = service;
		this.audioUrl = audioUrl;
		this.filePath = filePath;
	}

	void onResult(boolean deleted)
	{
		if (deleted)
		{
			// Downloaded is cleared before READY is set, so a status listener already sees the
			// item as not cached.
			service.setDownloaded(audioUrl, false);
			service.setStatus(audioUrl, ItemStatus.READY);
			service.broadcastDeleted(audioUrl, filePath);
		}
		else
			service.broadcastErrorMessage(filePath, "Could not delete the file");
	}
}
