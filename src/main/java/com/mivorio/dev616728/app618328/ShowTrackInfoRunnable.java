/*
 * Fills the activity's track-info fields from the item's title and description, leaving artist,
 * album, year and stream details empty. It then removes dialogs 3 and 2 and shows dialog 2 again,
 * scrolled to the top.
 */
package com.mivorio.dev616728.app618328;

// Shows the item info dialog without any track info
final class ShowTrackInfoRunnable implements Runnable {
	Audio151628 audio;
	AudioItem item;

	ShowTrackInfoRunnable(Audio151628 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.removeDialog(3);

		audio.removeDialog(2);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = ""; 
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}		
}
