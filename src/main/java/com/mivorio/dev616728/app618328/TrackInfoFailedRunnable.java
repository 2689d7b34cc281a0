package com.mivorio.dev616728.app618328;

import android.widget.Toast;

// Runs on the UI thread to show an error when the track info is not available
final class TrackInfoFailedRunnable implements Runnable {
	Audio151628 audio;
	
	TrackInfoFailedRunnable(Audio151628 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		// Only dialog 3 is removed. No info dialog follows, just a long toast.
		audio.removeDialog(3);
		// Show error message if track info null
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
}
