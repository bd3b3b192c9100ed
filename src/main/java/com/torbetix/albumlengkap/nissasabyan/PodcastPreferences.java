package com.torbetix.albumlengkap.nissasabyan;

import android.content.Context;

/**
 * The player type the screens read when they start: they always stream.
 */
public final class PodcastPreferences
{
	private PodcastPreferences() { }

	public static StreamType getStreamType(Context context)
	{
		return StreamType.STREAM;
	}
}
