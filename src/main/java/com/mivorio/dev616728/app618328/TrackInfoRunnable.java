/*
 * Shows the owner's dialog 2 with only the item's title and description, clearing artist, album,
 * year and shoutcast fields and resetting the scroll first.
 */
package com.mivorio.dev616728.app618328;

final class TrackInfoRunnable implements Runnable
{
	final Audio151626 owner;
	final AudioItem item;
	
	TrackInfoRunnable(Audio151626 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.removeDialog(2);
		this.owner.trackInfoScrollY = 0;

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = ""; 
		this.owner.trackInfoAlbum = ""; 
		this.owner.trackInfoYear = ""; 
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Removing dialog 2 just before showDialog makes the Activity build it afresh from these
		// fields.
		this.owner.removeDialog(2);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
