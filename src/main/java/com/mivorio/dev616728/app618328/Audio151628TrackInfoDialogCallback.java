/*
 * Runs the usual completion steps for a tag lookup, but on Audio151628. It closes dialog 3, fills
 * the track fields from the captured item and the result, and rebuilds dialog 2. Unlike the other
 * callbacks, it removes dialog 2 only once, just before showing it.
 */
package com.mivorio.dev616728.app618328;

// Fills in the item info dialog from the track info and shows it
final class Audio151628TrackInfoDialogCallback implements GetRemoteMetadataTaskListener {
	Audio151628 audio;
    AudioItem item;

    Audio151628TrackInfoDialogCallback(Audio151628 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public void getEntry_Complete(Entry trackInfo) {

		audio.removeDialog(3);
		audio.removeDialog(3);

		audio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year. The stream field is cleared in both cases,
		// and the title and description always come from the item.
		if ( trackInfo != null ) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album; 
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = ""; 
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// The saved scroll offset is reset, so the rebuilt dialog starts at 0.
		audio.trackInfoScrollY = 0;
		// showingTrackInfo is set after the fields and before showDialog(2).
		audio.showingTrackInfo = true;
		// Removing dialog 2 right before showDialog discards any dialog built from old fields, so
		// the new one reads the values set above.
		audio.removeDialog(2);
		audio.showDialog(2);
	}
}
