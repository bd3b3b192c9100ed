package com.torbetix.albumlengkap.nissasabyan;

import android.widget.Toast;

final class Audio446417$19 implements Runnable {
	final Audio446417 this$0;
	
	Audio446417$19(Audio446417 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast toast = Toast.makeText(this$0, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
