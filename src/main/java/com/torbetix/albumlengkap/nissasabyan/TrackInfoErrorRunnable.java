package com.torbetix.albumlengkap.nissasabyan;

import android.widget.Toast;

/**
 * Failure path: removes the same dialog the success paths remove, then shows a toast instead of
 * the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio446454 activ;
	
	TrackInfoErrorRunnable(Audio446454 a) {
		activ = a;
	}

	@Override
	public final void run() {
		activ.removeDialog(3);
		Toast.makeText(activ, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
