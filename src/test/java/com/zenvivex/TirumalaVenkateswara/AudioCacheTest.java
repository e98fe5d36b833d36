/*
 * Robolectric tests of AudioCacheService reached through the started activity. setUp starts the
 * host, takes the bound service, loads track1.wav as the reference bytes, and serves it and an
 * HTML page from a loopback HttpServer. Tests send service intents through start, wait for item
 * status changes with await, and inspect broadcasts recorded by the application shadow. They cover
 * download and repeat download, refusing HTML, delete, routing a cancel to FileDownloader, saving
 * and reloading a cache file, switching files, parcelling the map, and ignoring loader and saver
 * results for a file other than the awaited one.
 */
package com.zenvivex.TirumalaVenkateswara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The audio cache as the app runs it: Audio41817 binds AudioCacheService, which loads its cache
 * file; downloads come from an HTTP server in this JVM on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Prefix of every intent extra key the service and these tests share, e.g. X + "FROM_URI".
	 */
	private static final String X = "com.zenvivex.TirumalaVenkateswara.extra.";
	/**
	 * Prefix of service actions; start appends a name such as DOWNLOAD, DELETE or SAVE_CACHE.
	 */
	private static final String ACTION = "com.zenvivex.TirumalaVenkateswara.AudioCache.action.";
	/**
	 * The service's default cache file, as the first test asserts.
	 */
	private static final String CACHE_FILE = "Audio41817_cache.dat";

	private HttpServer server;
	/**
	 * Counts hits on /track.wav so the second download can be shown to make no request; atomic
	 * because the server's own thread increments it.
	 */
	private final AtomicInteger audioRequests = new AtomicInteger();
	private byte[] audio;
	private String base;
	private Host host;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		host = Host.start();
		service = host.service(AudioCacheService.class);
		try(InputStream in = host.app.getAssets().open("Audio41817/track1.wav")) {
			audio = in.readAllBytes();
		}
		// Port 0 asks the system for a free port and a backlog of 0 takes the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.wav", exchange -> {
			audioRequests.incrementAndGet();
			reply(exchange, "audio/wav", audio);
		});
		// Serves HTML under a .wav name, so only the content type marks it as a page.
		server.createContext("/page.wav", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.start();
		// Built from the bound address, so the real port replaces the 0 requested.
		base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		host.finish();
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws java.io.IOException
	{
		exchange.getResponseHeaders().add("Content-Type", type);
		// A known length gives a fixed Content-Length rather than chunked transfer.
		exchange.sendResponseHeaders(200, body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** FileDownloader's worker does real I/O: pump until the condition holds, at most 10 s. */
	private void await(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 500 rounds, each pumping the main looper and sleeping 20 ms; the loop stops early
		// once the condition holds.
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			host.pump();
			Thread.sleep(20);
		}
		// Asserted once more so a timeout fails the test.
		assertTrue(condition.getAsBoolean());
	}

	private void start(String action, String extra, String value)
	{
		// An explicit component intent with a null data URI, so it reaches AudioCacheService
		// directly.
		Intent intent = new Intent(ACTION + action, null, host.activity, AudioCacheService.class);
		intent.putExtra(X + extra, value);
		host.activity.startService(intent);
	}

	private String download(String url) throws InterruptedException
	{
		start("DOWNLOAD", "FROM_URI", url);
		// Waits on the item's status, not on a broadcast, then asks the service where the file
		// went.
		await(() -> service.getStatus(url) == ItemStatus.DOWNLOADED);
		return service.getFilePath(url);
	}

	private Intent lastBroadcast(String action)
	{
		// Keeps the last match, so a test sees the newest broadcast of that action, or null when
		// none was sent.
		Intent found = null;
		for(Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if(intent.getAction().equals(action)) {
				found = intent;
			}
		}
		return found;
	}

	private void broadcast(String action, String fileName)
	{
		// Mimics a loader or saver result: the action, CATEGORY_DEFAULT, the file name and an
		// empty map.
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(X + "FILENAME", fileName);
		intent.putExtra(X + "AUDIO_CACHE", new AudioCacheMap());
		host.app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast to the service's receiver before this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadKeepsFileInCacheAndSecondDownloadIsAlreadyInCache() throws Exception
	{
		// The activity bound the service, which loaded its (not yet existing) cache file.
		assertSame(service, host.activity.audioCacheService);
		assertEquals(CACHE_FILE, service.cacheFileName);

		String url = base + "/track.wav";
		String path = download(url);
		// Downloads land under the app's cache directory.
		assertTrue(path.startsWith(host.app.getCacheDir().getPath()));
		// The stored file must equal the served bytes exactly.
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		// The activity gives the same answer as the service.
		assertTrue(host.activity.isCached(url));
		assertEquals(url, lastBroadcast("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));

		// Second request for the same URL; the request count of 1 below shows it was answered from
		// the cache.
		start("DOWNLOAD", "FROM_URI", url);
		host.pump();
		Intent already = lastBroadcast("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.ALREADY_IN_CACHE");
		assertNotNull(already);
		// ALREADY_IN_CACHE carries the existing file's path in TO_PATH.
		assertEquals(path, already.getStringExtra(X + "TO_PATH"));
		assertEquals(1, audioRequests.get());
	}

	@Test
	public void htmlResponseIsRefused() throws Exception
	{
		String url = base + "/page.wav";
		start("DOWNLOAD", "FROM_URI", url);
		// A text/html reply ends in ERROR rather than DOWNLOADED.
		await(() -> service.getStatus(url) == ItemStatus.ERROR);
		// Neither the final file nor its .part file may be left behind.
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(new File(service.getFilePath(url) + ".part").exists());
		assertFalse(service.isCached(url));
		assertNotNull(lastBroadcast("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.ERROR"));
	}

	@Test
	public void deleteRemovesFileAndMarksItNotDownloaded() throws Exception
	{
		String url = base + "/track.wav";
		String path = download(url);

		start("DELETE", "FROM_URI", url);
		// After a delete the item returns to READY, so the wait ends once the file is gone.
		await(() -> service.getStatus(url) == ItemStatus.READY);
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		// DELETED reports the removed file's path in TO_PATH.
		assertEquals(path, lastBroadcast("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
	}

	@Test
	public void cancelOfADownloadingItemReachesFileDownloader()
	{
		String url = base + "/track.wav";
		// The status is forced to DOWNLOADING so the cancel path runs without a real transfer.
		service.cache.setStatus(url, ItemStatus.DOWNLOADING);
		host.activity.audioCacheService.cancelDownload(url);
		// Robolectric records started services rather than running them; the next one must be
		// FileDownloader with the same URL.
		Intent cancel = shadowOf(host.app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
		assertEquals(url, cancel.getStringExtra(X + "FROM_URI"));
	}

	@Test
	public void savedCacheLoadsInNewServiceInstance() throws Exception
	{
		String url = base + "/track.wav";
		String path = download(url);
		// A distinct size of 1234 shows that item fields beyond the status survive the save and
		// load.
		service.setItemSize(url, 1234);
		start("SAVE_CACHE", "FILENAME", "saved.dat");
		host.pump();
		assertNotNull(lastBroadcast("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.SAVED"));

		// A second service instance, created but not bound, which starts with an empty map.
		ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
		try {
			AudioCacheService fresh = other.get();
			assertFalse(fresh.hasItem(url));
			// startCommand(0, 1) passes flags 0 and start id 1, delivering LOAD_CACHE the way the
			// system would.
			other.withIntent(new Intent(ACTION + "LOAD_CACHE").putExtra(X + "FILENAME", "saved.dat")).startCommand(0, 1);
			// Pumping lets the load finish and its result reach the fresh service.
			host.pump();
			assertEquals("saved.dat", fresh.cacheFileName);
			assertEquals(ItemStatus.DOWNLOADED, fresh.getStatus(url));
			assertEquals(path, fresh.getFilePath(url));
			assertTrue(fresh.isCached(url));
			assertEquals(1234, fresh.getItem(url).size);
		} finally {
			other.destroy();
		}
	}

	@Test
	public void selectingAnotherFileSavesCurrentOneFirst() throws Exception
	{
		String url = base + "/track.wav";
		download(url);
		// Downloading alone does not write the cache file.
		assertFalse(host.app.getFileStreamPath(CACHE_FILE).exists());

		service.setCacheFile("other.dat");
		host.pump();
		// Switching saved the current map first, then loaded the still-empty other.dat.
		assertTrue(host.app.getFileStreamPath(CACHE_FILE).exists());
		assertEquals("other.dat", service.cacheFileName);
		assertFalse(service.hasItem(url));

		// Back to the first file: the saved entry returns.
		service.setCacheFile(CACHE_FILE);
		host.pump();
		assertTrue(service.isCached(url));
	}

	@Test
	public void mapTravelsAsParcelableWithoutItsListener()
	{
		AudioCacheMap map = (AudioCacheMap)service.cache;
		// Size 5 with QUEUED, a path and the downloaded flag are the fields checked after the
		// round trip.
		map.setItemSizeAndStatus("u", 5, ItemStatus.QUEUED);
		map.setFilePath("u", "/p");
		map.setDownloaded("u", true);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(map, 0);
		// Rewinds so reading starts at the written parcelable.
		parcel.setDataPosition(0);
		AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader(), AudioCacheMap.class);
		parcel.recycle();
		assertEquals(ItemStatus.QUEUED, copy.getStatus("u"));
		assertEquals("/p", copy.getFilePath("u"));
		assertEquals(5, copy.getItem("u").size);
		assertTrue(copy.isCached("u"));

		// Broadcasts are counted before the copy's status changes; the count stays the same
		// because the copy carries no listener.
		int sent = shadowOf(host.app).getBroadcastIntents().size();
		copy.setStatus("u", ItemStatus.ERROR);
		assertEquals(sent, shadowOf(host.app).getBroadcastIntents().size());
	}

	@Test
	public void resultsForAnotherFileAreIgnored() throws Exception
	{
		// The map in use before the switch; it must still be in place after a stale load result.
		CacheApi current = service.cache;
		service.setCacheFile("other.dat");
		// A SAVED result for stale.dat does not match the file being saved, so savingFile stays on
		// the default and the switch to other.dat stays pending.
		broadcast("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.SAVED", "stale.dat");
		assertEquals(CACHE_FILE, service.savingFile);
		assertEquals("other.dat", service.pendingFile);
		assertFalse(service.loading);

		// Starts a load of other.dat, then answers it with a LOADED result for stale.dat.
		service.loadCache("other.dat");
		broadcast("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.LOADED", "stale.dat");
		// The stale result neither replaces the map nor changes cacheFileName.
		assertSame(current, service.cache);
		assertEquals(CACHE_FILE, service.cacheFileName);
		assertEquals("other.dat", service.loadingFile);

		// Pumping lets the real load of other.dat finish, which switches the file and clears
		// loading.
		host.pump();
		assertEquals("other.dat", service.cacheFileName);
		assertFalse(service.loading);
	}
}
