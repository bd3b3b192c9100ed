/*
 * Builds a view tree in a Robolectric activity, measures it at exactly 400 x 400 and checks the
 * size AspectRatioImageView picks when its attributes tie its width to a named ancestor through a
 * ratio and let it adjust both sides to the drawable.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void fitsDrawableInsideTheAncestorShareItsRatiosGive() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout ancestor = new LinearLayout(activity);
		// Gives the layout the id that the aspectParent attribute below refers to.
		ancestor.setId(android.R.id.content);
		FrameLayout holder = new FrameLayout(activity);
		ancestor.addView(holder, new LinearLayout.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, "width|height")
				.addAttribute(R.attr.aspectParent, "@android:id/content")
				.addAttribute(R.attr.aspectWidthRatio, "0.5")
				.build());
		// A 100 x 50 bitmap gives the drawable an intrinsic size whose width is twice its height.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		holder.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));

		// Measuring the root with EXACTLY specs gives every child a measured size without a layout
		// pass.
		ancestor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));

		// The ancestor's 400 px width at ratio 0.5 caps the width at 200; the 2:1 drawable is
		// fitted inside 200 x 400, so 200 x 100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
