/*
 * Lists the audience-response sessions that are under way and opens the matching screen for the
 * one tapped. The list is filled once in onCreate from Ars.getOngoingSessionsCursor, with each row
 * showing the session title and the time it ends. A tap looks the session up again in a fresh
 * cursor. It then opens either the question form or the multiple-choice screen, passing the
 * schedule id, and open questions are refreshed on every onStart.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import java.text.DateFormat;
import java.util.ArrayList;

public class ArsSessionList extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	Context ctx;
	ArrayList<String> arsScheduleIds;
    public final String TAG = "ArsSessionList";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.generic_list_with_search);
		updateSessionsList();
		// Taps are handled by onItemClick below.
		getListView().setOnItemClickListener(this);
		
        // Hide text search
        EditText searchText = (EditText) findViewById(R.id.searchText);
        searchText.setVisibility(View.GONE);
        
        TextView nothing = (TextView) findViewById(android.R.id.empty);
        // The empty-text view is hidden, so a screen with no open sessions shows an empty list and
        // no message.
        nothing.setVisibility(View.GONE);

		actionBar.setTitle(SyncEngine.localizeString(this, "ARS"));
	}
	
	private void updateSessionsList() {
		// The stored sessions are updated before the cursor is read, so the list reflects that
		// update.
		Ars.updateAvailableSessions (this);
		final Cursor openSessions = Ars.getOngoingSessionsCursor(this);

		// With no open sessions, no adapter is set and the cursor is closed.
		if (openSessions != null && openSessions.getCount() > 0) {
			
			// The adapter keeps the cursor, which is why it is closed only on the branch that sets
			// no adapter.
			final ArsSessionListAdapter adapter = new ArsSessionListAdapter(this, R.layout.generic_list_row,
	                openSessions, new String[] { "title" },
	                new int[] { R.id.list_complex_title });
	        setListAdapter(adapter);
		} else if (openSessions != null) {
			openSessions.close();
		}
		
	}
	
    @SuppressWarnings("deprecation")
	private class ArsSessionListAdapter extends SimpleCursorAdapter {
        private LayoutInflater inflater;
        private Context ctx;
        DateFormat timeFormatter;

        public ArsSessionListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            inflater = LayoutInflater.from(context);
            ctx = context;
            timeFormatter = Utils.getTimeFormat(ctx);
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	View row = convertView;
        	if (row == null) {
                // New rows come from ListUtils.getListLayout rather than the layout id given to
                // the constructor.
                row = ListUtils.getListLayout(ctx);
        	}
            
        	Cursor c = this.getCursor();
            
            // The shared cursor is moved to the row being drawn before its columns are read.
            c.moveToPosition(position);

            TextView title = (TextView) row.findViewById(R.id.list_complex_title);
            title.setText(c.getString(1));
            
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)title.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            title.setLayoutParams(params);

            TextView subTitle = (TextView) row.findViewById(R.id.list_complex_caption);
            
            // Column 4 is read as minutes and column 3 as seconds. A start of 1000 and a duration
            // of 30 give 1,000,000 + 1,800,000 = 2,800,000 ms.
            long durationInMs = c.getLong(4)*60*1000L;
            long sessionEndTime = c.getLong(3)*1000L + durationInMs;
            
            subTitle.setVisibility(View.VISIBLE);
            // The localised pattern's %@ is replaced by the end time, formatted in the database
            // time zone.
            subTitle.setText(SyncEngine.localizeString(ctx, "Ends at %@").replace("%@", timeFormatter.format(sessionEndTime)));
            
            ListUtils.enforceTextSizeLimits(ctx, title);
            ListUtils.enforceTextSizeLimits(ctx, subTitle);
            
            return row;
        }
        
        
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A fresh cursor is queried here for the current flags, and the tapped row is found in it by
		// its id (the schedule rowid): sessions may have ended or started since the list was built.
		// Column 6 is the question-submittal flag.
		Cursor c = Ars.getOngoingSessionsCursor(this);
		while (c.moveToNext() && c.getLong(c.getColumnIndex("_id")) != id);
		// When no row has the tapped id, the search loop leaves the cursor past the last row, so
		// isAfterLast tells a missing session from a found one.
		if (c.isAfterLast()) {
			// the session has ended, or takes no answers or questions now
			c.close();
			return;
		}

		boolean questionSubmittal = c.getInt(6) == 1, 
				responseEnabled = c.getInt(c.getColumnIndex("audienceResponseEnabled")) == 1;
		
		Intent i;
		// The question form is opened only for sessions that take questions and no answers. Every
		// other case opens the multiple-choice screen.
		if (questionSubmittal && !responseEnabled) {
			i = new Intent(this, ArsSubmitQuestion.class);
		} else {
			i = new Intent(this, ArsMultipleChoice.class);
		}
		
		// Column 0 is passed as the scheduleId extra before the cursor is closed.
		i.putExtra("scheduleId", c.getString(0));
		c.close();
		startActivity(i);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Open questions are refreshed each time the screen becomes visible, not only when it is
		// first created.
		Ars.refreshOpenQuestions(this);
	}
}
