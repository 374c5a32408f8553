package com.caldedex.lagutimur;

/**
 * Shows dialog 2 with only the item's title and duration; every other track field is set to an
 * empty string.
 */
final class AudioPlayerActivity$18 implements Runnable {
    /** The audio item. */
    final AudioItem val$item;

	/**
	 * Constructs the runnable.
	 * 
	 * @param activity The owning activity.
	 * @param item The audio item.
	 */
    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem item) {
        super();
        this.outer = activity;
        this.val$item = item;
    }

	final AudioPlayerActivity outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioPlayerActivity.access$5300(outer);
        // Unlike the TrackInfoCallback path, access$5500 runs here before the fields are filled.
        AudioPlayerActivity.access$5500(outer);

        outer.trackTitle = val$item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackGenre = "";
        outer.trackDuration = val$item.duration;
        AudioPlayerActivity.access$5100(outer);

        outer.trackInfoDialogShown = true;
        outer.showDialog(2);
    }
}
