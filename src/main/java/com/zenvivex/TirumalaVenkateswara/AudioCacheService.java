/*
 * Keeps a per-URL record of audio files cached on device storage, as an Android service that
 * downloads and deletes those files and saves or loads the record to a file. Callers reach it
 * through the binder from onBind or through start intents handled in onStartCommand. Each CacheApi
 * method forwards to the current cache object. The work itself is handed to FileDownloader,
 * AudioCacheSaver and AudioCacheLoader with startService. Their result broadcasts come back
 * through three nested receivers registered in onCreate, which update item status and the saving
 * and loading fields, then rebroadcast under this service's own actions.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheApi
{
	private final Handler handler = new Handler();
	/**
	 * Replaced as a whole when a load result arrives, and set to null in onDestroy, so every
	 * forwarding method checks it for null first.
	 */
	CacheApi cache = new AudioCacheMap();
	/**
	 * cacheFileName is the file the current cache came from and is set only when a LOADED result
	 * arrives; while it is empty, setCacheFile loads directly without saving first. pendingFile
	 * holds the file to load once the running save ends; empty means no switch is waiting.
	 */
	String cacheFileName = "", pendingFile = "";

	/**
	 * savingFile and loadingFile name the file an outstanding save or load targets, and are empty
	 * when idle. saveCache and loadCache skip a request for the file already in flight, and the
	 * receivers ignore results for any other name.
	 */
	String savingFile, loadingFile;
	boolean saving, loading;

	/**
	 * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy; the
	 * null checks in onCreate stop a second registration.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * The getters below return false, an empty item, NONE or an empty string once onDestroy has
	 * set cache to null, instead of throwing.
	 */
	@Override
	public boolean hasItem(String audioFileUrl)
	{
		return cache != null ? cache.hasItem(audioFileUrl) : false;
	}

	@Override
	public boolean isCached(String audioFileUrl)
	{
		return cache != null ? cache.isCached(audioFileUrl) : false;
	}

	@Override
	public CacheItem getItem(String audioFileUrl)
	{
		return cache != null ? cache.getItem(audioFileUrl) : CacheItem.empty();
	}

	@Override
	public ItemStatus getStatus(String audioFileUrl)
	{
		return cache != null ? cache.getStatus(audioFileUrl) : ItemStatus.NONE;
	}

	@Override
	public String getFileName(String audioFileUrl)
	{
		return cache != null ? cache.getFileName(audioFileUrl) : "";
	}

	@Override
	public String getFilePath(String audioFileUrl)
	{
		return cache != null ? cache.getFilePath(audioFileUrl) : "";
	}

	@Override
	public String createFilePath(String audioFileUrl)
	{
		return cache != null ? cache.createFilePath(audioFileUrl) : "";
	}

	@Override
	public String getCacheDirectory()
	{
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public void setListener(CacheListener listener)
	{
		// Only the field is set; it is not passed on to cache, whose listener is set in onCreate
		// and again when a load completes.
		this.listener = listener;
	}

	/**
	 * Returns true when the request was answered from an existing file or handed to
	 * FileDownloader. It returns false for a null or empty URL, a null cache, or no network when
	 * no usable cached file exists. Example: overwrite false, item cached and its file present
	 * gives READY and an ALREADY_IN_CACHE broadcast, with no network needed.
	 */
	public boolean downloadItem(final String audioFileUrl, boolean overwrite, final boolean autoplay)
	{
		if (cache != null && audioFileUrl != null && audioFileUrl.length() > 0)
		{
			if (!overwrite && cache.isCached(audioFileUrl))
			{
				final String filePath = cache.getFilePath(audioFileUrl);
				// The record alone is not enough: if the file is missing on disk, control falls
				// through to a fresh download.
				if (new File(filePath).exists())
				{
					cache.setStatus(audioFileUrl, ItemStatus.READY);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI", audioFileUrl);
					broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.TO_PATH", filePath);
					broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
					return true;
				}
			}
			if (NetworkUtil.isAvailable())
			{
				// QUEUED is set before the download starts; FileDownloaderReceiver later moves it
				// to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
				cache.setStatus(audioFileUrl, ItemStatus.QUEUED);
				final File cacheDir = new File(cache.getCacheDirectory());
				// The directory is created before FileDownloader writes into it; mkdirs returns
				// false when it already exists, and that result is not checked.
				cacheDir.mkdirs();
				final String filePath = cache.createFilePath(audioFileUrl);
				// The new path is stored on the item first, so TO_PATH, read back from cache, and
				// later getFilePath calls name the same file.
				cache.setFilePath(audioFileUrl, filePath);
				final Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI", audioFileUrl);
				download.putExtra("com.zenvivex.TirumalaVenkateswara.extra.TO_PATH", cache.getFilePath(audioFileUrl));
				download.putExtra("com.zenvivex.TirumalaVenkateswara.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.zenvivex.TirumalaVenkateswara.extra.AUTOPLAY", autoplay);
				// FileDownloader always gets OVERWRITE false, whatever the overwrite argument;
				// that argument only decides whether the cached-file shortcut above is tried.
				download.putExtra("com.zenvivex.TirumalaVenkateswara.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				download.putStringArrayListExtra("com.zenvivex.TirumalaVenkateswara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(download);
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder that wraps this service.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind when a client binds again after all clients
		// had unbound.
		return true;
	}

	@Override
	public void setDownloaded(String audioFileUrl, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(audioFileUrl, downloaded);
	}

	@Override
	public void setFilePath(String audioFileUrl, String filePath)
	{
		if (cache != null)
			cache.setFilePath(audioFileUrl, filePath);

	}

	@Override
	public void setStatus(String audioFileUrl, ItemStatus status)
	{
		if (cache != null)
			cache.setStatus(audioFileUrl, status);
	}

	@Override
	public void setItemSize(String audioFileUrl, int itemSize)
	{
		if (cache != null)
			cache.setItemSize(audioFileUrl, itemSize);
	}

	@Override
	public void setItemSizeAndStatus(String audioFileUrl, int itemSize, ItemStatus status)
	{
		if (cache != null)
			cache.setItemSizeAndStatus(audioFileUrl, itemSize, status);
	}

	@Override
	public void onCreate()
	{
		// The shared EMPTY instance is replaced as well as null, so the listener set next goes on
		// a map of this service's own.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new ServiceCacheListener(this));
		// cacheDirectory is static, so this sets the folder for every AudioCacheMap: an "audio"
		// folder inside the app's cache directory.
		AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getPath();

		if (downloaderReceiver == null)
		{
			// The filter holds the four FileDownloader result actions, plus the default category
			// that those broadcasts carry.
			final IntentFilter filter = new IntentFilter("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				// A newly registered receiver starts with no save in flight, so any savingFile
				// left over would block the next save of that name.
				saving = false;
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From Android 13 (TIRAMISU) a receiver registered at runtime must state whether it is
	 * exported; RECEIVER_NOT_EXPORTED limits these receivers to this app's broadcasts. Older
	 * versions use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		// START and SET_ITEM are accepted but do nothing here; START still creates the service,
		// and so registers its receivers.
		if (action.equals("com.zenvivex.TirumalaVenkateswara.AudioCache.action.START"))
		{

		}
		else if (action.equals("com.zenvivex.TirumalaVenkateswara.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.zenvivex.TirumalaVenkateswara.AudioCache.action.SAVE_CACHE"))
		{
			String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
			// Without a file name, SAVE_CACHE and LOAD_CACHE both fall back to the same fixed
			// default, so an unnamed save and a later unnamed load use one file.
			if (cacheFilePath == null || cacheFilePath.length() == 0)
				cacheFilePath = "com.zenvivex.TirumalaVenkateswara_cache.dat";
			saveCache(cacheFilePath);
		}
		else if (action.equals("com.zenvivex.TirumalaVenkateswara.AudioCache.action.LOAD_CACHE"))
		{
			String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
			if (cacheFilePath == null || cacheFilePath.length() == 0)
				cacheFilePath = "com.zenvivex.TirumalaVenkateswara_cache.dat";
			loadCache(cacheFilePath);
		}
		else if (action.equals("com.zenvivex.TirumalaVenkateswara.AudioCache.action.DOWNLOAD"))
		{
			final String audioFileUrl = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.zenvivex.TirumalaVenkateswara.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.zenvivex.TirumalaVenkateswara.extra.AUTOPLAY", false);
			// The boolean from downloadItem is dropped; a refused request shows only as the
			// absence of any broadcast.
			downloadItem(audioFileUrl, overwrite, autoplay);
		}
		else if (action.equals("com.zenvivex.TirumalaVenkateswara.AudioCache.action.DELETE"))
		{
			final String audioFileUrl = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI");
			deleteItem(audioFileUrl);
		}
		// START_NOT_STICKY: if the process is killed, Android does not restart the service just to
		// redeliver nothing.
		return START_NOT_STICKY;
	}

	/**
	 * Example: with cacheFileName "a.dat", setCacheFile("b.dat") stores b.dat in pendingFile and
	 * saves a.dat, and the saver receiver then loads b.dat. Calling with "a.dat" instead clears
	 * any waiting switch. A null or empty argument is ignored.
	 */
	public void setCacheFile(String cacheFilePath)
	{
		if (cacheFilePath != null && cacheFilePath.length() > 0)
		{
			if (cacheFileName == null || cacheFileName.length() == 0)
			{
				loadCache(cacheFilePath);
			}
			else
			{
				// save the current cache first; the pending one is loaded once saving finishes
				if (!cacheFilePath.equals(cacheFileName))
				{
					pendingFile = cacheFilePath;
					saveCache(cacheFileName);
				}
				else
					pendingFile = "";
			}
		}
	}

	/**
	 * A cancel is sent only while the item is DOWNLOADING, so a QUEUED item is left alone. The
	 * intent carries the CANCEL action and names FileDownloader.
	 */
	public void cancelDownload(String audioUrl)
	{
		if (cache != null && audioUrl != null && audioUrl.length() > 0)
		{
			final ItemStatus status = cache.getStatus(audioUrl);
			if (status == ItemStatus.DOWNLOADING)
			{
				final Intent cancel = new Intent("com.zenvivex.TirumalaVenkateswara.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				// The downloader picks which transfer to stop by this URL.
				cancel.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI", audioUrl);
				startService(cancel);
			}
		}
	}

	/**
	 * Returns true whenever the item is cached, even when its path is empty and nothing is done.
	 * It returns false for an uncached item, an empty URL or a null cache. An existing file is
	 * deleted off the main thread by FileDeleteTask, which hands its result to DeleteCallback. A
	 * file already missing is marked not downloaded and READY at once.
	 */
	public boolean deleteItem(final String audioUrl)
	{
		if (cache != null && audioUrl != null && audioUrl.length() > 0)
		{
			if (cache.isCached(audioUrl))
			{
				final String filePath = cache.getFilePath(audioUrl);
				if (filePath != null && filePath.length() > 0)
				{
					final File file = new File(filePath);
					if (file.exists())
					{
						new FileDeleteTask(new DeleteCallback(this, audioUrl, filePath)).execute(filePath);
					}
					else
					{
						cache.setDownloaded(audioUrl, false);
						cache.setStatus(audioUrl, ItemStatus.READY);
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * This ERROR form has an empty FILE and no ERROR_MESSAGE, so ERROR listeners must handle the
	 * message being absent.
	 */
	void broadcastUnknownError()
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FILE", "");
		sendBroadcast(broadcast);
	}

	void broadcastErrorMessage(String filePath, String errorMessage)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FILE", filePath);
		sendBroadcast(broadcast);
	}

	void broadcastStatusChange(String audioUrl, ItemStatus status)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes as the enum's name string; ItemStatus.valueOf turns it back into the
		// constant.
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.STATUS", status.name());
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FILE", audioUrl);
		sendBroadcast(broadcast);

	}

	void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.TO_PATH", toPath);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcast);

	}

	void broadcastDownloading(String audioUrl, String filePath)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI", audioUrl);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.TO_PATH", filePath);
		sendBroadcast(broadcast);

	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.TO_PATH", toPath);
		sendBroadcast(broadcast);

	}

	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before the final save, so the result of that save is not
		// handled by this service.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// Runs while cache is still set, since saveCache needs it; the map travels in the intent
		// as a Parcelable. If no cache file was ever loaded, the name is empty and nothing is
		// saved.
		saveCache(cacheFileName);

		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	/**
	 * The parameter hides the field of the same name. The cast needs cache to be an AudioCacheMap,
	 * as both the constructor and the loader receiver set it.
	 */
	private void saveCache(final String cacheFileName)
	{
		if (cacheFileName != null && cacheFileName.length() > 0)
		{
			if (cache != null)
			{
				if (!cacheFileName.equals(savingFile))
				{
					final Intent intent = new Intent(this, AudioCacheSaver.class);
					// The map is put into the intent at this point, so changes made after this
					// call are not part of this save.
					intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.AUDIO_CACHE", (AudioCacheMap) cache);
					intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME", cacheFileName);
					saving = true;
					savingFile = cacheFileName;
					startService(intent);
				}
			}
		}
	}

	/**
	 * The loaded map arrives later in a LOADED broadcast. Starting a load for the waiting file
	 * clears pendingFile, so it will not be loaded a second time.
	 */
	final void loadCache(final String cacheFileName)
	{
		if (cacheFileName != null && cacheFileName.length() > 0)
		{
			if (cache != null)
			{
				if (!cacheFileName.equals(loadingFile))
				{
					final Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME", cacheFileName);
					loading = true;
					loadingFile = cacheFileName;
					startService(intent);
					if (cacheFileName.equals(pendingFile))
						pendingFile = "";
				}
			}
		}
	}

	void broadcastLoaded(final String cacheFilePath)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME", cacheFilePath);
		sendBroadcast(broadcast);
	}

	void broadcastSaved(final String cacheFilePath)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME", cacheFilePath);
		sendBroadcast(broadcast);
	}

	void broadcastCancelled(final String cacheFilePath)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME", cacheFilePath);
		sendBroadcast(broadcast);
	}

	void broadcastFileError(final String path)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zenvivex.TirumalaVenkateswara.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zenvivex.TirumalaVenkateswara.extra.FILE", path);
		sendBroadcast(broadcast);
	}

	CacheListener listener;

	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Each branch acts only if the URL is in the current cache, so results for items that
			// a load replaced are ignored.
			if ("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (service.cache.hasItem(fromUri))
					{
						final String filePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.TO_PATH");
						service.cache.setStatus(fromUri, ItemStatus.DOWNLOADING);
						service.broadcastDownloading(fromUri, filePath);
					}
				}
			}

			// A plain if rather than else-if; the actions are distinct strings, so at most one
			// branch runs.
			if ("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (service.cache.hasItem(fromUri))
					{
						final String filePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.TO_PATH");
						// The item is marked downloaded before its status moves to DOWNLOADED, so
						// a status listener sees the item already cached.
						service.cache.setDownloaded(fromUri, true);
						service.cache.setStatus(fromUri, ItemStatus.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.zenvivex.TirumalaVenkateswara.extra.AUTOPLAY", false);
						service.broadcastDownloaded(fromUri, filePath, autoplay);
					}

				}
			}
			else if ("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (service.cache.hasItem(fromUri))
					{
						// Only the status changes; this service sends no broadcast of its own for
						// a cancelled download.
						service.cache.setStatus(fromUri, ItemStatus.CANCELLED);
					}
				}
			}
			else if ("com.zenvivex.TirumalaVenkateswara.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (service.cache.hasItem(fromUri))
					{
						// The ERROR status is stored before either broadcast goes out.
						service.cache.setStatus(fromUri, ItemStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							service.broadcastFileError(errorMessage);
						else
						{
							service.broadcastUnknownError();
						}
					}
				}
			}
		}

	}

	/**
	 * Applies AudioCacheSaver results, but only for the file in savingFile. Whether the save
	 * succeeded, was cancelled or failed, a waiting switch still goes ahead by loading pendingFile, so
	 * a failed save never blocks setCacheFile.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.SAVED".equals(action))
			{

				final String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
				if (cacheFilePath != null && cacheFilePath.equals(service.savingFile))
				{
					service.broadcastSaved(cacheFilePath);
					service.saving = false;
					service.savingFile = "";

					// loadCache already clears pendingFile when it starts that load; clearing it
					// here too covers a load skipped because that file was already loading.
					if (service.pendingFile != null && service.pendingFile.length() > 0)
					{
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			}
			else if ("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
				if (cacheFilePath != null && cacheFilePath.equals(service.savingFile))
				{
					service.broadcastCancelled(cacheFilePath);
					service.saving = false;
					service.savingFile = "";
					if (service.pendingFile != null && service.pendingFile.length() > 0)
					{
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			}
			else if ("com.zenvivex.TirumalaVenkateswara.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
				if (cacheFilePath != null && cacheFilePath.equals(service.savingFile))
				{
					service.broadcastUnknownError();
					service.saving = false;
					service.savingFile = "";
					if (service.pendingFile != null && service.pendingFile.length() > 0)
					{
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for loadingFile. LOADED swaps in the parcelled map and sets
	 * cacheFileName, so items of the old map are dropped. CANCELLED and ERROR leave the current
	 * cache and cacheFileName as they were.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
				if (cacheFilePath != null && cacheFilePath.equals(service.loadingFile))
				{
					service.cacheFileName = cacheFilePath;
					final AudioCacheMap newCache = intent.getParcelableExtra("com.zenvivex.TirumalaVenkateswara.extra.AUDIO_CACHE");
					service.cache = newCache;
					if (cacheFilePath.equals(service.pendingFile))
						service.pendingFile = "";
					// The new map gets a LoadedCacheListener built from this receiver, in place of
					// the ServiceCacheListener set in onCreate.
					service.cache.setListener(new LoadedCacheListener(this));
					service.broadcastLoaded(cacheFilePath);
					// loading is cleared only after the LOADED broadcast, so a listener that
					// reacts to it still sees the load as running.
					service.loading = false;
					service.loadingFile = "";
				}
			}
			else if ("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
				if (cacheFilePath != null && cacheFilePath.equals(service.loadingFile))
				{
					service.broadcastCancelled(cacheFilePath);
					service.loading = false;
					service.loadingFile = "";
				}
			}
			else if ("com.zenvivex.TirumalaVenkateswara.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String cacheFilePath = intent.getStringExtra("com.zenvivex.TirumalaVenkateswara.extra.FILENAME");
				if (cacheFilePath != null && cacheFilePath.equals(service.loadingFile))
				{
					service.broadcastUnknownError();
					service.loading = false;
					service.loadingFile = "";
				}

			}
		}

	}
}
