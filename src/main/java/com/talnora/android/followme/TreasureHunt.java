/*
 * Shows one treasure hunt as HTML in the inherited web view, filled in from a template stored on
 * the hunt's row in the event database. onCreate reads the hunt's local row id from the launching
 * intent and loads its server id and title. onResume and updateAll then fill the template goal by
 * goal. A goal counts as completed when the hash of any code the user entered for this hunt equals
 * the goal's stored hash, and completed goals add their points toward the hunt's required total.
 * On resume, a survey link saved in preferences is launched first; timing of the screen starts on
 * create and resume and stops on pause.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

import java.util.HashMap;

public class TreasureHunt extends HTMLView {
			
	/**
	 * Loaded from the hunt row in onResume; updateAll reads it without reloading. A value of zero
	 * or less turns off point counting, so only completing every goal marks the hunt complete.
	 */
	int pointsRequired = 0;
	/**
	 * Local rowid of the treasureHunts row; every hunt and goal query here is keyed on it.
	 */
	long huntId;
	/**
	 * Server id of the hunt: the huntId key in completedGoals and the prefix of each goal-code
	 * hash.
	 */
	String huntServerId;
	/**
	 * Profile fields passed to MyProfile.profileFilledOut; each is mapped to true.
	 */
	HashMap<String, Boolean> myProfileRequiredFields;
		
	/**
	 * Turns an event action's "hunt" parameter, a server id, into an intent that opens this screen
	 * with the local rowid; returns null when no hunt row has that server id, so callers must
	 * handle null.
	 */
	public static Intent handleEventAction(Context ctx, HashMap<String,String> parameters){		
		Intent i;
		
		Cursor huntCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM treasureHunts WHERE serverId = ?", new String[] {parameters.get("hunt")});
		
		if (!huntCursor.moveToFirst()) {
			i = null;
		} else {
			i = new Intent(ctx, TreasureHunt.class);		
			i.putExtra("id", huntCursor.getLong(0));
		}
		huntCursor.close();
		
		return i;
	}
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserDatabase.timeAction(this, "TreasureHunt", huntServerId);
        
        Bundle extras = getIntent().getExtras();
        
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // getLong returns 0 when "id" is absent; the extras bundle itself is read without a check,
        // so the intent must carry extras.
        huntId = extras.getLong("id");
        
        
		Cursor huntCursor = db.rawQuery("SELECT serverId, name, template FROM treasureHunts WHERE rowid=?",
				new String[] {Long.toString(huntId)}
		);
		
		// huntId must name an existing row, since the cursor is read without checking the move.
		huntCursor.moveToFirst();
		
		huntServerId = huntCursor.getString(0);
        
        // Column 1 is the hunt name, used as the action bar title.
        actionBar.setTitle(huntCursor.getString(1));                
        
        myProfileRequiredFields = new HashMap<String, Boolean>();
        myProfileRequiredFields.put("first_name", true);
        myProfileRequiredFields.put("last_name", true);
        myProfileRequiredFields.put("email", true);
	}
    
	@Override
	protected void onResume() {
		super.onResume();

		UserDatabase.timeAction(this, "TreasureHunt", huntServerId);
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		// The stored URI is removed and committed before it is launched, so it opens at most once
		// even when launching leaves and later resumes this activity.
		if (prefs.contains("pendingSurveyQuestion")) { 
			SharedPreferences.Editor editor = prefs.edit();
			Uri uri = Uri.parse(prefs.getString("pendingSurveyQuestion", null)); 
			if(uri != null){
				editor.remove("pendingSurveyQuestion");
				editor.commit();
				FMUriLauncher.launchUri(this, uri);
			}
		}
		
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        
		Cursor huntCursor = db.rawQuery("SELECT serverId, name, template, pointsRequired FROM treasureHunts WHERE rowid=?", 
				new String[] {Long.toString(huntId)}
		);
		
		huntCursor.moveToFirst();
		
		// The template is rebuilt on every resume, so goals completed elsewhere show when the user
		// returns.
		Template tpl = new Template(huntCursor.getString(2));
		tpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
		tpl.assign("HUNTID", huntServerId);
		tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
		pointsRequired = huntCursor.getInt(3);
        
        // finishedAll starts true and any goal without a match clears it, so a hunt with no goals
        // still counts as finished; hasGoals decides whether the goals block is emitted.
        boolean hasGoals = false;
        boolean finishedAll = true;
        boolean pointsCompleted = false;
        int totalPoints = 0;
        
        // get goal and check for completion
        
		Cursor goalCursor = db.rawQuery("SELECT rowid, name, exhibitorId, link, description, points, codeHash FROM treasureHuntGoals WHERE treasureHuntId = ? ORDER BY rowId", 
				new String[] {Long.toString(huntId)}
		);
		while (goalCursor.moveToNext()) {
			hasGoals = true;
			
			// The link column wins, then an exhibitor id builds an app-scheme link, else the plain
			// name is shown; e.g. no link and exhibitorId 42 gives href
			// "<scheme>://exhibitor?exhibitor=42".
			if (!goalCursor.isNull(3)) {
				String code = "<a href=\""+goalCursor.getString(3)+"\">"+goalCursor.getString(1)+"</a>";
				tpl.assign("GOALNAME", code);
			} else if (!goalCursor.isNull(2)) {
				String code = "<a href=\""+SyncEngine.urlscheme(this)+"://exhibitor?exhibitor="+goalCursor.getString(2)+"\">"+goalCursor.getString(1)+"</a>";
				tpl.assign("GOALNAME", code);
			} else {
				tpl.assign("GOALNAME", goalCursor.getString(1));
			}
			
			tpl.assign("DESCRIPTION", ""); // the template keeps the last goal's value otherwise
			if(goalCursor.getString(4) != null) {
				tpl.assign("DESCRIPTION", goalCursor.getString(4));
			}
			
			// The points sub-block is parsed before its goal block so it nests inside this goal's
			// row; null or non-positive points leave it out.
			if(goalCursor.getString(5) != null && goalCursor.getInt(5) > 0) {
				tpl.assign("POINTS", goalCursor.getString(5));
				tpl.parse("main.goals.goal.points");
			}
			
			String codeHash = goalCursor.getString(6);
		
			// All codes entered for the hunt are re-read for each goal. The loop stops at the
			// first code whose hash equals codeHash, so a goal's points are added at most once.
			Cursor completedCursor = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, goalCode FROM completedGoals WHERE huntId = ?", 
					new String[] {huntServerId}
			);
			
			boolean hasMatch = false;
			
			while (completedCursor.moveToNext() && hasMatch == false) {
				String enteredGoalCode = completedCursor.getString(1);
				String enteredGoalHash = computeTreasureHuntSha1(huntCursor.getString(0), enteredGoalCode);
				
				if (enteredGoalHash.equals(codeHash)) {
					hasMatch = true;
					
					// check for points
					if (goalCursor.getInt(5) > 0 && pointsRequired > 0) {
						totalPoints += goalCursor.getInt(5);
						
						if (totalPoints >= pointsRequired) {
							pointsCompleted = true;
						}
					}

				}
				
			}
			
			completedCursor.close();
			
			if (hasMatch) {
				tpl.assign("GOALCOMPLETED", "completed");
			} else {
				tpl.assign("GOALCOMPLETED", "notcompleted");
				finishedAll = false;
			}
			
			// This is the running total after this goal, not the hunt total, so each row shows the
			// sum so far.
			tpl.assign("TOTALPOINTS", Integer.toString(totalPoints));
						
			// The local goal rowid; updateGoals uses the same value as the element id.
			tpl.assign("GOALID", Long.toString(goalCursor.getLong(0)));
			
			tpl.parse("main.goals.goal");
		}
					
		if (hasGoals) {
			tpl.parse("main.goals");
		}
		
		if(!MyProfile.profileFilledOut(this, myProfileRequiredFields)) {
            tpl.parse("main.noprofile");
        }
		
		// The completed block appears when every goal matched or the points threshold was reached.
		if (finishedAll || pointsCompleted) {
			tpl.parse("main.completed");
		}

		tpl.parse("main");
        		
		String finalHtml = tpl.out();
		
        // The asset base URL lets relative references in the template resolve against the app's
        // bundled files.
        webView.loadDataWithBaseURL("file:///android_asset/index.html", finalHtml, "text/html", "UTF-8", null);                 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UserDatabase.stopTimingAction(this, "TreasureHunt", huntServerId);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		System.out.println(url);
		
		boolean value = super.shouldOverrideUrlLoading(view, url);
		
		// Any URL containing "huntCode?" re-renders the page after the superclass has handled it;
		// the superclass's return value is passed on unchanged.
		if (url.contains("huntCode?")) {
			updateAll(this);
		}
		
		return value;
	}
	
	/**
	 * Marks each goal element by id through injected jQuery, depending on whether a completedGoals
	 * row exists for this hunt and goal rowid, rather than by comparing hashes.
	 */
	protected void updateGoals(Context ctx) {
		Cursor goalCursor = FMDatabase.getDatabase(this).rawQuery("SELECT rowid, name FROM treasureHuntGoals WHERE treasureHuntId = ? ORDER BY rowId", 
			new String[] {Long.toString(huntId)}
		);
		
		while (goalCursor.moveToNext()) {
			Cursor completedCursor = UserDatabase.getDatabase(this).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalId = ?", 
					new String[] {huntServerId, Long.toString(goalCursor.getLong(0))}
				);
			
			if (completedCursor.moveToNext()) {
				webView.loadUrl("javascript:$('#"+Long.toString(goalCursor.getLong(0))+"').addClass('completed')");
			} else {
				webView.loadUrl("javascript:$('#"+Long.toString(goalCursor.getLong(0))+"').addClass('notcompleted')");
			}
		}
	}
	
	/**
	 * Repeats onResume's rendering without the survey launch, the timing call or a reload of
	 * pointsRequired.
	 */
	protected void updateAll(Context ctx) {
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        
		Cursor huntCursor = db.rawQuery("SELECT serverId, name, template FROM treasureHunts WHERE rowid=?",
				new String[] {Long.toString(huntId)}
		);
		
		huntCursor.moveToFirst();
		
		Template tpl = new Template(huntCursor.getString(2));
		tpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
		tpl.assign("HUNTID", huntServerId);
		tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
        
        boolean hasGoals = false;
        boolean finishedAll = true;
        boolean pointsCompleted = false;
        int totalPoints = 0;
        
        // get goal and check for completion
                        
		Cursor goalCursor = db.rawQuery("SELECT rowid, name, exhibitorId, link, description, points, codeHash FROM treasureHuntGoals WHERE treasureHuntId = ? ORDER BY rowId", 
				new String[] {Long.toString(huntId)}
		);
		while (goalCursor.moveToNext()) {
			hasGoals = true;
			
			if (!goalCursor.isNull(3)) {
				String code = "<a href=\""+goalCursor.getString(3)+"\">"+goalCursor.getString(1)+"</a>";
				tpl.assign("GOALNAME", code);
			} else if (!goalCursor.isNull(2)) {
				String code = "<a href=\""+SyncEngine.urlscheme(this)+"://exhibitor?exhibitor="+goalCursor.getString(2)+"\">"+goalCursor.getString(1)+"</a>";
				tpl.assign("GOALNAME", code);
			} else {
				tpl.assign("GOALNAME", goalCursor.getString(1));
			}	
			
			tpl.assign("DESCRIPTION", ""); // the template keeps the last goal's value otherwise
			if(goalCursor.getString(4) != null) {
				tpl.assign("DESCRIPTION", goalCursor.getString(4));
			}
			
			if(goalCursor.getString(5) != null && goalCursor.getInt(5) > 0) {
				tpl.assign("POINTS", goalCursor.getString(5));
				tpl.parse("main.goals.goal.points");
			}
			
			String codeHash = goalCursor.getString(6);
		
			Cursor completedCursor = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, goalCode FROM completedGoals WHERE huntId = ?", 
					new String[] {huntServerId}
			);
			
			boolean hasMatch = false;
			
			while (completedCursor.moveToNext() && hasMatch == false) {
				String enteredGoalCode = completedCursor.getString(1);
				String enteredGoalHash = computeTreasureHuntSha1(huntCursor.getString(0), enteredGoalCode);
				
				if (enteredGoalHash.equals(codeHash)) {
					hasMatch = true;
					
					if (goalCursor.getInt(5) > 0 && pointsRequired > 0) {
						totalPoints += goalCursor.getInt(5);
						
						if (totalPoints >= pointsRequired) {
							pointsCompleted = true;
						}
					}
				}
			}
			
			completedCursor.close();
			
			if (hasMatch) {
				tpl.assign("GOALCOMPLETED", "completed");
			} else {
				tpl.assign("GOALCOMPLETED", "notcompleted");
				finishedAll = false;
			}
			
			tpl.assign("TOTALPOINTS", Integer.toString(totalPoints));
						
			tpl.assign("GOALID", Long.toString(goalCursor.getLong(0)));
			tpl.parse("main.goals.goal");
		}
			
		if (hasGoals) {
			tpl.parse("main.goals");
		}

		if(!MyProfile.profileFilledOut(this, myProfileRequiredFields)) {
            tpl.parse("main.noprofile");
        }
		
		if (finishedAll || pointsCompleted) {
			tpl.parse("main.completed");
		}
		
		tpl.parse("main");
        		
		String finalHtml = tpl.out();

        webView.loadDataWithBaseURL("file:///android_asset/index.html", finalHtml, "text/html", "UTF-8", null);                 
	}
	
	/**
	 * SHA-1, via Utils, of the hunt server id, a fixed string literal and the entered code in that
	 * order; callers compare the result with equals to the stored codeHash, so it must match that
	 * value exactly.
	 */
	public static String computeTreasureHuntSha1(String huntServerId, String goalCode) {
		return Utils.computeSHA1(huntServerId+"p6ag9SEqaDRerECrastudRuyachuTa9H"+goalCode);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case (1) : {
                // Request code 1: a result whose extras hold "uri" is launched; with no data or
                // extras nothing happens.
                Bundle extras = data != null ? data.getExtras() : null;

                if(extras != null) {
                    String huntUri = extras.getString("uri");
                    Uri uri = Uri.parse(huntUri);
                    FMUriLauncher.launchUri(this, uri);
                    return;
                }
                break;
            }
        }
    }

}
