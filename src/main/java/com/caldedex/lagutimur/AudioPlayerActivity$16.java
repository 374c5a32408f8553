package com.caldedex.lagutimur;

/**
 * Handle the LoadResult callback.
 */
final class AudioPlayerActivity$16 implements TrackLoader.Listener {
    /** The audio item. */
    final AudioItem val$item;

	/**
	 * Constructs the callback.
	 * 
	 * @param activity The owning activity.
	 * @param item The audio item.
	 */
    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem item) {
        super();
        this.outer = activity;
        this.val$item = item;
    }

	final AudioPlayerActivity outer;

    @Override
    public final void onLoaded(LoadResult loadResult) {
        // Passes the result to the activity together with the item this callback was created for.
        AudioPlayerActivity.access$3300(outer, val$item, loadResult);
    }

    /**
     * Handle errors during the load.
     * 
     * @param error
     *            The error.
     * @param httpStatus
     *            The status code.
     */
    @Override
    public final void onError(String error, int httpStatus) {
        // Only status codes -3 and -1 store the error message; other codes are ignored here.
        if (httpStatus == -3 || httpStatus == -1) {
            outer.loadError = error;
        }
    }
}
