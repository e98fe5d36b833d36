/*
 * Robolectric test that drives the app end to end. It seeds the playlist file when asked, starts
 * the host, and prints the action bar title, every row with the current one marked, the track
 * title, the play or pause state and the times. It then draws the decor view into a PNG. When the
 * info property is set, showTrackInfo seeds tags for every asset, opens the row's context menu and
 * prints a toast or the visible fields of dialog 2. host.finish() runs last.
 */
package com.zenvivex.TirumalaVenkateswara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start: runs the app in Robolectric as its host, prints what the screen shows and writes
 * target/screenshot.png. -Dplaylist=FILE puts a saved playlist file in place before the start, as
 * just saved; -Dinfo=ROW then shows the track info of that row (1 = first) and prints it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
	@Test
	public void start() throws Exception
	{
		String playlist = System.getProperty("playlist");
		Host host = new Host();
		// An empty property counts as unset, e.g. -Dplaylist= leaves the files untouched.
		if(playlist != null && playlist.length() > 0) {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(playlist).toPath()), StandardCharsets.UTF_8));
			// The stored timestamp is replaced with the current time, whatever the file held.
			json.put("timestamp", System.currentTimeMillis());
			// Written into the app's files directory before Host.start, so the activity finds it
			// when it starts.
			Files.write(new File(host.app.getFilesDir(), "Audio41817_playlist.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		}
		host = Host.start(host);
		// Icons arrive from the loader's worker thread.
		Thread.sleep(300);
		host.pump();

		Audio41817 activity = host.activity;
		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
		ListAdapter adapter = activity.getListAdapter();
		// A null adapter prints no rows; rows are numbered from 1 while isCurrentIndex takes the
		// 0-based i.
		for(int i = 0; adapter != null && i < adapter.getCount(); i++) {
			AudioItem item = (AudioItem)adapter.getItem(i);
			System.out.println("Row " + (i + 1) + ": " + item.getTitle() + (activity.playlist.isCurrentIndex(i) ? "  <- current" : ""));
		}
		System.out.println("Track title: " + text(activity, R.id.track_title));
		// Only the pause button is checked, so any state other than VISIBLE prints as play.
		System.out.println("Shows: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
		System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor's laid-out size; a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		// Creates target/ under the working directory if it is missing.
		png.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());

		String info = System.getProperty("info");
		if(info != null && info.length() > 0) {
			// Converts the 1-based row to 0-based, e.g. -Dinfo=1 opens row 0; a value that is not
			// a number throws.
			showTrackInfo(host, Integer.parseInt(info) - 1);
		}
		host.finish();
	}

	/**
	 * Long-presses the row and picks track info. The host's device reads each asset's tags as
	 * the track's title by "Temple Choir" on "Tirumala" from 2001.
	 */
	private static void showTrackInfo(Host host, int row) throws Exception
	{
		// The shadow retriever keys asset sources by this string, 'asset@' plus the start offset,
		// so the tags added below match what the app opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String[] files = host.app.getResources().getStringArray(R.array.Audio41817_track_files);
		String[] titles = host.app.getResources().getStringArray(R.array.Audio41817_track_titles);
		for(int i = 0; i < files.length; i++) {
			// Built the same way as the transform, with the asset's own start offset.
			String source = "asset@" + host.app.getAssets().openFd("Audio41817/" + files[i]).getStartOffset();
			// Each asset's title tag is its list title, at the same index in
			// Audio41817_track_titles as its file.
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[i]);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Temple Choir");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tirumala");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		}
		ListView list = host.activity.getListView();
		// getChildAt indexes only the rows laid out on screen.
		list.showContextMenuForChild(list.getChildAt(row));
		// The menu shows as the latest alert dialog, and its first entry is clicked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Pumping runs the tag read and its callback, which shows dialog 2.
		host.pump();
		Dialog dialog = shadowOf(host.activity).getDialogById(2);
		// With no dialog 2, the latest toast is printed instead.
		if(dialog == null) {
			System.out.println("Track info: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		for(int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = (TextView)dialog.findViewById(id);
			// Hidden fields are skipped, so only sections with content print.
			if(view.getVisibility() == View.VISIBLE) {
				System.out.println("Track info: " + view.getText());
			}
		}
	}

	private static String text(Audio41817 activity, int id)
	{
		// String.valueOf prints a null text as 'null' instead of throwing.
		return String.valueOf(((TextView)activity.findViewById(id)).getText());
	}
}
