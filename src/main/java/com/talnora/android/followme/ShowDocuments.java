/*
 * Lists documents from the show database through a cursor that stays open for the activity's life
 * and is closed in onDestroy. A tap reads the URL from that cursor at the tapped position. An id
 * extra opens its document only on first creation, so recreation with saved state does not reopen
 * it. Opening calls disableSplashScreen and then sends an ACTION_VIEW intent; when no app handles
 * the URL, only a warning is logged.
 */
package com.talnora.android.followme;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.npe.R;

/**
 * The show's documents and show dailies (show database table documents), newest first. Extras:
 * "type" ("daily" or "document") lists only that kind; "id" (documents.rowid) opens that document
 * at once. A document opens in the app that views its URL.
 */
public class ShowDocuments extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {

	private Cursor documents;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_list);
		setTimedAction("Show Documents");
		String type = extras != null ? extras.getString("type") : null;
		actionBar.setTitle(SyncEngine.localizeString(this, "daily".equals(type) ? "Show Daily" : "Documents"));

		// The type filter is bound as an argument; with no type there is no WHERE clause and the
		// arguments are null, so every document is listed. Documents with the same date sort by
		// name, ignoring case.
		documents = FMDatabase.getDatabase(this).rawQuery("SELECT rowid AS _id, name, url FROM documents" + (type != null ? " WHERE type = ?" : "")
				+ " ORDER BY date DESC, upper(name)", type != null ? new String[] { type } : null);
		setListAdapter(new FormattedListCursorAdapter(this, R.layout.generic_list_row, documents,
				new String[] { "name" }, new int[] { R.id.list_complex_title }));
		setOnItemClickListener(this);

		long id = extras != null ? extras.getLong("id", -1) : -1;
		// savedInstanceState is null only on first creation, and -1 means no id extra was given.
		if (savedInstanceState == null && id != -1) {
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT url FROM documents WHERE rowid = ?", new String[] { Long.toString(id) });
			if (c.moveToFirst()) {
				open(c.getString(0));
			}
			c.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position equals the cursor row because this adapter adds no headers; column 2 is
		// url.
		documents.moveToPosition(position);
		open(documents.getString(2));
	}

	private void open(String url) {
		disableSplashScreen();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.w("ShowDocuments", "no app views " + url);
		}
	}

	@Override
	protected void onDestroy() {
		documents.close();
		super.onDestroy();
	}
}
