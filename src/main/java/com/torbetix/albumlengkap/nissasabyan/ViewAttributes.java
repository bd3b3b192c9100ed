package com.torbetix.albumlengkap.nissasabyan;

/**
 * Attribute sets of the project's custom views.
 */
final class ViewAttributes {

	static final class Styleable {
		/** 0 adjust flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
