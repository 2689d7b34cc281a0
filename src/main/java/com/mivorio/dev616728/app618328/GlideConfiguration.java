/*
 * Glide module that makes decoding prefer 32-bit ARGB_8888 bitmaps and registers no extra
 * components.
 */
package com.mivorio.dev616728.app618328;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, @NonNull GlideBuilder builder) {
		// Each pixel then uses four bytes including alpha.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
