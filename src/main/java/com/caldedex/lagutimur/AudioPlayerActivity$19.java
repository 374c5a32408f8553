package com.caldedex.lagutimur;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class AudioPlayerActivity$19 implements Runnable {
    /**
     * Constructor.
     * 
     * @param activity The owning activity.
     */
	AudioPlayerActivity$19(AudioPlayerActivity activity) {
        super();
        this.outer = activity;
    }

	final AudioPlayerActivity outer;

    @Override
    public final void run() {
        // Only dialog 3 is removed, and no track fields change, so the values from earlier stay in
        // place.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
