package com.torbetix.albumlengkap.nissasabyan;

final class Audio446417$16 implements RemoteMetadataTask.LoadListener {
	final Audio446417 this$0;
	final AudioItem val$item;
	
	Audio446417$16(Audio446417 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata smd) {
		this$0.showTrackInfo(val$item, smd);
	}

	@Override
	public final void onLoadError(String html, int error_code) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes drop it.
		if (error_code == -3 || error_code == -1) {
			this$0.lastBadHtml = html;
		}
		this$0.showTrackInfo(val$item, ShoutcastMetadata.empty());
	}
	
}
