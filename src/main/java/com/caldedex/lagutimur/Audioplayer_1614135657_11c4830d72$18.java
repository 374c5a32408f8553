package com.caldedex.lagutimur;

final class Audioplayer_1614135657_11c4830d72$18 implements Runnable
{
	final Audioplayer_1614135657_11c4830d72 outer;
	final AudioItem item;
	
	Audioplayer_1614135657_11c4830d72$18(Audioplayer_1614135657_11c4830d72 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
		
	@Override
	public final void run()
	{
		// Ends like a null TrackInfo callback: only title and description come from item. Here the
		// track dialog is dismissed before the fields are set.
		outer.removeDialog(3);
		Audioplayer_1614135657_11c4830d72.clearTrackInfo(outer);
		Audioplayer_1614135657_11c4830d72.dismissTrackDialog(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";

		outer.trackDescription = item.description;
		
		Audioplayer_1614135657_11c4830d72.refreshTrackView(outer);
		outer.hasTrackInfo = true;
		outer.showDialog(2);
	}
}
