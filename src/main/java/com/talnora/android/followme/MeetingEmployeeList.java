package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The staff of an exhibitor (extra "exhibitorserverid") who offer meeting slots, from the meeting
 * JSON, after a first row for any of them. A pick opens MeetingSchedule for that member (or for all);
 * a sent request closes this screen too.
 */
public class MeetingEmployeeList extends TimedDualPaneActivity {

	private static final String CAPTION_CONTEXT = "Meetings";
	private String exhibitorServerId;
	private final ArrayList<HashMap<String, String>> staff = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_buttons);
		exhibitorServerId = extras.getString("exhibitorserverid");
		setTimedAction("Meeting Employee List");
		setTimedId(exhibitorServerId);
		actionBar.setTitle(SyncEngine.localizeString(this, "Request Meeting", "Request Meeting", CAPTION_CONTEXT));

		HashMap<String, String> anyone = new HashMap<String, String>();
		anyone.put("name", SyncEngine.localizeString(this, "Any Available Staff", "Any Available Staff", CAPTION_CONTEXT));
		staff.add(anyone);
		JSONArray all = SyncEngine.getMeetingJSON(this, exhibitorServerId);
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject member = all.optJSONObject(i);
			JSONArray slots = member == null ? null : member.optJSONArray("meeting_slots");
			if (slots != null && slots.length() > 0) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("name", member.optString("name"));
				row.put("title", member.optString("title"));
				row.put("id", member.optString("attendee_id"));
				staff.add(row);
			}
		}
		setListAdapter(new SimpleAdapter(this, staff, android.R.layout.simple_list_item_2, new String[] { "name", "title" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(MeetingEmployeeList.this, MeetingSchedule.class);
				i.putExtra("exhibitorserverid", exhibitorServerId);
				if (position > 0) {
					i.putExtra("attendeeid", staff.get(position).get("id"));
				}
				startActivityForResult(i, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
