package com.TalleTra.Song;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide decode images as ARGB_8888.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Four bytes per pixel, trading memory for colour depth.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
