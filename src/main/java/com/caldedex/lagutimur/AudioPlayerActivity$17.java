package com.caldedex.lagutimur;

/**
 * On track info population, display the track info dialog.
 */
final class AudioPlayerActivity$17 implements TrackInfoListener {
    /** The audio item. */
    final AudioItem val$item;

	/**
	 * Constructs the callback.
	 * 
	 * @param activity The owning activity.
	 * @param item The audio item.
	 */
    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem item) {
        super();
        this.outer = activity;
        this.val$item = item;
    }

	final AudioPlayerActivity outer;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        AudioPlayerActivity.access$5300(outer);

        outer.trackTitle = val$item.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Genre comes from trackInfo like the rest, empty when trackInfo is null.
        outer.trackGenre = trackInfo != null ? trackInfo.genre : "";
        outer.trackDuration = val$item.duration;
        AudioPlayerActivity.access$5100(outer);

        // The flag is set before showDialog is called.
        outer.trackInfoDialogShown = true;
        AudioPlayerActivity.access$5500(outer);
        outer.showDialog(2);
    }
}
