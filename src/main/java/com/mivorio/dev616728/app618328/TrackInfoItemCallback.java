package com.mivorio.dev616728.app618328;

/**
 * Passes a successful read to the owner for display. On failure, the returned text is kept only
 * for codes -3 and -1.
 */
final class TrackInfoItemCallback implements GetRemoteMetadataTaskListener
{
	final Audio151626 owner;
	final AudioItem item;

	TrackInfoItemCallback(Audio151626 onwer, AudioItem item)
	{
		this.owner = onwer;
		this.item = item;
	}

	/**
     * Called when reading the AudioItem failed.
     *
     * @param bytes - The contents read for this AudioItem
     * @param lastResourceCode - the error code of the failed read
     */
	@Override
    public final void getEntry_Failed(String bytes, int lastResourceCode)
	{
        // Other failure codes leave the owner's lastBadHtml unchanged.
        if(lastResourceCode == -3 ||
           lastResourceCode == -1)
        {
            this.owner.lastBadHtml = bytes;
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
