package com.mivorio.dev455392.app969479;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// This prefers 32-bit ARGB_8888 decoding, which keeps alpha and full color depth.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
