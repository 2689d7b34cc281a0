package com.mivorio.dev616728.app618328;

import android.os.AsyncTask;

/**
 * A track info lookup off the main thread. The screens keep the running one so they can cancel
 * it; a cancelled lookup delivers nothing.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
