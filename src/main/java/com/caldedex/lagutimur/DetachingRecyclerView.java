package com.caldedex.lagutimur;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that attempts to avoid memory leaks by clearing the adapter when detached.
 * This *should* reset/reclaim all views and bindings without any user-code needing to worry about it.
 */
public class DetachingRecyclerView extends RecyclerView {
    /**
     * Clearing the adapter after detaching lets RecyclerView recycle its views. The true flag
     * removes and recycles existing views instead of keeping them.
     */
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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the adapter after detaching lets RecyclerView recycle its views. The true flag
        // removes and recycles existing views instead of keeping them.
        swapAdapter(null, true);
    }
}
