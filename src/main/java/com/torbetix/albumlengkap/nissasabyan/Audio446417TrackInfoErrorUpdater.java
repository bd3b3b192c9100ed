/*
 * A Runnable that removes the progress dialog and shows a long toast saying the track info could
 * not be got.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.widget.Toast;

final class Audio446417TrackInfoErrorUpdater implements Runnable {
	final Audio446417 activity;
	
	Audio446417TrackInfoErrorUpdater(Audio446417 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio446417.PROGRESS_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
