package com.mivorio.dev616728.app618328;

// Callback that hands a live stream's statistics for an item back to the activity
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
	public void getEntry_Failed(String url, int code) {
		// Remember the stream whose /7.html page could not be used
		switch ( code ) {
		case Listeners.MALFORMED:
			audio.lastBad7Html = url;
			break;
		case Listeners.NO_PAGE:
			audio.lastBad7Html = url;
			break;
		} 
	}
}
