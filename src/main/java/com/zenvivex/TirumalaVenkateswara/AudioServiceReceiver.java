/*
 * Turns the service's playback broadcasts into updates of Audio41817's views by reaching straight
 * into its fields: seek bar, current-time view, status text and a progress ticker. STATE_CHANGED
 * drives the play/pause buttons, the seek bar and the ticker, then refreshes the list so rows can
 * show the new state. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR
 * set the title.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Forwards playback broadcasts to the activity. Every broadcast is ignored unless the service is
 * playing the activity's playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
	final Audio41817 activity;

	public AudioServiceReceiver(Audio41817 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// This check runs before the action is looked at, so broadcasts about another playlist
		// touch no view.
		if(activity.isPlayingPlaylist()) {
			if("com.zenvivex.TirumalaVenkateswara.broadcast.STATE_CHANGED".equals(action)) {
				String stateKey = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.STATE");
	
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				PlaybackState state = PlaybackState.valueOf(stateKey);
				switch(state) {
					case Stopped:
						// Only Stopped fetches the seek bar from the layout when the field is
						// still null; the other states simply skip it.
						if(activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
				    	if(activity.seekBar != null) {
				    		activity.seekBar.setProgress(0);
				    	}
						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
						// Every state except Paused stops the ticker and forces the current time
						// visible, so it never stays hidden.
						if(activity.progressTicker != null && activity.currentTimeView != null) {
							activity.progressTicker.handler.removeCallbacks(activity.progressTicker.tickRunnable);
							activity.progressTicker.running = false;
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped track clears the title unless the no_track placeholder is
						// already shown.
						if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Preparing:
						// Preparing shows the service's current title, which is the no_track
						// string when no item is loaded.
						if(activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getCurrentTitle());
						}
						activity.updatePlayPauseButtons(true);
						if(activity.progressTicker != null && activity.currentTimeView != null) {
							activity.progressTicker.handler.removeCallbacks(activity.progressTicker.tickRunnable);
							activity.progressTicker.running = false;
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// The track hasn't started yet; the UI should reflect that.
			    		if(activity.seekBar != null) {
			    			activity.seekBar.setProgress(0);
			    		}
			    		activity.setCurrentTime("0:00");
						break;
					case Paused:
						// Paused is the only state that posts the ticker, which first runs after
						// periodMillis on the activity's handler.
						activity.updatePlayPauseButtons(false);
						// The ticker is started only once; the running flag prevents a double
						// post.
						if(activity.progressTicker != null) {
							if(!activity.progressTicker.running) {
								activity.progressTicker.handler.postDelayed(activity.progressTicker.tickRunnable, activity.progressTicker.periodMillis);
								activity.progressTicker.running = true;
							}
						}
				    	break;
					case Playing:
						// Playing refreshes the seek bar through the activity, then stops the
						// ticker as Stopped and Preparing do.
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if(activity.progressTicker != null && activity.currentTimeView != null) {
							activity.progressTicker.handler.removeCallbacks(activity.progressTicker.tickRunnable);
							activity.progressTicker.running = false;
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
				}
				
				// Runs for every state, including the default branch; the cast assumes the list
				// adapter is a BaseAdapter.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.zenvivex.TirumalaVenkateswara.broadcast.POSITION_CHANGED".equals(action)) {
				if(activity.seekBar != null) {
					// Without a seek bar the position is dropped, and the time text is not updated
					// either.
					int position = intent.getIntExtra("com.zenvivex.TirumalaVenkateswara.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					// The same millisecond position feeds both the bar and the formatted time.
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.zenvivex.TirumalaVenkateswara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.NOW_PLAYING_TEXT");
				// Example: the title Song arriving while Stopped, with the status text showing
				// something other than no_track, becomes an empty title.
				if(text != null && text.length() != 0) {
					// While stopped, new text is blanked unless the title shows the placeholder.
					// Null or empty text becomes the no_track placeholder.
					if(activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(text);
			}
			else if("com.zenvivex.TirumalaVenkateswara.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.ERROR_MESSAGE");
				// A missing message leaves the title as it is.
				if(errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
