package com.mivorio.dev616728.app618328;

import android.support.annotation.NonNull;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(@NonNull f_2 builder) {
		// Prefer decoding images as ARGB_8888, with full 32-bit colour and alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
