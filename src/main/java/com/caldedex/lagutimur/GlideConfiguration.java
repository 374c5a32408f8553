package com.caldedex.lagutimur;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    /**
     * Only the decode format is set; the other builder fields keep their values.
     */
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Ensure we have 8888 color as default
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide) {
        // No components are registered; Glide keeps its defaults.
    }
}
