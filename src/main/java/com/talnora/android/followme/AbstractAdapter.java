/*
 * Binds a list of abstract maps to rows that show a title and a bookmark star. getView reuses
 * recycled rows through a ListViewHolder kept in the view's tag. Each bind asks UserDatabase for
 * the current bookmark state and installs a click listener that toggles it. showBookmark is the
 * one place the star's image and description are set.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of abstracts (serverId, title) with a bookmark star. The star is read from UserDatabase
 * each time a row is drawn, and tapping it toggles the bookmark.
 */
public class AbstractAdapter extends BaseAdapter {

	private Context ctx;
	private List<Map<String, String>> items;
	private Drawable favoriteSelected;
	private Drawable favoriteNotSelected;

	public AbstractAdapter(Context ctx, List<Map<String, String>> items, Drawable favoriteSelected, Drawable favoriteNotSelected) {
		this.ctx = ctx;
		this.items = items;
		this.favoriteSelected = favoriteSelected;
		this.favoriteNotSelected = favoriteNotSelected;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * The row's map (AbstractsList.ITEM_TITLE, ITEM_SERVERID).
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Items carry no numeric id, so the row's position serves as its id.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListViewHolder holder;
		// A null view means there is no recycled row to reuse, so the layout is inflated and its
		// child views are cached in a holder tag; later binds of that view skip the lookups.
		if (view == null) {
			view = LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);
			holder = new ListViewHolder();
			holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
			holder.listImage2 = (ImageView) view.findViewById(com.facebook.android.R.id.button);
			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}
		// The map is final so the listener below captures this position's item; since a new
		// listener replaces the old one on every bind, a recycled row's star acts on the row it
		// currently shows.
		final Map<String, String> item = items.get(position);
		holder.listTitle.setText(item.get(AbstractsList.ITEM_TITLE));

		final ImageView star = holder.listImage2;
		showBookmark(star, UserDatabase.isAbstractBookmarked(ctx, item.get(AbstractsList.ITEM_SERVERID)));
		star.setVisibility(View.VISIBLE);
		star.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String serverId = item.get(AbstractsList.ITEM_SERVERID);
				UserDatabase.toggleAbstractBookmark(ctx, item.get(AbstractsList.ITEM_TITLE), serverId);
				// The state is read back after the toggle rather than flipped locally, so the star
				// and the spoken message match what the database now holds.
				boolean bookmarked = UserDatabase.isAbstractBookmarked(ctx, serverId);
				showBookmark(star, bookmarked);
				TimedDualPaneActivity.speakText(bookmarked ? "Abstract Bookmarked" : "Abstract Unbookmarked");
			}
		});

		ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
		return view;
	}

	/**
	 * Image and content description are set together so the accessibility text always follows the
	 * drawn state.
	 */
	private void showBookmark(ImageView star, boolean bookmarked) {
		star.setImageDrawable(bookmarked ? favoriteSelected : favoriteNotSelected);
		star.setContentDescription(SyncEngine.localizeString(ctx, bookmarked ? "Bookmarked" : "Not Bookmarked"));
	}
}
