/*
 * Fills the activity's track-info fields from stream stats loaded for an audio item, then shows
 * the track-info dialog. With usable stats, the current song is appended to the title and a status
 * block lists online state, listener counts and bitrate. With null or empty stats only the item
 * title is used. Artist, album and year are always cleared, while the description and artwork
 * always come from the item.
 */
package com.zenvivex.TirumalaVenkateswara;

final class MetadataResultListener implements StatsListener
{
	final Audio41817 activity;
	final AudioItem item;

	MetadataResultListener(Audio41817 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(StreamStats stats)
	{
		// Dialog 3 is removed first, whether or not any stats arrived.
		activity.removeDialog(3);
		activity.dismissDialogAutomatically();

		// Null and the value of StreamStats.empty(), compared by reference, both take the fallback
		// branch.
		if(stats != null && stats != StreamStats.empty())
		{
			final String newLine = System.getProperty("line.separator");

			// Item title "A" with song "B" gives "A", two line separators, then "B".
			if(stats.getSongTitle().length() > 0)
			{
				activity.trackInfoTitle = item.getTitle() + newLine + newLine + stats.getSongTitle();
			}
			else
			{
				activity.trackInfoTitle = item.getTitle();
			}

			StringBuilder sb = new StringBuilder();

			// Any non-zero status counts as online.
			if(stats.getStatus() != 0)
			{
				sb.append(activity.getString(R.string.metadata_status_online));
			}
			else
			{
				sb.append(activity.getString(R.string.metadata_status_offline));
			}

			sb.append(newLine);
			sb.append(activity.getString(R.string.metadata_current_listeners, stats.getCurrentListeners(), stats.getUniqueListeners()));
			sb.append(newLine);
			sb.append(activity.getString(R.string.metadata_peak_listeners, stats.getPeakListeners()));
			sb.append(newLine);
			sb.append(activity.getString(R.string.metadata_max_listeners, stats.getMaxListeners()));
			sb.append(newLine);
			sb.append(activity.getString(R.string.metadata_bitrate, stats.getBitrate()));
			activity.trackInfoShoutcast = sb.toString();
		}
		else
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoArtwork = item.getArtwork();
		activity.setTrackArtAsync();
		activity.showingTrackInfo = true;
		// Initialize the track info dialog.
		activity.initializeTrackInfoDlg();
		activity.showDialog(2);
	}
}
