/*
 * Shows one exhibitor's detail page in a web view built from a template. onCreate loads the
 * exhibitor row by the rowid in the intent, and gotTemplate then starts a background task that
 * fills template blocks (logo, booths, actions, contacts, about, resources, theme) from the show
 * database, the user database and feature flags. Links tapped in the page come back through
 * shouldOverrideUrlLoading, which maps custom schemes to bookmark and visit toggles, maps, notes,
 * scheduling, surveys and meeting requests. While the screen is started it listens for download
 * changes and updates handout and video spinners through JavaScript, and a static helper builds
 * the action menu for a handout found by its permalink.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.Template.Template;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitorDetail extends FMTemplateTheme implements DownloadsManager.DownloadListener, TranslationInterface {
	/**
	 * Context key passed to every localizeString call in this class, so captions are looked up
	 * under the exhibitors group.
	 */
	public static final String CAPTION_CONTEXT = "Exhibitors";
	SQLiteDatabase db;
	/**
	 * Row opened in onCreate and read by column index in ParseExhibitor (0 name, 4 logoURL, 6
	 * serverId, 10 rowId, 11 meetingsApproved, 12 hideNameIfLogo, 13 to 17 the address parts);
	 * ParseExhibitor closes it when it finishes.
	 */
	Cursor exhibitor;
	/**
	 * Local rowid of the exhibitor as a string, used to query tables keyed by exhibitor rowid
	 * (handouts, videos, attributes, products, booths).
	 */
	String exhibitorId;
    String exhibitorName = "";
	/**
	 * Language code read from the Prefs store; it may be null and is passed unchanged to the
	 * translation helpers.
	 */
	String language;
	/**
	 * Server id of the exhibitor, used for user-database records (bookmarks, visits, downloads,
	 * logs) and for staff, schedule and meeting lookups.
	 */
	String exhibitorServerId;
    boolean bookmarked;
    boolean visited;
	/**
	 * Filled by hasValidMeetingAvailability and read by isDeviceLinkedToExhibitor, so the first
	 * must run before the second for the list to hold anything.
	 */
	private ArrayList<String> staffAttendeeIds = new ArrayList<String>();
	/**
	 * Set by ParseExhibitor to the booth serverId of the first booth row; it stays null until
	 * then, or when the exhibitor has no booths, and is the routing destination for the
	 * exhibitorSearch link.
	 */
	String firstBoothServerId;
    private String chevronUrl = "file:///android_asset/chevron.png";

	final int MENU_BOOKMARK = 1;
	
	/**
	 * Scheme prefix used both to build product bookmark links in the products block and to
	 * recognise them in shouldOverrideUrlLoading, so both uses must stay the same.
	 */
	private static final String BOOKMARK_PRODUCT = "bookmarkproduct";

	/**
	 * Created with the activity, so runnables posted here run on the UI thread, where the webView
	 * calls in handleHandouts must happen.
	 */
	Handler handler = new Handler();

	/**
	 * Turns an action's "exhibitor" parameter (a server id) into an intent for this screen
	 * carrying the local rowid, or returns null when no exhibitor has that server id.
	 */
	public static Intent handleExhibitorAction(Context ctx, HashMap<String, String> parameters) {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[] { parameters.get("exhibitor")});
        if (!c.moveToFirst()) {
            return null;
        }

        Intent i = new Intent(ctx, ExhibitorDetail.class);
        i.putExtra("id", c.getLong(0));

        c.close();
        return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the exhibitor row is loaded here; page rendering starts in gotTemplate.
		super.onCreate(savedInstanceState, "exhibitor", CAPTION_CONTEXT);
		
		db = FMDatabase.getDatabase(this);
		
		// The id extra is the local rowid, as put by handleExhibitorAction and other callers.
		exhibitorId = Long.toString(getIntent().getExtras().getLong("id"));
		language = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getString("language", null);
		
		// The column order fixes the indexes read throughout ParseExhibitor; adding or moving a
		// column means changing every getString and getInt index below.
		exhibitor = FMDatabase.getDatabase(this).query("exhibitors", new String[] {
				"name", "description", "website", "phone", "logoURL", "email", "serverId", "contactName", "contactTitle", "fax", "rowId", "meetingsApproved", "hideNameIfLogo",
				"address", "city", "state", "zip", "country" }, "rowid=?", new String[] { exhibitorId }, null, null, null);
		exhibitor.moveToFirst();
		// Server id and name are copied out now so link and menu handlers can use them after
		// ParseExhibitor closes the cursor.
		exhibitorServerId = exhibitor.getString(6);
		exhibitorName = exhibitor.getString(0);
	}

	/**
	 * The template must be stored in tpl before the task runs, since every assign and parse in
	 * ParseExhibitor and parseTheme writes into it.
	 */
	public void gotTemplate(Template template) {
		tpl = template;
		new ParseExhibitor().execute();
	}

    /**
     * Adds theme blocks and custom CSS to the template. The exhibitor's own theme block and CSS
     * are used only when its theme_settings attribute is a non-empty JSON object; for example "{}"
     * has length 0 and skips both. The show-level theme block is used only when the show features
     * hold a non-empty themeSettings object and a themeBlock with content.
     */
    private void parseTheme() {
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        String customCss = null;
        Cursor themeSettings = db.rawQuery("SELECT value FROM exhibitorAttributes WHERE exhibitorId = ? AND value IS NOT NULL AND name = 'theme_settings'", new String[] { exhibitorId });

        JSONObject customThemeSettings = null;
        if (themeSettings.moveToFirst()) {
            try {
                // Invalid JSON leaves customThemeSettings null, which skips the exhibitor theme
                // block and CSS.
                customThemeSettings = new JSONObject(themeSettings.getString(0));
            } catch (JSONException je) {
                je.printStackTrace();
            }

            if (customThemeSettings != null && customThemeSettings.length() > 0) {
                customCss = SyncEngine.getObjectCustomCSS(this, exhibitorServerId);

                String customThemeblock = null;
                Cursor themeBlockCursor = db.rawQuery("SELECT value FROM exhibitorAttributes WHERE exhibitorId = ? AND value IS NOT NULL AND name = 'theme_block'", new String[] { exhibitorId });
                if (themeBlockCursor.moveToFirst()) {
                    customThemeblock = themeBlockCursor.getString(0);
                }
                if (customThemeblock != null && customThemeblock.length() > 0) {
                    try {
                        JSONObject themeBlock = new JSONObject(customThemeblock);
                        if (themeBlock.has("content")) {
                            tpl.assign("THEMEBLOCK", themeBlock.getString("content"));
                            tpl.parse("main.themeblock");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }


        JSONObject showThemeSettings = null;
        try {
            // A show record without a features object throws JSONException here, which is caught
            // below and skips only the show theme block.
            JSONObject showFeatures = SyncEngine.getShowRecord(this).getJSONObject("features");
            if (showFeatures.has("themeSettings")) {
                showThemeSettings = showFeatures.getJSONObject("themeSettings");
            }

            if (showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length() > 0) {
                JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
                if (showThemeData.has("content")) {
                    tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
                    tpl.parse("main.showthemeblock");
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // CSS is assigned last and only when the exhibitor theme settings were non-empty, because
        // customCss is only set in that branch.
        if (customCss != null) {
            tpl.assign("CSS", customCss);
        }
    }

	/**
	 * Returns true when any staff row of this exhibitor has a non-empty meetingSlots JSON array.
	 * As it scans it also adds every staff serverId to staffAttendeeIds, including staff with no
	 * slots. A row whose meetingSlots is not valid JSON throws, ends the scan and returns the
	 * result found so far.
	 */
	private boolean hasValidMeetingAvailability()
	{
		boolean result = false;
		try
		{
			// Staff rows are keyed by the exhibitor's server id, not by its local rowid.
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT meetingSlots, serverId FROM exhibitorStaff WHERE exhibitorId = ?", new String[] {
					exhibitorServerId });
			while (c.moveToNext())
			{
				JSONArray meetingJSON = new JSONArray(c.getString(0));
				this.staffAttendeeIds.add(c.getString(1));
				if (meetingJSON.length() > 0)
				{
					result = true;
				}
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Runs on the UI thread through the handler and updates each handout and mp4 video icon from
	 * the user's download records, matched by exhibitor server id and item server id. A download
	 * row shows the spinner and, when completed is 1, swaps its image for the chevron; no row
	 * hides the spinner. The element ids spinner_<id> and videospinner_<id> must match those the
	 * template emits.
	 */
	private void handleHandouts() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Cursor c;
				Cursor exhibitorHandouts = FMDatabase.getDatabase(ExhibitorDetail.this).rawQuery(
						"SELECT exhibitorHandouts.serverId as id FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid "
								+ "WHERE exhibitorHandouts.exhibitorId = ?  ORDER BY exhibitorHandouts.name COLLATE NOCASE", new String[] { exhibitorId });
				while (exhibitorHandouts.moveToNext()) {
					c = UserDatabase.getDatabase(ExhibitorDetail.this).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
							new String[] { exhibitorServerId, exhibitorHandouts.getString(0) });
					if (c.moveToFirst())
					{
						webView.loadUrl("javascript:$('#spinner_" + exhibitorHandouts.getString(0) + "').show();");
                        if (c.getInt(0) == 1) {
                            webView.loadUrl("javascript:$('#spinner_" + exhibitorHandouts.getString(0) + "').attr('src','" + chevronUrl + "');");
                        }
					}
					else
						webView.loadUrl("javascript:hideStuff('spinner_" + exhibitorHandouts.getString(0) + "');");
				}
				
				// Uses the same mp4 filter as the video query in ParseExhibitor so the ids match
				// rendered videos.
				Cursor exhibitorVideos = FMDatabase.getDatabase(ExhibitorDetail.this).rawQuery(
						"SELECT exhibitorVideos.serverId as id FROM exhibitorVideos WHERE format = 'mp4' AND exhibitorId = ? ORDER BY name COLLATE NOCASE",
						new String[] { exhibitorId });
				while (exhibitorVideos.moveToNext()) {
					c = UserDatabase.getDatabase(ExhibitorDetail.this).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
							new String[] { exhibitorServerId, exhibitorVideos.getString(0) });
					if (c.moveToFirst())
                    {
                        webView.loadUrl("javascript:$('#videospinner_" + exhibitorVideos.getString(0) + "').show();");
                        if (c.getInt(0) == 1) {
                            webView.loadUrl("javascript:$('#videospinner_" + exhibitorVideos.getString(0) + "').attr('src','" + chevronUrl + "')");
                        }
                    }
					else
						webView.loadUrl("javascript:hideStuff('videospinner_" + exhibitorVideos.getString(0) + "')");
				}
			}
			
		});
	}
	
	/**
	 * Returns true when the stored linked exhibitor id equals this exhibitor's server id.
	 * Otherwise it needs a staff list from hasValidMeetingAvailability, a non-empty linkedStaffId,
	 * and the list must contain either FMID or linkedStaffId. For example, with no linked
	 * exhibitor, staff ids [a, b] and linkedStaffId b, the result is true; with an empty staff
	 * list it is false.
	 */
	private boolean isDeviceLinkedToExhibitor()
	{
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
		String linkedStaffExhibitorId = prefs.getString("linkedStaffExhibitorId", null);
		if (linkedStaffExhibitorId == null || !linkedStaffExhibitorId.equals(exhibitorServerId))
		{
			if (this.staffAttendeeIds.isEmpty())
			{
				return false;
			}
			String linkedStaffId = prefs.getString("linkedStaffId", "");
			if (linkedStaffId.length() < 1)
				return false;
			String FMID = prefs.getString("FMID", "");
			return staffAttendeeIds.contains(FMID) || staffAttendeeIds.contains(linkedStaffId) ;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Branches are tested in order and the first prefix match wins, so a new scheme must not be
	 * placed after a broader prefix that also matches it. Unmatched links fall through to the base
	 * class.
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("booth://")) {
			String[] parts = url.substring("booth://".length()).split(":");
			// The link holds the place's and the booth's serverIds; the place's map screen takes its rowid.
			Intent i = Places.handleMapAction(this, parts[0], parts[1]);
			i.putExtra("selectedExhibitorId", exhibitorServerId);
			startActivity(i);
            UserDatabase.logAction(this, "Locate Exhibitor on Map", exhibitorServerId);
			return true;
		} else if (url.startsWith(SyncEngine.urlscheme(this) + "://toggleBookmark")) {
			toggleBookmark();
			return true;
		} else if (url.startsWith("event://")) {
			String[] parts = url.substring("event://".length()).split(":");
            System.out.println("Passing eventId of "+parts[0]);
			long eventId = Long.parseLong(parts[0]);
			Intent i = new Intent(this, EventDetail.class);
			i.putExtra("id", eventId);
			startActivity(i);
			return true;
        } else if (url.startsWith("rateExhibitor://")) {
            StringBuilder newurl = new StringBuilder();
            newurl.append(SyncEngine.urlscheme(this));
            try {
				newurl.append("://survey?survey=" + SyncEngine.getShowRecord(this).getString("exhibitor_survey_id"));
            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            }
            newurl.append("&otherId=" + exhibitorServerId);
            return super.shouldOverrideUrlLoading(view, newurl.toString());
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://addExhibitorToSchedule")) {
            UserDatabase.logAction(this, "Exhibitor Added to Schedule", exhibitorServerId);
            // EditEvent gets the local rowid as a long plus editable=true, so it can prefill the
            // entry for this exhibitor.
            Intent i = new Intent(this, EditEvent.class);
            i.putExtra("exhibitor", Long.parseLong(exhibitorId));
            i.putExtra("editable", true);
            startActivityForResult(i, 0);
            return true;
        } else if (url.startsWith("ift11://")) {
            toggleVisited();
            return true;
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://toggleVisit")) {
            toggleVisited();
            return true;
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://notes")) {
            // Notes are tied to the exhibitor by server id and also get the rowid and name for
            // display.
            Intent i = new Intent(this, Notes.class);
            i.putExtra("linkedId", exhibitorServerId);
            i.putExtra("exhibitorId", Long.parseLong(exhibitorId));
            i.putExtra("type", "exhibitor");
            i.putExtra("linkedName", exhibitorName);
            startActivity(i);

            return true;
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://requestMeeting")) {
			// The flow continues asynchronously once connectivity is confirmed: it needs a
			// filled-out profile, then stored consent to share it. Without consent it shows the
			// sharing dialog, whose OK stores consent and starts the meeting lookup; without a
			// profile it offers a jump to MyProfile. The method returns true at once either way.
			final Context detail = this;
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
				@Override
				public void onConnectionEstablished() {
					if (MyProfile.profileFilledOut(detail)) {
						SharedPreferences fmProfilePrefs = ShellUtils.getSharedPreferences(detail, "FM_Profile", MODE_PRIVATE);
						boolean acceptedProfileSharing = fmProfilePrefs.getBoolean("acceptedProfileSharing", false);
						if (acceptedProfileSharing) {
							new OpenExhibitorSchedule().execute();
						} else {
							displayProfileSharingDialog();
						}
					} else {						
						AlertDialog.Builder builder = new AlertDialog.Builder(detail);
						builder.setMessage("You must complete your profile before you can request a meeting")
								.setCancelable(false)
								.setTitle(SyncEngine.localizeString(detail, "Your Profile", "Your Profile", CAPTION_CONTEXT))
								.setNegativeButton(SyncEngine.localizeString(detail, "Not Now", "Not Now", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								}).setPositiveButton("My Profile", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent myp = new Intent(getApplicationContext(), MyProfile.class);
										startActivity(myp);
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}				
				}
			});
			return true;
		} else if (url.startsWith(SyncEngine.urlscheme(this) + "://notes")) {
			Intent i = new Intent(this, Notes.class);
			i.putExtra("linkedId", exhibitorServerId);
			i.putExtra("exhibitorId", exhibitorId);
			i.putExtra("type", "exhibitor");
			startActivity(i);

			return true;
		} else if (url.startsWith(SyncEngine.urlscheme(this) + "://exhibitorSearch")) {
			// With a current indoor location, opens TileMap routing from the booth at that
			// location to the first booth of this exhibitor; without one, opens the exhibitor
			// search in routing mode with the first booth as destination.
			MapLocation location = MapsLocationProvider.getInstance(this).getCurrentLocation();
			if (location != null) {
				Booth startBooth = Booth.loadBoothFromLocation(location);
				Booth endBooth = Booth.getBoothMatching(this, "WHERE serverId = ?", new String[] { firstBoothServerId });
				HashMap<String,Booth> booths = new HashMap<String,Booth>();
				booths.put("startBooth", startBooth);
				booths.put("endBooth", endBooth);
				Intent i = new Intent(this, TileMap.class);
				i.putExtra("id", location.place.id);
				i.putExtra("booths", booths);
				startActivity(i);
			} else {
				Intent i = new Intent(this, ExhibitorSearchList.class);
				i.putExtra("routing", true);
				i.putExtra("routingFromExhibitorDetail", true);
				i.putExtra("destinationBooth", firstBoothServerId);
				startActivity(i);
			}
			return true;
		} else if (url.startsWith(BOOKMARK_PRODUCT)) {
			Uri u = Uri.parse(url);
			UserDatabase.toggleProductBookmark(this, u.getHost());
			if(UserDatabase.isProductBookmarked(this, u.getHost()))
				webView.loadUrl("javascript:$('#"+ u.getHost() +"').addClass('bookmarked');");
			else
				webView.loadUrl("javascript:$('#"+ u.getHost() +"').removeClass('bookmarked');");
			return true;
		}
		else
			return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * onPrepareOptionsMenu clears whatever is added here and rebuilds the menu with a Favorite
	 * item.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_BOOKMARK, 0, SyncEngine.localizeString(this, "Bookmark", "Bookmark", CAPTION_CONTEXT));
		return true;
	}
	
	/**
	 * Toggles the bookmark in the user database, then reads the new state back to update the page
	 * class and spoken feedback. Invalidating the options menu makes onPrepareOptionsMenu redraw
	 * the favourite icon to match.
	 */
	private void toggleBookmark()
	{
		UserDatabase.toggleExhibitorBookmark(this, exhibitorServerId);
		if(UserDatabase.isExhibitorBookmarked(this, exhibitorServerId))
		{
			webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
			speakText("Exhibitor Bookmarked");
		}
		else
		{
			webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
			speakText("Exhibitor Unbookmarked");
		}
		
		supportInvalidateOptionsMenu();
	}
	
	
	/**
	 * Same read-back pattern as toggleBookmark; it also logs the change and keeps the visited
	 * field in step with the stored state.
	 */
	private void toggleVisited()
	{
        UserDatabase.toggleExhibitorVisited(this, exhibitorServerId);
        if(UserDatabase.isExhibitorVisited(this, exhibitorServerId))
        {
            webView.loadUrl("javascript:$('#visited').addClass('visited');");
            UserDatabase.logAction(this, "Visited Exhibitor", exhibitorServerId);
            speakText("Exhibitor Visited");
            visited = true;
        }
        else
        {
            webView.loadUrl("javascript:$('#visited').removeClass('visited');");
            UserDatabase.logAction(this, "Unvisit Exhibitor", exhibitorServerId);
            speakText("Exhibitor UnVisited");
            visited = false;
        }
	}

    @Override
    protected void onStart() {
		// Listening only between onStart and onStop means handleHandouts only touches the web view
		// while the screen is visible.
		DownloadsManager.addListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
		DownloadsManager.removeListener(this);
        super.onStop();
    }

	/**
	 * Any download change refreshes every handout and video indicator, not just the one that
	 * changed.
	 */
	@Override
	public void downloadsChanged() {
		handleHandouts();
		
	}
	
	/**
	 * Product row for the products block; compareTo sorts bookmarked products before the rest and
	 * compares names with HumanComparer within each group. For example, with A bookmarked and B
	 * not, A.compareTo(B) returns -1, so A comes first.
	 */
	private class ExhibitorProduct implements Comparable
	{
		String displayText;
		String imageUrl;
		String exhibitorId;
		String rowid;
		String description;
		String serverId;
		boolean bookmarked;
		@Override
		public int compareTo(Object o)
		{
			ExhibitorProduct other = (ExhibitorProduct) o;
			if (bookmarked == other.bookmarked)
				return HumanComparer.compareStringTo(this.displayText, other.displayText);
			else if (other.bookmarked == bookmarked)
				return 0;
			else if (other.bookmarked)
				return 1;
			else
				return -1;
		}
		
	}
	
	/**
	 * Runs the queries and template filling off the main thread; only the title change goes back
	 * to the UI thread, and onPostExecute finishes the page on the UI thread. Each nested block is
	 * parsed before its parent block, for example the main.actions children before main.actions,
	 * and a parent is only parsed when its flag shows that a child row exists.
	 */
	private class ParseExhibitor extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {

			String abTitle = SyncEngine.localizeString(context, "Exhibitor", "Exhibitor", CAPTION_CONTEXT);

			runOnUiThread(new Runnable() {
				public void run() {
					actionBar.setTitle(abTitle);
				}
			});

			System.out.println("Found Exhibitor with serverId "+ exhibitor.getString(6));

            Cursor events = db.rawQuery("SELECT schedules.serverId, sessions.title, schedules.date, sessions.rowId, schedules.rowId FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId "
                            + "WHERE schedules.exhibitorServerId = ?",
                    new String[] { exhibitor.getString(6)});
            String exhibitorHandoutsQuery = "SELECT exhibitorHandouts.permalink as permalink, exhibitorHandouts.name as name, exhibitors.serverId as exId, exhibitorHandouts.serverId as id, exhibitorHandouts.type FROM exhibitorHandouts " +
                    "INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid "
                    + "WHERE exhibitorHandouts.exhibitorId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY exhibitorHandouts.name COLLATE NOCASE";
            // Both bounds are compared in whole Unix seconds, so milliseconds are divided by 1000;
            // for example 5000 ms gives "5". A handout shows only when holdUntil is past or null
            // and removeAfter is future or null.
            Cursor exhibitorHandouts = db.rawQuery(exhibitorHandoutsQuery, new String[] { exhibitorId, Long.toString((new Date()).getTime() / 1000), Long.toString((new Date()).getTime() / 1000) });
            Cursor exhibitorBooths = db.rawQuery("SELECT booths.number, places.name, places.serverId, booths.serverId FROM boothExhibitors INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON places.rowid = booths.placeId WHERE boothExhibitors.exhibitorId=? ORDER BY places.name, booths.number COLLATE NOCASE",
                    new String[]{exhibitorId});
            ArrayList<Booth> boothArrayList = new ArrayList<Booth>();
            // Rows come ordered by place name then booth number, so the row at position 0 gives
            // firstBoothServerId.
            while(exhibitorBooths.moveToNext()){
                Booth booth = new Booth();
                booth.number = exhibitorBooths.getString(0);
                booth.placeServerId = exhibitorBooths.getString(2);
                booth.serverId = exhibitorBooths.getString(3);
                boothArrayList.add(booth);
                if(exhibitorBooths.getPosition() == 0){
                    firstBoothServerId = exhibitorBooths.getString(3);
                }
            }
            exhibitorBooths.close();
            Cursor exhibitorVideos = db.rawQuery("SELECT permalink, name, duration, thumbnail, serverId, size FROM exhibitorVideos "
                            + "WHERE format = 'mp4' AND exhibitorId = ? ORDER BY name COLLATE NOCASE",
                    new String[] { exhibitorId });
            Cursor exhibitorAttribs = db.rawQuery("SELECT name, value FROM exhibitorAttributes WHERE exhibitorId = ? AND visible = 1 AND value IS NOT NULL AND name IS NOT NULL",
                    new String[] { exhibitorId });
            // The SQL order by upper(name) is replaced by Collections.sort below, which moves
            // bookmarked products to the front.
            Cursor exhibitorProducts = db.rawQuery("SELECT serverId, name, description, image_url, rowId FROM products WHERE exhibitorId = ? ORDER BY upper(name)", new String[] { exhibitorId });
            List<ExhibitorProduct> products = new ArrayList<ExhibitorProduct>();
            while(exhibitorProducts.moveToNext())
            {
                ExhibitorProduct product = new ExhibitorProduct();
                product.displayText = exhibitorProducts.getString(1);
                product.description = exhibitorProducts.getString(2);
                product.imageUrl = exhibitorProducts.getString(3);
                product.serverId = exhibitorProducts.getString(0);
                product.rowid = exhibitorProducts.getString(4);
                product.bookmarked = UserDatabase.isProductBookmarked(context, product.serverId);
                products.add(product);
            }
            exhibitorProducts.close();
            Collections.sort(products);

            boolean hasProducts = false;
            boolean hasVideos = false;
            boolean hasHandouts = false;
            boolean hasContacts = false;
            boolean hasBooths = false;
            boolean hasDetails = false;
            boolean hasCategories = false;
            boolean hasEvents = false;
            boolean hasResources = false;
            boolean hasResourceButtons = false;
            boolean hasAbout = false;
            boolean exhibitorHasLogo = false;


			tpl.assign("URLSCHEME", SyncEngine.urlscheme(context));
			tpl.assign("SERVERID", exhibitorServerId);
			
			// Sets the bookmark button's class from the stored state, matching the class
			// toggleBookmark later adds or removes.
			if(UserDatabase.isExhibitorBookmarked(context, exhibitorServerId))
				tpl.assign("BOOKMARKED", "bookmarked");
			else
				tpl.assign("BOOKMARKED", "");
			tpl.parse("main.actions.bookmark");
            // The visited button is hidden only when hideVisitedButton is enabled (default off);
            // the notes button shows unless exhibitorNotes is disabled (default on).
            if (!SyncEngine.isFeatureEnabled(context, "hideVisitedButton", false))
            {
                if (UserDatabase.isExhibitorVisited(context, exhibitorServerId))
                    tpl.assign("VISITED", "visited");
                else
                    tpl.assign("VISITED", "");
                tpl.parse("main.actions.visited");
            }
            if (SyncEngine.isFeatureEnabled(context, "exhibitorNotes", true))
            {
            	tpl.parse("main.actions.editnotes");
            }
			
			exhibitorServerId = exhibitor.getString(6);
			// Categories are joined through the exhibitor's rowid (column 10); column 3 is the
			// category serverId used to build the full name path.
			Cursor exhibitorCategories = db.rawQuery("SELECT c.name, ec.rowId, c.rowId, c.serverId FROM exhibitorCategories ec, categories c " + "WHERE ec.exhibitorId = ? AND ec.categoryId = c.rowId "
					+ "ORDER BY c.name", new String[] { exhibitor.getString(10) });

			setTimedAction("Exhibitor Detail");
			setTimedId(exhibitorServerId);

			// Uses the locally cached logo when there is one; otherwise it points at the remote
			// URL and starts caching it for next time. exhibitorHasLogo then feeds the
			// hideNameIfLogo rule below.
			if (!exhibitor.isNull(4)) {
				Uri logoUrl = ImageCaching.localURLForURL(context, exhibitor.getString(4), false);
				if (logoUrl != null) {
					tpl.assign("LOGOSRC", logoUrl.toString());
				} else {
					tpl.assign("LOGOSRC", exhibitor.getString(4));
					ImageCaching.cacheURL(context, exhibitor.getString(4), null);
				}
				tpl.parse("main.logo");
                exhibitorHasLogo = true;
			}

			if (exhibitor.getInt(12) == 1) {
				// hide Name if logo is present
				if (!exhibitorHasLogo) {
					tpl.assign("NAME", escapeHtml(getTranslation("name", exhibitor.getString(0))));
				}
			} else {
				// name always shown
				tpl.assign("NAME", escapeHtml(getTranslation("name", exhibitor.getString(0))));
			}

			// Booths linked through boothExhibitors become linkable header entries with a map URL;
			// attribute rows named like the localized word Booth are added below as plain text
			// with URL "#". Either source sets hasBooths.
			for(Booth booth : boothArrayList)
			{
				tpl.assign("LINKABLE", "linkable");
				tpl.assign("URL", SyncEngine.urlscheme(context) + "://map?map="+booth.placeServerId+"&booth="+booth.serverId);
				tpl.assign("TEXT", escapeHtml(booth.number));
				tpl.parse("main.headerbooths.headerbooth");
				hasBooths = true;
			}
				
			// The attribute name is matched against the localized caption for Booth, so a
			// different translation changes which attributes appear here.
			Cursor exhibitorAttriBooths = db.rawQuery("SELECT value FROM exhibitorAttributes WHERE name = ? AND exhibitorId = ?", new String[] { SyncEngine.localizeString(context, "Booth", "Booth", CAPTION_CONTEXT), exhibitorId });
			while (exhibitorAttriBooths.moveToNext()) {
				tpl.assign("LINKABLE", "");
				tpl.assign("URL", "#");
				tpl.assign("TEXT", escapeHtml(exhibitorAttriBooths.getString(exhibitorAttriBooths.getColumnIndex("value"))));
				tpl.parse("main.headerbooths.headerbooth");
				hasBooths = true;
			}

			if (hasBooths) {
				tpl.parse("main.headerbooths");
			}
			exhibitorAttriBooths.close();

			if (!SyncEngine.isFeatureEnabled(context, "hideAddToSchedule", false)) {
				tpl.parse("main.actions.schedule");
			}

			// A meeting request needs meetingsApproved (column 11) equal to 1, at least one staff
			// member with slots, and a device not linked to this exhibitor. The && order makes
			// hasValidMeetingAvailability fill staffAttendeeIds before isDeviceLinkedToExhibitor
			// reads it.
			if (exhibitor.getInt(11) == 1 && hasValidMeetingAvailability() && !isDeviceLinkedToExhibitor())
			{
				tpl.parse("main.actions.requestmeeting");
			}
			// optString with a null default means the rate action is only offered when the show
			// defines an exhibitor survey.
			String globalExhibitorSurveyId = SyncEngine.getShowRecord(context).optString("exhibitor_survey_id", null);
			if (globalExhibitorSurveyId != null)
			{
				tpl.assign("SURVEYID", globalExhibitorSurveyId);
				tpl.parse("main.actions.rate");
			}
			
			for (Booth booth : boothArrayList) {
				tpl.assign("BOOTH", escapeHtml(booth.number));
				tpl.assign("PLACEID", booth.placeServerId);
				tpl.assign("BOOTHID", booth.serverId);
				tpl.parse("main.actions.booths.booth");
                hasBooths = true;
			}
			// hasBooths can be true from attribute booths alone, so the size check keeps the map
			// actions to exhibitors with real booth rows. Routing also needs the mapRouting
			// feature and at least one route point.
			if (hasBooths && boothArrayList.size() > 0) {
				if (SyncEngine.isFeatureEnabled(context, "mapRouting", false) && areRoutesDefined()) {
					tpl.parse("main.actions.routing");
				}
				tpl.parse("main.actions.booths");
			}

            // The resource buttons and resources tab appear only when at least one of videos,
            // handouts or products exists.
            if ( exhibitorVideos.getCount() > 0 ) {
                hasResourceButtons = true;
                tpl.parse("main.actions.resourcebuttons.videosbutton");
                hasVideos = true;
            }
            if( exhibitorHandouts.getCount() > 0 ) {
                hasResourceButtons = true;
                tpl.parse("main.actions.resourcebuttons.handoutsbutton");
                hasHandouts = true;
            }
            if( !products.isEmpty() )
            {
                hasResourceButtons = true;
                tpl.parse("main.actions.resourcebuttons.productsbutton");
                hasProducts = true;
            }
            if(hasResourceButtons)
            {
                tpl.parse("main.actions.resourcebuttons");
                tpl.parse("main.resourcestab");
            }
            tpl.parse("main.actions");
            tpl.parse("main.actionstab");

			// Each contact field adds a row only when non-null and not blank after trimming, and
			// hasContacts decides whether the contact block and tab appear.
			if (!exhibitor.isNull(7) && exhibitor.getString(7).trim().length() > 0) {
                hasContacts = true;
				tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(context, "Contact Name", "Contact Name", CAPTION_CONTEXT));
				tpl.assign("ATTRIBUTEVALUE", escapeHtml(getTranslation("person_name", exhibitor.getString(7))));
				tpl.parse("main.contact.row");
			}

			if (!exhibitor.isNull(8) && exhibitor.getString(8).trim().length() > 0) {
                hasContacts = true;
				tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(context, "Contact Title", "Contact Title", CAPTION_CONTEXT));
				tpl.assign("ATTRIBUTEVALUE", escapeHtml(getTranslation("person_title", exhibitor.getString(8))));
				tpl.parse("main.contact.row");
			}

			if (exhibitor.getString(5) != null && exhibitor.getString(5).trim().length() > 0) {
                hasContacts = true;
				tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(context, "Email", "Email", CAPTION_CONTEXT));
				String email = escapeHtml(getTranslation("email", exhibitor.getString(5)));
				tpl.assign("ATTRIBUTEVALUE", "<a href=\"mailto:" + email + "\">" + email + "</a>");
				tpl.parse("main.contact.row");
			}

			if (exhibitor.getString(2) != null && exhibitor.getString(2).trim().length() > 0) {
                hasContacts = true;
				tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(context, "Website", "Website", CAPTION_CONTEXT));
				String website = getTranslation("website", exhibitor.getString(2));
				// A site stored with https:// keeps that scheme in its link.
				String scheme = website.startsWith("https://") ? "https://" : "http://";
				website = escapeHtml(website.replaceAll("https?://", ""));
				tpl.assign("ATTRIBUTEVALUE", "<a href=\"" + scheme + website + "\">" + website + "</a>");
				tpl.parse("main.contact.row");
			}

			if (exhibitor.getString(3) != null && exhibitor.getString(3).trim().length() > 0) {
                hasContacts = true;
				tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(context, "Phone", "Phone", CAPTION_CONTEXT));
				// All spaces are removed so the tel link is one token; for example "+1 555 0100"
				// becomes "+15550100".
				String phone = escapeHtml(getTranslation("phone", exhibitor.getString(3)).replaceAll(" ", ""));
				tpl.assign("ATTRIBUTEVALUE", "<a href=\"tel:" + phone + "\">" + phone + "</a>");
				tpl.parse("main.contact.row");
			}

			if (!exhibitor.isNull(9) && exhibitor.getString(9).trim().length() > 0) {
                hasContacts = true;
				tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(context, "Fax", "Fax", CAPTION_CONTEXT));
				String fax = escapeHtml(getTranslation("fax", exhibitor.getString(9)));
				tpl.assign("ATTRIBUTEVALUE", "<a href=\"tel:" + fax + "\">" + fax + "</a>");
				tpl.parse("main.contact.row");
			}

			if (!exhibitor.isNull(13) && exhibitor.getString(13).trim().length() > 0) {
                hasContacts = true;
				tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(context, "Address", "Address", CAPTION_CONTEXT));
				// Parts are joined as address, space, city, comma, state, space, zip, space,
				// country, skipping blank parts; for example "1 Main St Springfield, IL 62701 US".
				StringBuilder address = new StringBuilder(getTranslation("address", exhibitor.getString(13)));
				if (!exhibitor.isNull(14) && exhibitor.getString(14).trim().length() > 0) {
					address.append(" " + exhibitor.getString(14));
				}
				if (!exhibitor.isNull(15) && exhibitor.getString(15).trim().length() > 0) {
					address.append(", " + exhibitor.getString(15));
				}
				if (!exhibitor.isNull(16) && exhibitor.getString(16).trim().length() > 0) {
					address.append(" " + exhibitor.getString(16));
				}
				if (!exhibitor.isNull(17) && exhibitor.getString(17).trim().length() > 0) {
					address.append(" " + exhibitor.getString(17));
				}

				String addressHtml = escapeHtml(address.toString());
				tpl.assign("ATTRIBUTEVALUE", "<a href=\"http://maps.google.com/maps/?q=" + addressHtml + "\">" + addressHtml + "</a>");
				tpl.parse("main.contact.row");
			}

            if(hasContacts)
            {
                tpl.parse("main.contact");
                tpl.parse("main.contacttab");
            }
            
			if (exhibitor.getString(1) != null && exhibitor.getString(1).trim().length() > 0) {
                hasAbout = true;
				String description = getTranslation("description", exhibitor.getString(1));
                // Passes 2 to the converter when the description has none of the HTML tags checked
                // by isLinkifyRequired, and 1 otherwise.
                tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(context, description, isLinkifyRequired(description) ? 2 : 1 ));
				tpl.parse("main.about.description");
			}

            while (exhibitorAttribs.moveToNext()) {
                String attribValue = exhibitorAttribs.getString(1);

				hasDetails = true;
				tpl.assign("ATTRNAME", escapeHtml(exhibitorAttribs.getString(0)));
				if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
					tpl.assign("ATTRVALUE", "<a href=\"" + escapeHtml(attribValue) + "\">" + escapeHtml(attribValue) + "</a>");
				} else if (attribValue.toLowerCase().startsWith("mailto:")) {
					tpl.assign("ATTRVALUE", "<a href=\"" + escapeHtml(attribValue) + "\">" + escapeHtml(attribValue.substring(7)) + "</a>");
				} else {
					tpl.assign("ATTRVALUE", escapeHtml(attribValue));
				}
				tpl.parse("main.about.details.row");
			}
            if(hasDetails) {
                hasAbout = true;
                tpl.parse("main.about.details");
            }

			while (exhibitorCategories.moveToNext()) {

				hasCategories = true;
				// The shown name is the full parent path from getCategoryById, while the link uses
				// the category rowid (column 2).
				tpl.assign("CATEGORYNAME", escapeHtml(getCategoryById(exhibitorCategories.getString(3))));
				tpl.assign("CATEGORYURL", "exhibitorcategory://" + exhibitorCategories.getString(2));
				tpl.parse("main.about.categories.category");
			}
            if(hasCategories) {
                tpl.parse("main.about.categories");
                hasAbout = true;
            }

			while (events.moveToNext()) {
				hasEvents = true;
				tpl.assign("EVENTNAME", escapeHtml(events.getString(1)));
				tpl.assign("EVENTURL", "event://" + Long.toString(events.getLong(4)));
				tpl.parse("main.about.events.event");
			}
            if(hasEvents){
                tpl.parse("main.about.events");
                hasAbout = true;
            }

            if(hasAbout) {
                tpl.parse("main.about");
                tpl.parse("main.abouttab");
            }
			
            if( hasVideos )
            {
                while (exhibitorVideos.moveToNext()) {
                    tpl.assign("VIDEOTHUMB", exhibitorVideos.getString(3));
                    tpl.assign("VIDEONAME", escapeHtml(exhibitorVideos.getString(1)));
                    tpl.assign("VIDEOURL", exhibitorVideos.getString(0));
                    double videoSize = exhibitorVideos.getDouble(5);
                    // Size in bytes is shown in megabytes with one decimal; for example 5767168
                    // bytes becomes "5.5mb".
                    tpl.assign("VIDEOSIZE", new DecimalFormat("#.#").format(videoSize / 1048576) + "mb");

                    String durationString = "";
                    int duration = exhibitorVideos.getInt(2);
                    // Only durations above 60 seconds are split; 125 gives "2m 5s", while exactly
                    // 60 gives "60s".
                    if (duration > 60) {
                        int minutes = duration / 60;
                        duration = duration % 60;
                        durationString += Integer.toString(minutes) + "m ";
                    }
                    durationString += Integer.toString(duration) + "s";
                    tpl.assign("VIDEODURATION", durationString);
                    tpl.parse("main.resources.videos.video");
                }
                tpl.parse("main.resources.videos");
                hasResources = true;
            }
            if( hasProducts )
			{
				for (ExhibitorProduct p : products) {
					if(p.bookmarked)
						tpl.assign("BOOKMARKED", "bookmarked");
					else
						tpl.assign("BOOKMARKED", "");
					
					tpl.assign("PRODUCTURL", SyncEngine.urlscheme(context) + "://product?product=" + p.serverId);
					tpl.assign("PRODUCTBOOKMARKURL", BOOKMARK_PRODUCT + "://" + p.serverId);
					tpl.assign("PRODUCTID", p.serverId);
						
					tpl.assign("PRODUCTNAME", escapeHtml(Utils.getProductTranslation(context, "name", p.displayText, language, p.rowid)));
					
					String description = Utils.getProductTranslation(context, "description", p.description, language, p.rowid);
					try
					{
						if (description != null)
						{
							// Cuts the description at the last space among characters 100 to 109;
							// for example, with a space at index 104 it keeps 104 characters plus
							// "...". With no space there, lastIndexOf returns -1 and 99 characters
							// are kept. A text shorter than 110 characters throws here and is kept
							// whole.
							int truncatePos = description.substring(100, 110).lastIndexOf(" ");
							
							description = description.substring(0,truncatePos+100) + "...";
						}
						else
						{
							description = "";
						}
					}
					catch (StringIndexOutOfBoundsException ex)
					{
						ex.printStackTrace();
					}
					tpl.assign("PRODUCTDESCRIPTION", escapeHtml(description));
					
					
					// A cached image uses its local URL; an uncached one is cached and shown
					// remotely only when connected and not captured, otherwise the default product
					// icon is used. Products without an image URL always get the icon.
					if(p.imageUrl != null && p.imageUrl.length() > 0)
					{
						Uri cachedUrl = ImageCaching.localURLForURL(context, p.imageUrl, false);
						if(cachedUrl == null)
						{
							final String productUrl = p.imageUrl;
							ConnectivityCheck.isConnected(context, new ConnectivityCheck.ConnectivityDeterminedListener2() {
								
								@Override
								public void onConnectionDetermined(boolean connected, boolean captured) {
									if(connected && !captured)
									{
										ImageCaching.cacheURL(ExhibitorDetail.this, productUrl, null);
										tpl.assign("PRODUCTTHUMB", "<img class=\"r-thumb\" src=\""+productUrl+"\">");
									}
									else
									{
										tpl.assign("PRODUCTTHUMB", "<i class=\"icon-product r-thumb-default\"></i>");
									}
								}
							});
						}
						else
						{
							tpl.assign("PRODUCTTHUMB", "<img class=\"r-thumb\" src=\""+cachedUrl+"\">");
						}
						
					}
					else
					{
						tpl.assign("PRODUCTTHUMB", "<i class=\"icon-product r-thumb-default\"></i>");
					}
					
					tpl.parse("main.resources.productsbookmarkable.product");
				}
				tpl.parse("main.resources.productsbookmarkable");
                hasResources = true;
			}
            if( hasHandouts )
            {
                // HANDOUTURL is the permalink that handleHandoutAction later looks up; mp3
                // handouts get the music icon and every other type the document icon.
                while (exhibitorHandouts.moveToNext()) {
                    tpl.assign("HANDOUTNAME", escapeHtml(exhibitorHandouts.getString(1)));
                    tpl.assign("HANDOUTDESCRIPTION", "");
                    tpl.assign("HANDOUTURL", exhibitorHandouts.getString(0));
                    if(!exhibitorHandouts.isNull(4) && exhibitorHandouts.getString(4).equalsIgnoreCase("mp3")){
                        tpl.assign("HANDOUTICON", "music");
                    } else {
                        tpl.assign("HANDOUTICON", "document");
                    }
                    tpl.parse("main.resources.handouts.handout");
                }
                tpl.parse("main.resources.handouts");
                hasResources = true;
            }
            if(hasResources)
            {
                tpl.parse("main.resources");
            }
            // Theme blocks are added after the content blocks; the exhibitor cursor is closed
            // here, so later handlers rely on the server id and name copied in onCreate.
            parseTheme();
            events.close();
            exhibitor.close();
            exhibitorHandouts.close();
            exhibitorVideos.close();
            exhibitorAttribs.close();

			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			// Runs on the UI thread once every block is parsed.
			finishParsingTemplate();
		}

	}

	/**
	 * Downloads the exhibitor's meeting JSON and checks whether any entry has a non-empty
	 * meeting_slots array, showing a progress dialog meanwhile. On success it opens the staff list
	 * for this exhibitor; otherwise it shows a toast. Entries without meeting_slots throw, are
	 * caught and skipped.
	 */
	class OpenExhibitorSchedule extends AsyncTask<URL, Integer, Boolean> {
		private ProgressDialog pd;

		@Override
		public void onPreExecute() {
			pd = ProgressDialog.show(ExhibitorDetail.this, "In progress", "Loading");
		}

		@Override
		protected Boolean doInBackground(URL... urls) {
			Boolean result = false;
			
			SyncEngine.downloadMeetingJSON(ExhibitorDetail.this, exhibitorServerId);
			JSONArray values = SyncEngine.getMeetingJSON(ExhibitorDetail.this, exhibitorServerId);			
			for (int i = 0; i < values.length(); i++) {
				try {
					JSONArray meetingSlots = values.getJSONObject(i).getJSONArray("meeting_slots");
					if (meetingSlots.length() > 0) {
						result = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.hide();
			pd = null;
			if (result) {
				Intent i = new Intent(ExhibitorDetail.this, MeetingEmployeeList.class);
				// CLEAR_TOP makes an existing MeetingEmployeeList in the back stack come to the
				// front instead of stacking a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("exhibitorserverid", exhibitorServerId);
				startActivity(i);
			} else {
				Toast.makeText(ExhibitorDetail.this, SyncEngine.localizeString(ExhibitorDetail.this, "noStaffAvailableToast", "No staff is currently available for a meeting request.", CAPTION_CONTEXT), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

    /**
     * Lists the profile fields that will be shared and asks for consent. OK stores
     * acceptedProfileSharing in FM_Profile, so later requests skip this dialog, and starts the
     * meeting lookup; Cancel stores nothing, so the next request asks again.
     */
    private void displayProfileSharingDialog() {
        List<String> listItems = getListItems();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(SyncEngine.localizeString(this, "profilePromptESMTitle", "Information Shared", CAPTION_CONTEXT));

        StringBuilder alertMessage = new StringBuilder(SyncEngine.localizeString(this,
            "profilePromptESMMessage",
            "By requesting a meeting with this exhibitor, your profile details are going to be accessible by the exhibitor. "
            + "The details that they will be able to see are:\n\n",
            CAPTION_CONTEXT));
        for (String listItem : listItems) {
            alertMessage.append(listItem + "\n");
        }

        dialogBuilder.setMessage(alertMessage);
        dialogBuilder.setNegativeButton(SyncEngine.localizeString(this, "Cancel", "Cancel", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(SyncEngine.localizeString(this, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences fmProfilePrefs = ShellUtils.getSharedPreferences(ExhibitorDetail.this, "FM_Profile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = fmProfilePrefs.edit();
                editor.putBoolean("acceptedProfileSharing", true);
                editor.commit();

                new OpenExhibitorSchedule().execute();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The picture entry appears only when a picture is stored; name and email are always added;
     * title, company, phone and twitter only when non-blank after trimming.
     */
    private List<String> getListItems() {
        SharedPreferences fmProfilePrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", Context.MODE_PRIVATE);
        List<String> items = new ArrayList<String>();

        if (fmProfilePrefs.getString("FM_Profile_Picture", null) != null) {
            items.add(SyncEngine.localizeString(this, "Profile Picture", "Profile Picture", CAPTION_CONTEXT));
        }

        items.add(fmProfilePrefs.getString("FM_First_Name", null) + " " + fmProfilePrefs.getString("FM_Last_Name", null));
        items.add(fmProfilePrefs.getString("FM_Email", null));

        String title = fmProfilePrefs.getString("FM_Job_Title", "");
        if (title.trim().length() > 0) {
            items.add(title);
        }

        String company = fmProfilePrefs.getString("FM_Company", "");
        if (company.trim().length() > 0) {
            items.add(company);
        }

        String phone = fmProfilePrefs.getString("FM_Phone", "");
        if (phone.trim().length() > 0) {
            items.add(phone);
        }

        String twitter = fmProfilePrefs.getString("FM_Twitter", "");
        if (twitter.trim().length() > 0) {
            items.add(twitter);
        }

        return items;
    }
	
	/**
	 * Translations are keyed by field name, the current language and the exhibitor rowid; the
	 * stored value is passed as the default.
	 */
	public String getTranslation(String fieldName, String defaultValue) {
		return Utils.getExhibitorTranslation(this, fieldName, defaultValue, language, exhibitorId);
	}
	
	/**
	 * Any single row in routePoints counts as routes being defined.
	 */
	private boolean areRoutesDefined() {
		return FMDatabase.queryHasResults(this, "SELECT rowId FROM routePoints LIMIT 1", null);
	}

    /**
     * Null passes through as null so optional database values can be escaped without a check.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    private boolean isLinkifyRequired(String description) {
        String[] skipChars = new String[]{"<p", "<div", "<a", "<span"};
        for (String skip : skipChars) {
            if (description.contains(skip)) {
                return false;
            }
        }
        return true;
    }
	
	
	/**
	 * Rebuilt on every invalidate, so the favourite icon always matches the bookmark state stored
	 * in the user database.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem favorite = menu.add("Favorite");
		if(UserDatabase.isExhibitorBookmarked(this, exhibitorServerId))
			favorite.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
		else
			favorite.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
		MenuItemCompat.setShowAsAction(favorite, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Matches the item by its literal title, which must stay the same as the one added in
		// onPrepareOptionsMenu.
		if(item.getTitle().equals("Favorite"))
		{
			toggleBookmark();
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the action menu for a handout found by permalink; no match returns without any menu.
	 * menuItems and listeners are filled in pairs, so index i of one belongs to index i of the
	 * other when showHandoutMenu is called.
	 */
	public static void handleHandoutAction(final Context ctx, final String url) {
		ArrayList<String> menuItems = new ArrayList<String>();
		ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();

		Cursor handout = FMDatabase.getDatabase(ctx)
				.rawQuery(
						"SELECT exhibitorHandouts.serverId, exhibitors.serverId, exhibitorHandouts.name, exhibitors.name, exhibitorHandouts.permalink, exhibitorHandouts.type FROM exhibitorHandouts "
								+ "INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId WHERE permalink = ?", new String[] { url });
		if (!handout.moveToFirst()) {
			handout.close();
			return;
		}

		final String handoutId = handout.getString(0);
		final String exhibitorServerId = handout.getString(1);
		final String handoutName = handout.getString(2);
		final String exhibitorName = handout.getString(3);
		final String permalink = handout.getString(4);
		final String handoutType = handout.getString(5);

		// The download lookup matches the full URL or just its last path segment; for example a
		// URL ending in /files/guide.pdf also matches the name guide.pdf.
		String cachedFilename = url.substring(url.lastIndexOf("/") + 1);
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?",
				new String[] { url, cachedFilename });
		if (dl.moveToFirst()) {
			// A download row with a null completed value adds neither Open nor Download, leaving
			// only the email and notes actions.
			if (!dl.isNull(0)) {
				final String filePath = dl.getString(2);
				menuItems.add(SyncEngine.localizeString(ctx, "Open", "Open", CAPTION_CONTEXT));
				listeners.add(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                        UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorServerId, handoutId);
                        // A null type is treated as PDF; PDFs open through a chooser and a failure
                        // shows a missing-viewer alert, while mp3 files open as audio/mp3.
                        if (handoutType == null || handoutType.equalsIgnoreCase("pdf")) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                File file = new File(filePath);
                                i.setDataAndType(Uri.fromFile(file), "application/pdf");
                                ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
                            } catch (Exception e) {
                                new AlertDialog.Builder(ctx).setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT)).setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type.")).setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null).create()
                                        .show();
                            }
                        } else if (handoutType.equalsIgnoreCase("mp3")) {
                        	Intent i = new Intent(Intent.ACTION_VIEW);
                        	File file = new File(filePath);
                        	i.setDataAndType(Uri.fromFile(file), "audio/mp3");
                        	ctx.startActivity(i);
                        }
					}
				});
			}
		} else {
            // When leads block downloads, a dialog is shown and no Download or Stream action is
            // offered.
            if (SyncEngine.leadsPreventDownload(ctx)) {
                SyncEngine.leadsPreventDownloadDialog(ctx);
            } else {
                menuItems.add(SyncEngine.localizeString(ctx, "Download", "Download", CAPTION_CONTEXT));
                listeners.add(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Runnable downloader = new Runnable() {
                            public void run() {
                                UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", exhibitorServerId, handoutId);
                                DownloadsManager.addDownload(ctx, "exhibitorHandout", exhibitorServerId, exhibitorName, handoutId, handoutName, url);
                                Intent i = new Intent(ctx, Downloads.class);
                                ctx.startActivity(i);
                            }
                        };

                        // A locked handouts feature runs the unlock flow, and the download only
                        // starts if the unlock returns exhibitorHandouts among its new features;
                        // otherwise the download waits for confirmed connectivity.
                        if (SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false)) {
                            SyncEngine.handleUnlock(ctx, "exhibitorHandouts", new SyncEngine.UnlockDelegate() {
                                @Override
                                public void unlockFinished(Context ctx, Boolean success, String[] newFeatures) {
                                    if (newFeatures != null) {
                                        for (String newFeature : newFeatures) {
                                            if ("exhibitorHandouts".equals(newFeature)) {
                                                downloader.run();
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {

                                @Override
                                public void onConnectionEstablished() {
                                    downloader.run();
                                }
                            });
                        }
                    }
                });

                if(handoutType != null && handoutType.equalsIgnoreCase("mp3")){
                    menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
                    listeners.add(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {

                                @Override
                                public void onConnectionEstablished() {
                                    try {
                                        UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorServerId, handoutId);
                                        Intent i = new Intent();
                                        i.setAction(Intent.ACTION_VIEW);
                                        i.setDataAndType(Uri.parse(permalink), "audio/*");
                                        ctx.startActivity(i);
                                    } catch ( Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
                dl.close();
            }
		}
		
		if (SyncEngine.isFeatureEnabled(ctx, "emailExhibitorHandouts", true)) {
			menuItems.add(SyncEngine.localizeString(ctx, "Email", "Email", CAPTION_CONTEXT));
			listeners.add(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
                    UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", exhibitorServerId, handoutId);
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Each part is URL-encoded, giving a subject of "<handout> from <exhibitor>"
					// and the permalink as the body.
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(exhibitorName) + "&body=" + Uri.encode(permalink)));
					ctx.startActivity(i);
				}
			});
		}

		// The notes action is offered for PDF or untyped handouts unless handoutsTakeNotes is
		// disabled (default on).
		if ((handoutType == null || handoutType.equalsIgnoreCase("pdf")) && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
            menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "exhibitor", CAPTION_CONTEXT));
            listeners.add(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PDFViewer.handlePDFAction(ctx, handoutId, "exhibitor");
                }
            });
		}

		Utils.showHandoutMenu(ctx, menuItems, listeners);

	}

    /**
     * Builds the category's full path by recursing on parentServerId first, then appending the
     * translated name with " > " between levels; for example Bakery under Food gives "Food >
     * Bakery". An unknown server id returns null.
     */
    private String getCategoryById(String catServerId) {
        Cursor catCursor = FMDatabase.getDatabase(this).rawQuery("SELECT name, parentServerId, rowId FROM categories WHERE serverId = ?", new String[] { catServerId });
        String categoryName = null;
        if (catCursor.moveToFirst()) {
            String parentServerId = catCursor.getString(catCursor.getColumnIndex("parentServerId"));
            if (parentServerId != null && parentServerId.length() > 0) {
                categoryName = getCategoryById(parentServerId);
                categoryName += " > ";
            }
            String name = catCursor.getString(catCursor.getColumnIndex("name"));
            if (name != null) {
                name = Utils.getCategoryTranslation(this, "name", name, language, catCursor.getString(2));
                if (categoryName == null) {
                    categoryName = name;
                } else {
                    categoryName += name;
                }
            }
        }
        return categoryName;
    }
}
