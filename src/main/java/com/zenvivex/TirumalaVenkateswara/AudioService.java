/*
 * Owns one MediaPlayer at a time and the Playlist it plays, turning start intents into player
 * actions and player callbacks into broadcasts. play() always releases the old player, then builds
 * and prepares a new one asynchronously. onPrepared then starts or pauses it according to autoPlay
 * and applies any seek saved in the meantime. Every state change goes through setState, which
 * copies it into the playlist and broadcasts STATE_CHANGED, so receivers and the playlist stay in
 * step. Bound clients use the package methods for position, duration, seeking and modes.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of its playlist through MediaPlayer. Clients bind to it for queries and drive it
 * with the action intents it names; every change is reported by broadcast (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private static final String ACTION = "com.zenvivex.TirumalaVenkateswara.audio.action.";
	private static final String BROADCAST = "com.zenvivex.TirumalaVenkateswara.broadcast.";
	private static final String EXTRA = "com.zenvivex.TirumalaVenkateswara.extra.";

	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * The item loaded in the player; it stays after a stop so the playlist manager can find it again.
	 */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	private boolean prepared;
	/**
	 * Start playing as soon as the track is prepared; otherwise it lands Paused.
	 */
	private boolean autoPlay;
	/**
	 * A seek asked for while preparing, applied once prepared; -1 means none.
	 */
	private int pendingSeek = -1;
	/**
	 * Whether the bound client is the Audio41817 screen.
	 */
	private boolean isAndroid41817;

	String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	String getStopAction()
	{
		return ACTION + "STOP";
	}

	String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	String getNextAction()
	{
		return ACTION + "NEXT";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}

	/**
	 * The START action only keeps the service; the others drive the player.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// The player type carries over between commands: an intent without the extra keeps the
		// last value, and every STATE_CHANGED echoes it.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);

		if(playlist != null && getPlayAction().equals(action))
		{
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
			// With no TRACK_INDEX extra the playlist's current index is replayed. A negative
			// index, including a current index of -1, falls back to the first track.
			playlist.selectIndex(index < 0 ? 0 : index);
			autoPlay = true;
			// The paused current track resumes where it paused.
			if(state == PlaybackState.Paused && AudioItem.isSame(currentItem, playlist.getCurrentItem()))
			{
				// Resuming skips preparation, since the paused player still holds the prepared
				// track.
				player.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				play(playlist.getCurrentItem());
			}
		}
		else if(getPauseAction().equals(action))
		{
			// This is cleared even when nothing is playing, so a track that is still preparing
			// lands Paused instead of starting.
			autoPlay = false;
			if(state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if(getStopAction().equals(action))
		{
			stop();
		}
		else if(playlist != null && getPreviousAction().equals(action))
		{
			autoPlay = true;
			// The index comes from the playlist; if getItem answers null, play() stops.
			play(playlist.getItem(playlist.previous()));
		}
		else if(playlist != null && getNextAction().equals(action))
		{
			autoPlay = true;
			play(playlist.getItem(playlist.advance(AdvanceMode.MANUAL)));
		}
		// Not sticky: if the system kills the service, it is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Loads the item into a new player and prepares it; a null item stops.
	 */
	private void play(AudioItem item)
	{
		// Releasing first means a new play never leaves two players alive, and it resets prepared
		// for the new one.
		releasePlayer();
		if(item == null)
		{
			setState(PlaybackState.Stopped);
			return;
		}
		// TRACK_CHANGED fires only for a different path or title, so replaying the same track
		// sends none.
		boolean changed = !AudioItem.isSame(currentItem, item);
		currentItem = item;
		if(changed)
		{
			sendBroadcast(broadcast("TRACK_CHANGED"));
		}

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if(item.isAsset())
			{
				// Asset paths are relative to the playlist folder; for example, folder songs and
				// path a.mp3 open songs/a.mp3.
				AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + item.getPath());
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor may be closed once setDataSource returns, because the player
				// keeps its own reference.
				fd.close();
			}
			else
			{
				player.setDataSource(item.getPath());
			}
		}
		catch(IOException e)
		{
			// fail releases this half-built player and reports the error, so Preparing is never
			// entered.
			fail(e.getMessage());
			return;
		}
		setState(PlaybackState.Preparing);
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.getTitle()));
		// Preparation runs asynchronously, and onPrepared or onError continues from here.
		player.prepareAsync();
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	// Stops and reports why the current track cannot be played.
	private void fail(String reason)
	{
		stop();
		sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + currentItem.getTitle() + ": " + reason));
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
		// Always cleared, so getPosition and getDuration answer -1 until the next onPrepared.
		prepared = false;
	}

	private Intent broadcast(String name)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	// Keeps the playlist's state in step and reports the change.
	private void setState(PlaybackState newState)
	{
		state = newState;
		if(playlist != null)
		{
			playlist.setState(state);
		}
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// A seek requested during preparation is applied before start; seekTo then clears
		// pendingSeek and broadcasts the position.
		if(pendingSeek != -1)
		{
			seekTo(pendingSeek);
		}
		if(autoPlay)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
		else
		{
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * At a track's end the playlist picks the next by its repeat and playlist modes; -1 stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Example: when the last track ends and the playlist returns -1, the service stops.
		int index = playlist != null ? playlist.advance(AdvanceMode.AUTOMATIC) : -1;
		if(index != -1)
		{
			play(playlist.getItem(index));
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail("error " + what + " (" + extra + ")");
		// Handled, so no completion follows.
		return true;
	}

	/**
	 * Replaces the playlist without touching the player, so a reloaded copy of the playing list
	 * does not interrupt it.
	 */
	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	// Brings the playlist's state in step with the player.
	void refreshPlaylist()
	{
		if(playlist != null)
		{
			playlist.setState(state);
		}
	}

	// Drops a seek still waiting for the track to be prepared.
	void reset()
	{
		pendingSeek = -1;
	}

	void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	void setIsAndroid41817(boolean isAndroid41817)
	{
		this.isAndroid41817 = isAndroid41817;
	}

	PlaybackState getState()
	{
		return state;
	}

	// Preparing, paused or playing.
	boolean isActive()
	{
		return state != PlaybackState.Stopped;
	}

	boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	int getPosition()
	{
		// -1 means there is no prepared track, so callers must treat the position as unknown.
		return player != null && prepared ? player.getCurrentPosition() : -1;
	}

	int getDuration()
	{
		return player != null && prepared ? player.getDuration() : -1;
	}

	/**
	 * Seeks the prepared track and reports the position; while preparing, the seek waits.
	 */
	void seekTo(int position)
	{
		// A seek while Stopped is dropped, because neither branch applies.
		if(prepared)
		{
			player.seekTo(position);
			pendingSeek = -1;
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
		else if(state == PlaybackState.Preparing)
		{
			pendingSeek = position;
		}
	}

	String getCurrentTitle()
	{
		return currentItem != null ? currentItem.getTitle() : getString(R.string.no_track);
	}

	AudioItem getCurrentItem()
	{
		return currentItem;
	}

	RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	void setRepeatMode(RepeatMode repeatMode)
	{
		if(playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
	}

	PlaylistMode getPlaylistMode()
	{
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}
}
