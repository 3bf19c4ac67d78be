/*
 * Configures Glide to prefer decoding images as 32-bit ARGB_8888 and adds no components of its
 * own.
 */
package com.mivorio.dev679314.app844633;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Set once on the builder, this decode preference applies to every load Glide makes.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // the default components serve
    }

}
