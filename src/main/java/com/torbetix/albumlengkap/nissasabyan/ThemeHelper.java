package com.torbetix.albumlengkap.nissasabyan;

import android.content.Context;

import java.util.Random;

/**
 * The fallback name in the share text ("listening to <name>"), picked at random once per screen.
 */
public final class ThemeHelper
{
	/** The names to pick from: the app's own name is the only one. */
	private static final int[] ART_NAMES = { R.string.app_name };

	private ThemeHelper() { }

	public static int randomArtIndex(Context context)
	{
		return new Random().nextInt(ART_NAMES.length);
	}

	public static String getDefaultArtName(Context context, int index)
	{
		return context.getString(ART_NAMES[index]);
	}
}
