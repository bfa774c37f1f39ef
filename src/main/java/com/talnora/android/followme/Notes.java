/*
 * Shows and edits the user's note on one linked item and stores it in the user database whenever
 * the screen pauses. handleNotesAction builds the launch intent for an event link. onCreate loads
 * any note saved under the linkedId and type pair. onPause writes the note back, so the Save
 * button only has to finish the activity.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import java.util.HashMap;

/**
 * The user's note on one item (extras "linkedId", "type": event, exhibitor, friend or lead, and
 * "linkedName"), kept in userNotes whenever the screen is left; an emptied note is removed.
 */
public class Notes extends TimedDualPaneActivity {

	private String linkedId, type, linkedName;
	private EditText text;

	/**
	 * The note of the session named by a link's "event" (a schedule serverId).
	 */
	public static Intent handleNotesAction(Context ctx, HashMap<String, String> parameters) {
		// The session title is found through the schedule row; when no schedule has this serverId,
		// the method returns null and the caller gets no intent.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId "
				+ "WHERE schedules.serverId = ?", new String[] { parameters.get("event") });
		Intent i = null;
		if (c.moveToFirst()) {
			i = new Intent(ctx, Notes.class).putExtra("linkedId", parameters.get("event")).putExtra("type", "event").putExtra("linkedName", c.getString(0));
		}
		c.close();
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_entry);
		linkedId = extras.getString("linkedId");
		type = extras.getString("type");
		linkedName = extras.getString("linkedName");
		setTimedAction("Notes");
		setTimedId(linkedId);
		actionBar.setTitle(SyncEngine.localizeString(this, "Notes"));
		((TextView) findViewById(R.id.entryHeading)).setText(linkedName);
		text = (EditText) findViewById(R.id.entryText);
		// A note is keyed by the pair linkedId and noteType, the same key onPause uses to update
		// or delete it.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT notes FROM userNotes WHERE linkedId = ? AND noteType = ?",
				new String[] { linkedId, type });
		if (c.moveToFirst()) {
			text.setText(c.getString(0));
		}
		c.close();
		Button done = (Button) findViewById(R.id.entryButton);
		done.setText(SyncEngine.localizeString(this, "Save"));
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing leads to onPause, which does the saving; leaving by Back saves the
				// same way.
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		String notes = text.getText().toString();
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		String[] key = new String[] { linkedId, type };
		// Whitespace-only text counts as empty: "  " deletes the row rather than storing blanks.
		if (notes.trim().length() == 0) {
			db.delete("userNotes", "linkedId = ? AND noteType = ?", key);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("notes", notes);
		// linkedName is written only when known, so an update never blanks a stored name.
		if (linkedName != null) values.put("linkedName", linkedName);
		// The update runs first; zero rows changed means no note exists yet, so the key columns
		// are added and a row is inserted.
		if (db.update("userNotes", values, "linkedId = ? AND noteType = ?", key) == 0) {
			values.put("linkedId", linkedId);
			values.put("noteType", type);
			db.insert("userNotes", null, values);
		}
	}
}
