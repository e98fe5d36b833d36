/*
 * Runs a list screen for one playlist with transport controls, and sends play, pause, stop,
 * previous and next requests as intents to AudioService. The playlist is either built at once with
 * PlaylistExpander or, when a saved copy exists, loaded, expanded and saved by
 * Audio41817_PlaylistManager, whose replies arrive as broadcasts. onStart binds the audio and
 * cache services and registers three receivers, and onStop unbinds and unregisters them again.
 * Shuffle and repeat modes are kept in shared preferences and copied into the local playlist and
 * the service's playlist. Track info is fetched behind progress dialog 3 and then shown in dialog
 * 2.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so that one onClick, which switches on the view id, serves every
 * transport button and both mode indicators wired up in onCreate.
 */
public class Audio41817 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Key handed to actionBarStyler.getStyle in onCreate to pick the action bar style.
	 */
	private static final String THEME_BUTTON_KEY = "button_grid";
	/**
	 * The same file name goes with every load, save and expand request, so all three act on one
	 * saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio41817_playlist.json";
	/**
	 * 24 hours in milliseconds, the usual maximum age for a load request; onCreate passes 0
	 * instead while track info is showing or pending.
	 */
	private static final long PLAYLIST_IS_FRESH_INTERVAL_MILLISECS = 86400000;
	
	/**
	 * Bundle keys written in onSaveInstanceState; the list state is read back in
	 * onRestoreInstanceState and all the others in onCreate.
	 */
	private static final String STATE_LIST = "listState";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	
	/**
	 * Actions of the broadcasts that report a ringtone result; onStart registers
	 * setRingtoneReceiver for both.
	 */
	private static final String ACTION_SET_RINGTONE = "com.zenvivex.TirumalaVenkateswara.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_SET_RINGTONE_ERROR = "com.zenvivex.TirumalaVenkateswara.SetRingtoneService.ERROR";
	
	/**
	 * Requests sent to Audio41817_PlaylistManager with startService; each answer comes back as one
	 * of the broadcasts below.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.action.EXPAND";
	
	/**
	 * Replies from the playlist manager; onStart registers playlistManagerReceiver for all five.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so every instance of this screen shares one styler.
	 */
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();

	/**
	 * Vertical scroll of the track info dialog, read from its scroll view in onSaveInstanceState
	 * and reset to 0 by initializeTrackInfoDlg.
	 */
	int trackInfoScrollY;
	/**
	 * Index passed to the adapter's icon loader by setTrackArtAsync.
	 */
	int trackInfoArtwork;
	
	/**
	 * Track info strings that onPrepareDialog(2) copies into the dialog; a null or empty value
	 * hides that section's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	
    /**
     * Null until a playlist is built or loaded, so nearly every method checks it before use.
     */
    Playlist playlist;
    CacheApi playlistLoadTask;
    
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private StreamMode streamMode = StreamMode.STREAM;
    
	/**
	 * These flags gate both which context menu entries are added and whether a chosen entry does
	 * anything.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * True only when the activity was created without saved state; cleared once track 0 has been
	 * started.
	 */
	boolean firstRun;
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it in once.
	 */
	int themeId = -1;
	
	/**
	 * bindRequested stops onStart from binding a second time while a bind is pending; onStop
	 * clears it together with serviceConnected.
	 */
	boolean cacheServiceConnected;
	private boolean retainingInstance;
	private boolean bindRequested = false;
	boolean serviceConnected = false;

	/**
	 * Posted on the seek bar one second after updateSeekBar while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);
    TrackInfoTask trackInfoTask;
    AudioService audioService;
    /**
     * The item whose info is being fetched; it is saved across recreation so that dialog 3 can
     * start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * List view state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
     * onResume.
     */
    private Parcelable listState;
	boolean showingTrackInfo;
	boolean blinkShowsTime = false;
	
    /**
     * The refresh item exists only after onCreateOptionsMenu; until then progressPending records
     * that a spinner was asked for.
     */
    private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	private static boolean useFullScreen = true;
	private TextView trackTitleView;
    private boolean showShareMenu = true;
    private boolean playlistExpandable;
    /**
     * Added to a list row position to get the playlist index, and subtracted again in
     * playlistSelect.
     */
    private int listOffset;

    private ImageView backgroundImage;
    private View trackInfoView;
    private TrackInfoTask trackInfoLoadTask;
    
    /**
     * Last title given to setTrackTitle, kept in the saved state so a recreated screen shows it
     * again.
     */
    String statusText;

    AudioCacheService audioCacheService;
	/**
	 * One toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast statusToast = null;
	/**
	 * Used to run error runnables after onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();

    private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	
	/**
	 * Connections for the two bound services; the same objects are passed to unbindService in
	 * onStop.
	 */
	private ServiceConnection audioServiceConnection = new PlayerServiceConnection(this);
	
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable(this));

    /**
     * True only when the service is bound, a playlist exists and the service is playing that same
     * playlist; the seek bar, the pause button and prev/next routing all depend on it.
     */
    final boolean isPlayingPlaylist()
    {
    	return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // Whether the cache service holds a local file for the given URI.
    boolean isCached(String uri)
    {
    	// An unbound cache service or an empty URI counts as not cached.
    	return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Called in onStop after unbinding, so the context menu cache actions fall back to starting
     * the service with intents.
     */
    void clearCacheService()
    {
    	audioCacheService = null;
    }

    /**
     * The indicators show the stored modes once the service is bound.
     */
    final void initializeControls()
    {
    	// Both modes come from shared preferences, through getPlaylistMode and getRepeatMode.
    	updateShuffleIndicator(getPlaylistMode());
    	updateRepeatIndicator(getRepeatMode());
    }

    final void updatePlayerIcon()
    {
    	// The pause button shows only while the bound service is playing this playlist.
    	updatePlayPauseButtons(audioService != null && audioService.isPlaying());
    }

    // Brings the playlist's current row into view.
    final void playlistSelect()
    {
    	// Indexes below listOffset have no row. With listOffset 0 and current index 5, row 5 is
    	// selected.
    	if(playlist != null && playlist.getCurrentIndex() >= listOffset) {
    		getListView().setSelection(playlist.getCurrentIndex() - listOffset);
    	}
    }

    // On a first run, track 0 starts once the service is bound, as in refreshList.
    final void trackSelect()
    {
    	// Clearing firstRun keeps later calls from restarting the first track.
    	if(firstRun && playlist != null && audioService != null) {
    		playTrack(0);
    		firstRun = false;
    	}
    }

    final void updateNowPlaying()
    {
    	// An inactive or unbound service shows the no_track string in place of a title.
    	if(audioService != null && audioService.isActive()) {
    		setTrackTitle(audioService.getCurrentTitle());
    	}
    	else {
    		setTrackTitle(getString(R.string.no_track));
    	}
    }

    // This screen is the Audio41817 player the service reports to.
    final boolean getIsAndroid41817()
    {
    	return true;
    }

    final void updateSeekBar()
    {
    	// The seek bar is looked up on every call because onStop sets the field to null.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if(seekBar != null) {
    		// Disabled unless the service is playing this playlist, so a drag cannot seek in
    		// another playlist.
    		if(audioService == null || !isPlayingPlaylist())
        	{
        		seekBar.setEnabled(false);
        	}
        	else
        	{
        		seekBar.setEnabled(true);
        		
	        	if(audioService.isActive()) {
	        		seekBar.setMax(audioService.getDuration());
	        		// trackTitleView is null after playTrack or onStop, which makes this call set
	        		// the title again.
	        		if(trackTitleView == null) {
	        			setTrackTitle(audioService.getCurrentTitle());
	        		}
	        		int position = audioService.getPosition();
	    			// A position of -1 shows 0:00. Otherwise the position is formatted, e.g. 75000
	    			// becomes whatever TimeFormatter makes of it, and the same value drives the
	    			// bar.
	    			if(position != -1) {
	    				seekBar.setProgress(position);
	    				setCurrentTime(TimeFormatter.format(position));
	    			} else {
	    				seekBar.setProgress(0);
	    				setCurrentTime("0:00");
	    			}
	    			int duration = audioService.getDuration();
	    			if(duration != -1) {
	    				setTotalTime(TimeFormatter.format(duration));
	    			} else {
	    				setTotalTime("0:00");
	    			}
	    			if(audioService.isPlaying()) {
	    				// Progress updates carry on only while playing; a paused track shows its
	    				// position without further updates.
	    				seekBar.postDelayed(progressUpdater, 1000L);
	    			}
	        	}
	        	else
	        	{
	        		seekBar.setProgress(0);
	        	}
	        	
	        	// Watch for user-initiated drags.
	            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
	        	
	        	// The buttons are updated here because the seek bar path already knows the service
	        	// is bound.
	        	updatePlayPauseButtons(audioService.isPlaying());
        	}
    	}
    }
	
	/**
	 * The view is looked up lazily and cached; if the layout has no such view the text is dropped.
	 */
	private void setTotalTime(String time)
	{
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	void setCurrentTime(String time)
	{
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	final void setTrackTitle(String title)
	{
		// statusText is set even when no title view exists, so the saved state still holds the
		// title.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    /**
     * Selects the index in the local playlist, hands that playlist to the service, resets it with
     * autoplay off and starts it with the play action and the track index. If not yet bound, it
     * binds with the same intent.
     */
    private void playTrack(int index)
	{
        if(playlist != null)
        {
            playlist.selectIndex(index);
        }
        
		// A null item or an unbound service sends nothing, although the playlist's selection has
		// already moved.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if(item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoPlay(false);
			// This would be like hitting Play (not Resume).
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next updateSeekBar sets the title of the new track.
			trackTitleView = null;
			if(serviceConnected) {
				updateSeekBar();
			}
			else {
				// Set before binding so onStart will not bind again while this bind is pending.
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	final void savePlaylist()
	{
		// The whole playlist travels in the intent; the manager writes it to PLAYLIST_FILENAME.
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio41817_PlaylistManager.class);
		intent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	void refreshList(ListView listView)
	{
		if(listView != null) {
			if(getListAdapter() == null) {
				// The first call creates the adapter; later calls give the existing adapter the
				// current playlist.
				setListAdapter(new PlaylistAdapter(this, playlist));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the scroll position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				// Both default to 0, so with nothing saved the list opens at its top.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
	    		getListView().setSelectionFromTop(listIndex, listTop);
	    	}
			// A first run starts track 0 at once when the service is already bound; otherwise
			// trackSelect does it after binding.
			if(firstRun && playlist != null) {
				if(audioService != null) {
					playTrack(0);
					firstRun = false;
				}
			}
		}
	}

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, then appends the path. For
     * title "Song", artist "A", no album and year "B" the text is "Song (A, B)". A missing title
     * falls back to the path, then to an empty string.
     */
    private String buildTrackDescription(AudioItem item)
    {
    	String text;
    	if(item != null) {
    		text = item.getTitle();
    		if(text != null && text.length() > 0) {
    			String artist = item.getArtist();
    			String album = item.getAlbum();
    			String year = item.getYear();
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if(hasArtist || hasAlbum || hasYear) {
    				String details = text + " (";
    				if(hasArtist) {
    					details += artist;
    					if(hasAlbum) {
    						details += ", " + album;
    					}
    					if(hasYear) {
    						details += ", " + year;
    					}
    				}
    				else if(hasAlbum) {
    					details += album;
    					if(hasYear) {
    						details += ", " + year;
    					}
    				}
    				else if(hasYear) {
    					details += year;
    				}
    				text = details + ")";
    			}
    			if(item.hasPath()) {
    				if(text.length() > 0) {
    					text += " ";
    				}
    				text += item.getPath();
    			}
    		}
    		else {
    			String path = item.getPath();
    			if(path != null && path.length() > 0) {
    				text = item.getPath();
    			}
    			else {
    				text = "";
    			}
    		}
    	}
    	else {
    		text = "";
    	}
    	// Every branch, including a null item, goes through the listening_to format string.
    	return getString(R.string.listening_to, text);
    }

    /**
     * Uses the service's title and path while it is active, skipping the no_track string;
     * otherwise the playlist's current item; and if the text is still empty, the theme title.
     */
    private Intent buildShareIntent()
    {
    	String text = "";

    	if(audioService != null && audioService.isActive())
    	{
    		String trackTitle = audioService.getCurrentTitle();
    		if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
    			text = getString(R.string.listening_to, trackTitle);
    		}
    		AudioItem item = audioService.getCurrentItem();
    		if(item != null && item.hasPath()) {
    			if(text.length() > 0) {
    				text += " ";
    			}
    			text += item.getPath();
    		}
    	}
    	else if(playlist != null && playlist.getCurrentIndex() != -1) {
    		text = buildTrackDescription(playlist.getCurrentItem());
    	}
    	
    	if(text.length() == 0) {
    		text = getString(R.string.listening_to, ThemeUtil.getThemeTitle(this, themeId));
    	}

    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, text);
    	return intent;
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException. setTrackAs, the only caller shown, passes one of the three.
     */
    private String getTypeLabel(int type)
    {
    	String label = "";
    	
    	switch(type)
    	{
	    	case RingtoneManager.TYPE_RINGTONE:
	    		label = getString(R.string.ringtone);
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		label = getString(R.string.notification_sound);
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		label = getString(R.string.alarm_sound);
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	return label;
    }

    void updatePlayPauseButtons(boolean playing)
    {
    	// Exactly one of the two buttons is visible: pause only when playing this playlist, play
    	// in every other case.
    	boolean showPause = playing && isPlayingPlaylist();
    	
    	if(playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if(playButton != null) {
        	if(showPause) {
        		playButton.setVisibility(View.GONE);
        	}
        	else {
        		playButton.setVisibility(View.VISIBLE);
        	}
    	}
    	
    	if(pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if(pauseButton != null) {
        	if(showPause) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
    	}
    }

    /**
     * Builds a fresh playlist with the current modes and asks the manager to expand it from the
     * track resource arrays and save it afterwards, showing refresh progress meanwhile. If the
     * build returns null, a toast is shown and the current list is redrawn.
     */
    final void expandPlaylist()
    {
    	Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, this, Audio41817_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistExpander(this)
        	.withId("Audio41817/playlist_355196_325493_41817")
        	.withExpandMode(ExpandMode.AUTOMATIC)
        	.withPlaylistMode(getPlaylistMode())
        	.withRepeatMode(getRepeatMode())
        	.withTag(getClass().getName())
        	.build();
        if(newPlaylist != null) {
        	intent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.PLAYLIST", newPlaylist);
        	intent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41817_track_files);
        	intent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41817_track_titles);
        	intent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41817_track_descriptions);
        	intent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41817_track_types);
        	intent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        	intent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(intent);
    		showRefreshProgress();
        }
        else {
        	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		refreshList(getListView());
        }
    }

	/**
	 * Only starts the request; the playlist arrives later through the PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast. A maxAgeMillis of 0 is what onCreate passes while track info
	 * is showing or pending.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio41817_PlaylistManager.class);
    	intent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	intent.putExtra("com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(intent);
	}

	void updateShuffleIndicator(PlaylistMode playlistMode)
	{
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			// Any mode other than SHUFFLE shows the off icon.
			switch(playlistMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * stores the mode and shows message when it is not empty.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message)
	{
		if(playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if(playlistMode == PlaylistMode.SHUFFLE) {
				// Switching to SHUFFLE reshuffles the local playlist every time.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
			if(playlistMode == PlaylistMode.SHUFFLE) {
				// The service's playlist is reshuffled only when there is no local playlist or its
				// tracks differ from the local one's.
				if(playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);
		
		// The same preference file and keys are read by getPlaylistMode and getRepeatMode; commit
		// writes before it returns.
		SharedPreferences preferences = getSharedPreferences("com.zenvivex.TirumalaVenkateswara.AudioActivity", MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Any mode other than ONE_TRACK or ALL_TRACKS shows the off icon.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			switch(repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist if present, then updates the indicator,
	 * stores it under REPEAT_MODE and shows message when it is not empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getSharedPreferences("com.zenvivex.TirumalaVenkateswara.AudioActivity", MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference decides; with nothing stored the default is OFF. A stored name that
	 * matches no constant makes valueOf throw IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.zenvivex.TirumalaVenkateswara.AudioActivity", MODE_PRIVATE);
		if(preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		// Fallback order: the local playlist, then the service, then OFF.
		if(repeatMode == null) {
			if(playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		SharedPreferences preferences = getSharedPreferences("com.zenvivex.TirumalaVenkateswara.AudioActivity", MODE_PRIVATE);
		if(preferences != null) {
			playlistMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}

		// Fallback order: the local playlist, then the service, then SEQUENTIAL.
		if(playlistMode == null) {
			if(playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			}
			else if(audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored, which lets callers pass null when no toast is
		// wanted.
		if(message != null && message.length() > 0) {
			if(statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Saves the first visible row and its pixel offset; if row 4 is at the top with 12 pixels
	 * scrolled off, listIndex is 4 and listTop is -12. refreshList restores them with
	 * setSelectionFromTop.
	 */
	private void saveListPosition()
	{
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				// Player state and current track are stored only when a playlist exists.
				if(playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Shows the spinner at once if the refresh item exists; otherwise onCreateOptionsMenu shows it
	 * later because progressPending is set.
	 */
	private void showRefreshProgress()
	{
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Loads icon trackInfoArtwork of R.array.activity_000_icons off the main thread into the track
	 * info dialog. The dialog's view may only be made by the showDialog(2) that follows, so it is
	 * looked up when the icon is delivered.
	 */
	final void setTrackArtAsync()
	{
		((PlaylistAdapter)getListAdapter()).iconLoader.load(trackInfoArtwork, new DrawableCallback() {
			@Override
			public void onDrawableLoaded(android.graphics.drawable.Drawable drawable)
			{
				// The icon is dropped when the dialog's view has not been inflated by then.
				if(trackInfoView != null) {
					((ImageView)trackInfoView.findViewById(R.id.artwork)).setImageDrawable(drawable);
				}
			}
		});
	}

	/**
	 * New track info starts at the top of the dialog.
	 */
	final void initializeTrackInfoDlg()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The progress dialog ended because the fetch delivered its result, so nothing is pending.
	 */
	final void dismissDialogAutomatically()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Clearing progressPending stops a later onCreateOptionsMenu from bringing the spinner back.
	 */
	final void hideRefreshProgress()
	{
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only delegates; this screen starts no activity for a result in the code shown.
        super.onActivityResult(requestCode, resultCode, intent);
    }

	/**
	 * Group id picks the action and item id carries the list row, as added in onCreateContextMenu.
	 * An id of -1 goes straight to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		
		int index = item.getItemId();
		if(index != -1) {
			// Adjust index to include items that aren't in the ListView.
			index += listOffset;
			
			switch(item.getGroupId())
        	{
        		// Groups 1 to 4 and 6 match the entries added in onCreateContextMenu; each
        		// ringtone-type entry does nothing when its flag is off.
        		case 1: // Ringtone
        			if(ringtoneEnabled)
        			{
        				setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
        			}
        			break;
        		case 2: // Notification Sound
        			if(notificationSoundEnabled)
        			{
        				setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
        			}
        			break;
        		case 3: // Alarm Sound
        			if(alarmSoundEnabled)
        			{
        				setTrackAs(index, RingtoneManager.TYPE_ALARM);
        			}
        			break;
        		case 4: // Share
        			// Builds a share intent for the chosen row, not the playing track, with the
        			// theme title when the text is empty.
        			if(shareEnabled)
        			{
        				Intent intent = null;
        				if(playlist != null) {
        					AudioItem currentItem = playlist.getItem(index);
        					if(currentItem != null) {
        						String text = buildTrackDescription(currentItem);
        						if(text.length() == 0) {
        							text = getString(R.string.listening_to, ThemeUtil.getThemeTitle(this, themeId));
        						}
        						intent = new Intent(Intent.ACTION_SEND);
        						intent.setType("text/plain");
        						intent.putExtra(Intent.EXTRA_TEXT, text);
        					}
        					else {
        						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        					}
        				}
        				else {
         					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         				}
        				if(intent != null) {
        					startActivity(intent);
        				}
        			}
        			break;
        		// Stores the item and shows dialog 3; its onPrepareDialog starts the fetch.
        		case 6: // Get Track Info
        			if(playlist != null) {
        				AudioItem audioItem = playlist.getItem(index);
        				if(audioItem != null) {
        					pendingTrackInfoItem = audioItem;
        					showDialog(3);
        				}
        			}
        			break;
        		// Only cacheable, non-live items are downloaded; the bound service is called
        		// directly, or else a DOWNLOAD intent starts it with AUTOPLAY true.
        		case 11: // Cache
	            	if(playlist != null) {
	            		AudioItem audioItem = playlist.getItem(index);
	    				if(audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLive()) {
	            			if(audioCacheService != null) {
	            				audioCacheService.downloadItem(audioItem.getPath(), false, true);
	            			}
	            			else {
	            				Intent intent = new Intent("com.zenvivex.TirumalaVenkateswara.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
	            				intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI", audioItem.getPath());
	            				intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.AUTOPLAY", true);
	            				startService(intent);
	            			}
						}
					}
	        		break;
        		// Same as group 11, but the download does not autoplay.
        		case 12: // Cache only
           			if(playlist != null) {
	            		AudioItem audioItem = playlist.getItem(index);
	    				if(audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLive()) {
	            			if(audioCacheService != null) {
	            				audioCacheService.downloadItem(audioItem.getPath(), false, false);
	            			}
	            			else {
	            				Intent intent = new Intent("com.zenvivex.TirumalaVenkateswara.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
	            				intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI", audioItem.getPath());
	            				intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.AUTOPLAY", false);
	            				startService(intent);
	            			}
	            		}
                	}
                	break;
        		case 13: // Cancel Download
        			if(playlist != null && audioCacheService != null) {
        				AudioItem audioItem = playlist.getItem(index);
        				if(audioItem != null) {
        					audioCacheService.cancelDownload(audioItem.getPath());
        				}
        			}
        			break;
        		// Groups 14 and 15 both start playback of the chosen row.
        		case 14: // Play
        			playTrack(index);
        			break;
        		case 15: // Play
        			playTrack(index);
        			break;
        		case 16: // Pause
        			// Pauses only when the row is the current track of the playlist the service is
        			// playing.
        			if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        				audioService.reset();
        				audioService.setAutoPlay(false);
        				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        			}
        			break;
        		case 17: // Stop
        			// Stops only under the same condition as pause.
        			if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        				audioService.reset();
        				audioService.setAutoPlay(false);
    					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        			}
        			break;
        		case 18: // Reset
        			// For the current track of the service's playlist, rewinds to 0 and zeroes its
        			// cached size; for any other row, only zeroes the size and only when the cache
        			// service is bound. The adapter is notified so the rows redraw.
        			if(audioService != null && playlist != null) {
        				boolean refresh = false;
        				if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        					audioService.reset();
    	    				audioService.setAutoPlay(false);
    	    				audioService.seekTo(0);
    	    				if(audioCacheService != null) {
    		    				audioCacheService.setItemSize(playlist.getUri(index), 0);
        					}
        					refresh = true;
        				}
        				else if(audioCacheService != null) {
        					audioCacheService.setItemSize(playlist.getUri(index), 0);
        					refresh = true;
        				}

        				if(refresh) {
        					BaseAdapter adapter = (BaseAdapter)getListAdapter();
        					if(adapter != null) {
        						adapter.notifyDataSetChanged();
        					}
        				}
        			}
        			break;
        		case 19: // Delete
        			// Deletes through the bound cache service, or starts it with a DELETE intent
        			// when it is not bound.
        			if(playlist != null) {
        				AudioItem audioItem = playlist.getItem(index);
        				if(audioItem != null) {
        					if(audioCacheService != null) {
	        					audioCacheService.deleteItem(audioItem.getPath());
							}
        					else {
	            				Intent intent = new Intent("com.zenvivex.TirumalaVenkateswara.AudioCache.action.DELETE", null, this, AudioCacheService.class);
	            				intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI", audioItem.getPath());
	            				startService(intent);
        					}
        				}
        			}
        			break;
        		default:
        			// Unknown groups return here directly and skip setting handled.
        			return super.onContextItemSelected(item);
        	}

        	handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		
        return handled;
	}

    @Override
	public void onBackPressed()
	{
		// The event is tracked before the default back handling finishes the activity.
		AnalyticsTracker.trackBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
    	if(view != null) {
    		int id = view.getId();
    		if(id == R.id.play) {
    			if(audioService != null) {
    				// The local playlist is handed over even when null, and then the track index
    				// is 0.
    				audioService.setPlaylist(playlist);
    				audioService.reset();
   					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
   					intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
   					// PLAYER_TYPE 0 matches the extra used when onStart binds.
   					intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.PLAYER_TYPE", 0);
   					startService(intent);
    			}
    		}
    		else if(id == R.id.pause) {
    			if(audioService != null) {
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    		}
    		else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
    		}
    		else if(id == R.id.prev) {
    			// Through the service when it is playing this playlist; otherwise only the local
    			// selection moves and the list redraws, without starting playback.
    			if(isPlayingPlaylist()) {
    				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
    			}
    			else if(playlist != null) {
    				playlist.previous();
    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
    			}
    			else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if(id == R.id.next) {
    			if(isPlayingPlaylist()) {
    				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    			}
    			else if(playlist != null) {
    				// Same routing as prev, with a manual advance of the local playlist.
    				playlist.advance(AdvanceMode.MANUAL);
    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
    			}
    			else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if(id == R.id.indicator_shuffle_box) {
    			PlaylistMode playlistMode = getPlaylistMode();
    			// Toggles between SEQUENTIAL and SHUFFLE with a toast message.
    			if(playlistMode == PlaylistMode.SEQUENTIAL) {
    				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
    			}
    			else {
    				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
    			}
    		}
    		else if(id == R.id.indicator_repeat_box) {
    			RepeatMode repeatMode = getRepeatMode();
    			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
    			switch(repeatMode) {
    				case OFF:
    					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    					break;
    				case ONE_TRACK:
    					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    					break;
    				case ALL_TRACKS:
    					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
    					break;
    			}
    		}
    	}
	}

    /**
	 * @category Event handlers
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up views and listeners, restores state, then either loads or builds the playlist;
		// binding and receivers wait for onStart.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// The controls are a ViewStub inflated here; if inflating yields no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the ids from their own layout.
			stub.setInflatedId(View.NO_ID);
			View root = stub.inflate();
			if(root == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView)root.findViewById(R.id.track_title);
				if(titleView != null) {
					try {
						// Short forms are expanded by doubling each digit, e.g. "#abc" becomes
						// "#aabbcc"; a 7-character value like this one is passed to parseColor
						// unchanged.
						String color = "#bebebe";
						int length = color.length();
						// Only lengths 4 and 5 are expanded; any other length goes to parseColor
						// as it is.
						if(length != 7 && length != 9 && color.charAt(0) == '#') {
							switch(length) {
								case 5:
								case 4:
									// Expand the short form (#rgb / #argb) to the long form.
									String expanded = "#";
									for(int i = 1; i < length; i++) {
										char c = color.charAt(i);
										expanded += c;
										expanded += c;
									}
									color = expanded;
									break;
								default:
									break;
							}
						}
						// parseColor throws IllegalArgumentException on a bad value; the catch
						// below leaves the title's own color.
						int textColor = Color.parseColor(color);
						
						titleView.setTextColor(textColor);
					} catch(IllegalArgumentException e) {
						// Ignore
					}
				}
			}
		}
		
		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// them.
		playButton = (ImageButton)findViewById(R.id.play);
    	if(playButton != null) {
    		playButton.setOnClickListener(this);
    	}

    	pauseButton = (ImageButton)findViewById(R.id.pause);
    	if(pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}

    	ImageButton button = (ImageButton)findViewById(R.id.prev);
    	if(button != null) {
    		button.setOnClickListener(this);
    	}

    	button = (ImageButton)findViewById(R.id.next);
    	if(button != null) {
    		button.setOnClickListener(this);
    	}

    	View view = findViewById(R.id.indicator_shuffle_box);
    	if(view != null) {
    		view.setOnClickListener(this);
    	}

    	view = findViewById(R.id.indicator_repeat_box);
    	if(view != null) {
    		view.setOnClickListener(this);
    	}

    	// Resolved only when still -1.
    	if(themeId == -1) {
    		themeId = ThemeUtil.getThemeId(this);
    	}

    	// Set up the action bar.
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			// Choose an alternative action bar style.
			ThemeUtil.styleActionBar(actionBar, false, actionBarStyler.getStyle(this, THEME_BUTTON_KEY));
			ThemeUtil.applyTheme(actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null) {
			ImageUtil.loadImage(backgroundImage, getResources(), R.drawable.audio41817_background_image);
		}
		
		View frostingView = findViewById(R.id.background_frosting);
		if(frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}

		boolean trackInfoPending = false;
		// Restores the track info and refresh state saved by onSaveInstanceState.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// Track info counts as pending when an item was being fetched or the dialog was open.
			trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// A saved title is shown at once, before the service is bound.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		
		// Only a fresh start counts as a first run, so recreation does not start track 0 again.
		firstRun = savedInstanceState == null;

        // When the manager is idle: a saved playlist is loaded and the refresh action offered;
        // otherwise a playlist is built at once and shown.
        if(!Audio41817_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);

            if(playlistExpandable) {
            	needRefreshAction = true;
            	// Max age 0 is used while track info is showing or pending, the 24-hour window
            	// otherwise.
            	loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : PLAYLIST_IS_FRESH_INTERVAL_MILLISECS);
            }
            else {
                // Immediately expand the playlist.
                playlist = new PlaylistExpander(this)
                	.withId("Audio41817/playlist_355196_325493_41817")
                	.withContext(this)
                	.withExpandMode(ExpandMode.AUTOMATIC)
                	.withPlaylistMode(getPlaylistMode())
                	.withRepeatMode(getRepeatMode())
                	.withTag(getClass().getName())
                	.build();
            	refreshList(listView);
            }
        }
        else {
        	// When the manager is busy, its result arrives later by broadcast; a fresh start reads
        	// whether a saved playlist exists, and an expansion in progress shows the spinner.
        	if(savedInstanceState == null) {
        		needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
        	}
        	if(Audio41817_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
        	}
        }
        
		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AnalyticsTracker.trackCreate(this);
        
        AppSetup.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The item id is the row position and the header is the item title; entries 1 to 4 and 6
        // are added only when the playlist holds that index.
        int index = info.position + listOffset;
        if(playlist != null && playlist.containsIndex(index)) {
        	AudioItem item = playlist.getItem(index);

        	if(item != null) {
        		menu.setHeaderTitle(item.getTitle());
        		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}

        	if(ringtoneEnabled)
    		{
        		menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
    		}
        	if(notificationSoundEnabled)
    		{
    			menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
    		}
        	if(alarmSoundEnabled)
    		{
    			menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if(shareEnabled)
        	{
        		menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        	}
        }
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Id 0 comes from DialogFactory, 2 is the track info dialog and 3 the progress dialog;
		// others go to super.
		switch(id)
		{
			case 0:
				dialog = DialogFactory.createDialog(this);
				break;
			case 2: //DIALOG_TRACK_INFO:
    			LayoutInflater inflater = LayoutInflater.from(this);
    			// Kept in a field so onPrepareDialog, onSaveInstanceState and the art loader can
    			// reach its child views.
    			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

    			dialog = new AlertDialog.Builder(this)
			        .setTitle(R.string.track_info_dialog_title)
			        .setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
			        .setOnCancelListener(new TrackInfoCancelListener(this))
			        .create();
    			break;
			case 3: //DIALOG_PROGRESS:
	    		// Indeterminate progress shown while the fetch started in onPrepareDialog runs;
	    		// cancelling it goes to ProgressCancelListener.
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		dialog = progressDialog;
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	    		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
	    		break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the options menu from XML
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

    	// The share intent is built when the menu is created, so it shows the state of that
    	// moment.
    	if(showShareMenu) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if(shareItem != null) {
    			ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
    			shareActionProvider.setShareHistoryFileName("share_history.xml");
    			shareActionProvider.setShareIntent(buildShareIntent());
    		}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}

        inflater.inflate(R.menu.default_options_menu, menu);
		
        // The refresh item stays only when a saved playlist exists; a spinner asked for before the
        // menu existed is shown now.
        if(needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if(progressPending) {
        		showRefreshProgress();
        	}
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		
    	return super.onCreateOptionsMenu(menu);
	}

	@Override
    protected void onDestroy()
    {
        AnalyticsTracker.trackDestroy(this);
        super.onDestroy();

    	// Cancels a fetch still running so its result does not reach a destroyed screen.
    	if(trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingTrackInfoItem = null;
    	audioService = null;

        // Drops the background drawables so the image is released along with the activity.
        if(backgroundImage != null)
		{
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
		}
    }

    @Override
	protected void onListItemClick(ListView parent, View v, int position, long id)
	{
    	// The row position is mapped to a playlist index and played.
    	int index = position + listOffset;
    	if(index >= 0)
    	{
    		playTrack(index);
    	}

    	super.onListItemClick(parent, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		// Unhandled items go to ThemeUtil.handleMenuItem and then to super.
		switch(item.getItemId())
		{
            case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
            	handled = true;
            	break;
            case R.id.refresh:
            	saveListPosition();
            	expandPlaylist();
                handled = true;
                break;
            case R.id.share:
            	startActivity(buildShareIntent());
            	handled = true;
            	break;
            // The shuffle cases leave handled false, so the item is also passed on to
            // ThemeUtil.handleMenuItem and super.
            case R.id.shuffle_mode_on:
            	setPlaylistMode(PlaylistMode.SHUFFLE, null);
            	break;
            case R.id.shuffle_mode_off:
            	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            	break;
            case R.id.repeat_mode_off:
            	// Without a playlist the repeat items are not handled here and go on to the
            	// fallback.
            	if(playlist != null)
            	{
            		setRepeatMode(RepeatMode.OFF, null);
            		handled = true;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if(playlist != null)
            	{
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
            		handled = true;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if(playlist != null)
            	{
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            		handled = true;
            	}
            	break;
            // Scrolls to the current row only when the service is active; otherwise a toast
            // reports no current track.
            case R.id.goto_current_track:
            	if(playlist != null)
            	{
            		if(audioService != null && audioService.isActive()) {
            			playlistSelect();
            			handled = true;
            			break;
            		}
            	}
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            	break;
            default:
                break;
        }
    	
    	if(!handled) {
    		if(!ThemeUtil.handleMenuItem(this, item)) {
    			handled = super.onOptionsItemSelected(item);
    		}
    		else {
    			handled = true;
    		}
    	}
    	
        return handled;
	}

	@Override
	protected void onPause()
	{
		// Analytics events are flushed before the pause is tracked.
		AnalyticsTracker.flushEvents();
    	AnalyticsTracker.trackPause(this);

    	super.onPause();

    	// Saving here lets refreshList restore the list position on the next visit.
    	saveListPosition();
    	
    	// Reset here, so only a rotation that goes through onRetainNonConfigurationInstance leaves
    	// it true until the next pause.
    	retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled only when info is ready and its view exists; each optional section is
		// shown or hidden as a whole.
		if(id == 2) { //DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View itemLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(itemLine != null) {
						itemLine.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(itemLine != null) {
						itemLine.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				itemLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(itemLine != null) {
						itemLine.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(itemLine != null) {
						itemLine.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				itemLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(itemLine != null) {
						itemLine.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(itemLine != null) {
						itemLine.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				itemLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(itemLine != null) {
						itemLine.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(itemLine != null) {
						itemLine.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				itemLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(itemLine != null) {
						itemLine.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Posted so the scroll is applied after the dialog has laid out its text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				}
				else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(itemLine != null) {
						itemLine.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) { //DIALOG_PROGRESS) {
			// Dialog 3 starts the fetch for the pending item; the task is kept in trackInfoTask so
			// onDestroy can cancel it.
			AudioItem item = pendingTrackInfoItem;
			if(item != null)
			{
				// Live sources are read with StreamMetadataTask from the stream path.
				if(item.getSource().isLive()) {
					pendingTrackInfoItem = item;
					StreamMetadataTask streamTask = new StreamMetadataTask(new MetadataResultListener(this, item));
					trackInfoTask = streamTask;
					streamTask.execute(item.getPath());
				}
				// An asset's folder comes with the playlist: until it is loaded the fetch waits,
				// and PLAYLIST_LOADED prepares this dialog again.
				else if(!item.isAsset() || playlist != null) {
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener(this, item);
					// Assets are opened under the playlist's folder: folder "tracks" and path
					// "a.mp3" open "tracks/a.mp3", while an empty folder opens the path alone.
					if(item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						try {
							AssetManager assets = getAssets();
							String filename = item.getPath();
							String pathname = playlist.getFolder();
							if(pathname != null && !"".equals(pathname)) {
								filename = pathname + "/" + filename;
							}
							AssetFileDescriptor afd = assets.openFd(filename);
							metadataTask.execute(afd);
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null)
							{
								handler.post(new IoErrorRunnable(this, item));
							}
						}
					}
					else {
						// Any other item is read from its path by UrlTrackInfoTask.
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(item.getPath());
					}
				}
			}
			else if(handler != null) {
				handler.post(new NoItemRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the appropriate shuffle mode.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if(modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if(submenu != null) {
				// Checks the radio item matching the stored shuffle mode.
				int itemId = getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeMenu = submenu.findItem(itemId);
				if(modeMenu != null) {
		    		modeMenu.setChecked(true);
		    	}
			}
		}
		
		// Check the appropriate repeat mode.
		modeItem = menu.findItem(R.id.repeat_mode);
		if(modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if(submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// Starts at the off item, which is also used if the mode matches no case.
				int itemId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeMenu = submenu.findItem(itemId);
				if(modeMenu != null) {
		    		modeMenu.setChecked(true);
		    	}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    protected void onRestart()
    {
        super.onRestart();

        // Only screens with a saved playlist act on restart: an EXPANDED status expands again, a
        // SAVED one loads within the 24-hour window, and any other status does nothing.
        if(playlistExpandable) {
        	AnalyticsTracker.trackRestart();
        	
        	PlaylistStatus status = Audio41817_PlaylistManager.getStatus(this);
        	if(status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	}
        	else if(status == PlaylistStatus.SAVED) {
        		loadPlaylist(PLAYLIST_IS_FRESH_INTERVAL_MILLISECS);
        	}
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Kept for onResume, which applies it once the list exists.
		listState = savedInstanceState.getParcelable(STATE_LIST);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Applied once and cleared, so later resumes keep the current scroll.
		if(listState != null) {
			Parcelable state = listState;
			listState = null;
			getListView().onRestoreInstanceState(state);
		}
		
		AnalyticsTracker.trackResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause sets it back to false.
		retainingInstance = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Captured in the field as well as the bundle.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(STATE_LIST, listState);
		
		if(pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll is taken only while dialog 2 is showing and its view exists.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_PROGRESS_PENDING, progressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds the services, registers receivers and refreshes the seek bar on every start;
		// onStop undoes each.
		super.onStart();

        AnalyticsTracker.trackStart(this);
        
		ThemeUtil.applyActionBarTheme(getSupportActionBar(), themeId);

		// Refreshed on each start so a preference change takes effect on return.
		streamMode = PodcastPreferences.getStreamMode(this);
		
		// Skipped while bound or while a bind is pending, so one connection is made at a time.
		if(!serviceConnected && !bindRequested) {
			bindRequested = true;
			// Bind to existing service if running.
			Intent intent = new Intent("com.zenvivex.TirumalaVenkateswara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Bound on each start, since onStop unbinds it and clears the field.
		if(audioCacheService == null) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls it, so a
		// second start does not register twice.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenvivex.TirumalaVenkateswara.broadcast.STATE_CHANGED");
			filter.addAction("com.zenvivex.TirumalaVenkateswara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenvivex.TirumalaVenkateswara.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenvivex.TirumalaVenkateswara.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenvivex.TirumalaVenkateswara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_SET_RINGTONE);
			filter.addAction(ACTION_SET_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if(setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs last so the bar reflects state; before binding completes it stays disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
        // Saves only a saved-file playlist that the manager does not hold as current.
        if(playlistExpandable && !Audio41817_PlaylistManager.isPlaylistCurrent(this))
        {
            savePlaylist();
        }

		// Cancels a running load and drops it.
		if(trackInfoLoadTask != null) {
			trackInfoLoadTask.cancel(true);
			trackInfoLoadTask = null;
		}

		// Both flags are reset so the next onStart binds again; a bind still pending is released too.
		if(serviceConnected || bindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
		}

		// Each onStart binds it, so it is released even while its connection is still pending.
		unbindService(cacheServiceConnection);
		clearCacheService();

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		// Also clears progressPending, so the spinner is not restored when the menu is next
		// created.
		hideRefreshProgress();
        
        AnalyticsTracker.trackStop();
	}

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Needs mounted external storage, a playlist and a valid index; live streams are refused.
     * SetRingtoneService gets the item, folder and type, and answers through the ringtone
     * broadcasts.
     */
    private void setTrackAs(int trackIndex, int type)
    {
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
            	AudioItem item = null;
        		if(playlist.containsIndex(trackIndex)) {
        			item = playlist.getItem(trackIndex);
        		}
                if(item != null) {
                	if(item.getSource().isLive()) {
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    		    	}
    		    	else {
    		    		TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    		    		// A missing TelephonyManager counts as an active phone; only
    		    		// PHONE_TYPE_NONE makes it inactive.
    		    		boolean phoneIsActive = (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    		    		// Only the ringtone type is refused on a device without a phone;
    		    		// notification and alarm sounds still go ahead.
    		    		boolean mightSetRingtoneLater = !phoneIsActive && type == RingtoneManager.TYPE_RINGTONE;
    		    		if(!mightSetRingtoneLater) {
		    		    	Intent intent = new Intent(this, SetRingtoneService.class);
                    		intent.putExtra("com.zenvivex.TirumalaVenkateswara.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.zenvivex.TirumalaVenkateswara.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            				intent.putExtra("com.zenvivex.TirumalaVenkateswara.SetRingtoneService.RINGTONE_TYPE", type);
            				startService(intent);
    		    		}
    		    		else {
    		    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		    		}
    		    	}
	            }
	            else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
            }
            else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
    	}
    	else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    	}
    }
}
