package com.mivorio.dev616728.app618328;

final class TrackInfoRunnable implements Runnable
{
	final Audio151611 owner;
	final AudioItem item;
	
	TrackInfoRunnable(Audio151611 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills dialog 2 from the item alone: title and description, with artist, album, year and
	 * shoutcast blank.
	 */
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.setTrackInfoText();
		this.owner.prepareTrackInfoDialog();

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = ""; 
		this.owner.trackInfoAlbum = ""; 
		this.owner.trackInfoYear = ""; 
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.enableDisableTrackInfoPrevNext();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
