/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.widget.Toast;

final class Audio446442TrackInfoErrorUpdater implements Runnable {
	private final Audio446442 activity;
	
	Audio446442TrackInfoErrorUpdater(Audio446442 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
