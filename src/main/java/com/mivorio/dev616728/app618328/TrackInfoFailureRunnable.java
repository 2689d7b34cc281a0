/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched, using
 * the owner as the Context.
 */
package com.mivorio.dev616728.app618328;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable 
{
	final Audio151626 owner;
	
	TrackInfoFailureRunnable(Audio151626 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(
			this.owner, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show(); 
	}
}
