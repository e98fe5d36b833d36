/*
 * Exercises the first row's context menu through the real SetRingtoneService: setting the track as
 * ringtone, notification or alarm sound, and sharing it. choose opens the menu, clicks the entry
 * whose text matches a label, pumps, and returns the dialog's title. Results are checked in
 * RingtoneManager's defaults, the MediaStore row they point to and the copied file, or else in the
 * toast a refusal shows. Sharing is checked through the intents the activity starts and through
 * ActionBarSherlock's chooser model, which is reached by reflection.
 */
package com.zenvivex.TirumalaVenkateswara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Setting a track as ringtone, notification or alarm sound through the context menu and the real
 * SetRingtoneService, its refusals, and sharing a track.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest
{
	private Host host;

	@Before
	public void setUp()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
	}

	@After
	public void tearDown()
	{
		host.finish();
	}

	/** Long-presses the first row and picks the context menu entry titled label; returns the header title. */
	private String choose(int label)
	{
		ListView list = host.activity.getListView();
		// The first row has to be laid out for getChildAt(0) to return it.
		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for(int i = 0; i < items.getCount(); i++) {
			// Entries are matched by their text; if no entry matches, nothing is clicked and the
			// title is still returned.
			if(items.getItem(i).toString().equals(host.app.getString(label))) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		host.pump();
		// The dialog title is the header, which the tests treat as the track's title.
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void eachTypeBecomesTheDefaultAsACopyOfTheTrack() throws Exception
	{
		Host.start(host);
		// The asset's bytes, for comparison with the file the service writes.
		byte[] asset = host.app.getAssets().open("Audio41817/track1.wav").readAllBytes();
		// types, labels and columns are parallel arrays: index i links a RingtoneManager type, its
		// menu label and its MediaStore flag.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		String[] columns = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		for(int i = 0; i < types.length; i++) {
			// Each type has no default before its menu entry is chosen.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
			String title = choose(labels[i]);

			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
			try(Cursor cursor = host.app.getContentResolver().query(uri, null, null, null, null)) {
				cursor.moveToFirst();
				assertEquals(title, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
				// Only the flag for the chosen type is checked as set; IS_MUSIC must be 0.
				assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(columns[i])));
				assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)));
				// The file at the row's DATA path must match the asset byte for byte.
				assertArrayEquals(asset, Files.readAllBytes(Paths.get(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)))));
			}
		}
	}

	@Test
	public void liveStreamIsRefused() throws Exception
	{
		// A playlist whose only track is a live stream, saved so that the first row at start is
		// that stream.
		Playlist playlist = new PlaylistExpander("Audio41817/playlist_355196_325493_41817", "Saved").addTracks(new String[] {"http://radio.example.org/live"},
				new String[] {"Live"}, new String[] {""}, new String[] {"live"}).build();
		try(FileOutputStream out = host.app.openFileOutput("Audio41817_playlist.json", Context.MODE_PRIVATE)) {
			new PlaylistFile(playlist).write(new DataOutputStream(out));
		}
		Host.start(host);

		choose(R.string.audio_context_menu_alarm_sound);
		// The toast names the sound type that was refused, and no default is set.
		assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void noExternalStorageIsRefused()
	{
		Host.start(host);
		// Storage is unmounted only after start, so only the ringtone request sees it removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		choose(R.string.audio_context_menu_ringtone);
		assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, host.app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void shareSendsListeningToText() throws Exception
	{
		Host.start(host);

		// The context menu's share names the row's track.
		String text = host.app.getString(R.string.listening_to, choose(R.string.audio_context_menu_share) + " track1.wav");
		Intent sent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));

		// The action bar's share names the track the first start selected; a rebuilt menu hands the
		// ShareActionProvider the same text.
		host.activity.supportInvalidateOptionsMenu();
		host.pump();
		shadowOf(host.activity).clickMenuItem(R.id.share);
		sent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
		// ActivityChooserModel.get is called reflectively and made accessible, with the history
		// file name "share_history.xml", to read the intent the provider holds.
		Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Object model = get.invoke(null, host.activity, "share_history.xml");
		Method getIntent = model.getClass().getMethod("getIntent");
		getIntent.setAccessible(true);
		assertEquals(text, ((Intent)getIntent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT));
	}
}
