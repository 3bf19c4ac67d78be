package com.mivorio.dev679314.app844633;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decoded images use full 32-bit ARGB colour instead of a lower-memory format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
