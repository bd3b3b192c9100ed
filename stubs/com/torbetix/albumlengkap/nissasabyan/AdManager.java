package com.torbetix.albumlengkap.nissasabyan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it shows no ad and leaves the screen's ad
 * container as it is.
 */
public final class AdManager
{
	private AdManager() { }

	/** Would load a banner into container (which may be null); shows nothing. */
	public static void loadAd(Activity activity, LinearLayout container) { }

	/** Would refresh the banner when the screen comes back; does nothing. */
	public static void refresh() { }
}
