package com.zenvivex.TirumalaVenkateswara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On connect, stores the audio service, sets up controls, and reconciles the activity's playlist
 * with the service's.
 */
final class PlayerServiceConnection implements ServiceConnection
{
	final Audio41817 activity;

	PlayerServiceConnection(Audio41817 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// The binder must be a ServiceBinder from this process, or the cast throws.
		ServiceBinder binder = (ServiceBinder)service;

		activity.audioService = (AudioService)binder.getService();
		activity.serviceConnected = true;
		activity.initializeControls();
		activity.updateSeekBar();

		if(activity.audioService.getState() == PlaybackState.Paused)
		{
			activity.updatePlayerIcon();
		}

		if(activity.playlist != null)
		{
			if(activity.audioService != null)
			{
				// There is an AudioService instance.
				Playlist servicePlaylist = activity.audioService.getPlaylist();

				if(servicePlaylist != null && servicePlaylist.getCount() != 0)
				{
					// Service playlist already has items; adopt it if it differs from ours.
					if(activity.playlist.differsFrom(servicePlaylist))
					{
						// When the service already holds a different non-empty playlist, the
						// service's playlist wins and the list adapter is switched to it as well.
						activity.playlist = servicePlaylist;
						activity.audioService.refreshPlaylist();
						activity.audioService.setIsAndroid41817(activity.getIsAndroid41817());

						PlaylistAdapter listAdapter = (PlaylistAdapter)activity.getListAdapter();

						if(listAdapter != null)
						{
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Service playlist is missing or empty.
					// Pass our list to the AudioService instance.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
					activity.audioService.setIsAndroid41817(activity.getIsAndroid41817());
				}

				// On the first run, playlist and track are selected only once the service holds a
				// playlist.
				if(activity.firstRun)
				{
					activity.playlistSelect();
					activity.trackSelect();
				}
			}
		}

		// Runs whether or not the activity has a playlist.
		activity.updateNowPlaying();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// This method is only invoked when the service crashes or is killed by Android.
		activity.serviceConnected = false;
	}
}
