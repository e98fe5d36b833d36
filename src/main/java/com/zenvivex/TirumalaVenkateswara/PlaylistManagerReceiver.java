/*
 * Acts on the playlist manager's broadcasts by changing the activity's fields directly. For a
 * delivered playlist it installs the playlist as activity.playlist with the activity's stored
 * modes. It then decides whether the bound service takes the playlist, carries the service's
 * selection and state over, and refreshes the list and the indicators. PLAYLIST_NOT_LOADED starts
 * an expansion whose result returns as PLAYLIST_EXPANDED, and an ERROR carrying ERROR_EXPANDING
 * ends the refresh spinner.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results. LOADED and EXPANDED install the new playlist the same way;
 * LOADED also saves it and restarts the pause ticker, and EXPANDED hides the spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	public PlaylistManagerReceiver(Audio41817 activity) {
		this.activity = activity;
	}

	final Audio41817 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Captured before activity.playlist is replaced, so it compares the service against
			// the old playlist.
			boolean serviceHasSamePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			// The stored modes override any modes held in the incoming playlist.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = intent.getParcelableExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.PLAYLIST");
			
			// A broadcast without the PLAYLIST extra changes nothing here.
			if(newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				// With SHUFFLE, setPlaylistMode draws a play order when the parceled playlist
				// carries none.
				activity.playlist.setPlaylistMode(playlistMode);

				Playlist incomingPlaylist = activity.playlist;
				if(activity.audioService != null && incomingPlaylist != null) {
					// Swap in the new Playlist instance, but only update its selected index if 
					// the current and newly loaded playlists match.
					boolean swap = true;
					// There are three outcomes. With no service playlist, the new one is handed
					// over. With an equal one (same id and paths), it is handed over and takes the
					// service's state. With a different id, swap is false and the service keeps
					// its own playlist.
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					if(servicePlaylist != null) {
						Playlist.resetSelection();
						// An incoming playlist that differs but matches takes over the selection,
						// by index first and then by item path. A non-matching one leaves the
						// service's playlist in place.
						if(!servicePlaylist.isEqualTo(activity.playlist)) {
							if(servicePlaylist.matches(incomingPlaylist)) {
								int index = servicePlaylist.getCurrentIndex();
								// The service's selected index stands when it points at the item
								// the service is playing. Otherwise that item is searched for in
								// the incoming playlist: if the service says index 4 but the item
								// now sits at 2, indexOf finds 2.
								boolean matches = index != -1 && AudioItem.isSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem());
								if(!matches) {
									// Look up the current item in the incoming playlist.
									AudioItem currentItem = activity.audioService.getCurrentItem();
									if(currentItem != null) {
										index = incomingPlaylist.indexOf(currentItem);
										if(index == -1) {
											// The index is -1; attempt to find the item by path.
											index = incomingPlaylist.indexOfPath(currentItem.getPath());
										}
									}
									else {
										index = -1;
									}
								}
								// An index of -1 or past the end leaves the incoming playlist's
								// own selection.
								if(incomingPlaylist.containsIndex(index)) {
									incomingPlaylist.selectIndex(index);
								}
							}
							else {
								swap = false;
							}
						}
						if(swap) {
							// The parceled state is replaced, so the playlist reports what the
							// service is doing.
							incomingPlaylist.setState(activity.audioService.getState());
						}
					}
					if(swap) {
						activity.audioService.setPlaylist(incomingPlaylist);
						activity.audioService.reset();
					}
				}
				activity.refreshList(activity.getListView());
				// A track info fetch that waited for the playlist starts now.
				if(activity.pendingTrackInfoItem != null && activity.trackInfoTask == null) {
					activity.showDialog(3);
				}
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// The loaded playlist is saved again right away.
				activity.savePlaylist();
				// Uses the flag captured before the replacement: when the service had no playlist,
				// or one with the old playlist's id, it gets activity.playlist even if the swap
				// above was skipped.
				if(serviceHasSamePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reset();
				}
				activity.updateSeekBar();
				// Runs only with a bound service that is playing this playlist.
				if(!(activity.audioService == null || !activity.isPlayingPlaylist())) {
					if(activity.audioService.getState() == PlaybackState.Paused) {
						if(activity.progressTicker != null) {
							// The running flag keeps a second delayed post from being queued while
							// the ticker already runs.
							if(!activity.progressTicker.running) {
								activity.progressTicker.handler.postDelayed(activity.progressTicker.tickRunnable, activity.progressTicker.periodMillis);
								activity.progressTicker.running = true;
							}
						}
					}
				}
			}
		}
		else if("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Immediately expand the playlist.
    		activity.expandPlaylist();
		}
		else if("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// The same capture as in the LOADED branch, taken against the playlist about to be
			// replaced.
			boolean serviceHasSamePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = intent.getParcelableExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.PLAYLIST");

			if(newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				Playlist incomingPlaylist = activity.playlist;
				if(activity.audioService != null && incomingPlaylist != null) {
					// Swap in the new Playlist instance, but only update its selected index if 
					// the current and newly loaded playlists match.
					boolean swap = true;
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					if(servicePlaylist != null) {
						Playlist.resetSelection();
						// The same carry-over as in the LOADED branch: a matching id takes over
						// the service's selection and state, and a different id leaves the
						// service's playlist in place.
						if(!servicePlaylist.isEqualTo(activity.playlist)) {
							if(servicePlaylist.matches(incomingPlaylist)) {
								int index = servicePlaylist.getCurrentIndex();
								boolean matches = index != -1 && AudioItem.isSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem());
								if(!matches) {
									// Look up the current item in the incoming playlist.
									AudioItem currentItem = activity.audioService.getCurrentItem();
									if(currentItem != null) {
										index = incomingPlaylist.indexOf(currentItem);
										if(index == -1) {
											// The index is -1; attempt to find the item by path.
											index = incomingPlaylist.indexOfPath(currentItem.getPath());
										}
									}
									else {
										index = -1;
									}
								}
								if(incomingPlaylist.containsIndex(index)) {
									incomingPlaylist.selectIndex(index);
								}
							}
							else {
								swap = false;
							}
						}
						if(swap) {
							incomingPlaylist.setState(activity.audioService.getState());
						}
					}
					if(swap) {
						activity.audioService.setPlaylist(incomingPlaylist);
						activity.audioService.reset();
					}
				}
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// As in the LOADED branch, the flag captured before the replacement can hand the
				// playlist over even when the swap was skipped.
				if(serviceHasSamePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reset();
				}
			}
			// The spinner is hidden even when the broadcast carried no playlist.
			activity.hideRefreshProgress();
		}
		else if("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.STATUS");
			if(status != null) {
				// An unknown status name makes valueOf throw IllegalArgumentException out of
				// onReceive.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				// Only ERROR_EXPANDING clears the spinner; all other statuses are ignored.
				switch(playlistStatus) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
