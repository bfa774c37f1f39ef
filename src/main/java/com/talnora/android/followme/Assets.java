/*
 * Renders a registration page into a web view from a localized template. It shows an optional
 * check-in image named in preferences, then every stored asset except that image. Each image
 * points at a locally cached copy when one exists; otherwise it uses the remote URL and starts a
 * download. The Sync menu item deletes and re-downloads the check-in image. imageCached redraws
 * the page when that download finishes.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.npe.R;

public class Assets extends HTMLView implements ImageCaching.Delegate {

	String image;
	String cachedImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle(SyncEngine.localizeString(this, "Registration"));

		updateUi();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem mi;
		mi = menu.add("Sync");
		mi.setIcon(getActionBarDrawable(R.drawable.sync_ab));
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		if (item.getTitle().equals("Sync")) {
			// Sync only re-fetches when updateUi found a cached copy. Otherwise the download
			// started there is left to complete.
			if(cachedImage != null){
				// Deleting first makes cacheURL download the image again rather than reuse the old
				// file. Passing this as the delegate brings the result back through imageCached.
				ImageCaching.deleteImage(this, image);
				ImageCaching.cacheURL(this, image, this);
			}
		} else {
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}
	
	private void updateUi() {
		String src = SyncEngine.localizeString(this, "Registration Template");
		Template tpl = new Template(src);
		Cursor assets;
		
        FMApplication.disableStrictMode();

        if(ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).contains("QuickCheckinImage")){
            this.image = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("QuickCheckinImage", null);        		
        
			if (image != null) {
				try {
					this.cachedImage = ImageCaching.localURLForURL(this, image,false).toString();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Without a cached copy the page shows the remote URL now. Caching starts with no
				// delegate, so this render does not refresh itself when the file arrives.
				if (cachedImage != null) {
					tpl.assign("CHECKINIMAGE", cachedImage);
				} else {
					tpl.assign("CHECKINIMAGE", image);
					try {
						ImageCaching.cacheURL(this, image, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				tpl.assign("HELPTEXT", SyncEngine.localizeString(this, "quickCheckinHelp", "To print your physical badge, scan this barcode at one of the quick checkin kiosks near registration"));
				tpl.parse("main.checkin");
			}
        }
		if (image != null) {
			// The check-in image is excluded so it is not listed a second time among the assets.
			assets = UserDatabase.getDatabase(this).rawQuery("SELECT url, name FROM userAssets WHERE url <> ? ORDER BY name ASC",
					new String[] { image });
		} else {
			assets = UserDatabase.getDatabase(this).rawQuery("SELECT url, name FROM userAssets ORDER BY name ASC", null);
		}
		while (assets.moveToNext()) {
			if (ImageCaching.localURLForURL(this, assets.getString(0),false) != null) {
				tpl.assign("ASSETURL", ImageCaching.localURLForURL(this, assets.getString(0),false).toString());
			} else {
				tpl.assign("ASSETURL", assets.getString(0));
				ImageCaching.cacheURL(this, assets.getString(0), null);
			}
			tpl.parse("main.assets.asset");
		}
		// The assets block is only parsed when the query returned rows, so an empty result leaves
		// no wrapper in the page.
		if (assets.getCount() > 0) {
			tpl.parse("main.assets");
		}
		tpl.parse("main");
		String html = tpl.out();
		// The base URL lets relative paths in the template resolve against the app's bundled
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
	}

	@Override
	public void imageCached(String url) {
		if (image!=null &&  url!=null && url.equals(image)) {
			// called on ImageCaching's download thread; the page is rendered on the UI thread
			runOnUiThread(new Runnable() { public void run() { updateUi(); } });
		}
	}
}
