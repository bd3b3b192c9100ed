/*
 * When run, removes dialog 3 from the Audio446438 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.widget.Toast;

final class TrackInfoErrorUpdater implements Runnable {
	private final Audio446438 activity;
	
	TrackInfoErrorUpdater(Audio446438 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
