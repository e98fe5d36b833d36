/*
 * Robolectric tests of the track-info dialog opened from a row's context menu, run against a
 * loopback HTTP server and a saved four-track playlist. setUp serves one fixed stats line on
 * /7.html and writes the playlist, whose URLs point at that server, into app storage. Only then
 * does it start the activity through Host, so the list is ready to press. Rows keep the playlist
 * order: 0 asset, 1 URL, 2 live stream, 3 missing asset. Most tests go through pickTrackInfo, then
 * host.pump, then read dialog 2 through section and title; the parser test calls StreamParser
 * directly.
 */
package com.zenvivex.TirumalaVenkateswara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Track info through the context menu for each kind of track, the stats parser, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * The live title and stats expectations join their lines with this separator, so they match
	 * only if the app's text uses the same one.
	 */
	private static final String NL = System.getProperty("line.separator");

	private Host host;
	private HttpServer server;
	private String root;
	/**
	 * Set by showTrackInfo or assigned directly in a test; section and title read it, so they must
	 * come after one of those.
	 */
	private AlertDialog dialog;

	/** A stats server on the loopback address, and a saved playlist: asset, URL, live stream, missing asset. */
	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port and backlog 0 takes the system default; the real
		// port is read back afterwards to build root.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Served fields in order, as the live test reads them: current 3, status 1, peak 7, max
		// 32, unique 5, bitrate 64, then the song title.
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>3,1,7,32,5,64,Evening Aarti</body></html>".getBytes("UTF-8");
			// Sending the exact body length gives a fixed-length reply; closing the exchange
			// afterwards completes it, so the app's read can end.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Only /7.html has a handler, so /song.mp3 and /stream get a 404 from this server; the URL
		// track's tags come from the metadata shadow, keyed by its URL, instead.
		root = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();

		host = new Host();
		// Keys are unquoted and strings single-quoted. The asset test keys its tags to
		// Audio41817/track1.wav, so the app must resolve the first path under that asset folder;
		// missing.wav has no asset at all.
		String json = "{timestamp:" + System.currentTimeMillis() + ",id:'Audio41817/p',tracks:["
				+ "{path:'track1.wav',title:'Asset',description:'Asset text',type:'asset',artwork:1},"
				+ "{path:'" + root + "/song.mp3',title:'Song',description:'Song text',type:'url'},"
				+ "{path:'" + root + "/stream',title:'Radio',type:'live'},"
				+ "{path:'missing.wav',title:'Missing',type:'asset'}]}";
		// Written before Host.start so the activity finds this playlist when it first loads.
		try(FileOutputStream out = host.app.openFileOutput("Audio41817_playlist.json", Context.MODE_PRIVATE)) {
			out.write(json.getBytes("UTF-8"));
		}
		Host.start(host);
	}

	@After
	public void tearDown()
	{
		host.finish();
		server.stop(0);
	}

	/** Long-presses the row and picks track info: progress dialog 3 shows. */
	private void pickTrackInfo(int row)
	{
		// getChildAt counts only laid-out children, so row must be on screen; clickOnItem(0) takes
		// the first context menu item as track info.
		ListView list = host.activity.getListView();
		list.showContextMenuForChild(list.getChildAt(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(shadowOf(host.activity).getDialogById(3).isShowing());
	}

	/** Runs the fetch: dialog 3 makes way for dialog 2 (Robolectric's removeDialog forgets without dismissing). */
	private void showTrackInfo(int row)
	{
		pickTrackInfo(row);
		// Pumping lets the fetch finish and post its result; only after that has dialog 3 been
		// removed and dialog 2 created.
		host.pump();
		assertNull(shadowOf(host.activity).getDialogById(3));
		dialog = (AlertDialog)shadowOf(host.activity).getDialogById(2);
		assertTrue(dialog.isShowing());
	}

	/** A section's text, or null when its heading and text are hidden. */
	private String section(int heading, int text)
	{
		TextView textView = (TextView)dialog.findViewById(text);
		// Heading and text must share visibility, so a heading left showing over hidden text fails
		// here; GONE and INVISIBLE both give null.
		assertEquals(textView.getVisibility(), dialog.findViewById(heading).getVisibility());
		return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : null;
	}

	private String title()
	{
		return ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
	}

	@Test
	public void assetTrackShowsItsTagsDescriptionAndIcon() throws Exception
	{
		// The transform keys an asset source as asset@ plus its start offset, so an asset at
		// offset 512 is looked up as asset@512; the next line builds that same key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String source = "asset@" + host.app.getAssets().openFd("Audio41817/track1.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Tag artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		showTrackInfo(0);
		// The tag title replaces the playlist title Asset, and an asset gets no stream stats
		// section.
		assertEquals("Tag title", title());
		assertEquals("Tag artist", section(R.id.artist_heading, R.id.artist_text));
		assertEquals("Tag album", section(R.id.album_heading, R.id.album_text));
		assertEquals("1999", section(R.id.year_heading, R.id.year_text));
		assertEquals("Asset text", section(R.id.description_heading, R.id.description_text));
		assertNull(section(R.id.shoutcast_heading, R.id.shoutcast_text));
		// The pending item is cleared once the dialog shows.
		assertNull(host.activity.pendingTrackInfoItem);

		// The icon arrives from the loader's worker thread.
		ImageView artwork = (ImageView)dialog.findViewById(R.id.artwork);
		// Up to 100 tries 20 ms apart, about two seconds, pumping each time so the loaded drawable
		// reaches the view.
		for(int i = 0; i < 100 && artwork.getDrawable() == null; i++) {
			Thread.sleep(20);
			host.pump();
		}
		assertNotNull(artwork.getDrawable());

		// The positive button closes the dialog, removes id 2 and clears showingTrackInfo.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(host.activity).getDialogById(2));
		assertFalse(host.activity.showingTrackInfo);
	}

	@Test
	public void assetInfoPendingWhenTheScreenIsRecreatedShowsOnceThePlaylistLoads()
	{
		pickTrackInfo(0);
		// Recreating while dialog 3 shows must keep the request pending in the new activity, since
		// dialog 2 is expected after pumping.
		host.controller.recreate();
		host.activity = host.controller.get();
		// Android creates and prepares the open progress dialog again (Robolectric restores none).
		host.activity.onPrepareDialog(3, host.activity.onCreateDialog(3));
		host.pump();
		dialog = (AlertDialog)shadowOf(host.activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Asset text", section(R.id.description_heading, R.id.description_text));
	}

	@Test
	public void urlTrackShowsItsTagsWithItsOwnTitleWhereTagged() throws Exception
	{
		// Only the artist is tagged, so the title stays Song and the album and year sections stay
		// hidden.
		ShadowMediaMetadataRetriever.addMetadata(root + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Url artist");

		showTrackInfo(1);
		assertEquals("Song", title());
		assertEquals("Url artist", section(R.id.artist_heading, R.id.artist_text));
		assertNull(section(R.id.album_heading, R.id.album_text));
		assertNull(section(R.id.year_heading, R.id.year_text));
		assertEquals("Song text", section(R.id.description_heading, R.id.description_text));
	}

	@Test
	public void liveStreamShowsItsServersStats()
	{
		showTrackInfo(2);
		Audio41817 a = host.activity;
		// The song title from the stats line follows the playlist title after one blank line.
		assertEquals("Radio" + NL + NL + "Evening Aarti", title());
		// Status 1 reads as online, and the current-listeners line takes current 3 together with
		// unique 5.
		assertEquals(a.getString(R.string.metadata_status_online) + NL + a.getString(R.string.metadata_current_listeners, 3, 5) + NL
				+ a.getString(R.string.metadata_peak_listeners, 7) + NL + a.getString(R.string.metadata_max_listeners, 32) + NL
				+ a.getString(R.string.metadata_bitrate, 64), section(R.id.shoutcast_heading, R.id.shoutcast_text));
		// A live stream shows none of the tag sections.
		assertNull(section(R.id.artist_heading, R.id.artist_text));
		assertNull(section(R.id.album_heading, R.id.album_text));
		assertNull(section(R.id.year_heading, R.id.year_text));
	}

	@Test
	public void unreachableServerShowsTheTitleOnly()
	{
		// With the server stopped the stats fetch fails, yet the dialog still opens with the
		// playlist title alone.
		server.stop(0);
		showTrackInfo(2);
		assertEquals("Radio", title());
		assertNull(section(R.id.shoutcast_heading, R.id.shoutcast_text));
	}

	@Test
	public void parserTakesMissingFieldsAsZeroAndRejectsOtherReplies()
	{
		// Fields split on commas: 4 current, 1 status, an empty peak as 0, 9 max, and the absent
		// unique, bitrate and title as 0, 0 and "".
		StreamStats stats = new StreamParser().parse("<html><body>4,1,,9</body></html>");
		assertEquals(1, stats.getStatus());
		assertEquals(4, stats.getCurrentListeners());
		assertEquals(0, stats.getPeakListeners());
		assertEquals(9, stats.getMaxListeners());
		assertEquals(0, stats.getUniqueListeners());
		assertEquals(0, stats.getBitrate());
		assertEquals("", stats.getSongTitle());
		// Everything after the sixth comma is the title, so its own commas survive, and no HTML
		// wrapper is needed.
		assertEquals("A, B", new StreamParser().parse("1,1,1,1,1,1,A, B").getSongTitle());
		// Any reply that is not a stats line gives the shared empty instance, so comparing by
		// identity holds.
		assertSame(StreamStats.empty(), new StreamParser().parse("<html><body>Not Found</body></html>"));
	}

	@Test
	public void cancellingTheProgressDialogDropsTheResult()
	{
		pickTrackInfo(2);
		// Cancelling before the fetch is pumped drops its result: no pending item stays and dialog
		// 2 never appears.
		shadowOf(host.activity).getDialogById(3).cancel();
		host.pump();
		assertNull(host.activity.pendingTrackInfoItem);
		assertNull(shadowOf(host.activity).getDialogById(2));
	}

	@Test
	public void unreadableAssetEndsTheProgressWithAMessage()
	{
		pickTrackInfo(3);
		// missing.wav is not among the assets, so the progress dialog closes and a toast names the
		// track.
		host.pump();
		assertNull(shadowOf(host.activity).getDialogById(3));
		assertEquals(host.activity.getString(R.string.error_track_info_unreadable, "Missing"), ShadowToast.getTextOfLatestToast());
	}
}
