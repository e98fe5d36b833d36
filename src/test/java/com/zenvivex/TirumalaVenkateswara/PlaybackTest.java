/*
 * Drives Audio41817 and the real AudioService through Host the way a user would, with row taps,
 * view clicks and menu items, pumping after each action so service commands and screen updates
 * settle before anything is asserted. Each check reads both sides: the service's state, index and
 * position, and the views' text and visibility. Since every track lasts END milliseconds,
 * idleFor(END) reaches a track's end, and the test checks which track the repeat and shuffle modes
 * move to next. A saved playlist file written before start sets up tracks that cannot be played.
 */
package com.zenvivex.TirumalaVenkateswara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Parcel;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Playback through Audio41817 and the real AudioService: rows, buttons, menu, seek bar, the
 * advance rules of the modes at a track's end, and unplayable tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * A track's length. Letting END pass from the start of a track ends it.
	 */
	private static final int END = Host.TRACK_MILLIS;

	/**
	 * Assigned by each test; tearDown calls finish on it, so every test has to set it.
	 */
	private Host host;

	@After
	public void tearDown()
	{
		host.finish();
	}

	private AudioService service()
	{
		return host.service(AudioService.class);
	}

	private String text(int id)
	{
		return ((TextView)host.activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id)
	{
		return host.activity.findViewById(id).getVisibility();
	}

	private void tapRow(int row)
	{
		shadowOf(host.activity.getListView()).performItemClick(row);
		host.pump();
	}

	private void click(int id)
	{
		host.activity.findViewById(id).performClick();
		host.pump();
	}

	private void menu(int id)
	{
		shadowOf(host.activity).clickMenuItem(id);
		host.pump();
	}

	private String stored(String key)
	{
		// The preferences file that the activity writes its REPEAT_MODE and PLAYLIST_MODE into.
		return host.activity.getSharedPreferences("com.zenvivex.TirumalaVenkateswara.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	/** Asserts the value is the expected time, give or take the few ms the screen's frames add. */
	private static void assertNear(int expected, int actual)
	{
		// The window is [expected, expected + 200): for expected 3000, actual values 3000 to 3199
		// pass and 2999 fails.
		assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 200);
	}

	/** Asserts the service plays the given track. */
	private void assertPlaying(int index)
	{
		// Checks the service's state, the playlist's current index, and the title shown on screen
		// for that index.
		assertEquals(PlaybackState.Playing, service().getState());
		assertEquals(index, service().getPlaylist().getCurrentIndex());
		assertEquals(service().getPlaylist().getItem(index).getTitle(), text(R.id.track_title));
	}

	@Test
	public void firstRunPlaysTrackZeroAndTappingRowPlaysIt()
	{
		host = Host.start();
		// With no saved playlist, the first start selects and plays track 0.
		assertPlaying(0);

		tapRow(1);
		assertPlaying(1);
		// Row 1's title comes from the app's track title resources.
		assertEquals("Govinda Namalu", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(PlaybackState.Playing, host.activity.playlist.getPlayerState());

		host.idleFor(3000);
		// After 3000 ms the seek bar is near 3000, the label shows 3 s as 0:03, and the total of
		// 10000 ms shows as 0:10.
		assertNear(3000, ((SeekBar)host.activity.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("0:10", text(R.id.time_total));
	}

	@Test
	public void buttonsPauseResumeMoveAndMenuStops()
	{
		host = Host.start();
		host.idleFor(2000);
		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service().getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		int position = service().getPosition();
		assertNear(2000, position);
		// The paused time blinks.
		host.idleFor(500);
		// Two samples taken 500 ms apart must differ, which shows the label toggling while paused.
		int shown = visibility(R.id.time_current);
		host.idleFor(500);
		assertNotEquals(shown, visibility(R.id.time_current));
		host.idleFor(3000);
		// No position change over 3000 ms shows that playback is really paused.
		assertEquals(position, service().getPosition());

		// Play of the paused current track resumes it where it paused.
		click(R.id.play);
		assertPlaying(0);
		assertNear(position, service().getPosition());
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		click(R.id.next);
		assertPlaying(1);
		// Next moves from track 0 to 1; prev twice goes 1 to 0, then wraps from 0 to the last row,
		// index 2.
		click(R.id.prev);
		click(R.id.prev);
		assertPlaying(2);

		menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, service().getState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// A stopped service reports position -1.
		assertEquals(-1, service().getPosition());
	}

	@Test
	public void gotoCurrentTrackSelectsItsRowOrToastsWhenStopped()
	{
		host = Host.start();
		tapRow(2);
		// Resetting first makes the null check below see only a toast raised by goto.
		ShadowToast.reset();
		menu(R.id.goto_current_track);
		// goto selects the playing row, 2, in the list.
		assertEquals(2, host.activity.getListView().getSelectedItemPosition());
		assertNull(ShadowToast.getLatestToast());

		menu(R.id.stop);
		menu(R.id.goto_current_track);
		assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userDragSeeksAndOtherChangesDoNot()
	{
		host = Host.start();
		SeekBar seekBar = (SeekBar)host.activity.findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		// A change that does not come from the user must not seek, so the position stays near 0.
		listener.onProgressChanged(seekBar, 6000, false);
		host.pump();
		assertNear(0, service().getPosition());

		// A user change seeks the player and updates the label and the bar to 6000.
		listener.onProgressChanged(seekBar, 6000, true);
		host.pump();
		assertNear(6000, service().getPosition());
		assertEquals("0:06", text(R.id.time_current));
		assertEquals(6000, seekBar.getProgress());
	}

	@Test
	public void trackEndAdvancesByRepeatMode()
	{
		host = Host.start();
		// OFF: the next track, and after the last one playback stops.
		host.idleFor(END);
		assertPlaying(1);
		tapRow(2);
		host.idleFor(END);
		assertEquals(PlaybackState.Stopped, service().getState());
		// After the last track ends, the index stays on 2 while the service is stopped.
		assertEquals(2, service().getPlaylist().getCurrentIndex());

		// The box cycles OFF -> ONE_TRACK: the track repeats.
		click(R.id.indicator_repeat_box);
		assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
		assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
		tapRow(1);
		// END + 1000: track 1 ends and repeats, then plays a further 1000 ms, so the position is
		// near 1000.
		host.idleFor(END + 1000);
		assertPlaying(1);
		assertNear(1000, service().getPosition());

		// ALL_TRACKS from the menu: the last track wraps to the first.
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
		// In ALL_TRACKS mode, the end of the last track, 2, wraps around to track 0.
		tapRow(2);
		host.idleFor(END);
		assertPlaying(0);
	}

	@Test
	public void shuffleFollowsTheShuffledOrder()
	{
		host = Host.start();
		// ALL_TRACKS keeps playback going through the four advances below instead of stopping at
		// the end of the order.
		menu(R.id.repeat_mode_all);
		click(R.id.indicator_shuffle_box);
		assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
		assertEquals(PlaylistMode.SHUFFLE, service().getPlaylistMode());
		// Reshuffle until the order after track 0 is not the sequential one.
		for(int i = 0; i < 50 && copy().advance(AdvanceMode.MANUAL) == 1; i++) {
			click(R.id.indicator_shuffle_box);
			click(R.id.indicator_shuffle_box);
		}
		// The copy, advanced in AUTOMATIC mode, predicts each track the service plays at the end
		// of the previous one.
		Playlist expected = copy();
		for(int i = 0; i < 4; i++) {
			int index = expected.advance(AdvanceMode.AUTOMATIC);
			host.idleFor(END);
			assertPlaying(index);
		}

		menu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, service().getPlaylistMode());
	}

	/** The service's playlist as it is now, order and selection included. */
	private Playlist copy()
	{
		// A round trip through a Parcel yields a playlist separate from the service's, with the
		// same order and selection.
		Parcel parcel = Parcel.obtain();
		service().getPlaylist().writeToParcel(parcel, 0);
		// The position is rewound so that reading starts at the data just written.
		parcel.setDataPosition(0);
		return Playlist.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void unplayableTrackShowsTheErrorText() throws Exception
	{
		host = new Host();
		// The current timestamp makes the file load as fresh at start; the second track names an
		// asset that does not exist.
		String json = "{timestamp:" + System.currentTimeMillis() + ",id:'Audio41817/p',tracks:["
				+ "{path:'track1.wav',title:'Asset',type:'asset'},{path:'missing.wav',title:'Missing',type:'asset'}]}";
		try(FileOutputStream out = host.app.openFileOutput("Audio41817_playlist.json", Context.MODE_PRIVATE)) {
			out.write(json.getBytes("UTF-8"));
		}
		Host.start(host);
		assertPlaying(0);

		// The asset is missing.
		tapRow(1);
		// The service stops and the title area shows the error text with the track's title.
		assertEquals(PlaybackState.Stopped, service().getState());
		assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Missing"));

		// The player fails as the track starts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(END, 0);
			info.scheduleErrorAtOffset(500, 1, 0);
			return info;
		});
		tapRow(0);
		host.idleFor(1000);
		assertEquals(PlaybackState.Stopped, service().getState());
		assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Asset"));
	}
}
