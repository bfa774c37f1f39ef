/*
 * Reads one ad's row, shows its banner in an ImageView that fills the screen, and loads the image
 * off the main thread. The screen closes at once when the rowid matches no ad.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * One ad (extra "ad": the ads rowid) filling the screen; tapping it opens its landing page
 * through FMUriLauncher (a link of the show, or a web page).
 */
public class FullScreenAdView extends TimedDualPaneActivity {

	private ImageView image;
	private String bannerUrl;
	private String landingPageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default of -1 matches no row, so a missing extra closes the screen below.
		long ad = getIntent().getLongExtra("ad", -1);
		Cursor c = AdEngine.getDatabase(this).rawQuery("SELECT serverId, vendor, bannerImageURL, landingPageURL FROM ads WHERE rowid = ?",
				new String[] { Long.toString(ad) });
		if (!c.moveToFirst()) {
			c.close();
			finish();
			return;
		}
		// Timing starts only once the ad is found, with its serverId as the id.
		setTimedAction("Full Screen Ad");
		setTimedId(c.getString(0));
		actionBar.setTitle(c.getString(1));
		bannerUrl = c.getString(2);
		landingPageUrl = c.getString(3);
		c.close();

		image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setContentDescription(actionBar.getTitle());
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A missing or empty landing page makes a tap do nothing.
				if (landingPageUrl != null && landingPageUrl.length() > 0) {
					FMUriLauncher.launchUri(FullScreenAdView.this, Uri.parse(landingPageUrl));
				}
			}
		});
		setContentView(image);

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... voids) {
				// Runs on a worker thread; onPostExecute sets the result on the main thread, and a
				// null bitmap leaves the view blank.
				return ImageCaching.imageForURL(FullScreenAdView.this, bannerUrl, true);
			}

			@Override
			protected void onPostExecute(Bitmap bmp) {
				image.setImageBitmap(bmp);
			}
		}.execute();
	}
}
