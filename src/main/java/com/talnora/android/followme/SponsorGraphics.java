package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The sponsors' launch graphics shown by the splash screen.
 */
public class SponsorGraphics {

	public static boolean hasMultipleSponsorLaunchGraphics(Context ctx, boolean arg) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Bitmap loadNextSponsorBitmap(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean shouldShowGraphic(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
