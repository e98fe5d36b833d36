/*
 * Callback that passes a finished tag read to the activity: it writes the activity's trackInfo
 * fields, starts artwork loading, then shows dialog 2.
 */
package com.zenvivex.TirumalaVenkateswara;

/**
 * Fills the activity's track info from a track's tags, then swaps dialog 3 for dialog 2. A tag
 * that is missing leaves its section empty, except the title, which falls back to the item's own.
 */
final class TrackInfoListener implements MetadataCallback
{
	final Audio41817 activity;
	final AudioItem item;

	TrackInfoListener(Audio41817 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(Metadata metadata)
	{
		// The progress dialog goes first, so dialog 2 never appears over it.
		activity.removeDialog(3);
		activity.dismissDialogAutomatically();

		// An empty title is replaced, e.g. a file without tags shows its list title.
		if(metadata.getTitle().length() > 0)
		{
			activity.trackInfoTitle = metadata.getTitle();
		}
		else
		{
			activity.trackInfoTitle = item.getTitle();
		}

		activity.trackInfoArtist = metadata.getArtist();
		activity.trackInfoAlbum = metadata.getAlbum();
		activity.trackInfoYear = metadata.getYear();
		// Description and artwork always come from the item, never from the tags.
		activity.trackInfoDescription = item.getDescription();
		// Emptied so no earlier value remains in the dialog.
		activity.trackInfoShoutcast = "";
		activity.trackInfoArtwork = item.getArtwork();
		activity.setTrackArtAsync();
		activity.showingTrackInfo = true;
		activity.initializeTrackInfoDlg();
		activity.showDialog(2);
	}
}
