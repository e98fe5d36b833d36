/*
 * Keeps per-URL cache state as mutable CacheItem records in a HashMap. Queries never add entries,
 * because an unknown URL gets a fresh empty item; setters create the entry through item() on first
 * use. writeTo and readFrom give the file form that AudioCacheSaver and AudioCacheLoader use, and
 * the Parcelable form carries the map inside their intents. Both forms write the same fields in
 * the same order.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per URL. Setters create the item when the URL is new, and the
 * listener is told when an item's status changes. The entries travel as a parcelable and are
 * saved in a plain data format; the listener does neither.
 */
public class AudioCacheMap implements CacheApi, Parcelable
{
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Directory of the cached files, shared by every map. AudioCacheService sets it from its
	 * context in onCreate.
	 */
	static String cacheDirectory = "";

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * This get-or-create is used by every setter and by both readers, so only writes ever add an
	 * item.
	 */
	private CacheItem item(String audioFileUrl)
	{
		CacheItem item = items.get(audioFileUrl);
		if (item == null)
		{
			item = new CacheItem();
			items.put(audioFileUrl, item);
		}
		return item;
	}

	@Override
	public boolean hasItem(String audioFileUrl)
	{
		return items.containsKey(audioFileUrl);
	}

	@Override
	public boolean isCached(String audioFileUrl)
	{
		// An unknown URL reads as not downloaded, since getItem falls back to an empty item.
		return getItem(audioFileUrl).downloaded;
	}

	@Override
	public CacheItem getItem(String audioFileUrl)
	{
		final CacheItem item = items.get(audioFileUrl);
		// The fallback is a new item on each call, so changing it never touches the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public ItemStatus getStatus(String audioFileUrl)
	{
		return getItem(audioFileUrl).status;
	}

	@Override
	public String getFileName(String audioFileUrl)
	{
		// An unknown URL has an empty path, which gives an empty file name.
		return new File(getItem(audioFileUrl).path).getName();
	}

	@Override
	public String getFilePath(String audioFileUrl)
	{
		return getItem(audioFileUrl).path;
	}

	/**
	 * The file is named after the URL's hash code and keeps the URL's extension, so the player
	 * can still tell the audio type from the name.
	 */
	@Override
	public String createFilePath(String audioFileUrl)
	{
		final String extension = MimeTypeMap.getFileExtensionFromUrl(audioFileUrl);
		// Example: a URL ending in track.mp3 whose hashCode is 255 maps to ff.mp3 under
		// cacheDirectory. A negative hash code prints as eight hex digits, and a URL with no
		// extension gets no dot.
		return new File(cacheDirectory, Integer.toHexString(audioFileUrl.hashCode())
			+ (extension.length() > 0 ? "." + extension : "")).getPath();
	}

	@Override
	public String getCacheDirectory()
	{
		return cacheDirectory;
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setDownloaded(String audioFileUrl, boolean downloaded)
	{
		item(audioFileUrl).downloaded = downloaded;
	}

	@Override
	public void setFilePath(String audioFileUrl, String filePath)
	{
		item(audioFileUrl).path = filePath;
	}

	@Override
	public void setStatus(String audioFileUrl, ItemStatus status)
	{
		final CacheItem item = item(audioFileUrl);
		// Comparing first means the listener never hears the same status twice in a row.
		if (item.status != status)
		{
			item.status = status;
			if (listener != null)
				listener.onStatusChanged(audioFileUrl, status);
		}
	}

	@Override
	public void setItemSize(String audioFileUrl, int itemSize)
	{
		item(audioFileUrl).size = itemSize;
	}

	@Override
	public void setItemSizeAndStatus(String audioFileUrl, int itemSize, ItemStatus status)
	{
		// The size is stored before the status change fires, so a listener that reads the item
		// sees the new size.
		setItemSize(audioFileUrl, itemSize);
		setStatus(audioFileUrl, status);
	}

	/**
	 * The saved format: the entry count, then per entry its URL, status name, path, size and
	 * downloaded flag.
	 */
	void writeTo(DataOutputStream out) throws IOException
	{
		// The count comes first so readFrom knows how many entries follow. Entry order follows the
		// HashMap and carries no meaning.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeUTF(item.path);
			out.writeInt(item.size);
			out.writeBoolean(item.downloaded);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException
	{
		final AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map.
		for (int count = in.readInt(); count > 0; count--)
		{
			final CacheItem item = map.item(in.readUTF());
			// The status travels by enum name, so renaming an ItemStatus constant makes older
			// saved files fail in valueOf.
			item.status = ItemStatus.valueOf(in.readUTF());
			item.path = in.readUTF();
			item.size = in.readInt();
			item.downloaded = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.status.name());
			out.writeString(item.path);
			out.writeInt(item.size);
			// The flag goes as 1 or 0, and createFromParcel reads any nonzero int as true.
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			// Mirrors writeToParcel field for field. The listener is not carried, so a received
			// map has none.
			final AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--)
			{
				final CacheItem item = map.item(in.readString());
				item.status = ItemStatus.valueOf(in.readString());
				item.path = in.readString();
				item.size = in.readInt();
				item.downloaded = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
