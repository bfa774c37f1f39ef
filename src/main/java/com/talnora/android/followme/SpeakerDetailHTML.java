/*
 * Shows one speaker's details as an HTML template in a WebView. The activity is started with a
 * local speaker rowid in the "id" extra, and handleSpeakerAction builds that intent from a server
 * id. When the template arrives, gotTemplate stores it and starts a background task. The task
 * fills the photo, the attribute rows, the bio, the disclosures, the linked schedule entries and
 * the abstracts, and finishParsingTemplate then runs on the UI thread. The speaker, speakerId and
 * language fields are set by that task and later read by getTranslation.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.Template.Template;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SpeakerDetailHTML extends FMTemplateTheme implements TranslationInterface {

	/**
	 * Column order set by the query in doInBackground: 0 name, 1 title, 2 company, 3 bio, 4 rowid,
	 * 5 serverId, 6 picture, 7 disclosures.
	 */
	Cursor speaker;
	long speakerId;
    String language;

	public static final String CAPTION_CONTEXT = "Speakers";

	/**
	 * Maps the server id in the "speaker" parameter to the local rowid; returns null when no
	 * speaker row matches, so callers must handle a null intent.
	 */
	public static Intent handleSpeakerAction(Context ctx, HashMap<String,String> parameters) {
		Cursor speakerCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] { parameters.get("speaker") });
		Intent i = null;
		if (speakerCursor.moveToFirst()) {	
			i = new Intent(ctx,SpeakerDetailHTML.class);
			i.putExtra("id", speakerCursor.getLong(0));
			speakerCursor.close();
		}
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "speaker");
	}
	
	@Override
	public void gotTemplate(Template template) {
		tpl = template;
		// tpl is assigned before the task starts because doInBackground writes into it; the task
		// keeps the several database queries off the UI thread.
		new ParseSpeaker().execute();
	}
	
	private class ParseSpeaker extends AsyncTask<Void,Void,Void> {
		@Override
		protected Void doInBackground(Void... none) {
            // Read first, because every getTranslation call below passes this language along.
            language = ShellUtils.getSharedPreferences(context, "Prefs", MODE_PRIVATE).getString("language",null);
			speakerId = extras.getLong("id");
			speaker = FMDatabase.getDatabase(context).rawQuery("SELECT speakers.name, speakers.title, speakers.company, speakers.bio, speakers.rowid, speakers.serverId, speakers.picture, speakers.disclosures FROM speakers WHERE speakers.rowid=?",new String[] { Long.toString(speakerId) });
			speaker.moveToFirst();

            setTimedAction("Speaker Detail");
            // Column 5 is the server id, used as the id for the timed action.
            setTimedId(speaker.getString(5));

			Cursor type = FMDatabase.getDatabase(context).rawQuery("SELECT type FROM speakerTypes WHERE speakerId = ?", new String[] { speaker.getString(4) });
			final String actionBarTitle;
			// One type "moderator" becomes "Moderator" and is then localized. Two rows "chair" and
			// "speaker" give "Chair & Speaker", since the separator is skipped after the row at
			// position count-1. With no rows the localized "Speaker" is used.
			if (type.getCount() == 1) {
				type.moveToFirst();
				String typeStr = type.getString(0).substring(0,1).toUpperCase() + type.getString(0).substring(1);
				actionBarTitle = SyncEngine.localizeString(context, typeStr, typeStr, CAPTION_CONTEXT);
			} else if (type.getCount() > 1) {
				String typeStr = "";
				while (type.moveToNext()) {
					typeStr += SyncEngine.localizeString(context, type.getString(0).substring(0,1).toUpperCase() + type.getString(0).substring(1), type.getString(0).substring(0,1).toUpperCase() + type.getString(0).substring(1), CAPTION_CONTEXT);
					if (type.getPosition() != type.getCount()-1) typeStr += " & ";
				}
				actionBarTitle = typeStr;
			} else {
				actionBarTitle = SyncEngine.localizeString(context, "Speaker", "Speaker", CAPTION_CONTEXT);
			}
			type.close();

			// The action bar is a view, so it is changed on the UI thread rather than from the
			// background task.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					actionBar.setTitle(actionBarTitle);
				}


			});
			
			// An exception skips the remaining blocks, but the speaker cursor is still closed and
			// onPostExecute still finishes the template.
			try {
				if (!speaker.isNull(6)) {
					// Uses the cached local copy when there is one; otherwise the page shows the
					// remote URL and caching starts for later visits.
					Uri localPath = ImageCaching.localURLForURL(context, speaker.getString(6), false);
					if (localPath != null) {
						tpl.assign("SPEAKERIMG", localPath.toString());
					} else {
						tpl.assign("SPEAKERIMG",speaker.getString(6));
						ImageCaching.cacheURL(context, speaker.getString(6), null);
					}
					tpl.parse("main.photo");
				}
				
				// The Name row is always emitted. Each row is parsed into main.attributes.row
				// first, and main.attributes is parsed once after the last row, so child blocks
				// must be parsed before their parent.
				tpl.assign("ATTRNAME", SyncEngine.localizeString(context, "Name", "Name", CAPTION_CONTEXT));
				tpl.assign("ATTRVALUE", speaker.getString(0));
				tpl.parse("main.attributes.row");
				
				
				String title = null;
				// Null or whitespace-only values become null. Whether the row appears then depends
				// on what getTranslation returns for that field.
				if (!speaker.isNull(1) && speaker.getString(1).trim().length() > 0) title = speaker.getString(1);
                title = getTranslation("title", title);
				if (title != null) {
					tpl.assign("ATTRNAME", SyncEngine.localizeString(context, "Title", "Title", CAPTION_CONTEXT));
					tpl.assign("ATTRVALUE", title);
					tpl.parse("main.attributes.row");
				}

				String company = null;
				if (!speaker.isNull(2) && speaker.getString(2).trim().length() > 0) company = speaker.getString(2);
                company = getTranslation("company", company);
				if (company != null) {
					tpl.assign("ATTRNAME", SyncEngine.localizeString(context, "Company", "Company", CAPTION_CONTEXT));
					tpl.assign("ATTRVALUE", company);
					tpl.parse("main.attributes.row");
				}
				
				// Get custom attributes
				for (Attribute attr : Utils.getAttributes(context, "speaker", speakerId)) {
					tpl.assign("ATTRNAME", SyncEngine.localizeString(context, attr.name, attr.name, CAPTION_CONTEXT));
					tpl.assign("ATTRVALUE", attr.value);
					tpl.parse("main.attributes.row");
				}
				
				tpl.parse("main.attributes");
				
				String bio = null;
				if (!speaker.isNull(3) && speaker.getString(3).trim().length() > 0) bio = speaker.getString(3);
                bio = getTranslation("bio", bio);
				if (bio != null) {
					tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(context, bio, 2));
					tpl.parse("main.description");
				}
				
				String disclosures = null;
                if (!speaker.isNull(7) && speaker.getString(7).trim().length() > 0) disclosures = speaker.getString(7);
                disclosures = getTranslation("disclosures",disclosures);
                if (disclosures != null) {
                    tpl.assign("DISCLOSURES", Utils.convertPlainTextToHtml(context,disclosures,2));
                    tpl.parse("main.disclosures");
                }

				
				
				Cursor events = FMDatabase.getDatabase(context).rawQuery(
						"SELECT schedules.rowid, schedules.serverId, sessions.title, schedules.date, sessions.rowId, scheduleSpeakers.role FROM scheduleSpeakers INNER JOIN schedules " +
						"ON schedules.rowid = scheduleSpeakers.scheduleId INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE " +
						"scheduleSpeakers.speakerId = ? ORDER BY schedules.date",
						new String[] { Long.toString(speakerId) });
				boolean foundEvents = false;

				SimpleDateFormat df = Utils.getDateTimeFormat(context);
				df.setTimeZone(FMDatabase.getTimeZone(context));
				while (events.moveToNext()) {
					tpl.assign("EVENTSRC", "schedule://"+events.getString(1));
					if (!events.isNull(5) && events.getString(5).length() > 0)
						tpl.assign("SPEAKERROLE", events.getString(5));
					else
						tpl.assign("SPEAKERROLE", SyncEngine.localizeString(context, "Speaker", "Speaker", CAPTION_CONTEXT));
					tpl.assign("EVENTNAME", Utils.getSessionTranslation(context, "title", events.getString(2), language, events.getString(4)) + " @ " + df.format(new Date(events.getLong(3)*1000)));
					tpl.parse("main.events.event");
					foundEvents = true;
				}
				
				// The outer events block is parsed only if at least one row was added, so a
				// speaker with no sessions gets no events section.
				if (foundEvents) tpl.parse("main.events");
				events.close();
				
				Cursor abstracts = FMDatabase.getDatabase(context).rawQuery(
						"SELECT p.name, p.rowid, p.embargoDate, p.serverId FROM papers p, paperAuthors a WHERE " +
						"p.rowId = a.paperId AND a.speakerId = ? ORDER BY coalesce(upper(sortText),upper(name))",
						new String[] { Long.toString(speakerId) });
				boolean foundAbstracts = false;
				// moveToFirst followed by the moveToNext loop visits each row once; the flag
				// records that the list is non-empty.
				if (abstracts.moveToFirst()) {
					assignAbstracts(tpl, abstracts);
					foundAbstracts = true;
				}
				while (abstracts.moveToNext()) assignAbstracts(tpl, abstracts);
				if (foundAbstracts) tpl.parse("main.abstracts");
				abstracts.close();
				
				
			} catch (Exception e) {e.printStackTrace();}
			speaker.close();

			return null;
		}
		
		@Override
		public void onPostExecute(Void none) {
			finishParsingTemplate();
		}
		
	}
	
	static final String REGEX = "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
	
	/**
	 * When the embargo time (in seconds) has passed, the abstract is unlocked by its server id
	 * before its row is emitted. The link carries the local rowid.
	 */
	private void assignAbstracts(Template tpl, Cursor abstracts) {
		if (!abstracts.isNull(2) && new Date().getTime()/1000 > abstracts.getLong(2))
			FMDatabase.unlockAbstract(this, abstracts.getString(3));
		tpl.assign("ABSTRACTNAME", abstracts.getString(0));
		tpl.assign("ABSTRACTSRC", "abstract://"+abstracts.getString(1));
		tpl.parse("main.abstracts.abstract");
	}
	
	private static final String ABSTRACT_QUERY = 
			"SELECT p.name, p.rowid, p.embargoDate, p.serverId FROM papers p, paperAuthors a WHERE " +
			"p.rowId = a.paperId AND a.speakerId = ? ORDER BY coalesce(upper(sortText),upper(name))";

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("abstract://"))
			if (AbstractsList.areAbstractsUnlocked(this)) {
				String id = url.substring("abstract://".length());
				Intent i = new Intent(this,AbstractDetail.class);
				i.putExtra("id", Long.parseLong(id));
				startActivity(i);
			} else
				AbstractsList.showUnlockDialog(this);
		else {
            if ((url.contains("http") || url.contains("www")) && url.contains("file:///android_asset/")) {
                url = url.replace("file:///android_asset/", "");
                if (!url.contains("http://") && !url.contains("https://")) {
                    url = "http://" + url;
                }
            }

			return super.shouldOverrideUrlLoading(view, url);
        }
		return true;
	}

    @Override
    public String getTranslation(String field, String def) {
        // Looks up the translation by field name, the stored language and the speaker rowid as a
        // string; def is what the caller passes when there is no better value.
        return Utils.getSpeakerTranslation(this,field,def,language, Long.toString(speakerId));
    }
	
}
