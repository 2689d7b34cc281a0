/*
 * A RecyclerView that drops its adapter when it leaves the window, so detached lists hold neither
 * adapter nor item views.
 */
package com.mivorio.dev616728.app618328;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the existing item views while the adapter is
		// cleared.
		swapAdapter(null, true);
	}
}
