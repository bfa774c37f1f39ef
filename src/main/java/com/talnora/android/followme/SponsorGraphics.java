package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sponsors' launch graphics that take turns on the splash screen: show record
 * graphics.sponsors, an array of image URLs. Each showing takes the next graphic (Prefs
 * sponsorGraphicIndex); a graphic is shown at most once every sponsor_repeat_interval seconds (show
 * setting, default 600).
 */
public class SponsorGraphics {

	private static JSONArray urls(Context ctx) {
		JSONObject graphics = SyncEngine.getShowRecord(ctx).optJSONObject("graphics");
		JSONArray urls = graphics != null ? graphics.optJSONArray("sponsors") : null;
		return urls != null ? urls : new JSONArray();
	}

	private static SharedPreferences prefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Whether the show has several sponsor graphics; with cacheMissing the ones not cached yet are
	 * queued for caching.
	 */
	public static boolean hasMultipleSponsorLaunchGraphics(Context ctx, boolean cacheMissing) {
		JSONArray urls = urls(ctx);
		for (int i = 0; cacheMissing && i < urls.length(); i++) {
			if (!ImageCaching.imageDownloaded(ctx, urls.optString(i))) {
				ImageCaching.cacheURL(ctx, urls.optString(i), null);
			}
		}
		return urls.length() > 1;
	}

	/**
	 * The next cached graphic in turn, scaled to the screen, or null when none is cached.
	 */
	public static Bitmap loadNextSponsorBitmap(Context ctx) {
		JSONArray urls = urls(ctx);
		int index = prefs(ctx).getInt("sponsorGraphicIndex", 0);
		for (int i = 0; i < urls.length(); i++) {
			int next = (index + i) % urls.length();
			JSONObject graphic = new JSONObject();
			try {
				graphic.put("sponsor", urls.optString(next));
			} catch (Exception e) {
				continue;
			}
			Bitmap bitmap = SyncEngine.fullScreenImage(ctx, "sponsor", graphic, false);
			if (bitmap != null) {
				prefs(ctx).edit().putInt("sponsorGraphicIndex", next + 1).putLong("lastSponsorGraphic", System.currentTimeMillis()).commit();
				return bitmap;
			}
		}
		return null;
	}

	public static boolean shouldShowGraphic(Context ctx) {
		long interval = (long) (SyncEngine.positiveFloatNamed(ctx, "sponsor_repeat_interval", 600) * 1000);
		return System.currentTimeMillis() - prefs(ctx).getLong("lastSponsorGraphic", 0) >= interval;
	}
}
