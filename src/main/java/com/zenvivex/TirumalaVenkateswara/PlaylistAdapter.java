/*
 * Feeds a ListView from the current Playlist. Counts and items come from the playlist, with zero
 * rows while it is null, and setPlaylist swaps the playlist and refreshes the list. Each row shows
 * the title, marks the current index, and gets its icon later from iconLoader through an
 * ImageViewCallback that is given the row's position.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the track list: the item's icon, its title and, on the current track, the current mark.
 * Icons come from R.array.activity_000_icons through the adapter's IconLoader.
 */
public final class PlaylistAdapter extends BaseAdapter
{
	private final Context context;
	/**
	 * Also loads the track info dialog's artwork, so both share one icon cache.
	 */
	final IconLoader iconLoader;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist)
	{
		this.context = context;
		this.playlist = playlist;
		// One loader for each adapter, with its cache built from the context passed in.
		this.iconLoader = new IconLoader(new LruDrawableCache(context), context);
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The row position doubles as the id, so ids shift whenever tracks move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		if(view == null)
		{
			view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
		}

		AudioItem item = getItem(position);

		((TextView)view.findViewById(R.id.item_title)).setText(item.getTitle());
		// Set on every bind, because a reused row may have shown the current mark for another
		// track.
		view.findViewById(R.id.item_current).setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.GONE);

		// A reused row drops the icon of its former track; the tag names the row the icon is for.
		ImageView icon = (ImageView)view.findViewById(R.id.item_icon);
		icon.setImageDrawable(null);
		icon.setTag(Integer.valueOf(position));
		iconLoader.load(item.getArtwork(), new ImageViewCallback(icon, position));

		return view;
	}
}
