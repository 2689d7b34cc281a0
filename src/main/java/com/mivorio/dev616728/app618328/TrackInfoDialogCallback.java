/*
 * When remote metadata arrives, closes dialogs 3 and 2, fills the owner's track-info fields from
 * the item and the entry, and reopens dialog 2 scrolled to the top.
 */
package com.mivorio.dev616728.app618328;

final class TrackInfoDialogCallback implements GetRemoteMetadataTaskListener
{
	final Audio151626 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio151626 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void getEntry_Complete(Entry info)
	{
		this.owner.removeDialog(3);
		this.owner.removeDialog(2);
		
		this.owner.trackInfoTitle = this.item.title;
		// A null entry leaves artist, album and year as empty strings.
		if(info != null)
		{
			this.owner.trackInfoArtist = info.artist; 
			this.owner.trackInfoAlbum = info.album; 
			this.owner.trackInfoYear = info.year; 
		}
		else
		{
			this.owner.trackInfoArtist = ""; 
			this.owner.trackInfoAlbum = ""; 
			this.owner.trackInfoYear = ""; 
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Removing dialog 2 again right before showDialog makes the Activity build it afresh from
		// the fields just set.
		this.owner.removeDialog(2);
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoScrollY = 0;
    	this.owner.showDialog(2);
	}
}
