/*
 * Shows the live coupon ads as a list of banner images sorted by vendor, with the search box
 * hidden. A tap opens the ad's landing page in a full-screen view if it has one; otherwise it
 * opens the linked exhibitor's detail page, found by server id. The static entry point returns an
 * intent only when at least one live coupon exists.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import java.util.HashMap;

public class SpecialOffers extends TimedDualPaneActivity implements
		AdapterView.OnItemClickListener {

	public SpecialOffers() {
		super();
	}

	/**
	 * Returns null when there is no live coupon, so callers must handle a missing intent.
	 */
	public static Intent handleSpecialOffersAction(Context ctx, HashMap<String, String> parameters) {
		Intent intent = null;
		if (AdEngine.queryHasResults(ctx, "SELECT rowid FROM ads WHERE type = 'coupon' AND live <> 0 LIMIT 1", null)) {
			intent = new Intent(ctx, SpecialOffers.class);
		}				
		return intent;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Special Offers");
		setContentView(R.layout.exhibitors_list);
		actionBar.setTitle(SyncEngine.localizeString(this, "Special Offers"));
		setEmptyText(SyncEngine.localizeString(this, "emptyAds", "There are no special offers currently available"));
		findViewById(R.id.searchText).setVisibility(View.GONE);
		// The cursor stays open for the life of the adapter; column 1, bannerImageURL, is read
		// again in getView.
		Cursor ads = AdEngine.getDatabase(this).rawQuery("SELECT rowid as _id, bannerImageURL FROM ads WHERE type = 'coupon' AND live <> 0 ORDER BY upper(vendor)", null);

		setListAdapter(new SpecialOfferListAdapter(this, R.layout.special_offer_list_row, ads, new String[] { "bannerImageURL" }, new int[] { R.id.textView1 }));

		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// id is the ad's rowid, because the list query aliases rowid as _id.
		Cursor ad = AdEngine.getDatabase(this).rawQuery("SELECT landingPageURL, exhibitorId FROM ads WHERE rowid = ?", new String[]{Long.toString(id)});
		if(ad.moveToFirst()) {
			if(ad.getString(0) != null && ad.getString(0).length() > 0) {
				Intent i = new Intent(this, FullScreenAdView.class);
				i.putExtra("ad", id);
				startActivity(i);
			} else if(ad.getString(1) != null && ad.getString(1).length() > 0) {
				Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT rowId FROM exhibitors WHERE serverId = ?", new String[]{ad.getString(1)});
				if(exhibitor.moveToFirst()) {
					Intent i = new Intent(this, ExhibitorDetail.class);
					i.putExtra("id", exhibitor.getLong(0));
					startActivity(i);
				}
				exhibitor.close();
			}
		}
		ad.close();
	}

	private static class SpecialOfferListAdapter extends SimpleCursorAdapter {

		private Context context;
		private int[] to;

		public SpecialOfferListAdapter(Context ctx, int layout, Cursor c,
				String[] from, int[] to) {
			super(ctx, layout, c, from, to);
			context = ctx;
			this.to = to;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView moves the cursor to this position, so the getString(1) below reads
			// this row's banner URL.
			View view = super.getView(position, convertView, parent);
			Cursor c = getCursor();
			ImageView image = ((ImageView) view.findViewById(R.id.imageView1));  
			image.setAdjustViewBounds(true);
			// The banner bitmap is returned directly by this call on the UI thread, and strict
			// mode is turned off just before it.
			FMApplication.disableStrictMode();
			Bitmap bmp = ImageCaching.imageForURL(view.getContext(),c.getString(1),true);
			// Marking the bitmap as 72 dpi scales it when drawn, e.g. a 100 px wide banner reports
			// about 222 px on a 160 dpi screen (100 × 160 / 72). A banner that could not be had is null.
			if (bmp != null) bmp.setDensity(72);
			image.setImageBitmap(bmp);
			// Each bound text view, here the one showing the banner URL, gets the shared text size
			// limits.
			for (int id: to) {
				View subview = view.findViewById(id);
				if (subview instanceof TextView) {
					ListUtils.enforceTextSizeLimits(context, (TextView)subview);
				}
			}
			return view;
		}
	}

	

}
