/*
 * Shared styling helpers for list screens: they inflate row and header layouts, apply fixed text
 * colors and sizes, then clamp those sizes to the theme's list font limits from SyncEngine. The
 * separator background comes from a theme image, with a bundled file as fallback. Image loader
 * options and a shared collator are also handed out for list adapters and sorting. All members are
 * static, and the collator is created on first use and shared from then on.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.text.Collator;

public class ListUtils {
	/**
	 * Created on the first call to getCollator and reused afterwards.
	 */
	private static Collator collator;

	/*
	 * Caches the background image used for the section heads of the list views.
	 */
	public static void init(Context ctx) {
		ImageCaching.cacheURL(ctx, SyncEngine.getThemeResourceURL(ctx, "bg-primary-img"), null);
	}

	public static View getListLayout(Context ctx){
		return getListLayout(ctx, R.layout.generic_list_row);
	}

	/**
	 * Inflates the row without a parent and sets the title to bold 18sp dark gray and the caption
	 * to 14sp lighter gray. It then clamps both through enforceTextSizeLimits, so the theme limits
	 * take precedence over these defaults. The layout must contain list_complex_title and
	 * list_complex_caption.
	 */
	public static View getListLayout(Context ctx, int layout) {
		RelativeLayout itemLayout = (RelativeLayout)LayoutInflater.from(ctx).inflate(layout, null);
		itemLayout.setMinimumHeight(50);
		TextView titleView = (TextView)itemLayout.findViewById(R.id.list_complex_title);
		titleView.setTextColor(getColorFromHex("#444444"));
		titleView.setTextSize(18);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		TextView captionView = (TextView)itemLayout.findViewById(R.id.list_complex_caption);
		captionView.setTextColor(getColorFromHex("#666666"));
		captionView.setTextSize(14);
		captionView.setTypeface(Typeface.DEFAULT);
		enforceTextSizeLimits(ctx, titleView);
		enforceTextSizeLimits(ctx, captionView);
		return itemLayout;
	}

	public static View getListSeparator(Context ctx){
		return LayoutInflater.from(ctx).inflate(R.layout.alerts_list_header, null);
	}

	/**
	 * Styles the header TextView already present in the activity's layout and gives it the
	 * separator image as its background.
	 */
	public static void setListSeparatorInActivity(Activity act){
		TextView sep = (TextView)act.findViewById(R.id.list_header_title);
		sep.setTextSize(18);
		sep.setTypeface(Typeface.DEFAULT_BOLD);
		sep.setTextColor(getColorFromHex("#444444"));
		sep.setBackgroundDrawable(getListSeparatorImage(act));
		enforceTextSizeLimits(act.getApplicationContext(), sep);
	}

	public static Drawable getListSeparatorImage(Context ctx){
			
		Drawable drawable = Drawable.createFromPath(SyncEngine.getThemeResourceURL(ctx, "bg-primary-img"));
		// fall back to the bundled light background
		if(drawable == null) {
			drawable = Drawable.createFromPath(new File(ShellUtils.getFilesDir(ctx), "light-bg.png").getAbsolutePath());
			}
					
		// below API 19 the image is scaled to a 25dp high strip
		if(drawable != null && !Utils.apiLevelCheck(19)) {
			int dpHeight = 25;
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displayMetrics);
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			// Example: at density 2.0 the new height is ceil(25 * 2.0) = 50 px, while the width
			// stays at the image's intrinsic width. The cast requires the file to have decoded as
			// a bitmap.
			drawable = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, drawable.getIntrinsicWidth(), (int) (Math.ceil(dpHeight*displayMetrics.density)), true));
		}
		return drawable;	
	}

	public static int getColorFromHex(String hex){
		return Color.parseColor(hex);
	}

	public static TextView setTitleViewParams(TextView text){
		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) text.getLayoutParams();
		// A value of 0 turns the vertical centering rule off, so the title keeps only its other
		// position rules.
		textParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		text.setLayoutParams(textParams);
		return text;
	}

	/**
	 * Uses the same placeholder while loading and for an empty URI, caches both in memory and on
	 * disc, and decodes as RGB_565, which takes two bytes per pixel instead of four.
	 */
	public static DisplayImageOptions getListDisplayImageOptions(int defaultImage) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(defaultImage)
		.showImageForEmptyUri(defaultImage)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	public static DisplayImageOptions getListDisplayImageOptions() {
		return getListDisplayImageOptions(R.drawable.defaultprofilephoto);		
	}
	
	public static Collator getCollator() {
		if (collator == null) {
			collator = Collator.getInstance();
			// Secondary strength makes comparisons ignore case while still telling accented
			// letters apart.
			collator.setStrength(Collator.SECONDARY);
		}
		return collator;
	}

	public static void enforceTextSizeLimits(Context ctx, TextView listTitle) {
		enforceTextSizeLimits(ctx, listTitle, null);
	}
	/**
	 * Only acts when the theme sets list font limits. The current size, read in pixels, is
	 * compared against each limit plus one. For example, with a max of 20, any size at or above 21
	 * becomes 21sp on a single ellipsized line. The min side works the same way for sizes at or
	 * below min plus one. The max check wins when both match.
	 */
	public static void enforceTextSizeLimits(Context ctx, TextView listTitle, View parent) {
		if (SyncEngine.hasListFontLimits(ctx)) {
			float prev = listTitle.getTextSize();
			Double maxFontSize = SyncEngine.getMaxListFontSize(ctx);
			Double minFontSize = SyncEngine.getMinListFontSize(ctx);
			Double minTestSize = minFontSize == null ? null : 1 + minFontSize;
			Double maxTestSize = maxFontSize == null ? null : 1 + maxFontSize;
			if (maxFontSize != null && prev >= maxTestSize) {
				listTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxTestSize.floatValue());
				listTitle.setEllipsize(TextUtils.TruncateAt.END);
				listTitle.setSingleLine();
			} else if (minFontSize != null && prev <= minTestSize) {
				listTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, minTestSize.floatValue());
				listTitle.setEllipsize(TextUtils.TruncateAt.END);
				listTitle.setSingleLine();
			}
			float newSize = listTitle.getTextSize();
			// If the size changed, the parent's height is scaled by the same ratio and its width
			// is kept: going from 24 to 21 gives 0.875, so a parent 80 high becomes 70. The parent
			// gets new RelativeLayout params, which replace any rules it had before.
			float ratio = newSize/prev;
			// grow or shrink the container along with the text
			if (parent != null && ratio != 1) {
				int newHeight = (int)(parent.getHeight() * ratio);
				int oldWidth = parent.getWidth();
				parent.setLayoutParams(new RelativeLayout.LayoutParams(oldWidth, newHeight));
			}
		}
	}
	
}
