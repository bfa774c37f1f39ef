/*
 * Shows one scheduled event, meaning a schedule row joined to its session, as an HTML page in a
 * WebView built from a template, and handles the links that page contains. onCreate runs a small
 * query, gotTemplate stores the template and starts ParseSession, and ParseSession fills the
 * template blocks on a background thread before onPostExecute finishes rendering on the UI thread.
 * Links clicked in the page go through shouldOverrideUrlLoading, which bookmarks, opens surveys,
 * check-in, maps, notes, abstracts, exhibitors or the phone calendar. Several ids are static
 * fields written by ParseSession, so the static handleHandoutAction and later instances read the
 * values of the event parsed most recently. onStart registers this screen as a downloads listener
 * and onStop removes it, and the static reload flag makes onStart restart the activity after a
 * link has left it.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.npe.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DownloadListener role makes downloadsChanged refresh the handout icons, and the
 * TranslationInterface role supplies getTranslation, which ParseSession uses for the title,
 * location and description.
 */
public class EventDetail extends FMTemplateTheme implements DownloadsManager.DownloadListener, TranslationInterface{
    /**
     * Event content database, opened in onCreate and used by every content query in this class
     * except the user-data lookups that go through UserDatabase.
     */
    SQLiteDatabase db;
    private Context ctx;
    /**
     * Holds two different result sets in turn. onCreate's query, where column 8 is
     * sessions.serverId, is read and closed at the start of ParseSession. The wider query that
     * replaces it uses different column positions, where column 8 is a booth id. Code that reads
     * this cursor must use the index map of the query it runs after.
     */
    Cursor event;
    /**
     * Server id of the session, read in ParseSession. It is static so that the static
     * handleHandoutAction can build lock feature keys from it; it also serves as owningId for
     * downloads and as the id logged for check-in.
     */
    static String owningId;
    /**
     * Rowid of the session behind this schedule, set in ParseSession. It is static, so
     * handleHandoutAction and getTranslation see the session of the event parsed most recently.
     */
    static long sessionId;
    /**
     * sessions.serverId taken from column 18 of the second query; it is logged as the subject when
     * a custom button link is clicked.
     */
    static String sessionServerId;
    /**
     * Suffix that getArbitraryButtons appends to every custom button target.
     * shouldOverrideUrlLoading strips it again and logs the click, which lets it tell custom
     * button links apart from ordinary links to the same place.
     */
    private static final String ARBITRARY_BUTTON_APPEND = "/arbitrarybutton";
    /**
     * Rowid of the schedule shown on this screen, taken from the "id" intent extra; every schedule
     * query in this class is keyed on it.
     */
    static long scheduleId;
    /**
     * schedules.serverId, used for survey and check-in links, calendar lookups and the
     * timed-action id.
     */
    static String scheduleServerId;
    /**
     * Set before a link opens another screen. onStart clears it and restarts the current
     * EventDetail so the page is rebuilt. It is static, so whichever EventDetail instance starts
     * next consumes it.
     */
    private static boolean reload = false;
    /**
     * Time-of-day formatter set in ParseSession to the event database's time zone.
     * eventScheduleCheck and the subsession labels need ParseSession to have assigned it first.
     */
    private SimpleDateFormat timeFormatter;
    /**
     * Language code from the "Prefs" preferences, possibly null; passed to every translation
     * lookup.
     */
    private String language;
    /**
     * Set from sessions.exhibitorId (column 9) in ParseSession, and sent with the map intent as
     * selectedExhibitorId.
     */
    static String exhibitorServerId = "";
    /**
     * Calendar provider id chosen by isCalendarValid; it stays 0 unless a calendar with a positive
     * id was found.
     */
    private int calendarId;
    private String location;
    /**
     * Value of a hidden survey_id attribute, taken from the schedule first and from the session
     * otherwise. It stays null when neither has one, and the rating link then falls back to other
     * surveys.
     */
    private String surveyId;
    public static final String CAPTION_CONTEXT = "Events";
    /**
     * sessions.type; when non-empty it is added as a type filter to each track link.
     */
    private String eventType;
    /**
     * Start of the event in milliseconds, computed from the stored seconds in ParseSession.
     */
    long eventStart;
    /**
     * Duration in minutes. The calendar copy multiplies it by MINUTE_IN_MILLIS, and it is also
     * handed to getDurationAsString.
     */
    long eventDuration;
    String eventTitle;
    private static final String ATTRIBUTENAME = "ATTRIBUTENAME";
    private static final String ATTRIBUTEVALUE = "ATTRIBUTEVALUE";
    /**
     * Place server id of the event's booth, set only when the booth lookup in ParseSession finds a
     * row; used for the map link.
     */
    String placeId;
    String boothId;
    /**
     * True when schedules.allowAddToSchedule is non-zero. It controls the bookmark action in the
     * page, the togglebookmark link and the Favorite menu item.
     */
    boolean allowUnbookmark;
    /**
     * Reset at the start of every link so the logging decision belongs to the current URL only.
     */
    boolean isArbitraryButtonUrl;
    /**
     * Server ids that have notes linked to them; ParseSession loads it and uses it to mark
     * subsessions with a notes adornment.
     */
    ArrayList<String> noteLinkedIds;
    /**
     * URL scheme of the per-abstract bookmark links. The host part carries the abstract server id.
     */
    private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
    public static final String PREFS_NAME = "bookmarkToast";
    /**
     * Read from PREFS_NAME with a default of true, and set to false after the first Favorite tap,
     * so the hint toast appears once per install.
     */
    boolean showBookmarkToast;
    boolean firstLoad;
    /**
     * Base address of the external survey. The rating handler appends title, date and speaker
     * query parameters to it.
     */
    final String LIMESURVEY_BASEURL = "http://survey.example/index.php?sid=24333&newtest=Y&lang=en";
    /**
     * Survey question ids assigned to speakers in order. The speaker query is limited to 7 rows,
     * which keeps the index inside these 7 entries.
     */
    final int[] qids = new int[]{42,43,44,45,50,51,52};
    private String chevronUrl = "file:///android_asset/chevron.png";
    /**
     * Created when the activity is constructed. handleHandouts posts its WebView updates here
     * because downloadsChanged may arrive from another thread.
     */
    Handler handler = new Handler();
    final String LIMESURVEY_KEY = "LimeSurvey";

    /**
     * onPrepareOptionsMenu clears the menu each time, so the item added under this id in
     * onCreateOptionsMenu is replaced by the Favorite item.
     */
    final int MENU_BOOKMARK = Menu.FIRST;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Passes the template name and caption context to the themed base class. gotTemplate later
        // receives the loaded template and starts the background parse that consumes the cursor
        // opened below.
        super.onCreate(savedInstanceState,"session",CAPTION_CONTEXT);
        firstLoad = true;
        Bundle extras = getIntent().getExtras();
        db = FMDatabase.getDatabase(this);
        ctx = this;

        scheduleId = extras.getLong("id");

        // Column map: 0 title, 1 date in seconds, 2 duration in minutes, 3 and 4 schedule and
        // session location, 5 description or '', 6 session rowid, 7 schedule serverId, 8 session
        // serverId, 9 session type. ParseSession reads only 7, 8 and 9 of it.
        event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, " +
                "schedules.serverId, sessions.serverId, sessions.type " +
                "FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
                "WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
    }

    @Override
        public void gotTemplate(Template template){
            tpl = template;
            new ParseSession().execute();
        }

        /**
         * Turns an "event" parameter holding a schedule server id into an intent for this screen
         * with that schedule's rowid. Returns null when no schedule has that server id, so callers
         * must check the result.
         */
        public static Intent handleEventAction(Context ctx, HashMap<String, String> parameters) {
            Intent i = null;
            Cursor evt = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?",
                    new String[] { parameters.get("event") });
            if (evt.moveToFirst()) {
                i = new Intent(ctx, EventDetail.class);
                i.putExtra("id", evt.getLong(0));
                evt.close();
            }
            return i;
        }



        @Override
            protected void onPause(){
                super.onPause();
            }

        @Override
        protected boolean shouldOverrideUrlLoading(WebView view, String url) {
            isArbitraryButtonUrl = false;
            if(url.endsWith(ARBITRARY_BUTTON_APPEND)) {
                url = url.substring(0, url.length() - ARBITRARY_BUTTON_APPEND.length());
                isArbitraryButtonUrl = true;
            }
            Uri u = null;
            // If parsing throws, u stays null; the logging step and the abstract bookmark test
            // check for null before using it.
            try {
                u = Uri.parse(url);
            } catch (Exception e) {
                e.printStackTrace();
            }

         // If we came from, and intend to go to, an arbitrary button link, log it:
        if(isArbitraryButtonUrl && u!=null && u.getHost() != null) {
            try {
                // The URL is decoded only for the log entry, turning "%20" into a space for
                // example, and the decoded form is then tested against the prefixes below.
                url = URLDecoder.decode(url, "UTF-8");
            } catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            UserDatabase.logAction(this,"Arbitrary Button Clicked", sessionServerId, url );
        }

                // Returns true even when bookmarking is not allowed, so the page never tries to
                // load this pseudo-URL.
                if (url.startsWith("togglebookmark://")) {
                    if(allowUnbookmark) {
                        toggleBookmark();
                    }
                    return true;
                }
                else if (url.startsWith("rateschedule://")){
                    // Dates are stored in seconds and compared after multiplying by 1000 against
                    // the current milliseconds, so only events whose start time has passed can be
                    // rated.
                    Cursor evt = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.date, schedules.sessionId " +
                            "FROM schedules WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
                    evt.moveToFirst();
                    if (new Date().getTime() > evt.getLong(0)*1000){ //event is in the past, allow the survey to open
                        // A session attribute with this literal name chooses the external survey,
                        // which is opened in a browser through ACTION_VIEW instead of the in-app
                        // survey screen.
                        Cursor lime = FMDatabase.getDatabase(this).rawQuery("SELECT rowId FROM sessionAttributes WHERE name = ? AND sessionId = ?", new String[]{"LimeSurvey", Integer.toString(evt.getInt(1))});
                        if (lime.moveToNext()){
                            String limeurl = LIMESURVEY_BASEURL;
                            Cursor session = FMDatabase.getDatabase(this).rawQuery("SELECT title FROM sessions WHERE rowid = ?", new String[]{Integer.toString(evt.getInt(1))});
                            session.moveToNext();
                            // The translated title is URL-encoded. The date below is formatted as
                            // yyyy-MM-dd with the device's default time zone, since this formatter
                            // is given no zone.
                            limeurl+= "&"+"24333X7X28"+"="+ Uri.encode(getTranslation("title",session.getString(0)));
                            Date occuringDate = new Date(evt.getLong(0)*1000);
                            SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
                            limeurl+="&24333X7X29="+dateformatYYYYMMDD.format(occuringDate);
                            // Each speaker row takes the next question id: the first speaker is
                            // sent under qids[0], which is 42, the second under 43, and so on up
                            // to the seventh.
                            int index = 0; // used to make array index incrementer
                            //get the speakers of this schedule, one per survey question id
                            Cursor speakers = FMDatabase.getDatabase(this).rawQuery( "SELECT speakers.name " +
                                    "FROM speakers INNER JOIN scheduleSpeakers ON speakerId = speakers.rowId " +
                                    "WHERE scheduleId = ? LIMIT 0,7", new String[]{Long.toString(scheduleId)});
                            while (speakers.moveToNext()) {
                                limeurl += "&24333X14X" + Integer.toString(qids[index++]) +"=" + speakers.getString(0);
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(limeurl);
                            i.setData(uri);
                            startActivity(i);
                        }
                        else {

                            // Survey choice runs in order: the event's own survey_id attribute,
                            // then the show-wide session_survey_id from the show record when
                            // non-empty, and otherwise the built-in event rating screen keyed by
                            // scheduleServerId.
                            String globalSurveyId = SyncEngine.getShowRecord(this).optString("session_survey_id",null);

                            if(surveyId != null) {
                                ArrayList<String> surveys = new ArrayList<String>();
                                surveys.add(surveyId);

                                Intent i = new Intent(this,SurveyTemplateActivity.class);
                                i.putExtra("surveys",surveys);
                                i.putExtra("otherId",scheduleServerId);
                                startActivity(i);
                            } else if(globalSurveyId != null && globalSurveyId.length() > 0) {
                                ArrayList<String> surveys = new ArrayList<String>();
                                surveys.add(globalSurveyId);

                                Intent i = new Intent(this,SurveyTemplateActivity.class);
                                i.putExtra("surveys",surveys);
                                i.putExtra("otherId",scheduleServerId);
                                startActivity(i);
                            }else { // Show the event rating survey


                                Intent i = new Intent(this, SurveyTemplateActivity.class);
                                i.putExtra("id", scheduleServerId);
                                i.putExtra("eventRating",true);

                                startActivity(i);
                            }
                        }
                    }
                    else {//event in future
                        // For an event that has not started, only a dialog is shown and no survey
                        // screen opens.
                        new AlertDialog.Builder(this)
                        .setMessage(SyncEngine.localizeString(getApplicationContext(), "noRateMessage", getString(R.string.rate_session_not_yet), CAPTION_CONTEXT))
                        .setNeutralButton(SyncEngine.localizeString(ctx, getString(android.R.string.cancel), getString(android.R.string.cancel), CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                        evt.close();
                    }
                    return true;
                }
                else if (url.startsWith("schedule://")) {
                    // The text after the scheme must be a numeric schedule rowid; Long.parseLong
                    // throws on anything else.
                    reload = true;
                    String id = url.substring("schedule://".length());
                    Intent i = new Intent(this, EventDetail.class);
                    i.putExtra("id", Long.parseLong(id));
                    startActivity(i);
                    return true;
                } else if (url.startsWith(SyncEngine.urlscheme(this) + "://notes")) {
                    HashMap<String, String> parameters = Utils
                            .getUriParameters(ctx, u);
                    reload = true;
                    String id = parameters.get("event");
                    Intent i = new Intent(this, Notes.class);
                    i.putExtra("linkedId", id);
                    i.putExtra("type", "event");
                    i.putExtra("linkedName", eventTitle);
                    startActivity(i);
                    return true;
                } else if (url.startsWith(SyncEngine.urlscheme(this) + "://map")) {
                    reload = true;
                    System.out.println(url);
                    url.substring("booth://".length()).split(
                    ":");
                    Intent i = Places.handleMapAction(this, placeId, boothId);
                    i.putExtra("selectedExhibitorId", exhibitorServerId);

                    startActivity(i);

                    UserDatabase.logAction(this, "Locate Event on Map",
                    scheduleServerId);
                    return true;
                } else if (url.startsWith("abstract://")) {
                    if (AbstractsList.areAbstractsUnlocked(this)) {
                        reload = true;
                        String id = url.substring("abstract://".length());
                        Intent i = new Intent(this, AbstractDetail.class);
                        i.putExtra("id", Long.parseLong(id));
                        startActivity(i);
                    } else {
                        AbstractsList.showUnlockDialog(this);
                    }

                    return true;
                } else if (url.startsWith("copytocalendar://")) {
                    copyEventToCalendar();
                    return true;
                } else if (url.startsWith("exhibitor://")) {
                    reload = true;
                    String id = url.substring("exhibitor://".length());
                    Intent i = new Intent(this, ExhibitorDetail.class);
                    i.putExtra("id", Long.parseLong(id));
                    startActivity(i);
                    return true;
                }
                else if (url.startsWith("sessioncheckin://")){

                    //check to see if session has already started, if it hasn't display a message
                    Cursor event = FMDatabase.getDatabase(this).rawQuery("SELECT date FROM schedules WHERE rowid = ?" ,new String[]{Long.toString(scheduleId)});
                    // Check-in opens only once the start time has passed. The URL is built from
                    // the server address, the show abbreviation, the stored FMID and the schedule
                    // server id, and it is loaded only after connectivity is confirmed.
                    event.moveToFirst();
                    if (new Date().getTime() > event.getLong(0)*1000){ //event is in the past, allow checkin 

                        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() { 
                                String checkinUrl = "http://" + SyncEngine.getServerUrl(ctx)
                                + "/" + SyncEngine.abbreviation(ctx) + "/attendees/" + ShellUtils.getSharedPreferences(ctx, "Prefs",
                                    Context.MODE_PRIVATE).getString("FMID", "") + "/schedules/" + scheduleServerId + "/checkin";

                                Intent i = new Intent(ctx,HTMLView.class);
                                i.putExtra("url",checkinUrl);
                                i.putExtra("title",SyncEngine.localizeString(ctx, "Check in to", "Check in to",CAPTION_CONTEXT)+ " '"+ eventTitle +"'");
                                i.putExtra("sessionVerification",true);
                                i.putExtra("eventId", owningId);
                                // Request code 1 is matched in onActivityResult, which shows the
                                // success toast.
                                startActivityForResult(i, 1);
                                UserDatabase.logAction(ctx, "Session Check-in Web View", owningId);
                            }
                        });
                    }//end if <event is in the past>
                    else { // Event has not started, display a message to the user describing this
                        UserDatabase.logAction(this, "Early Checking Attempted", owningId);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(SyncEngine.localizeString(this, "Checkin Unavailable", "Checkin Unavailable",CAPTION_CONTEXT));
                        builder.setMessage(SyncEngine.localizeString(this, "session checkin early",
                        "Session verification is available once a session has started. Please try again once the session is underway.",CAPTION_CONTEXT))
                        .setNeutralButton(SyncEngine.localizeString(this, "OK", "OK",CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    return true;
                } else if (url.startsWith(SyncEngine.urlscheme(this) + "://events?track") // link to this track
                    || url.startsWith("speaker") // link to speaker
                    || url.startsWith("event") // link to another event
                    || url.startsWith("attendee") // link to attendee
                    || url.startsWith("exhibitor")) // link to exhibitor
                {
                    // These links are left to the base class, but the flag makes this page rebuild
                    // when the user comes back.
                    reload = true;
                } else if(u!=null && u.getScheme().equals(BOOKMARK_ABSTRACT)) {
                    UserDatabase.toggleAbstractBookmark(this, u.getHost());
                    if(UserDatabase.isAbstractBookmarked(this, u.getHost())) {
                        webView.loadUrl("javascript:$('#"+u.getHost()+"').addClass('bookmarked');");
                    }
                    else {
                        webView.loadUrl("javascript:$('#"+u.getHost()+"').removeClass('bookmarked');");
                    }
                    return true;
                }

                // Any URL not handled above, including the reload-flagged links, is handled by the
                // themed base class.
                return super.shouldOverrideUrlLoading(view, url);
            }


        /**
         * Returns the _id of the first row the calendar provider lists, or 0 when the provider
         * returns no cursor, no rows, or throws while reading.
         */
        private int getCalendarId(){
            //lookup the current id
            String[] projection = new String[]{ "_id", "name" };
            Uri calendars = Uri.parse("content://com.android.calendar/calendars");
            Cursor managedCursor = managedQuery(calendars, projection, null, null, null);
            int calId = 0;//value to be returned
            if(managedCursor != null)
            {    
                try
                {
                    if(managedCursor.moveToFirst())
                    {
                        calId = 0;

                        calId = managedCursor.getInt(managedCursor.getColumnIndex("_id"));

                    }
                }
                catch (Exception e)
                {
                    System.out.println("ERROR: "+e.toString());
                    return 0;
                }
            }
            return calId;
        }

        /**
         * Succeeds only when the calendar provider package is installed and it reports a calendar
         * with a positive id, which is then stored in calendarId for copyEventToCalendar.
         */
        private boolean isCalendarValid()
        {
            if(isCalendarInstalled()) // checks if the calendar provider is installed
            {
                final int calId = getCalendarId();
                if(calId > 0)
                {
                    //calendar exists, assign the calendar id
                    calendarId = calId;
                    return true;
                }
            }
            return false;
        }


        /**
         * Bookmarks the event first if needed, so that a user schedule item exists and its rowid
         * can be passed with the calendar entry; without a matching item rowid stays unset. The
         * end time is start plus minutes in milliseconds, so a 90-minute event ends 5,400,000 ms
         * after it starts.
         */
        private void copyEventToCalendar() {
            if(!UserDatabase.isScheduleBookmarked(this, scheduleId)) {
                toggleBookmark();
            }
            EventInfo info = new EventInfo();
            Cursor savedItem=
            UserDatabase.getDatabase(this).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1", new String[] { scheduleServerId });
            if (savedItem.moveToFirst()) {
                info.rowid=savedItem.getLong(0);   
            }
            savedItem.close();
            CalendarAbstractor abstractor = CalendarAbstractor.getInstance();
            info.calendarId=calendarId;
            info.title = eventTitle;
            info.dtstart = eventStart;
            info.dtend=eventStart+eventDuration*DateUtils.MINUTE_IN_MILLIS;
            info.location=location;

            CharSequence dialogMessage=eventTitle+ " has been added to your calendar";
            abstractor.saveEvent(this, info);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(dialogMessage)

            .setNeutralButton(SyncEngine.localizeString(this,"OK","OK",CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                 dialog.dismiss();
             }
         });
            AlertDialog alert = builder.create();
            alert.show();
        }




        /**
         * Reports whether the calendar provider package is present, judged by whether the package
         * manager can return info for it.
         */
        public boolean isCalendarInstalled() {
            PackageManager pm = getPackageManager();
            String calPackage = "com.android.providers.calendar";
            int flags = PackageManager.GET_ACTIVITIES;
            boolean app_installed;
            try {
                pm.getPackageInfo(calPackage, flags);
                app_installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                app_installed = false;
            }
            return app_installed;
        }


        /**
         * The sponsor link is optional; the sponsor block is parsed with just the image when no
         * link is given.
         */
        private void handleSponsorLogo(Template tpl, String sponsorImg, String sponsorUrl) {

            tpl.assign("SPONSORIMGSRC", sponsorImg);
            if (sponsorUrl != null)
                tpl.assign("SPONSORURL", sponsorUrl);
            tpl.parse("main.sponsor");
        }

        @Override
        protected void onStop() {
            // Paired with addListener in onStart, so download callbacks stop while the screen is
            // not visible.
            DownloadsManager.removeListener(this);
            super.onStop();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            menu.add(Menu.NONE, MENU_BOOKMARK, Menu.NONE,R.string.add_to_schedule);
            return true;
        }

        /**
         * Runs only when the event is not yet bookmarked, that is just before it is added. It
         * shows a toast for every saved, non-deleted item with a positive date whose time span
         * overlaps this event.
         */
        public void eventScheduleCheck() {
            if(!UserDatabase.isScheduleBookmarked(this, scheduleId)) {
            //Get the schedule dates of everything in the users's schedule
                Cursor savedEvent = UserDatabase.getDatabase(this).rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >0",null);
                // Dates are in seconds and durations in minutes, hence the factor 60 below.
                Cursor event = FMDatabase.getDatabase(this).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?",
                        new String[]{Long.toString(scheduleId)});
                //Iterate through Results
                if(event.moveToFirst() && savedEvent.moveToFirst()) {
                    long newEventStartTime = event.getLong(event.getColumnIndex("date"));
                    //time in seconds
                    long newEventEndTime = newEventStartTime+(event.getLong(event.getColumnIndex("duration"))*60);
                    Context ctx = getApplicationContext();

                    CharSequence eventOverLapMessage;
                    int duration = Toast.LENGTH_SHORT;

                    while(!savedEvent.isAfterLast()) {
                        long savedEventStartTime = savedEvent.getLong(savedEvent.getColumnIndex("date"));
                        long savedEventEndTime = savedEventStartTime + (savedEvent.getLong(savedEvent.getColumnIndex("duration")) * 60);
                        //If the new event overlaps a saved one

                        if (newEventStartTime < savedEventEndTime && savedEventStartTime < newEventEndTime) {
                            // The overlap test is strict. An event from 10:00 to 11:00 against a
                            // saved one from 11:00 to 12:00 gives newStart < savedEnd but not
                            // savedStart < newEnd, so back-to-back items are not reported.
                            GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
                            cal.setTime(new Date(savedEventStartTime * 1000));
                            Date start = cal.getTime();
                            cal.setTime(new Date(savedEventEndTime * 1000));
                            Date end = cal.getTime();
                            String name = "";
                            // A saved item with an empty name is described with the localized "an
                            // event".
                            if(savedEvent.getString(2).length() == 0)
                                name = SyncEngine.localizeString(this,"an event","an event",CAPTION_CONTEXT);
                            else
                                name = savedEvent.getString(2);
                            eventOverLapMessage = SyncEngine
                                    .localizeString(
                                    this,
                                    "Your Schedule already contains",
                                    "Your Schedule already contains", CAPTION_CONTEXT)
                                    + " "
                                    + name
                                    + " "
                                    + SyncEngine.localizeString(this,
                                    "between", "between", CAPTION_CONTEXT)
                                    + " "
                                    + timeFormatter.format(start)
                                    + " "
                                    + SyncEngine.localizeString(this,
                                    "and", "and", CAPTION_CONTEXT) + " "
                                    + timeFormatter.format(end);
                                    Toast toast = Toast.makeText(ctx, eventOverLapMessage,
                                    duration);
                            toast.show();
                        }
                        savedEvent.moveToNext();
                    }
                    event.close();
                    savedEvent.close();
                }
        }
    }

    private void toggleBookmark() {
        // The overlap check runs before the toggle so that it sees the event as not yet
        // bookmarked. The page star, the spoken feedback and the menu icon are then updated from
        // the stored state after the toggle.
        eventScheduleCheck();
        UserDatabase.toggleScheduleBookmark(this, scheduleId);
        if(UserDatabase.isScheduleBookmarked(this, scheduleId)) {
            webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");

            speakText("Event Bookmarked");
        }
        else {
            webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");

            speakText("Event Unbookmarked");
        }

        // When any friend shares schedules, a sync timer is started so that the changed schedule
        // gets uploaded.
        if(UserDatabase.queryHasResults(this,"SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
            SyncEngine.setScheduleUpdateTimer(this);
        }
        supportInvalidateOptionsMenu();
    }


	/**
	 * Builds the action menu for one handout link. Locks are checked in a fixed order: all
	 * handouts, then this session, then the first locked track. When an unlock delivers the
	 * relevant feature, the method calls itself again with the same URL. It relies on the static
	 * sessionId and owningId of the event parsed most recently.
	 */
	public static void handleHandoutAction(final Context ctx,
			final String url) {
		boolean isSessionLocked = SyncEngine.isFeatureLocked(ctx,
				"session::" + owningId+"::eventHandouts", false);
		boolean areAllHandoutsLocked = SyncEngine.isFeatureLocked(ctx, "eventHandouts", false);
		boolean isTrackLocked = false;
		String trackServerId = "";
		Cursor track = FMDatabase
				.getDatabase(ctx)
				.rawQuery(
						"SELECT tracks.serverId FROM tracks INNER JOIN trackSessions ON tracks.rowid = trackSessions.trackId WHERE trackSessions.sessionId = ?",
						new String[] { Long.toString(sessionId) });
		// The loop stops at the first locked track, so trackServerId names that track; when none
		// is locked the value is not used.
		while (track.moveToNext()) {
			trackServerId = track.getString(0);
			isTrackLocked = SyncEngine.isFeatureLocked(ctx, "track::"
					+ trackServerId + "::eventHandouts", false);
			if (isTrackLocked)
				break;
		}
		track.close();
		if (areAllHandoutsLocked) {
		    SyncEngine.handleUnlock(ctx, "eventHandouts", new SyncEngine.UnlockDelegate() {
                @Override
                public void unlockFinished(Context ctx, Boolean success, String[] newFeatures) {
                    if(newFeatures != null) {
                        for(String feature : newFeatures) {
                            if("eventHandouts".equals(feature)) {
                                handleHandoutAction(ctx, url);
                            }
                        }
                    }
                }
            });
		} else if (isSessionLocked) {
			// The session feature key must match the one tested above, so that the retry happens
			// only when that exact feature is reported as newly available.
			final String feature = "session::" + owningId+"::eventHandouts";
			SyncEngine.handleUnlock(ctx, feature, new SyncEngine.UnlockDelegate() {

				@Override
				public void unlockFinished(Context ctx, Boolean success,
						String[] newFeatures) {
					if (success && (newFeatures != null)) {
						for (String ft : newFeatures) {
							if (feature.equals(ft)) {
								handleHandoutAction(ctx, url);
								return;
							}
						}
					}
				}

			});
		} else if (isTrackLocked) {
			final String feature = "track::" + trackServerId + "::eventHandouts";
			SyncEngine.handleUnlock(ctx, feature, new SyncEngine.UnlockDelegate() {
				@Override
				public void unlockFinished(Context ctx, Boolean success,
						String[] newFeatures) {
					if (success && (newFeatures != null)) {
						for (String ft : newFeatures) {
							if (feature.equals(ft)) {
								handleHandoutAction(ctx, url);
								return;
							}
						}
					}

				}
			});
		} else {
			// No lock applies, so the menu is assembled. Each label is added together with its
			// listener, which keeps menuItems and listeners the same length and in the same order.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(SyncEngine.localizeString(ctx,
					"What would you like to do with this handout?",
					"What would you like to do with this handout?",
					"Events"));
			ArrayList<String> menuItems = new ArrayList<String>();
			ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
			// Spaces are encoded so the URL matches stored permalinks and download URLs; "a b.pdf"
			// becomes "a%20b.pdf".
			final String escapedUrl = url.replace(" ", "%20");  
			Cursor handout = FMDatabase
					.getDatabase(ctx)
					.rawQuery(
							"SELECT sessionHandouts.serverId, sessions.serverId, sessionHandouts.name, sessions.title, sessionHandouts.permalink, sessionHandouts.type FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId WHERE permalink = ? AND sessionHandouts.sessionId = ?",
							new String[] { escapedUrl,
									Long.toString(sessionId) });
			// A link that matches no handout of this session returns silently without showing a
			// menu.
			if (!handout.moveToFirst()) {
				handout.close();
				return;
			}
			final String handoutId = handout.getString(0);
			final String sessionServerId = handout.getString(1);
			final String handoutName = handout.getString(2);
		    final String sessionTitle = handout.getString(3);
			final String permalink = handout.getString(4);
			final String handoutType = handout.getString(5);
			// The last path segment, "x.pdf" for ".../files/x.pdf", lets a download recorded only
			// by file name still be matched.
			String cachedFilename = url.substring(url.lastIndexOf("/") + 1);
			Cursor dl = UserDatabase
					.getDatabase(ctx)
					.rawQuery(
							"SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?",
							new String[] { escapedUrl, cachedFilename });
			// A download row with a non-null completed value offers Open. A row that exists but
			// has not completed offers neither Open nor Download, and only a missing row offers
			// Download.
			if (dl.moveToFirst()) {
				if (!dl.isNull(0)) {
					final String path = dl.getString(2);
					menuItems.add(SyncEngine.localizeString(ctx, "Open",
							"Open","Events"));
					listeners.add(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							UserDatabase
									.logAction(
											ctx,
											"Opening Session Handout", sessionServerId,
											handoutId);
							// A null type or "pdf" opens through a chooser with an error dialog if
							// no viewer exists; "mp3" opens as audio; any other type opens
							// nothing.
							if (handoutType == null
									|| handoutType.equalsIgnoreCase("pdf")) {
								try {
									Intent i = new Intent(
											Intent.ACTION_VIEW);
									File file = new File(path);
									i.setDataAndType(Uri.fromFile(file),
											"application/pdf");
									ctx.startActivity(Intent.createChooser(
											i, "Open PDF:"));
								} catch (Exception e) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											ctx);
									builder.setTitle(
											SyncEngine
													.localizeString(
															ctx,
															"pdfApplicationNotFound",
															"Required Application Not Found",
															"Events"))
											.setMessage(
													SyncEngine
															.localizeString(
																	ctx,
																	"installPdfViewer",
																	"Please make sure you have installed an application to view files of this type.",
																	"Events"))
											.setNegativeButton(
													SyncEngine
															.localizeString(ctx,
																	"OK", "OK",
																	"Events"),
													null).create()
											.show();
								}
							} else if (handoutType
									.equalsIgnoreCase("mp3")) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								File file = new File(path);
								i.setDataAndType(Uri.fromFile(file),
										"audio/mp3");
								ctx.startActivity(i);
							}
						}
					});
				}
			} else {
				// Download queues the handout with DownloadsManager, owned by the session server
				// id, once a connection is confirmed. Progress then reaches the page through
				// downloadsChanged.
				menuItems.add(SyncEngine.localizeString(ctx, "Download",
						"Download","Events"));
				
				final Runnable downloader = new Runnable() {
				    public void run() {
				        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
				            @Override
				            public void onConnectionEstablished() {
				                UserDatabase
				                .logAction(ctx, "Downloading Session Handout", sessionServerId,handoutId);
				            DownloadsManager.addDownload(ctx, "sessionHandout",
				                sessionServerId, sessionTitle,
				                handoutId, handoutName, escapedUrl);
				            }
				        });
				    }
				};
				
				listeners.add(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {
                                downloader.run();
                            }
                        });
					}
				});
				// mp3 handouts can also be streamed straight from the permalink without
				// downloading.
				if (handoutType != null
						&& handoutType.equalsIgnoreCase("mp3")) {
					
					menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream","Events"));
					listeners.add(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
	                            @Override
	                            public void onConnectionEstablished() {
	                                try {
	                                    UserDatabase
	                                    .logAction(ctx, "Opening Session Handout", sessionServerId,handoutId);
				                	Intent i = new Intent();
	                                i.setAction(android.content.Intent.ACTION_VIEW);
	                                i.setDataAndType(Uri.parse(permalink), "audio/*");
	                                ctx.startActivity(i);
	            			 	} catch (Exception e) {
	            			 		e.printStackTrace();
				            	}
	                            }
	                        });
						}
					});
				}
			}
			dl.close();
			// When lead rules prevent downloads, an explanatory dialog is shown and the Email
			// option is left out; the menu is still shown afterwards.
			if (SyncEngine.leadsPreventDownload(ctx)) {
				SyncEngine.leadsPreventDownloadDialog(ctx);
			} else if (SyncEngine.isFeatureEnabled(ctx, "emailEventHandouts",
					true)) {
				menuItems.add(SyncEngine.localizeString(ctx, "Email", "Email", "Events"));
				listeners.add(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase
								.logAction(ctx, "Emailing Session Handout", sessionServerId,
										handoutId);
						Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				         
				         /* Fill it with Data */
				         i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" +  Uri.encode(sessionTitle) + "&body=" + Uri.encode(permalink)));
				                     
				         ctx.startActivity(i);
					}
				});
			}
			// Note-taking is offered only for PDF handouts, where a null type counts as PDF, and
			// only while the handoutsTakeNotes feature is on.
			if ((handoutType == null || handoutType.equalsIgnoreCase("pdf")) &&
                SyncEngine.isFeatureEnabled(ctx,"handoutsTakeNotes",true)) {
			    menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "session", CAPTION_CONTEXT));
                listeners.add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PDFViewer.handlePDFAction(ctx, handoutId, "session");
                    }
                });
			}
            Utils.showHandoutMenu(ctx, menuItems, listeners);
		}
	}
    

 // Downloads Listener follows:
  	@Override
  	public void downloadsChanged() {
  		handleHandouts();
  	}

    /**
     * Posts to the handler so that the queries and WebView calls run on the handler's thread.
     */
    private void handleHandouts() {
  	    final EventDetail detail = this;
  	    handler.post(new Runnable() {
            @Override
            public void run() {
                      Cursor eventHandouts = FMDatabase.getDatabase(detail).rawQuery("SELECT sessionHandouts.permalink as permalink,"
                              + "sessionHandouts.name as name, sessionHandouts.serverId as id FROM sessionHandouts WHERE "
                              + "sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name COLLATE NOCASE",
                              new String[] { Long.toString(sessionId),Long.toString((new Date()).getTime()/1000), Long.toString((new Date()).getTime()/1000) });

                      // Only handouts inside their visibility window are checked, meaning
                      // holdUntil has passed and removeAfter has not, both compared in seconds.
                      while (eventHandouts.moveToNext()) {
                          String id = eventHandouts.getString(2);
                          Cursor downloads = UserDatabase
                                  .getDatabase(detail)
                                  .rawQuery(
                                          "SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
                                          new String[] { owningId, id });
                          // This URL format matches the HANDOUTURL assigned in ParseSession, so
                          // the element ids "chevron_" plus URL and "spinner_" plus URL line up
                          // with the template.
                          String handoutUrl =  SyncEngine.urlscheme(detail) + "://handout?type=event&url="
                                  + Uri.encode((eventHandouts.getString(0)));
                          // completed equal to 1 shows the chevron, a row in any other state shows
                          // the spinner, and no row hides both.
                          if (downloads.moveToFirst()) {
                              if(downloads.getInt(0) == 1){
                                  webView.loadUrl("javascript:showStuff('chevron_"+ handoutUrl+"')");
                                  webView.loadUrl("javascript:hideStuff('spinner_"+handoutUrl+"')");
                              }
                              else {
                                  webView.loadUrl("javascript:hideStuff('chevron_"+ handoutUrl+"')");
                                  webView.loadUrl("javascript:showStuff('spinner_"+ handoutUrl+"')");
                              }
                          } else {
                              webView.loadUrl("javascript:hideStuff('chevron_"+ handoutUrl+"')");
                              webView.loadUrl("javascript:hideStuff('spinner_"+ handoutUrl+"')");
                          }
                      }
            }
        });
  	}

    @Override
    protected void pageFinishedLoading(WebView view, String url) {
        // Also refreshes after each page load, so download states show without waiting for a
        // download event.
        handleHandouts();
    }

    // End downloads listener.

  	@Override
  	protected void onStart() {
  		super.onStart();
  		DownloadsManager.addListener(this);

  		// Restarting with the same intent rebuilds the page, so changes made on the screen just
  		// visited, such as notes or bookmarks, appear.
  		if(reload) {
  			reload = false;
  			Intent intent = getIntent();
  			finish();
  			startActivity(intent);
  		}
  	}

  	@Override
  	public String getTranslation(String fieldName, String defaultValue) {
  		// Looks up the translation for the static sessionId, so ParseSession must set sessionId
  		// and language before this is called for the current event.
  		return Utils.getSessionTranslation(ctx, fieldName, defaultValue, language, Long.toString(sessionId));
  	}

  	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data){
  		super.onActivityResult(requestCode, resultCode, data);
  		switch (requestCode) {
  		case 1:
  		// Only the check-in request, code 1, is handled; the toast needs both RESULT_OK and a true
  		// sessionVerificationResult.
  		if(resultCode == RESULT_OK && data.getBooleanExtra("sessionVerificationResult",false))
  			Toast.makeText(this, SyncEngine.localizeString(this,"checkinSuccess","Session Check-In Successful!",CAPTION_CONTEXT),Toast.LENGTH_SHORT).show();
  	}
  }

  /**
   * True when the session has at least one handout inside its hold/remove window; LIMIT 1 makes
   * this an existence test.
   */
  public static boolean sessionHasHandouts(Context ctx, long sessionRowId) {
      Cursor eventHandouts = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessionHandouts.rowId FROM sessionHandouts WHERE "
              + "sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name COLLATE NOCASE LIMIT 1",
              new String[] { Long.toString(sessionRowId),Long.toString((new Date()).getTime()/1000), Long.toString((new Date()).getTime()/1000) });

      boolean hasHandouts = eventHandouts.moveToFirst();
      eventHandouts.close();
      return hasHandouts;
  }
  /**
   * Checks each child schedule whose parentServerId equals serverId and stops at the first one
   * with handouts; it returns false when there are no children.
   */
  public static boolean subessionsHaveHandouts(Context ctx, String serverId){
      boolean hasHandouts = false;
      Cursor subsessions = FMDatabase.getDatabase(ctx).
      rawQuery("SELECT sessions.rowId FROM schedules " +
              "INNER JOIN sessions ON sessionId = sessions.rowid WHERE " +
              "schedules.parentServerId = ? ORDER BY date, upper(title) ASC",
              new String[]{serverId});
      while(subsessions.moveToNext()){
          hasHandouts = sessionHasHandouts(ctx,subsessions.getLong(0));
          if(hasHandouts)
              break;
      }
      subsessions.close();
      return hasHandouts;
  }

  /**
   * Same child query, but tests each child's schedule server id against noteLinkedIds and stops at
   * the first match.
   */
  public static boolean subsessionsHaveNotes(Context ctx, ArrayList<String> noteLinkedIds, String serverId){
      boolean hasNotes = false;
      Cursor subsessions = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId FROM schedules " +
              "INNER JOIN sessions ON sessionId = sessions.rowid WHERE " +
              "schedules.parentServerId = ? ORDER BY date, upper(title) ASC",
              new String[]{serverId});
      while(subsessions.moveToNext()){
          hasNotes = noteLinkedIds.contains(subsessions.getString(0));
          if(hasNotes)
              break;
      }
      subsessions.close();
      return hasNotes;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
  	// The menu is rebuilt on every invalidation, so the star icon tracks the current bookmark
  	// state; no item is shown when bookmarking is not allowed.
  	menu.clear();
  	if(allowUnbookmark) {
  		MenuItem favorite = menu.add("Favorite");
  		if(UserDatabase.isScheduleBookmarked(this, scheduleId)) {
  			favorite.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
  		}
  		else {
  			favorite.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
  		}
  		MenuItemCompat.setShowAsAction(favorite, MenuItem.SHOW_AS_ACTION_ALWAYS);
  	}
  	return true;
  }



  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

  	// The item is recognised by its title "Favorite", the string it was added with in
  	// onPrepareOptionsMenu.
  	if(item.getTitle().equals("Favorite")) {
  		toggleBookmark();
  		// The hint is shown once. The flag is saved as false before the toast so that later taps
  		// skip it.
  		if (showBookmarkToast) {
  			showBookmarkToast = false;
  			SharedPreferences settings = ShellUtils.getSharedPreferences(this,
  				PREFS_NAME, Context.MODE_PRIVATE);
  			SharedPreferences.Editor editor = settings.edit();
  			editor.putBoolean("showbookmarktoast", showBookmarkToast);
  			editor.commit();
  			Context context = getApplicationContext();
  			CharSequence text = 
  			SyncEngine.localizeString(context, "starTap",
  			getText(R.string.bookmark_toast).toString(), CAPTION_CONTEXT);
  			int duration = Toast.LENGTH_SHORT;
  			Toast toast = Toast.makeText(context, text, duration);
  			toast.show();
            }
        return true;
    }
    return super.onOptionsItemSelected(item);
}
    /**
     * Does the database reads and template assignments off the UI thread. UI changes made during
     * the work go through runOnUiThread, and onPostExecute then rebuilds the menu, since
     * allowUnbookmark is now known, and finishes the template.
     */
    private class ParseSession extends AsyncTask<Void, Void, Void>
    {
        @Override
        public void onPostExecute(Void result)
        {
        	supportInvalidateOptionsMenu();
            finishParsingTemplate();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Both the timed action and its id, set a few lines below from the schedule server id,
            // are attached to this view.
            setTimedAction("Event Detail");
            final String abTitle = SyncEngine.localizeString(context, "Event", "Event", CAPTION_CONTEXT);
            runOnUiThread(new Runnable() {
				public void run() {
					actionBar.setTitle(abTitle);
				}
			});

            // language is read first because every translation lookup below depends on it.
            language = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getString("language", null);
            // The onCreate cursor is read and closed here before the field is reassigned to the
            // wider query.
            event.moveToFirst();
            scheduleServerId = event.getString(7);
            setTimedId(scheduleServerId);
            owningId = event.getString(8);
            eventType = event.getString(9);

            event.close();
            SharedPreferences settings = ShellUtils.getSharedPreferences(ctx, PREFS_NAME, Context.MODE_PRIVATE);
            showBookmarkToast = settings.getBoolean("showbookmarktoast", true);
            timeFormatter = Utils.getTimeFormat(ctx);
   	        timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
            noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(ctx);
            // Both queries return the same 19 columns and differ only in column 8, which is the
            // booth server id through boothSchedules when a link exists and
            // schedules.locationBoothId otherwise. Other columns: 10 parentServerId, 11
            // exhibitorServerId, 12 and 13 sponsor image, 14 and 15 sponsor link, 16
            // checkinEnabled, 17 allowAddToSchedule, 18 session serverId.
            if( FMDatabase.queryHasResults(ctx, "SELECT rowid FROM boothSchedules WHERE scheduleId = ? LIMIT 1",new String[]{Long.toString(scheduleId)}) ){
                             event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, " +
                                                     "schedules.serverId, booths.serverId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, " +
                                                     "schedules.sponsorLinkURL, sessions.sponsorLinkURL, sessions.checkinEnabled, schedules.allowAddToSchedule, sessions.serverId  " +
                                                     "FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
                                                     "INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid " +
                                                     "INNER JOIN booths ON booths.rowid = boothSchedules.boothId " +
                                                     "WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
                        }
                        else {
                             event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, " +
                                                     "schedules.serverId, schedules.locationBoothId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, " +
                                                     "schedules.sponsorLinkURL, sessions.sponsorLinkURL, sessions.checkinEnabled, schedules.allowAddToSchedule, sessions.serverId " +
                                                     "FROM schedules  INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
                                                     "WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
                        }
            event.moveToFirst();
            sessionId = event.getLong(6);
            // A missing booth id becomes "0", so the booth query below still gets a non-null
            // argument.
            String boothID = event.getString(8);
            if(boothID == null)
                boothID = "0";
            System.out.println("Found boothId for this event: "+boothID);
            exhibitorServerId = event.getString(9);
            sessionServerId = event.getString(18);
            try {
            	eventTitle = getTranslation("title",event.getString(0));
            	// Stored seconds can be fractional; 3600.5 seconds becomes 3,600,500 ms.
            	eventStart = (long) (event.getDouble(1)*1000);
            	eventDuration=(long) (event.getDouble(2));
            	if (event.getInt(17) == 0)
            		allowUnbookmark = false;
            	else
            		allowUnbookmark = true;
                // BOOKMARKED is assigned even when the bookmark block is not parsed, and it is
                // reassigned per abstract later on.
                if(UserDatabase.isScheduleBookmarked(ctx, scheduleId)) {
                	tpl.assign("BOOKMARKED", "bookmarked");
                }
                else {
                	tpl.assign("BOOKMARKED", "");
                }
                tpl.assign("BOOKMARKURL", "togglebookmark://");
                if(allowUnbookmark)
                {
                	tpl.parse("main.actions.bookmark");
                }
                
                // Check-in needs both the sessionVerification feature, which is off by default,
                // and checkinEnabled equal to 1 on the session.
                if(SyncEngine.isFeatureEnabled(ctx,"sessionVerification",false))
                {
                    if(event.getInt(16) == 1){
                        tpl.assign("CHECKINURL","sessioncheckin://");
                        tpl.parse("main.actions.checkin");
                    }
                }

                String sponsorImgUrl = null;
                String sponsorLinkUrl = null;

                // Schedule values take precedence over session values, and whitespace-only strings
                // count as missing. A blank schedule image with a session image set uses the
                // session image, and no sponsor block appears when both are missing.
                if (event.getString(12) != null && event.getString(12).trim().length() > 0) {
                    sponsorImgUrl = event.getString(12);
                } else if (event.getString(13) != null && event.getString(13).trim().length() > 0) {
                    sponsorImgUrl = event.getString(13);
                }
                if (event.getString(14) != null && event.getString(14).trim().length() > 0) {
                    sponsorLinkUrl = event.getString(14);
                } else if (event.getString(15) != null && event.getString(15).trim().length() > 0) {
                    sponsorLinkUrl = event.getString(15);
                }
                if (sponsorImgUrl != null) {
                    handleSponsorLogo(tpl, sponsorImgUrl, sponsorLinkUrl);
                }

                tpl.assign("NAME", eventTitle);
                tpl.assign("SERVERID", event.getString(7));
                tpl.assign("URLSCHEME", SyncEngine.urlscheme(ctx));
                tpl.assign("SCHEDULEID", scheduleServerId);
                
                // These locals shadow the timeFormatter field within this method; both are set to
                // the event database's time zone.
                SimpleDateFormat timeFormatter = Utils.getTimeFormat(ctx);
                SimpleDateFormat dateFormatter = Utils.getDateFormat(ctx);
                timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
                dateFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
               								
               	// The shown date is the date followed by the time, and it is reused below for the
               	// Date detail row.
               	Date date = new Date((long)(event.getDouble(1)*1000));
                StringBuilder dateDescription = new StringBuilder(dateFormatter.format(date));
                dateDescription.append(" " + timeFormatter.format(date));
               	tpl.assign("DATE", dateDescription.toString());

		// Get the base location and prepare to append special info:
                String location = getTranslation("location_description", event.getString(3));
                // The schedule's translated location is used first, then the session's.
                if(location == null || location.trim().length() == 0)
                	location = Utils.getSessionTranslation(ctx, "location_description", event.getString(4), language, Long.toString(sessionId));
                // When the booth is found, the location becomes a link to the map for that place
                // and booth. If no location text exists, the booth number is used as the link
                // text.
                Cursor booth = db.rawQuery("SELECT name, number, booths.serverId, places.serverId FROM booths INNER JOIN places on places.rowid = placeId WHERE booths.serverId = ?", new String[]{boothID});
            	
                if(booth.moveToNext()) {
                	placeId = booth.getString(3);
                	boothId = booth.getString(2);
                    tpl.assign("PLACEID", placeId);
                    tpl.assign("BOOTHID", boothId);

                    if(location == null || location.trim().length() == 0)
                    {
                        location = "<a href=\"" + SyncEngine.urlscheme(ctx) + "://map?map=" + booth.getString(3) + "&booth=" + booth.getString(2) + "\">" + booth.getString(1) + "</a>";
                    }
                    else
                    {
                    	location = "<a href=\"" + SyncEngine.urlscheme(ctx) + "://map?map=" + booth.getString(3) + "&booth=" + booth.getString(2) + "\">" + location + "</a>";
                    }
                    
                    tpl.parse("main.actions.locate");
                }
                booth.close();
               
               	// The location block and row are added only when some location text remains.
               	if (location != null && location.trim().length() > 0) {
               		tpl.assign("LOCATION", location);
                   	tpl.parse("main.location");
               	}
              
           

                // The actions tab and the edit-notes action are parsed for every event.
                tpl.parse("main.actionstab");

                tpl.parse("main.actions.editnotes");

               	// See if this session is rateable:
               	// If we don't have the info, assume true
               	if(SyncEngine.isFeatureEnabled(ctx,"sessionRating",true)) {
	                // The rate action is hidden only when a 'ratable' attribute exists with a
	                // value equal to "false", ignoring case; a missing attribute leaves rating
	                // available.
	                Cursor ratingEnabled = db.rawQuery("SELECT value FROM scheduleAttributes WHERE lower(name) = 'ratable' AND scheduleId = ?", new String[]{Long.toString(scheduleId)});
	                if (!ratingEnabled.moveToFirst() || !ratingEnabled.getString(0).equalsIgnoreCase("false")) {
	                	tpl.assign("RATEURL", "rateschedule://");
	                	tpl.parse("main.actions.rate");
	                }
	               
	                ratingEnabled.close();
		}
                // Hidden survey_id attributes are read from the schedule first, then from the
                // session.
                Cursor attribs = db.rawQuery("SELECT value FROM scheduleAttributes WHERE visible = 0 AND name = 'survey_id' AND scheduleId = ?", new String[]{Long.toString(scheduleId)});
                if(attribs.moveToFirst()){
                	surveyId = attribs.getString(0);
                }
                else{
                	attribs = db.rawQuery("SELECT value FROM sessionAttributes WHERE visible = 0 AND name = 'survey_id' AND sessionId = ?", new String[]{Long.toString(sessionId)});
                	if(attribs.moveToFirst()){
                		surveyId = attribs.getString(0);
                	}
                }
                attribs.close();
               	// The add-to-calendar action needs an installed provider, a calendar with a
               	// positive id, and the copyToPhoneCalendar feature.
               	if(isCalendarValid())
               	{
               		if(SyncEngine.isFeatureEnabled(ctx,"copyToPhoneCalendar",false)) {
                        tpl.assign("ADDTOCALENDARURL", "copytocalendar://");
                        tpl.parse("main.actions.addtocalendar");
               		}
               	}

                //Close action Box
                //——————————————————————————————————————————————
                //Start Custom Button Parsing
                ArrayList<ArbitraryButton> arbitraryButtons = getArbitraryButtons();
                // The wrapper block is parsed only when at least one button exists, after each
                // button block inside it.
                boolean hasCustomButtons = !arbitraryButtons.isEmpty();

                //------ Username substitution in arbitrary button targets: -------
                SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs",
                Context.MODE_PRIVATE);
                // In every button target, %%OPLUSERNAME%% is replaced by the URL-encoded stored
                // online username, or by an empty string when none is stored.
                String oplUsername = prefs.getString("OnlineUsername", null);
                //----------------------------------------------
                for(ArbitraryButton arbitraryButton : arbitraryButtons){
                    tpl.assign("CSSCLASS", arbitraryButton.css_class);
                    tpl.assign("TARGET", arbitraryButton.target.replaceAll("%%OPLUSERNAME%%", oplUsername != null ? Uri.encode(oplUsername) : ""));
                    tpl.assign("ICON", arbitraryButton.icon);
                    tpl.assign("LABEL", arbitraryButton.label);
                    tpl.parse("main.actions.custombuttons.button");
                }
                if(hasCustomButtons){
                    tpl.parse("main.actions.custombuttons");
                }
                //End Custom Button Parsing
                //——————————————————————————————————————————————

               	tpl.parse("main.actions");
                 	
               	// Information about the event:
			// Attribute parsing (including base location, title, and date):
                tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(ctx, "Title", "Title", CAPTION_CONTEXT));
               	// Fixed detail rows come first, in this order: title, location if any, date,
               	// duration. Attribute rows follow.
               	tpl.assign(ATTRIBUTEVALUE, eventTitle);
               	tpl.parse("main.about.details.row");

			if(location != null && location.trim().length() > 0) {
               	tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(ctx, "Location", "Location", CAPTION_CONTEXT));
               	tpl.assign(ATTRIBUTEVALUE, location);
               	tpl.parse("main.about.details.row");
               }

               	tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(ctx, "Date", "Date", CAPTION_CONTEXT));
               	tpl.assign(ATTRIBUTEVALUE, dateDescription.toString());
               	tpl.parse("main.about.details.row");

               	tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(ctx,  "Duration", "Duration", CAPTION_CONTEXT));
               	// Duration is passed in minutes.
               	tpl.assign(ATTRIBUTEVALUE, Utils.getDurationAsString(ctx, (int)eventDuration));
               	tpl.parse("main.about.details.row");

               	
               	// Attributes of the schedule:
               	for(Attribute attribute : Utils.getAttributes(ctx, "schedule", scheduleId)) {
               		// Attributes with an empty name or value are skipped. The rest are dispatched:
               		// exhibitor_id and abstract_id become links to the matching row's rowid, http
               		// or https values become links, mailto values become links whose text drops
               		// the 7-character "mailto:" prefix, and anything else is shown as plain text.
               		String attName = attribute.name;
               		String attValue = attribute.value;
               		if(attName != null && attValue != null && attName.length() > 0 && attValue.length() > 0) {
               			if(attName.toLowerCase().equals("exhibitor_id")) {
               				try{
               					Cursor exhibitor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[]{attValue});
               					exhibitor.moveToFirst();
               					tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(ctx, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
               					tpl.assign(ATTRIBUTEVALUE,"<a href=\"exhibitor://"+ exhibitor.getString(0) +"\">"+exhibitor.getString(1)+"</a>");
               				}
               				catch (Exception e){
               					e.printStackTrace();
               				}
               			}
               			else if(attName.toLowerCase().equals("abstract_id")) {
               				try{
               					Cursor eventAbstract = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, name FROM papers WHERE serverId = ?", new String[]{attValue});
               					eventAbstract.moveToFirst();
               					tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(ctx, "Abstract", "Abstract", CAPTION_CONTEXT));
               					tpl.assign(ATTRIBUTEVALUE,"<a href=\"abstract://"+ eventAbstract.getString(0) +"\">"+eventAbstract.getString(1)+"</a>");
               				}
               				catch (Exception e){
               					e.printStackTrace();
               				}
               			}
               			else if(attValue.toLowerCase().startsWith("http://") || attValue.toLowerCase().startsWith("https://")) {
               				tpl.assign(ATTRIBUTENAME, attName);
               				tpl.assign(ATTRIBUTEVALUE,"<a href=\"" +attValue+"\">"+attValue+"</a>");
               			}
               			else if(attValue.toLowerCase().startsWith("mailto:")) {
               				tpl.assign(ATTRIBUTENAME,attName);
               				tpl.assign(ATTRIBUTEVALUE,"<a href=\""+attValue+"\">"+attValue.substring(7)+"</a>");
               			}
               			else {
               				tpl.assign(ATTRIBUTENAME, attName);
               				tpl.assign(ATTRIBUTEVALUE, attValue);
               			}
               			tpl.parse("main.about.details.row");
               		}
               	}

               	// Same dispatch as the schedule attributes, except that here the attribute names
               	// are passed through localizeString.
               	for(Attribute attribute : Utils.getAttributes(ctx, "session", sessionId)) {
               		String attName = attribute.name;
               		String attValue = attribute.value;
               		if(attName != null && attValue != null && attName.length() > 0 && attValue.length() > 0) {
               			if(attName.toLowerCase().equals("exhibitor_id")) {
               				try{
               					Cursor exhibitor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[]{attValue});
               					exhibitor.moveToFirst();
               					tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(ctx, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
               					tpl.assign(ATTRIBUTEVALUE,"<a href=\"exhibitor://"+ exhibitor.getString(0) +"\">"+exhibitor.getString(1)+"</a>");
               				}
               				catch (Exception e){
               					e.printStackTrace();
               				}
               			}
               			else if(attName.toLowerCase().equals("abstract_id")) {
               				try{
               					Cursor eventAbstract = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, name FROM papers WHERE serverId = ?", new String[]{attValue});
               					eventAbstract.moveToFirst();
               					tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(ctx, "Abstract", "Abstract", CAPTION_CONTEXT));
               					tpl.assign(ATTRIBUTEVALUE,"<a href=\"abstract://"+ eventAbstract.getString(0) +"\">"+eventAbstract.getString(1)+"</a>");
               				}
               				catch (Exception e){
               					e.printStackTrace();
               				}
               			}
               			else if(attValue.toLowerCase().startsWith("http://") || attValue.toLowerCase().startsWith("https://")) {
               				tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(ctx,attName,attName, CAPTION_CONTEXT));
               				tpl.assign(ATTRIBUTEVALUE,"<a href=\"" +attValue+"\">"+attValue+"</a>");
               			}
               			else if(attValue.toLowerCase().startsWith("mailto:")) {
               				tpl.assign(ATTRIBUTENAME,SyncEngine.localizeString(ctx,attName, attName, CAPTION_CONTEXT));
               				tpl.assign(ATTRIBUTEVALUE,"<a href=\""+attValue+"\">"+attValue.substring(7)+"</a>");
               			}
               			else {
               				tpl.assign(ATTRIBUTENAME,SyncEngine.localizeString(ctx,attName,attName, CAPTION_CONTEXT));
               				tpl.assign(ATTRIBUTEVALUE, attValue);
               			}
               			tpl.parse("main.about.details.row");
               		}
               	}
                //Start Attribute for Parent Naming
                //——————————————————————————————————
                if(event.getString(10) != null && event.getString(10).trim().length() > 0){
                    Cursor parent = db.rawQuery("SELECT sessions.title, schedules.rowId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[]{event.getString(10)});
                    if(parent.moveToNext()){
                        tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(ctx, "%%Parent Session%%", "%%Parent Session%%", CAPTION_CONTEXT));
                        tpl.assign(ATTRIBUTEVALUE,"<a href=\"event://"+ parent.getString(1) +"\">"+Utils.getSessionTranslation(ctx, "title", parent.getString(0), language, parent.getString(1))+"</a>");
                        tpl.parse("main.about.details.row");
                    }
                }
                //End Attribute for Parent Naming
                //________________________________
                tpl.parse("main.about.details");

         

            
                     boolean hasAbout= true;
                    // Description:
                    String description = null;
                    // A whitespace-only description is treated as missing before translation, so a
                    // translation can still supply one.
                    if (event.getString(5) != null && event.getString(5).trim().length() > 0) {
                        description = event.getString(5);
                    }
                    description = getTranslation("description",description);

                    if (description != null)
                    {
                        tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(ctx, description, 2));
                        tpl.parse("main.about.description");
                        hasAbout=true;	
                    } 
                   	        
            

			boolean hasSpeakers = false;                
				   // Speakers:
				   Cursor speakers = db.rawQuery("SELECT DISTINCT speakers.name as name, scheduleSpeakers.role, speakers.serverId as _id, speakers.rowid as rowid, speakers.company " +
				   "FROM speakers " +
				   "INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid " +
				   "WHERE scheduleSpeakers.scheduleId = ? " +
				   "ORDER BY upper(scheduleSpeakers.role), upper(speakers.sort_text)", new String[] {Long.toString(scheduleId)});
				   // Speakers are ordered by role, then sort text. A blank role shows the
				   // localized "Speaker", and a blank company leaves SPEAKERCOMPANY empty.
				   while (speakers.moveToNext()) {
				   	hasSpeakers = true;
				   	
				       tpl.assign("SPEAKERNAME", speakers.getString(0));

				       if (speakers.isNull(1) || speakers.getString(1).trim().length() == 0) {
				           tpl.assign("SPEAKERROLE", SyncEngine.localizeString(ctx, "Speaker", "Speaker","Events"));
				       } else {
				           tpl.assign("SPEAKERROLE", speakers.getString(1));
				       }
				       
				        if (!speakers.isNull(4) && speakers.getString(4).trim().length() > 0) {
				             tpl.assign("SPEAKERCOMPANY", Utils.getSpeakerTranslation(ctx,
				                     "company", speakers.getString(4), language, speakers.getString(3)));
				          } else {
				              tpl.assign("SPEAKERCOMPANY", "");
				          }
				       
				       tpl.assign("SPEAKERURL", "speaker://" + speakers.getString(2));
                       tpl.parse("main.about.speakers.speaker");
                   } 
                   if (hasSpeakers) {
                       tpl.parse("main.about.speakers");
                       hasAbout = true;
	            }
                speakers.close();
             

            // Session papers (abstracts and posters):
                       Cursor sessionPapers = db.rawQuery(	"SELECT papers.rowid, papers.name, sessionPapers.posterNumber, embargoDate, papers.serverId, papers.sortText, embargoType " +
                           "FROM papers " +
                           "INNER JOIN sessionPapers ON paperServerId = papers.serverId " +
                           "WHERE sessionId = ? " +
                           "ORDER BY coalesce(upper(sessionPapers.posterNumber),upper(papers.sortText),upper(name))", new String[] { Long.toString(sessionId) });

                       // Papers come ordered by poster number, else sort text, else name. Display
                       // text is "number. name" when a poster number exists, for example "P12.
                       // Title", and the name alone otherwise.
                       boolean hasSessionPapers = false;
                       
                       List<SessionAbstract> abstracts = new ArrayList<SessionAbstract>();
                       while (sessionPapers.moveToNext()) {
                    	   SessionAbstract abs = new SessionAbstract();
                           abs.rowid = sessionPapers.getLong(0);
                           
                           abs.serverId = sessionPapers.getString(4);
                           
                           // embargoDate is stored in seconds and converted to a Date; it stays
                           // null when the column is null.
                           if(!sessionPapers.isNull(sessionPapers.getColumnIndex("embargoDate"))) {
        					   try {
        						   abs.embargoDate= new Date(sessionPapers.getLong(sessionPapers.getColumnIndex("embargoDate"))*1000);
        					   } catch(Exception e) {
        						   e.printStackTrace();
        					   }
                           }
                           abs.embargoType=sessionPapers.getString(sessionPapers.getColumnIndex("embargoType"));
                           hasSessionPapers = true;

                           if (!sessionPapers.isNull(2) && sessionPapers.getString(2).trim().length() > 0) {
                               abs.displayText = sessionPapers.getString(2) + ". " + sessionPapers.getString(1);
                           } else {
                               abs.displayText = sessionPapers.getString(1);
                           }
                           abs.sortText = sessionPapers.getString(sessionPapers.getColumnIndex("sortText"));
                           abs.bookmarked = UserDatabase.isAbstractBookmarked(ctx, abs.serverId);
                           // Only papers that are not embargoed are unlocked in the database and
                           // listed; embargoed ones are still read but left out.
                           if(!AbstractsList.isAbstractEmbargoed(abs.embargoDate, abs.embargoType)) {
                        	   FMDatabase.unlockAbstract(ctx, sessionPapers.getString(4));
                        	   abstracts.add(abs);
                           }
                       }
                       sessionPapers.close();
                       // Re-sorts with SessionAbstract.compareTo, placing bookmarked abstracts
                       // first. Because the sort is stable, equal items keep the SQL order.
                       Collections.sort(abstracts);
                       
                      for(SessionAbstract abs : abstracts) {
                    	   tpl.assign("ABSTRACTNAME", abs.displayText);
                    	   tpl.assign("ABSTRACTURL", "abstract://" + Long.toString(abs.rowid));
                    	   tpl.assign("ABSTRACTID", abs.serverId);
                    	   // The bookmark link carries the abstract server id as its host, which
                    	   // the BOOKMARK_ABSTRACT branch of shouldOverrideUrlLoading reads back.
                    	   tpl.assign("ABSTRACTBOOKMARKURL", BOOKMARK_ABSTRACT + "://" + abs.serverId);
                    	   if (abs.bookmarked)
                               tpl.assign("BOOKMARKED", "bookmarked");
                           else
                               tpl.assign("BOOKMARKED", "");
                           tpl.parse("main.about.abstractsbookmarkable.abstract");
                       }

                       if (hasSessionPapers) {
                           tpl.parse("main.about.abstractsbookmarkable");
                           hasAbout = true;
                       }
                   

            // Children are schedules whose parentServerId is this schedule's serverId, taken from
            // column 7 and ordered by date, then title.
            Cursor subsessions = db.rawQuery(
                   "SELECT schedules.rowid, sessions.title, sessions.rowId, schedules.date, schedules.serverId FROM schedules " +
                   "INNER JOIN sessions ON sessionId = sessions.rowid WHERE " +
                   "schedules.parentServerId = ? ORDER BY date, upper(title) ASC",
                   new String[]{event.getString(7)});
            boolean hasTopics = false;
            while (subsessions.moveToNext()) {
            	hasTopics = true;
                tpl.assign("TOPICURL", "event://" + Long.toString(subsessions.getLong(0)));
               	Date subSessionStart = new Date((long) (subsessions.getDouble(3)*1000));
               	// Each topic is labelled "time: title", with the time from the field formatter in
               	// the event time zone.
               	tpl.assign("TOPICNAME", timeFormatter.format(subSessionStart) + ": " + Utils.getSessionTranslation(ctx, "title", subsessions.getString(1), language, subsessions.getString(2)));
                // A topic can get both a pdf and a notes adornment, parsed in that order.
                if (sessionHasHandouts(ctx, subsessions.getLong(2))) {
                    tpl.assign("ADORNMENTTYPE", "pdf");
                    tpl.parse("main.about.topics.topic.adornment");
                }
                if (noteLinkedIds.contains(subsessions.getString(4))) {
                    tpl.assign("ADORNMENTTYPE", "notes");
                    tpl.parse("main.about.topics.topic.adornment");
                }
                tpl.parse("main.about.topics.topic");
            }
            if(hasTopics) { 
                tpl.parse("main.about.topics");
                hasAbout = true;
            }
            subsessions.close();
            boolean hasTracks = false;

            // Tracks:
            Cursor tracks = db.rawQuery("SELECT tracks.title as name, tracks.serverId as _id, tracks.rowId, tracks.trackType " +
                    "FROM tracks " +
                    "INNER JOIN trackSessions on trackSessions.trackId = tracks.rowid " +
                    "WHERE trackSessions.sessionId = ? " +
                    "ORDER BY upper(tracks.tracktype), upper(tracks.title)", new String[]{Long.toString(sessionId)});
            // Tracks come ordered by type, then title, and are grouped under headings. A null,
            // empty or "track" type counts as a plain track.
            String currentType = null;
            while (tracks.moveToNext())
            {
                boolean currentTypeIsTrack;
                if (currentType == null)
                {
                    currentTypeIsTrack = false;
                } else
                {
                    currentTypeIsTrack = currentType.equalsIgnoreCase("track");
                }
                
                boolean isTrackOrUntyped = tracks.isNull(3) || tracks.getString(3).length()==0 || tracks.getString(3).equalsIgnoreCase("track");
                       
                // A new heading starts for the first row, when plain-track status changes, or when
                // the non-track type name changes. For example, types null, "Track", "Theme" give
                // a "Track" group holding the first two rows and a "Theme" group for the third.
                // The group before is closed by parsing tracktypes.
                if (currentType == null || currentTypeIsTrack != isTrackOrUntyped || ( !isTrackOrUntyped && !currentType.equals(tracks.getString(3))))
                {
                    if (currentType != null)
                    {
                        tpl.parse("main.about.tracktypes");
                    }

                    // A null or empty type is stored as "Track", so later untyped rows compare as
                    // plain tracks.
                    currentType = tracks.getString(3);
                    if (currentType == null || currentType.length()==0)
                    {
                        currentType = "Track";
                    }

                    // The heading is the translated type with "s" appended, so "Theme" becomes
                    // "Themes" before localization.
                    String trackTypePlural = Utils.getTrackTypeTranslation(ctx, currentType) + "s";
                    tpl.assign("TRACKTYPE",SyncEngine.localizeString(ctx, trackTypePlural, trackTypePlural,CAPTION_CONTEXT));
                }
                
                // Links open the events list filtered by this track, plus the session type when
                // one is set.
                String trackURL = SyncEngine.urlscheme(ctx) + "://events?track=" + tracks.getString(1);
                if(eventType != null && eventType.length() > 0) {
                	trackURL += "&type=" + Uri.encode(eventType);
                }

                tpl.assign("TRACKURL", trackURL);
                tpl.assign("TRACKNAME", 
                	  Utils.getTrackTranslation(ctx, "title", tracks.getString(0), language, tracks.getString(2)));
                tpl.parse("main.about.tracktypes.track");
                hasTracks=true;
            }

            if (hasTracks) {
                tpl.parse("main.about.tracktypes");
                hasAbout = true;
            }
         

            // Exhibitors:
                       if (! event.isNull(11))
                       {
                           // Uses schedules.exhibitorServerId from column 11, and is shown only
                           // when that column is not null.
                           Cursor exhibitor = db.rawQuery("SELECT rowId, name, serverId FROM exhibitors WHERE serverId = ?", new String[]{event.getString(11)});
                           exhibitor.moveToFirst();
                           tpl.assign("EXHIBITORURL", "exhibitor://" + exhibitor.getLong(0));
                           tpl.assign("EXHIBITORNAME", Utils.getExhibitorTranslation(ctx, "name", exhibitor.getString(1), language, exhibitor.getString(0)));
                           tpl.parse("main.about.exhibitors.exhibitor");
                           tpl.parse("main.about.exhibitors");
                           exhibitor.close();
                           hasAbout = true;
                       }

                       if (hasAbout)
                       {
                           tpl.parse("main.abouttab");
                           tpl.parse("main.about");
                       }

                       boolean hasResources = false;
                       Cursor eventHandouts = db.rawQuery("SELECT sessionHandouts.permalink as permalink,"
                       		+ "sessionHandouts.name as name, sessionHandouts.serverId as id, sessionHandouts.type FROM sessionHandouts WHERE "
                               + "sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name COLLATE NOCASE",
                               new String[] { Long.toString(sessionId),Long.toString((new Date()).getTime()/1000), Long.toString((new Date()).getTime()/1000) });
                       boolean hasHandouts=false;
                       while (eventHandouts.moveToNext()) {
	                       String handoutName = eventHandouts.getString(1);
               				String handoutUrl = eventHandouts.getString(0);
               				// Handouts with a null name or permalink are skipped and do not count
               				// toward the resources tab.
               				if(handoutName==null || handoutUrl==null)
               					continue;
			              hasHandouts = true;
                           // This link format is the same one handleHandouts rebuilds to find the
                           // chevron and spinner elements for each handout.
                           tpl.assign("HANDOUTURL", SyncEngine.urlscheme(ctx)
                                   + "://handout"
                                   + "?type=event&url="
                                   + Uri.encode((handoutUrl)));
                           tpl.assign("HANDOUTNAME", handoutName);
                           tpl.assign("HANDOUTID", eventHandouts.getString(2));
                           // Only an mp3 type gets the music icon; a null or any other type gets
                           // the document icon.
                           if (eventHandouts.isNull(3) || !eventHandouts.getString(3).equalsIgnoreCase("mp3")) {
                        	   tpl.assign("HANDOUTICON", "document");
                           } else {
                        	   tpl.assign("HANDOUTICON", "music");
                           }
                           // The template expects a description value, so an empty one is supplied
                           tpl.assign("HANDOUTDESCRIPTION","");
                           tpl.parse("main.resources.handouts.handout");
                       }
                       if(hasHandouts){
                           tpl.parse("main.resources.handouts");
                           hasResources = true;
                       }
                       eventHandouts.close();
                       if (hasResources)
                       {
                           tpl.parse("main.resources");
                           tpl.parse("main.resourcestab");
                       }

                   } catch (Exception e) {

                   	// Any failure stops the rest of the parse, but blocks already parsed remain.
                   	// Because the exception is caught, onPostExecute still runs and finishes the
                   	// page.
                   	e.printStackTrace();
                   }
                   return null;

        	}


           }


         /**
          * One custom action button read from the schedule's 'buttons' attribute JSON; target
          * already carries the logging suffix.
          */
         private class ArbitraryButton {
           public String target;
           public String label;
           public String icon;
           public String css_class;
       }

       /**
        * Sort key for listed abstracts; the bookmark flag decides the group and displayText
        * decides the order within it.
        */
       class SessionAbstract implements Comparable {
           long rowid;
           String serverId;
           String displayText;
           String sortText;
           String embargoType;
           Date embargoDate;
           boolean bookmarked;

           @Override
           public int compareTo(Object o) {
               SessionAbstract other = (SessionAbstract) o;
               // When the feature is on and both items share a bookmark state, they compare by
               // displayText in human order. When it is off, same-state items compare equal and
               // keep their SQL order.
               if(SyncEngine.isFeatureEnabled(EventDetail.this,"abstractsSortBookmarksFirst",true) && bookmarked == other.bookmarked) {
                   return HumanComparer.compareStringTo(displayText, other.displayText);
               }
               if(bookmarked == other.bookmarked) {
                   return 0;
               }
               // Items with different states put the bookmarked one first: this item returns -1
               // when it is bookmarked and the other is not.
               return (other.bookmarked) ? 1 : -1;
           }
       }


       /**
        * Parses the schedule's 'buttons' attribute as a JSON array of objects with label, icon,
        * css_class and target. It returns an empty list when the attribute is missing, and keeps
        * the buttons read before any parse error.
        */
       private ArrayList<ArbitraryButton> getArbitraryButtons(){
           Cursor scheduleArbitraryButtons = FMDatabase.getDatabase(this).rawQuery("SELECT value FROM scheduleAttributes WHERE name = 'buttons' AND scheduleId = ?" ,new String[]{Long.toString(scheduleId)});
           ArrayList<ArbitraryButton> arbitraryButtons = new ArrayList<ArbitraryButton>();
           if(scheduleArbitraryButtons.moveToFirst()) {
               try {
                   JSONArray arbitraryButtonsJson = new JSONArray(scheduleArbitraryButtons.getString(0));
                   for(int i = 0; i < arbitraryButtonsJson.length(); i++){
                       JSONObject arbitraryButtonJson = arbitraryButtonsJson.getJSONObject(i);
                       if(arbitraryButtonJson != null){
                           ArbitraryButton arbitraryButton = new ArbitraryButton();
                           arbitraryButton.label = arbitraryButtonJson.optString("label");
                           arbitraryButton.icon = arbitraryButtonJson.optString("icon");
                           arbitraryButton.css_class = arbitraryButtonJson.optString("css_class");
                           String target = arbitraryButtonJson.optString("target");
                           
                           /**
                            * Check if target is a URL that the native system can handle,
                            * otherwise assume it's meant for our system and encode it using
                            * the appProtocol for our system:
                            */
                           if(target != null) {
	                           // Targets without "://" and not starting with "mailto:" are taken
	                           // as in-app paths and prefixed with the show abbreviation as
	                           // scheme, so "notes" becomes the abbreviation followed by
	                           // "://notes".
	                           if(!(target.contains("://")||target.startsWith("mailto:"))) {
	                        	   target = SyncEngine.abbreviation(ctx) + "://" + target;
	                           }
	                           // The suffix added here lets shouldOverrideUrlLoading recognise and
	                           // log the click before it strips the suffix and routes the link.
	                           arbitraryButton.target = target + ARBITRARY_BUTTON_APPEND;
                           }
                           if(arbitraryButton.target == null) {
                        	   arbitraryButton.target = "#";
                           }

                           arbitraryButtons.add(arbitraryButton);
                       }
                   }
               } catch(Exception e) {
                   // A malformed array or element ends the loop; buttons already added are still
                   // returned.
                   e.printStackTrace();
               }
           }
           scheduleArbitraryButtons.close();

           return arbitraryButtons;
       }



}
