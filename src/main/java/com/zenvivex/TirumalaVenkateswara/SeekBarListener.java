/*
 * Seek bar change handler that turns user drags into service seeks and updates the elapsed-time
 * label, while touch start and stop events do nothing.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.widget.SeekBar;

/**
 * Seeks the audio service when the user drags the seek bar, but only while the service plays the
 * activity's playlist.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio41817 activity;

	SeekBarListener(Audio41817 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// fromUser skips progress set by code, so only a drag moves playback.
		if(fromUser && activity.isPlayingPlaylist())
		{
			activity.audioService.seekTo(progress);
			// progress is in milliseconds, e.g. 65000 shows 1:05.
			activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
