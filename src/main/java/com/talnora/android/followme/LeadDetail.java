package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LeadDetail extends FMTemplateTheme {
	
	private long leadId;
	private String badgeId;
	private String leadName;
	String surveyId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "lead");
	}

	@Override
	public void gotTemplate(Template template) {
		tpl = template;
		new ParseLead().execute();
	}
	
	/**
	 * Values are inserted as is, so callers must pass HTML-safe text; null or empty values produce
	 * no row.
	 */
	private void assignAttribute(String name, String value) {
		if (value == null || value.length() <=0) return;
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, name));
		tpl.assign("ATTRVALUE", value);
		tpl.parse("main.attributes.row");
	}

	/**
	 * Null passes through so assignAttribute can skip the field.
	 */
	private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	
    /**
     * Returning true stops the WebView from loading these custom schemes. Any other link goes to
     * the base router.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
	boolean ret = true;
    	if (url.startsWith("notes://")) {
    		Intent i = new Intent(this, Notes.class);
    		i.putExtra("type", "lead");
    		i.putExtra("linkedId", badgeId);
    		i.putExtra("linkedName", leadName);
    		startActivity(i);
    	}
    	else if (url.startsWith("survey://")) {
    		// The survey activity takes a list of ids; here it holds just this lead's survey.
    		ArrayList<String> survey = new ArrayList<String>(1);
    		survey.add(surveyId);
    		Intent i = new Intent(this, SurveyTemplateActivity.class);
			i.putExtra("surveys", survey);
			i.putExtra("type", "lead");
			i.putExtra("leadId", leadId);
			startActivity(i);
    	}
    	else if (url.startsWith("delete://")) {
    		AlertDialog.Builder adb = new AlertDialog.Builder(this);
    		adb.setTitle(SyncEngine.localizeString(this, "Delete %%Lead%%"));
    		adb.setMessage(SyncEngine.localizeString(this, "Would you like to delete this %%lead%%?"));
    		adb.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SQLiteDatabase db = UserDatabase.getDatabase(LeadDetail.this);
					// Deletes every lead row with this badge id, then closes the screen.
					db.delete("leads", "badgeId = ?", new String[] { badgeId });
					finish();
				}
			});
    		adb.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
    		adb.show();
    	} else {
		ret = super.shouldOverrideUrlLoading(view, url);
	}
	return ret;
    }

	private class ParseLead extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// doInBackground runs off the UI thread, so the title change is posted to it.
			final String abTitle = SyncEngine.localizeString(context, "Lead");
			runOnUiThread(new Runnable() {
            			public void run() {
					actionBar.setTitle(abTitle);
				}
		       	});

			Bundle extras = getIntent().getExtras();
			// The id is the leads table rowId used in the query below.
			leadId = extras.getLong("id");

			setTimedAction("Lead Detail");
			
			SimpleDateFormat df = Utils.getDateTimeFormat(context);
			df.setTimeZone(FMDatabase.getTimeZone(context));
			
			SQLiteDatabase db = UserDatabase.getDatabase(context);
			Cursor c = db.rawQuery("SELECT badgeId, firstName, lastName, title, company, phone, date, email FROM leads WHERE rowId = ?", new String[] { Long.toString(leadId) });
			// Expects the row to exist; columns are read by position in the SELECT list.
			c.moveToFirst();
			badgeId = c.getString(0);
			leadName = c.getString(1) + " " + c.getString(2);
			
			assignAttribute("Name", htmlText(leadName));
			assignAttribute("Title", htmlText(c.getString(3)));
			assignAttribute("Company", htmlText(c.getString(4)));
			assignAttribute("Email", htmlText(c.getString(7)));
			// The phone becomes a tel link, trimmed and HTML-encoded for both href and text.
			if (!c.isNull(5) && c.getString(5).length() > 0)
			assignAttribute("Phone", "<a href=\"tel://" + htmlText(c.getString(5).trim()) + "\">" + htmlText(c.getString(5).trim()) + "</a>");
			// The date column holds seconds, so it is multiplied by 1000 for Date's milliseconds
			// and shown in the show's time zone.
			assignAttribute("Capture Date", df.format(new Date(c.getLong(6) * 1000)));
			c.close();
			
			// Add notes functionality
			tpl.assign("NOTESURL", "notes://");
			// The notes link is always offered.
			tpl.parse("main.attributes.editnotes");

			// The exhibitor's lead survey takes precedence; the show record's lead_survey_id is
			// used only when there is none.
			surveyId = Leads.getExhibitorLeadSurvey(context);
			if (surveyId == null && SyncEngine.getShowRecord(context).has("lead_survey_id")) {
				surveyId = SyncEngine.getShowRecord(context).optString("lead_survey_id");
			}

			// Add lead survey functionality
			if (surveyId != null) {
				tpl.assign("LEADSURVEYURL", "survey://" + surveyId);
				tpl.parse("main.attributes.leadsurvey");
			}
			
			// Parsed after its nested blocks so the rows, notes and survey links above are output
			// inside it.
			tpl.parse("main.attributes");
			
			
			return null;
		}

		/**
		 * Runs on the UI thread once all template blocks are assigned.
		 */
		public void onPostExecute(Void v) {
			finishParsingTemplate();
		}

	}

}
