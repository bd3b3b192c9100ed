/*
 * Closes the activity's progress dialog and tells the user, in a long toast, that track info could
 * not be obtained.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio446454 activity;
	
	TrackInfoErrorRunnable(Audio446454 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio446454.PROGRESS_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
