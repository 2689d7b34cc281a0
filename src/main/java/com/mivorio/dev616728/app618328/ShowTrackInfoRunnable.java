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
		audio.dismissProgressDialog();

		audio.removeCategoryItemDialog();

		// These are the same values as the null-trackInfo case in TrackInfoDialogCallback, so only
		// the title and description show.
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = ""; 
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;

		audio.prepareItemInfoDialog();
		audio.itemInfoDirty = true;

		audio.showDialog(2);
	}		
}
