package com.mivorio.dev616728.app618328;

// Callback that hands the result for a selected item back to the activity
final class ItemSelectionCallback implements Listeners.ItemCallback {
	Audio151628 audio;
	AudioItem item;
	
	ItemSelectionCallback(Audio151628 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onPlaylistReady( PlaylistResult result ) {
		audio.handleItemSelection(item, result);
	}

	@Override
	public void onPlaylistUnavailable(String name, int state) {
		// Remember the name of the playlist that could not be used
		switch ( state ) {
		// Only states -3 and -1 record the name. Any other state leaves missingPlaylistName
		// unchanged.
		case -3:
			audio.missingPlaylistName = name;
			break;
		case -1:
			audio.missingPlaylistName = name;
			break;
		} 
	}
}
