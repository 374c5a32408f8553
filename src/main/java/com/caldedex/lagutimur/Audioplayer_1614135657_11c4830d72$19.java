package com.caldedex.lagutimur;

import android.widget.Toast;

final class Audioplayer_1614135657_11c4830d72$19 implements Runnable
{
	final Audioplayer_1614135657_11c4830d72 outer;
	
	Audioplayer_1614135657_11c4830d72$19(Audioplayer_1614135657_11c4830d72 outer)
	{
		this.outer = outer;
	}
		
	@Override
	public final void run()
	{
		// Only dialog 3 is removed and a toast shown; no track fields change.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
