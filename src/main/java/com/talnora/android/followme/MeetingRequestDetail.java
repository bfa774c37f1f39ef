package com.talnora.android.followme;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.npe.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A meeting request for a slot (extras "meetingjson" {start_time, end_time in ms},
 * "exhibitorserverid", "attendeeid" — null for a slot of the pooled staff view — and "meetingid"):
 * the exhibitor, staff member and time, and a message. Sending posts it to the show server's
 * meetings; a slot of the pooled view goes to a member free for all of it. Sent, the screen
 * returns RESULT_OK; else it says the request could not be sent.
 */
public class MeetingRequestDetail extends TimedDualPaneActivity {

	private static final String CAPTION_CONTEXT = "Meetings";
	private long start, end;
	private String exhibitorServerId, attendeeId;
	private EditText message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_entry);
		exhibitorServerId = extras.getString("exhibitorserverid");
		attendeeId = extras.getString("attendeeid");
		JSONObject slot;
		try {
			slot = new JSONObject(extras.getString("meetingjson"));
		} catch (Exception e) {
			slot = new JSONObject();
		}
		start = slot.optLong("start_time");
		end = slot.optLong("end_time");
		setTimedAction("Meeting Request");
		setTimedId(exhibitorServerId);
		actionBar.setTitle(SyncEngine.localizeString(this, "Request Meeting", "Request Meeting", CAPTION_CONTEXT));

		if (attendeeId == null) {
			attendeeId = freeStaff();
		}
		String staffName = SyncEngine.localizeString(this, "Any Available Staff", "Any Available Staff", CAPTION_CONTEXT);
		JSONArray staff = SyncEngine.getMeetingJSON(this, exhibitorServerId);
		for (int i = 0; staff != null && i < staff.length(); i++) {
			if (staff.optJSONObject(i).optString("attendee_id").equals(attendeeId)) {
				staffName = staff.optJSONObject(i).optString("name");
			}
		}
		String exhibitorName = "";
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { exhibitorServerId });
		if (c.moveToFirst()) {
			exhibitorName = c.getString(0);
		}
		c.close();
		SimpleDateFormat date = Utils.getDateFormat(this), time = Utils.getTimeFormat(this);
		date.setTimeZone(FMDatabase.getTimeZone(this));
		time.setTimeZone(FMDatabase.getTimeZone(this));
		((TextView) findViewById(R.id.entryHeading)).setText(exhibitorName + "\n" + staffName + "\n" + date.format(new Date(start)) + " "
				+ time.format(new Date(start)) + " - " + time.format(new Date(end)));
		message = (EditText) findViewById(R.id.entryText);
		message.setHint(SyncEngine.localizeString(this, "Message", "Message", CAPTION_CONTEXT));
		Button send = (Button) findViewById(R.id.entryButton);
		send.setText(SyncEngine.localizeString(this, "Send Request", "Send Request", CAPTION_CONTEXT));
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new SendRequest().execute();
			}
		});
	}

	/**
	 * The first staff member whose free time (meeting slots less busy slots) holds the whole slot.
	 */
	private String freeStaff() {
		JSONArray staff = SyncEngine.getMeetingJSON(this, exhibitorServerId);
		for (int i = 0; staff != null && i < staff.length(); i++) {
			JSONObject member = staff.optJSONObject(i);
			String id = member.optString("attendee_id");
			JSONArray busy = member.optJSONArray("busy_slots");
			for (Utils.MeetingBlock block : MeetingSchedule.handleConflicts(MeetingSchedule.convertToMeetingBlock(member.optJSONArray("meeting_slots"), id),
					MeetingSchedule.convertToMeetingBlock(busy == null ? new JSONArray() : busy, id), id)) {
				if (block.start.getTime() <= start && end <= block.end.getTime()) {
					return id;
				}
			}
		}
		return null;
	}

	private class SendRequest extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			try {
				JSONObject request = new JSONObject();
				request.put("exhibitor_id", exhibitorServerId);
				request.put("attendee_id", attendeeId);
				request.put("start_time", start);
				request.put("end_time", end);
				request.put("message", message.getText().toString());
				return SyncEngine.post(MeetingRequestDetail.this, "meetings", request) != null;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			dismissProgressDialog();
			if (sent) {
				Toast.makeText(MeetingRequestDetail.this, SyncEngine.localizeString(MeetingRequestDetail.this, "meetingRequestSent",
						"Your meeting request has been sent.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
			} else {
				new AlertDialog.Builder(MeetingRequestDetail.this).setMessage(SyncEngine.localizeString(MeetingRequestDetail.this,
						"meetingRequestFailed", "The request could not be sent: the time may no longer be free, or there is no connection.", CAPTION_CONTEXT))
						.setNeutralButton(SyncEngine.localizeString(MeetingRequestDetail.this, "OK"), null).show();
			}
		}
	}
}
