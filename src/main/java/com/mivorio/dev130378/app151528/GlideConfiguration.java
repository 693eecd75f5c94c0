package com.mivorio.dev130378.app151528;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // ARGB_8888 keeps alpha and full colour at four bytes per pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
