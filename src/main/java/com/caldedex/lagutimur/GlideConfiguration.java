package com.caldedex.lagutimur;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Only the decode format is set; the other builder fields keep their values.
     */
    @Override
    public final void a(final f_2 builder) {
        // Ensure we have 8888 color as default
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
