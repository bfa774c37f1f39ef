package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.talnora.android.followme.npe.R;

/**
 * The user's friends (user table friends, filled by the friends sync, which runs again when the
 * screen opens); a friend opens FriendDetail. Messages and Leads list their tables the same way
 * with their own fields set.
 */
public class Friends extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, SyncEngine.Delegate {
	static final String CAPTION_CONTEXT = "Friends";

	String title = "Friends";
	String emptyKey = "noFriends";
	String emptyText = "You have no friends yet. Send a friend request from an attendee's page.";
	/** Rows with _id (the rowId the detail screen takes as "id") and title. */
	String query = "SELECT rowId AS _id, firstName || ' ' || lastName AS title FROM friends ORDER BY upper(lastName), upper(firstName)";
	Class<?> detail = FriendDetail.class;
	boolean syncFriends = true;

	private CursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction(title);
		setContentView(R.layout.simple_list);
		actionBar.setTitle(SyncEngine.localizeString(this, title, title, CAPTION_CONTEXT));
		setEmptyText(SyncEngine.localizeString(this, emptyKey, emptyText, CAPTION_CONTEXT));
		adapter = new FormattedListCursorAdapter(this, R.layout.generic_list_row, null,
				new String[] { "title" }, new int[] { R.id.list_complex_title });
		setListAdapter(adapter);
		setOnItemClickListener(this);
		if (syncFriends)
			SyncEngine.updateFriendsSync(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		syncDone();
	}

	/**
	 * Reloads the list; the friends sync may call it from another thread.
	 */
	@Override
	public void syncDone() {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.changeCursor(load());
			}
		});
	}

	Cursor load() {
		return UserDatabase.getDatabase(this).rawQuery(query, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, detail).putExtra("id", id));
	}
}
