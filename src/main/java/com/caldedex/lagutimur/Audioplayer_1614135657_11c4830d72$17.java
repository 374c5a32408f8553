package com.caldedex.lagutimur;

final class Audioplayer_1614135657_11c4830d72$17 implements TrackInfoListener
{
	final Audioplayer_1614135657_11c4830d72 outer;
	final AudioItem item;
	
	Audioplayer_1614135657_11c4830d72$17(Audioplayer_1614135657_11c4830d72 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		// Dialog 3 is removed first; dialog 2 is shown last, after the fields are filled and
		// hasTrackInfo is set.
		outer.removeDialog(3);
		Audioplayer_1614135657_11c4830d72.clearTrackInfo(outer);
		outer.trackTitle = item.title;
		
		if(ti != null)
		{
			outer.trackArtist = ti.artist;
			outer.trackAlbum = ti.album;
			outer.trackGenre = ti.genre;
		}
		else
		{
			// A null TrackInfo still opens the dialog, with artist, album and genre empty.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		
		outer.trackComment = "";

		outer.trackDescription = item.description;
		
		Audioplayer_1614135657_11c4830d72.refreshTrackView(outer);
		outer.hasTrackInfo = true;
		Audioplayer_1614135657_11c4830d72.dismissTrackDialog(outer);
		outer.showDialog(2);
	}
}
