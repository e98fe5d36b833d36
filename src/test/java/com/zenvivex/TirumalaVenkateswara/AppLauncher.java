package com.zenvivex.TirumalaVenkateswara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: runs the app in Robolectric as its host, prints what the screen shows and writes
 * target/screenshot.png. -Dplaylist=FILE puts a saved playlist file in place before the start.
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
		if(playlist != null && playlist.length() > 0) {
			Files.copy(new File(playlist).toPath(), new File(host.app.getFilesDir(), "Audio41817_playlist.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		host = Host.start(host);
		// Icons arrive from the loader's worker thread.
		Thread.sleep(300);
		host.pump();

		Audio41817 activity = host.activity;
		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
		ListAdapter adapter = activity.getListAdapter();
		for(int i = 0; adapter != null && i < adapter.getCount(); i++) {
			AudioItem item = (AudioItem)adapter.getItem(i);
			System.out.println("Row " + (i + 1) + ": " + item.getTitle() + (activity.playlist.isCurrentIndex(i) ? "  <- current" : ""));
		}
		System.out.println("Track title: " + text(activity, R.id.track_title));
		System.out.println("Shows: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
		System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		png.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		host.finish();
	}

	private static String text(Audio41817 activity, int id)
	{
		return String.valueOf(((TextView)activity.findViewById(id)).getText());
	}
}
