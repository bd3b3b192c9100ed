/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, growing or shrinking the
 * width, the height or both from the room the parent offers. The constructor reads five styled
 * attributes once into final fields. onMeasure first takes the offered size minus padding, then
 * may cap it by a fraction of a chosen ancestor's size. It then scales the drawable to that room
 * and hands exact sizes to ImageView.onMeasure.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * True when aspectAdjust has bit 1 set. The width is then the driving dimension and the height
	 * is derived from it.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
    }

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust is a flag set: bit 1 adjusts the width and bit 2 the height. With both bits
		// set, the drawable is fitted inside both bounds.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
		// Id of an ancestor whose size caps the available room. The value -1 means no ancestor is
		// set, and onMeasure then skips the cap.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
		// Fractions of that ancestor's width and height to use. Both default to 1, and with both
		// at 1 the ancestor is ignored even when parentId is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
		a.recycle();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	   /* Adjust the measurements:
		* Adjust the measured dimensions, and keep those not affected by the ratios.
	    */
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int measuredWidthAdj = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeightAdj = MeasureSpec.getSize(heightMeasureSpec);

		final double multiplier;
		final int horizontalPaddings = getPaddingLeft() + getPaddingRight();
		final int verticalPaddings = getPaddingTop() + getPaddingBottom();
		// Room for the drawable itself. Padding is removed here and added back when the exact
		// specs are built.
		double adjustedWidth = measuredWidthAdj - horizontalPaddings;
		double adjustedHeight = measuredHeightAdj - verticalPaddings;
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// adjust the dimensions based on the parent's size:
			ViewParent p = getParent();
			// Walks up through ancestors until one has the matching id. If none matches, p ends up
			// null and no cap is applied.
			while (p != null) {
				if (p instanceof View && ((View)p).getId() == parentId) {
					break;
				}
				p = p.getParent();
			}
			if (p != null) {
				final View parentView = (View)p;
				final ViewGroup.LayoutParams parentLayout = parentView.getLayoutParams();
				if (parentLayout != null) {
					// A positive layout width is a fixed size. Otherwise (MATCH_PARENT or
					// WRAP_CONTENT) the ancestor's last measured width is used. For example, width
					// 400, ratio 0.5 and padding 20 give w = 180.
					double w = parentLayout.width > 0 ? 
							(double)parentLayout.width * widthRatio - (double)horizontalPaddings :
							(double)parentView.getMeasuredWidth() * widthRatio - (double)horizontalPaddings;
					double h = parentLayout.height > 0 ? 
							(double)parentLayout.height * heightRatio - (double)verticalPaddings :
							(double)parentView.getMeasuredHeight() * heightRatio - (double)verticalPaddings;
					// The cap only shrinks. A non-positive result, such as an unmeasured ancestor,
					// leaves the offered size as it is.
					if (w > 0 && adjustedWidth > w)
						adjustedWidth = w;
					if (h > 0 && adjustedHeight > h)
						adjustedHeight = h;
				}
			}
		}
		
		
		Drawable dr = getDrawable();
		if (dr != null) {
			if(adjustWidth && adjustHeight) {
				final double d_w = (double)dr.getIntrinsicWidth();
				final double d_h = (double)dr.getIntrinsicHeight();
				if (d_w > 0 && d_h > 0) {
					// The smaller scale fits the drawable inside both bounds. For example, room
					// 300x200 and a 100x50 drawable give min(3, 4) = 3, so the view measures
					// 300x150 plus padding.
					multiplier = Math.min(Math.abs(adjustedWidth / d_w),
							Math.abs(adjustedHeight / d_h));
				
					// Adding 0.5 before the int cast rounds the positive size to the nearest
					// pixel.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(multiplier * d_w + 0.5) + horizontalPaddings, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(multiplier * d_h + 0.5) + verticalPaddings, MeasureSpec.EXACTLY));
					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double d_w = (double)dr.getIntrinsicWidth();
				if (d_w > 0) {
					// Only the height is derived: the width spec passes through unchanged. For
					// example, width 200 with a 100x80 drawable gives a height of 160.
					multiplier = adjustedWidth / d_w;
				
					super.onMeasure(widthMeasureSpec, 
						MeasureSpec.makeMeasureSpec((int)(multiplier * (double)dr.getIntrinsicHeight() + 0.5) + verticalPaddings, MeasureSpec.EXACTLY));
					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double d_h = (double)dr.getIntrinsicHeight();
				if (d_h > 0) {
					multiplier = adjustedHeight / d_h;
				
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(multiplier * (double)dr.getIntrinsicWidth() + 0.5) + horizontalPaddings, MeasureSpec.EXACTLY),
						heightMeasureSpec);
					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// With no drawable, or a drawable without an intrinsic size, the offered specs are
			// used unchanged.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
}
