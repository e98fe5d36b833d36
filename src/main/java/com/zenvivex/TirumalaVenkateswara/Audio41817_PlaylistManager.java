/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread, one
 * queued intent at a time, and reports each outcome by broadcast. LOAD reads a file and checks its
 * age, EXPAND appends tracks taken from four string-array resources and may then save, and SAVE
 * writes the playlist to a private file. Each step records a PlaylistStatus in shared preferences,
 * so the static query methods can read it from any context. CANCEL is handled in onStartCommand on
 * the main thread: it sets a flag and cancels the current file and expander, which the worker
 * checks after its blocking step.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio41817_PlaylistManager extends IntentService
{
	/**
	 * The file of the current load or save; onStartCommand and onDestroy change its state from the
	 * main thread while the worker uses it, hence volatile.
	 */
	private volatile PlaylistFile file;
	/**
	 * Kept after an expansion ends and only replaced by the next EXPAND, so the LOAD cancel check
	 * also consults the last expander.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError reads it for its STATUS extra, so
	 * setStatus must run before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loads a file as a {@link Playlist}
	 *
	 * @param filename
	 *            name of the file to load
	 * @param maxAgeMillis
	 *            maximum age of the file to load
	 * @return the loaded {@link Playlist} if the file of the specified name
	 *         could be read without being cancelled and is younger than the
	 *         maximum age, else {@code null} is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		// Stays null unless the file is read, not cancelled and fresh enough.
		Playlist playlist = null;

		/*
		 * Deserialize Playlist
		 */
		file = new PlaylistFile();

		if (file != null)
		{
			// Load file
			try
			{
				// The time is taken before reading, so a slow read does not add to the file's
				// measured age.
				final long now = System.currentTimeMillis();

				file.read(this, filename);

				// On cancel or an ERROR state no status is set here, so the LOADING status set by
				// the caller remains.
				if (!file.isCancelled() && file.state != FileState.ERROR)
				{
					// Check file age
					final long age = now - file.timestamp;

					// A maxAgeMillis of zero or less turns off the age check, and a negative age
					// (timestamp in the future) counts as stale. With the default 86400000, a file
					// saved 2 hours earlier (age 7200000) is FRESH; one saved 25 hours earlier
					// (age 90000000) is STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						// File is fresh enough
						playlist = new Playlist(file, this);

						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// File is too old
						setStatus(PlaylistStatus.STALE);
					}// if
				}// if
			}
			catch (final FileNotFoundException e)
			{
				// No broadcast here; the caller sends PLAYLIST_NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}// try
		}// if

		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so callers need no connection to a running service.
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// read the preserved status
		final SharedPreferences prefs = context.getSharedPreferences("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}// if

		return status;
	}

	/**
	 * Saves a given {@link Playlist} into a file on disk
	 *
	 * @param playlist
	 *            {@link Playlist} instance to be saved
	 * @param filename
	 *            name of the file to save the playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null or empty filename, or a null playlist, fails before any file is opened.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// While SAVING, onDestroy leaves the file's state alone, so a save is not marked
			// cancelled.
			setStatus(PlaylistStatus.SAVING);

			/*
			 * Serialize Playlist
			 */
			file = new PlaylistFile(playlist);

			// Store file on disk
			try
			{
				if (file != null)
				{
					// RUNNING lets a CANCEL or onDestroy switch the state to CANCELLED, but the
					// write below goes on regardless.
					file.state = FileState.RUNNING;

					DataOutputStream out = null;
					try
					{
						// MODE_PRIVATE writes into the app's private files directory and replaces
						// any existing file of that name.
						out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
						file.write(out);

						file.state = FileState.DONE;
					}
					catch (final IOException e)
					{
						// Rethrown so the outer catch sets ERROR_SAVING and broadcasts, after the
						// finally block has closed the stream.
						file.state = FileState.ERROR;
						throw e;
					}
					finally
					{
						if (out != null)
						{
							// close runs even if flush throws; an exception from either reaches
							// the outer catch.
							try
							{
								out.flush();
							}
							finally
							{
								out.close();
							}
						}// if
					}// try

					// Reached only if the write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);

					// Broadcast an intent to notify that the playlist was saved
					//
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(broadcastIntent);
				}// if
			}
			catch (final IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}// try
		}// if
	}

	/**
	 * commit writes synchronously, so a static query made right after this call already sees the
	 * new value; its boolean result is ignored.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		// preserve the status
		final SharedPreferences prefs = getSharedPreferences("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}// if
		}// if
	}

	/**
	 * filename and id are added only when not null; the STATUS extra comes from the current status
	 * field.
	 */
	private void broadcastError(final String filename, final String id)
	{
		// Broadcast an intent to notify the error
		//
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILENAME", filename);
		}// if

		if (id != null)
		{
			broadcastIntent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.PLAYLIST_ID", id);
		}// if

		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		// isLoading below also counts EXPANDING as loading.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The saved file holds the current playlist: it was just saved, or loaded while fresh.
	 */
	static boolean isPlaylistCurrent(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVED || status == PlaylistStatus.FRESH);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio41817_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio41817_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is marked cancelled, but a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && file != null
				&& (file.state == FileState.PENDING || file.state == FileState.RUNNING))
		{
			file.state = FileState.CANCELLED;
		}// if

		// An expander that is pending or running is cancelled as well, so the worker's check after
		// build sees it.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}// if

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, so the steps below may block; intents are handled in the
		// order they were queued.
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.action.LOAD".equals(action))
			{
				// Set first so that isLoading is true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				// Load playlist from file
				final String filename = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the sender gives no maximum age.
				final long maxAge = intent.getLongExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Checked after the blocking load, since a CANCEL can arrive through
					// onStartCommand while it runs.
					if (cancelled || (file != null && file.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// Broadcast a playlist loaded intent
							//
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.PLAYLIST", playlist);
								broadcastIntent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(broadcastIntent);
							}// if
						}
						else
						{
							// Broadcast a playlist not loaded intent
							//
							final Intent broadcastIntent = new Intent();
							// The status says why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the file ended in an error state.
							broadcastIntent.setAction("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);
						}// if
					}// if
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}// if
			}
			else if ("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the original playlist
				//
				final Playlist originalPlaylist = intent.getParcelableExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.PLAYLIST");

				if (originalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Expand playlist
					//
					final String id = originalPlaylist.getId();

					// Get resource arrays from resource IDs
					//
					final int filesResId = intent.getIntExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILENAME");

					// A null filename passes the empty-string test, in which case savePlaylist
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;

					// A CANCEL received earlier on this instance stops the expansion before it
					// starts.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.getId());
					}
					else if (originalPlaylist != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							expander = new PlaylistExpander(originalPlaylist.getId(), originalPlaylist.getName());

							if (expander != null)
							{
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the original's description, creation time, tracks and
								// author, then appends tracks built from the four parallel arrays.
								expandedPlaylist = expander.setDescription(originalPlaylist.getDescription()).setCreated(originalPlaylist.getCreated()).setTracks(originalPlaylist.getTracks())
										.setAuthor(originalPlaylist.getAuthor()).addTracks(fileNames, titles, descriptions, trackTypes).build();
							}// if
						}// if
					}// if

					// Checked after build because a CANCEL may have cancelled the expander while
					// it ran.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast a playlist expanded intent
						//
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
							broadcastIntent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

							sendBroadcast(broadcastIntent);
						}// if

						// The save runs on the same worker call after the broadcast, so the status
						// moves from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}// if
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}// if
				}// if
			}
			else if ("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is set before the extras are read; savePlaylist sets it again on valid
				// input.
				setStatus(PlaylistStatus.SAVING);

				// Save playlist
				//
				final Playlist playlist = intent.getParcelableExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.PLAYLIST");
				final String filename = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}// if
		}// if
	}

	/**
	 * Runs on the main thread when startService is called, so CANCEL takes effect at once rather
	 * than waiting behind queued intents.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				// Cancel loading and/or expanding
				//
				if (file != null)
				{
					file.state = FileState.CANCELLED;
				}// if

				if (expander != null)
				{
					expander.cancel();
				}// if

				// Requests the service to stop; onDestroy then cancels any file or expander still
				// pending or running.
				stopSelf();
			}//if
		}//if

		// Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
