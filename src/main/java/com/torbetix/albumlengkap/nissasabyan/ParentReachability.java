package com.torbetix.albumlengkap.nissasabyan;

import android.content.Context;
import android.os.Build;

/**
 * Answers the screens' isParentReachable().
 */
public class ParentReachability
{
	/** True when key names the material theme family ("material") and the platform has it (API 21+), which shows Up. */
	public boolean isReachable(Context context, String key)
	{
		return "material".equals(key) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
