package com.caldedex.lagutimur;

/**
 * Track load callbacks for one item, passed on to the outer class's static helpers.
 */
final class Audioplayer_1614135657_11c4830d72$16 implements TrackLoader.Listener
{
	final Audioplayer_1614135657_11c4830d72 outer;
	final AudioItem item;
	
	Audioplayer_1614135657_11c4830d72$16(Audioplayer_1614135657_11c4830d72 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result)
	{			
		Audioplayer_1614135657_11c4830d72.handleLoadResult(outer, item, result);
	}

	
	// only the messages of error codes -3 and -1 are kept.
	@Override
	public final void onError(String error, int whichError)
	{
		// Any other error code leaves errorMessage as it was.
		if(whichError == -3 || whichError == -1)
			outer.errorMessage = error;
	}
}
