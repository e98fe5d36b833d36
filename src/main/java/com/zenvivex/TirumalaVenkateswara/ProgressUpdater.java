/*
 * Runnable that copies the service's playback position to the seek bar and the time text, then
 * reposts itself every 1000 ms while playing. If there is no seek bar, it asks the activity to set
 * one up instead.
 */
package com.zenvivex.TirumalaVenkateswara;

final class ProgressUpdater implements Runnable
{
	final Audio41817 activity;

	ProgressUpdater(Audio41817 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		if(activity.audioService != null)
		{
			if(activity.seekBar != null)
			{
				int position = activity.audioService.getPosition();

				// A position of -1 is still passed to the seek bar, but the text shows "0:00".
				if(position != -1)
				{
					activity.seekBar.setProgress(position);
					// Set the track line text.
					activity.setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					activity.seekBar.setProgress(position);
					activity.setCurrentTime("0:00");
				}

				// Once playback stops, the runnable is not reposted, so updates end until
				// something posts it again.
				if(activity.audioService.isPlaying())
				{
					activity.seekBar.postDelayed(activity.progressUpdater, 1000);
				}
			}
			else
			{
				activity.updateSeekBar();
			}
		}
	}
}
