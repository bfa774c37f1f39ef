/*
 * Adapts a JSONArray of feed rows to list rows that show the sender's handle, the tweet text and
 * the sender's picture. A null array is replaced by an empty one, so getCount gives 0 instead of
 * failing. getView reuses recycled rows through a holder kept under a keyed tag, which leaves the
 * plain tag free for the image URL.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of tweets from the feed's rows ({value:{from_user, text, profile_image_url, ..}}); each item
 * is the row's JSONObject. A row is tagged with its profile image URL, so Twitter.imageCached finds
 * it when the image arrives.
 */
public class TwitterAdapter extends BaseAdapter {

	private Context ctx;
	private JSONArray rows;

	public TwitterAdapter(Context ctx, JSONArray rows) {
		this.ctx = ctx;
		this.rows = rows != null ? rows : new JSONArray();
	}

	@Override
	public int getCount() {
		return rows.length();
	}

	@Override
	public Object getItem(int position) {
		return rows.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// Items have no stable ids, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.twitter_row, parent, false);
			holder = new ListViewHolder();
			holder.listImage = (ImageView) convertView.findViewById(R.id.user_picture);
			holder.listTitle = (TextView) convertView.findViewById(R.id.title);
			holder.listCaption = (TextView) convertView.findViewById(R.id.caption);
			// The holder is stored under the R.id.title key so that setTag(image) below does not
			// overwrite it.
			convertView.setTag(R.id.title, holder);
		} else {
			holder = (ListViewHolder) convertView.getTag(R.id.title);
		}

		// Each row must be an object with a "value" object. getItem gives null for any other
		// entry.
		JSONObject tweet = ((JSONObject) getItem(position)).optJSONObject("value");
		// isNull is checked first, so a missing or JSON null URL becomes a Java null rather than
		// text.
		String image = tweet.isNull("profile_image_url") ? null : tweet.optString("profile_image_url");
		holder.listTitle.setText("@" + tweet.optString("from_user"));
		holder.listCaption.setText(tweet.optString("text"));
		// The URL replaces the tag a recycled row held for its earlier tweet, so a late image goes
		// only to the row now showing it.
		convertView.setTag(image);
		holder.listImage.setImageBitmap(ImageCaching.imageForURL(ctx, image, false));
		return convertView;
	}
}
