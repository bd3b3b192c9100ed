package com.torbetix.albumlengkap.nissasabyan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme attribute look-ups for the screens' toolbar and control colours.
 */
public final class ThemeAttrs
{
	private ThemeAttrs() { }

	/** The resource id the attribute refers to in the context's theme, 0 if none. */
	public static int resolveAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/** The context's theme with the style themeRes applied over it. */
	public static Resources.Theme getTheme(Context context, int themeRes)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/** The theme's primary text colour (white if it has none). */
	public static int getPrimaryColor(Resources.Theme theme)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/** The inactive form of primary: its alpha scaled by the theme's disabledAlpha. */
	public static int getSecondaryColor(Resources.Theme theme, int primary)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return Color.argb(Math.round(Color.alpha(primary) * alpha), Color.red(primary), Color.green(primary), Color.blue(primary));
	}

	/** The colour value of the attribute in the context's theme, 0 if none. */
	public static int getColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
