package com.mivorio.dev616728.app618328;

// Callback that hands the result for a selected item back to the activity
final class ItemSelectionCallback implements GetRemoteMetadataTaskListener {
	Audio151628 audio;
	AudioItem item;
	
	ItemSelectionCallback(Audio151628 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void getEntry_Complete( Entry result ) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public void getEntry_Failed(String name, int state) {
		// Remember the name of the playlist that could not be used
		switch ( state ) {
		// Only states -3 and -1 record the name. Any other state leaves missingPlaylistName
		// unchanged.
		case -3:
			audio.lastBad7Html = name;
			break;
		case -1:
			audio.lastBad7Html = name;
			break;
		} 
	}
}
