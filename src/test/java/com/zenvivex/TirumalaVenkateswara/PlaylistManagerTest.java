/*
 * Tests Audio41817_PlaylistManager, both as the activity drives it at start, refresh and restart,
 * and through request intents sent straight to the service. Each test writes the playlist file
 * into app storage before starting where needed, which is why Host is built in setUp and started
 * later. Results are read from the manager's broadcasts, which are recorded by the shadow
 * application, shortened to their action name plus any STATUS extra, and compared in order. Other
 * checks cover the rows the list shows, the spinner in the action bar, and a PlaylistFile
 * write/read round trip that has to keep every field.
 */
package com.zenvivex.TirumalaVenkateswara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.widget.ActionBarView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager's flows as the app drives them, its load rules, and the file's round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * The playlist file name in the app's private storage that the manager loads and saves.
	 */
	private static final String FILE = "Audio41817_playlist.json";
	private static final String ID = "Audio41817/playlist_355196_325493_41817";
	/**
	 * Broadcast actions are PREFIX + "broadcast." + name; request actions are PREFIX + "action." +
	 * name.
	 */
	private static final String PREFIX = "com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager.";
	/**
	 * Request and broadcast extras are named with this prefix, for example FILENAME,
	 * MAX_AGE_MILLISECS and STATUS.
	 */
	private static final String EXTRA = "com.zenvivex.TirumalaVenkateswara.PlaylistManager.extra.";
	/**
	 * One hour in milliseconds, used to set file ages relative to the manager's age limits.
	 */
	private static final long HOUR = 3600000L;

	private Host host;

	@Before
	public void setUp()
	{
		host = new Host();
	}

	@After
	public void tearDown()
	{
		host.finish();
	}

	/** Puts a saved playlist of one track "Saved track" in place, written ageMillis ago. */
	private void putFile(long ageMillis) throws Exception
	{
		// Built with the same expander and writer the app uses, so the JSON has the app's own
		// layout; only the timestamp is replaced afterwards.
		Playlist playlist = new PlaylistExpander(ID, "Saved").addTracks(new String[] {"track1.wav"}, new String[] {"Saved track"},
				new String[] {""}, new String[] {"asset"}).build();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new PlaylistFile(playlist).write(new DataOutputStream(bytes));
		// A negative ageMillis puts the timestamp in the future.
		JSONObject json = new JSONObject(bytes.toString("UTF-8")).put("timestamp", System.currentTimeMillis() - ageMillis);
		putText(json.toString());
	}

	private void putText(String text) throws Exception
	{
		try(FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/** The manager's broadcasts so far, as "ACTION" or "ACTION STATUS", cleared after. */
	private List<String> broadcasts()
	{
		List<String> list = new ArrayList<>();
		for(Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if(intent.getAction().startsWith(PREFIX)) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// For example, an action ending in "broadcast.PLAYLIST_NOT_LOADED" with STATUS
				// NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND".
				list.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
			}
		}
		// Clearing means each call returns only the broadcasts sent since the previous one.
		shadowOf(host.app).clearBroadcastIntents();
		return list;
	}

	/** Titles of the rows the list shows. */
	private List<String> rows()
	{
		ListAdapter adapter = host.activity.getListAdapter();
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < adapter.getCount(); i++) {
			// Building each row from the adapter includes rows that are not laid out on screen.
			View row = adapter.getView(i, null, host.activity.getListView());
			titles.add(((TextView)row.findViewById(R.id.item_title)).getText().toString());
		}
		return titles;
	}

	private List<String> trackTitles()
	{
		return Arrays.asList(host.app.getResources().getStringArray(R.array.Audio41817_track_titles));
	}

	/** Sends one request to the manager and runs it. */
	private void send(String action, String filename, long maxAge)
	{
		Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio41817_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		// Only queued here; the service receives it at the next pump.
		host.app.startService(intent);
	}

	/** The refresh item of the action bar's menu shows the spinner as its action view. */
	private boolean spinnerShown()
	{
		// The action bar is found by the platform id "action_bar"; the refresh item carries an
		// action view only while the spinner shows.
		View bar = host.activity.getWindow().getDecorView().findViewById(host.app.getResources().getIdentifier("action_bar", "id", "android"));
		return ((ActionBarView)bar).getMenu().findItem(R.id.refresh).getActionView() != null;
	}

	@Test
	public void firstStartExpandsSavesAndListsTheTracks() throws Exception
	{
		Host.start(host);

		// With no file, loading fails as NOT_FOUND, then the playlist is expanded from resources
		// and saved.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(trackTitles(), rows());
		PlaylistFile file = new PlaylistFile();
		file.read(host.app, FILE);
		// Reading back the saved file gives as many tracks as the title resource lists.
		assertEquals(trackTitles().size(), new Playlist(file, host.app).getCount());

		// The first run selects track 0: only its row is marked. Its icon arrives from the loader's thread.
		ListAdapter adapter = host.activity.getListAdapter();
		View row = adapter.getView(0, null, host.activity.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_current).getVisibility());
		assertEquals(View.GONE, adapter.getView(1, null, host.activity.getListView()).findViewById(R.id.item_current).getVisibility());
		ImageView icon = (ImageView)row.findViewById(R.id.item_icon);
		// The icon loads on another thread, so this polls up to 100 times at 20 ms (about 2 s),
		// pumping each time to deliver the result to the main thread.
		for(int i = 0; i < 100 && icon.getDrawable() == null; i++) {
			Thread.sleep(20);
			host.pump();
		}
		assertNotNull(icon.getDrawable());
	}

	@Test
	public void freshFileIsLoadedAndOldFileReplaced() throws Exception
	{
		// A one-hour-old file is loaded as it is; the 25-hour-old file below is rejected as STALE
		// and replaced.
		putFile(HOUR);
		Host.start(host);
		assertEquals("PLAYLIST_LOADED", broadcasts().get(0));
		assertEquals(Arrays.asList("Saved track"), rows());
		// Finishing and draining the broadcasts lets a new Host start from a clean slate.
		host.finish();
		broadcasts();

		host = new Host();
		putFile(25 * HOUR);
		Host.start(host);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(trackTitles(), rows());
		PlaylistFile file = new PlaylistFile();
		file.read(host.app, FILE);
		// A timestamp less than an hour old shows the file was rewritten by this start.
		assertTrue(System.currentTimeMillis() - file.timestamp < HOUR);
	}

	@Test
	public void refreshExpandsAgainWithSpinnerUntilDone()
	{
		Host.start(host);
		broadcasts();

		assertFalse(spinnerShown());
		shadowOf(host.activity).clickMenuItem(R.id.refresh);
		// The spinner shows straight away, before pump runs the refresh; it is gone once the
		// refresh is done.
		assertTrue(spinnerShown());

		host.pump();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertFalse(spinnerShown());
		assertEquals(trackTitles(), rows());
	}

	@Test
	public void restartActsOnStoredStatus()
	{
		Host.start(host);
		broadcasts();

		// SAVED: the saved file is loaded again.
		host.controller.stop().restart();
		host.pump();
		assertEquals("PLAYLIST_LOADED", broadcasts().get(0));

		// EXPANDED: the playlist is expanded again.
		host.controller.stop();
		// The status is overwritten while stopped, so the restart reads EXPANDED.
		host.activity.getSharedPreferences("com.zenvivex.TirumalaVenkateswara.Audio41817.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
		host.controller.restart();
		host.pump();
		assertEquals("PLAYLIST_EXPANDED", broadcasts().get(0));
	}

	@Test
	public void loadRules() throws Exception
	{
		// A max age of 0 disables the age check.
		putFile(48 * HOUR);
		// The 48-hour-old file still loads because the max age is 0.
		send("LOAD", FILE, 0);
		host.pump();
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());

		// A timestamp in the future is stale.
		putFile(-HOUR);
		send("LOAD", FILE, 24 * HOUR);
		host.pump();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());

		// A file that is not a playlist cannot be loaded.
		putText("not json");
		send("LOAD", FILE, 0);
		host.pump();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
	}

	@Test
	public void errorsAndCancelBroadcastTheirStatus() throws Exception
	{
		send("LOAD", "", 0);
		// Both requests are queued before a single pump, and their error broadcasts arrive in
		// request order.
		send("EXPAND", FILE, 0);
		host.pump();
		assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING"), broadcasts());

		putFile(HOUR);
		send("LOAD", FILE, 0);
		// CANCEL is queued behind LOAD before any pump; the load ends as cancelled, and that
		// status is stored as well as broadcast.
		send("CANCEL", null, 0);
		host.pump();
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio41817_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void fileRoundTripKeepsEveryField() throws Exception
	{
		// The tracks cover the URL, ASSET and LIVE sources, with and without artist, album and
		// year.
		List<AudioItem> tracks = Arrays.asList(new AudioItem("http://example.org/a.mp3", "A", "Desc A", TrackSource.URL, 2, "Artist", "Album", "1999"),
				new AudioItem("track1.wav", "B", "Desc B", TrackSource.ASSET, 0), new AudioItem("http://example.org/live", "C", "", TrackSource.LIVE, 1));
		Playlist playlist = new Playlist(ID, "Name", "Description", 1234L, "Author", "Tag", tracks, PlaylistMode.SHUFFLE, RepeatMode.ALL_TRACKS);
		// Selecting index 2 checks that the current index survives the round trip.
		playlist.selectIndex(2);
		PlaylistFile written = new PlaylistFile(playlist);
		try(DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
			written.write(out);
		}

		PlaylistFile file = new PlaylistFile();
		file.read(host.app, FILE);
		Playlist read = new Playlist(file, host.app);

		assertEquals(written.timestamp, file.timestamp);
		assertEquals(FileState.DONE, file.state);
		// Comparing lists reports every mismatched field in a single failure.
		assertEquals(Arrays.asList(ID, "Name", "Description", 1234L, "Author", "Tag", PlaylistMode.SHUFFLE, RepeatMode.ALL_TRACKS, 2),
				Arrays.asList(read.getId(), read.getName(), read.getDescription(), read.getCreated(), read.getAuthor(), read.tag,
						read.getPlaylistMode(), read.getRepeatMode(), read.getCurrentIndex()));
		assertEquals(tracks.size(), read.getCount());
		for(int i = 0; i < tracks.size(); i++) {
			AudioItem a = tracks.get(i);
			AudioItem b = read.getItem(i);
			assertEquals(Arrays.asList(a.getPath(), a.getTitle(), a.getDescription(), a.getSource(), a.getArtwork(), a.getArtist(), a.getAlbum(), a.getYear()),
					Arrays.asList(b.getPath(), b.getTitle(), b.getDescription(), b.getSource(), b.getArtwork(), b.getArtist(), b.getAlbum(), b.getYear()));
		}
	}
}
