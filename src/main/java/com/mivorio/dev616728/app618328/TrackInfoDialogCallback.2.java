package com.mivorio.dev616728.app618328;

// Fills in the item info dialog from the track info and shows it
final class TrackInfoDialogCallback implements DialogCallback {
	Audio151628 audio;
    AudioItem item;
    
    TrackInfoDialogCallback(Audio151628 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {

		audio.removeDialog(3);
		audio.dismissProgressDialog();

		audio.infoTitle = item.title;
		// A null trackInfo blanks artist, album and genre. The comment is cleared in both cases,
		// and the title and description always come from the item.
		if ( trackInfo != null ) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album; 
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = ""; 
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;

		audio.prepareItemInfoDialog();
		// The dirty flag is set after preparing the dialog and before showDialog(2).
		audio.itemInfoDirty = true;
		audio.removeCategoryItemDialog();
		audio.showDialog(2);
	}
}
