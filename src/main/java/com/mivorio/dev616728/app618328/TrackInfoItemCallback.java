package com.mivorio.dev616728.app618328;

/**
 * Passes a successful read to the owner for display. On failure, a stream whose /7.html page is
 * missing or unreadable is recorded.
 */
final class TrackInfoItemCallback implements GetRemoteMetadataTaskListener
{
	final Audio151626 owner;
	final AudioItem item;

	TrackInfoItemCallback(Audio151626 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
     * Called when reading the AudioItem failed.
     *
     * @param url - The address read for this AudioItem
     * @param code - the error code of the failed read
     */
	@Override
    public final void getEntry_Failed(String url, int code)
	{
        // Other failure codes leave the owner's lastBadHtml unchanged.
        if(code == Listeners.MALFORMED ||
           code == Listeners.NO_PAGE)
        {
            this.owner.lastBadHtml = url;
        }
	}

	
	/**
	 * Called when reading the AudioItem succeeded.
	 *  
	 * @param metadata - The stream details read for this AudioItem
	 */
	@Override
	public final void getEntry_Complete(Entry metadata)
	{
		this.owner.showTrackInfo(this.item, metadata);
	}
}
