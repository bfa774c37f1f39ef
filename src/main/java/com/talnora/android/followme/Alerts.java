/*
 * Shows the user's alerts in a list with one separator per calendar day, and lets the user mark
 * alerts as read. setupAlertsList cancels any list build still running and starts an
 * InitializeListTask. That task reads the alerts off the UI thread, groups them into
 * NewAlertAdapter sections of a SeparatedListAdapter, and fills rowIdMap so that a tapped list
 * position leads back to its alert. The date formats, icons and read/unread strings are set up
 * only on the first launch and are then shared by every adapter. The Mark All as Read menu item
 * asks for confirmation. MarkAllAlertsReadTask then updates conference, geofenced and beacon
 * alerts, and it rebuilds the list only if something changed.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.npe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Alerts extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
    
    private static final String CAPTION_CONTEXT = "Alerts";
    /**
     * separatorFormat gives the day text used both for section titles and for the same-day test,
     * and captionFormat gives the date and time under each row. Both use the database time zone,
     * and both are set only in the first-launch branch of InitializeListTask.
     */
    SimpleDateFormat separatorFormat, captionFormat;
    /**
     * These two dates carry the state of the grouping loop in InitializeListTask into
     * isCurrentAlertOnNewDay. previousAlertDate is null until the first alert has been read.
     */
    private Date previousAlertDate = null;
    private Date currentAlertDate = null;
    private Drawable unreadAlertIcon, readAlertIcon;
    /**
     * Keys are list positions as the ListView reports them, header rows included. Section header
     * positions have no entry.
     */
    private HashMap<Integer, Alert> rowIdMap;
    private String alertUnreadString;
    private String alertReadString;
    private InitializeListTask initListTask;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alerts_list);
        setTimedAction("Alerts");
        setupAlertsList();
    }
    
    private void setupAlertsList() {
    	// The first-launch flag is cleared only in InitializeListTask.onPostExecute, so the
    	// empty-view text and the title are set again until one build has finished.
    	if (isFirstLaunch()) {
    		preInitialization();
    	}
    	
    	// Cancelling the older task means its onPostExecute never runs, since AsyncTask skips it
    	// for cancelled tasks, so a slower earlier build cannot replace a newer list.
    	if (initListTask == null) {
    		initListTask = new InitializeListTask();
    	} else {
    		initListTask.cancel(true);
    		initListTask = new InitializeListTask();
    	}
    	// The cancelled task never reaches the dismissProgressDialog in its onPostExecute, so any
    	// dialog it left open is closed here before the new task shows its own.
    	dismissProgressDialog();
    	
    	initListTask.execute();
    	
    }
    
    
    /**
     * Compares the day text in the database time zone, not the raw times. Two alerts at 00:10 and
     * 23:50 of the same local day give equal strings, so the result is false. It is also false for
     * the first alert, when previousAlertDate is still null.
     */
    public boolean isCurrentAlertOnNewDay() {
    	return previousAlertDate != null && (separatorFormat.format(currentAlertDate).compareTo(separatorFormat.format(previousAlertDate)) != 0);
    }
    
    @Override
	protected void onResume() {
    	// The build started by onCreate is cancelled and restarted here. The scroll position saved
    	// in onPause is then applied to the list.
    	setupAlertsList();		
		super.onResume();
		
		((ListView)findViewById(R.id.alertsList)).setSelectionFromTop(index, 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first visible row is remembered so that onResume can scroll back to it after the
		// list is rebuilt.
		index = ((ListView)findViewById(R.id.alertsList)).getFirstVisiblePosition();
	}
	
	/**
	 * This is the list position restored in onResume. It starts at the top.
	 */
	int index = 0;
	    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    	
    	Intent i = new Intent(this, AlertDetail.class);
    	// The list position is looked up directly in rowIdMap. With alerts A1 and A2 on one day
    	// and A3 on the next, positions 1, 2 and 4 map to them.
    	i.putExtra("id", rowIdMap.get(position).rowId);
    	i.putExtra("type", AlertConveniences.getAlertType(rowIdMap.get(position)));
    	startActivity(i);
    	parent.clearFocus();
    }
    
    /**
     * Only conference alerts dated before now are marked, and only those with no read row yet get
     * one. The result is true when at least one row was inserted.
     */
    private boolean markAllConferenceAlertsRead() {
    	// Get all the alerts that occurred in the past
    	SQLiteDatabase db = FMDatabase.getDatabase(this);
    	SQLiteDatabase userDb = UserDatabase.getDatabase(this);
    	// The date column is compared with the current time in whole seconds, the current
    	// milliseconds divided by 1000.
    	Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ?",
    			new String[] {Long.toString((new Date().getTime() / 1000))});
    	Cursor userRead = userDb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null);
    	boolean updated = false;
    	while (c.moveToNext()) {
    		// If this alert has not already been marked as read, mark it.
            if (!UserDatabase.queryHasResults(this, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?",
            		new String[] {c.getString(0)})) {
                UserDatabase.getDatabase(this).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)",
                		new String[] {c.getString(0)});
                updated = true;
            }
    	}
    	c.close();
    	userRead.close();
    	return updated;
    }
    
    public void markAllAsRead(){
    	new MarkAllAlertsReadTask().execute();
    }
    
    /**
     * The returned flag is true when there were geofenced alerts to mark, or a conference alert
     * row is inserted here.
     */
    private boolean markAllGeofencedAlertsRead() {
    	// Each triggered geofenced alert marks itself read. The result counts them as changed even
    	// when they were already read.
    	ArrayList<GeofencedAlert> alerts = AlertConveniences.getTriggeredGeofencedAlerts(this);
    	for (int i = 0; i < alerts.size(); i++) {
    		alerts.get(i).markAsRead(this);
    	}
    	// Get all the alerts that occurred in the past
    	SQLiteDatabase db = FMDatabase.getDatabase(this);
    	SQLiteDatabase userDb = UserDatabase.getDatabase(this);
    	// Inside MarkAllAlertsReadTask this pass runs after markAllConferenceAlertsRead, so the
    	// existence check finds the rows that call inserted and skips them.
    	Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ?",
    			new String[] {Long.toString((new Date().getTime() / 1000))});
    	Cursor userRead = userDb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null);
    	boolean updated = false;
    	while (c.moveToNext()) {
    		// If this alert has not already been marked as read, mark it.
            if (!UserDatabase.queryHasResults(this, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?",
            		new String[] {c.getString(0)})) {
                UserDatabase.getDatabase(this).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)",
                		new String[] {c.getString(0)});
                updated = true;
            }
    	}
    	c.close();
    	userRead.close();
    	return updated || !alerts.isEmpty();
    }
    
    private boolean markAllBeaconAlertsRead() {
    	Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT rowId FROM triggeredBeaconAlerts WHERE read <> 1 ", null);
    	// Counted before the UPDATE: the cursor runs its query only at the first getCount.
    	boolean updated = c.getCount() > 0;
    	c.close();
    	// The UPDATE sets every row to read, not only the rows that were counted above.
    	UserDatabase.getDatabase(this).execSQL("UPDATE triggeredBeaconAlerts set read = 1");
    	return updated;
    }
    
    /**
     * Shows a progress dialog, marks all three kinds of alert off the UI thread, then rebuilds the
     * list only when at least one kind changed.
     */
    private class MarkAllAlertsReadTask extends AsyncTask<Void, Void, Boolean> {
    	@Override
    	public void onPreExecute() {
    		showProgressDialog();
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		// Each step is stored in its own variable before the results are combined. A single ||
    		// expression would stop calling the later steps after the first one returned true.
    		boolean conferenceAlertsUpdated = markAllConferenceAlertsRead();
	    	boolean geofencedAlertsUpdated = markAllGeofencedAlertsRead();
	    	boolean beaconAlertsUpdated = markAllBeaconAlertsRead();
	    	
	    	return conferenceAlertsUpdated || geofencedAlertsUpdated || beaconAlertsUpdated;
    	}
    	
    	@Override
    	public void onPostExecute(Boolean alertsUpdated) {
    		dismissProgressDialog();
    		if (alertsUpdated) {
    			setupAlertsList();
    		}
    	}
    }
    
    /**
     * Builds the sectioned adapter in the background and installs it on the UI thread. On a first
     * launch it also fills the shared formats, icons and strings that NewAlertAdapter reads.
     */
    private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter> {
    	@Override
    	public void onPreExecute() {
    		showProgressDialog(Alerts.this);
    	}
		@Override
		protected ListAdapter doInBackground(Void... params) {
			// isFirstLaunch is still true here because the flag is cleared only in onPostExecute.
			// A cancelled first build leaves it set, so the next build repeats this setup.
			if (isFirstLaunch()) {
				separatorFormat = Utils.getDateFormat(Alerts.this);
				separatorFormat.setTimeZone(FMDatabase.getTimeZone(Alerts.this));
				captionFormat = Utils.getDateTimeFormat(Alerts.this);
				captionFormat.setTimeZone(FMDatabase.getTimeZone(Alerts.this));
				unreadAlertIcon = getResources().getDrawable(R.drawable.unreadindicator);
				readAlertIcon = getResources().getDrawable(R.drawable.blankalert);
				
				alertUnreadString = SyncEngine.localizeString(Alerts.this, "Alert Unread", "Alert Unread", "Alerts");
		        alertReadString = SyncEngine.localizeString(Alerts.this, "Alert Read", "Alert Read", "Alerts");
			}
			ArrayList<Alert> allAlerts = AlertConveniences.getAllAlerts(Alerts.this);
			SeparatedListAdapter adapter = new SeparatedListAdapter(Alerts.this);
			ArrayList<Alert> sectionAlerts = new ArrayList<Alert>();
			Alert currentAlert;
	        // Numbering starts at 1, leaving 0 for the first day's separator. With A1 and A2 on
	        // day one and A3 on day two, the map gets 1→A1 and 2→A2; the day change then skips 3,
	        // and A3 gets 4.
	        int mapPosition = 1;
	
	        rowIdMap = new HashMap<Integer, Alert>();
	        
	        // With no alerts the adapter gets no sections, so onPostExecute finds it empty and
	        // shows the empty-text view.
	        if (allAlerts.size() > 0) {
	            currentAlert = allAlerts.get(0);
	            currentAlertDate = currentAlert.date;
	            sectionAlerts.add(currentAlert);
	            previousAlertDate = currentAlertDate;
	            
	            rowIdMap.put(mapPosition, currentAlert);
	            mapPosition++;
	
	            for (int iter = 1; iter < allAlerts.size(); iter++) {
	                currentAlert = allAlerts.get(iter);
	                currentAlertDate = currentAlert.date;
	                
	                if (isCurrentAlertOnNewDay()) {
	                    // Add the previous section
	                    adapter.addSection(separatorFormat.format(previousAlertDate), new NewAlertAdapter(Alerts.this, sectionAlerts));
	                    // A new list is made instead of clearing the old one, because the section
	                    // just added still holds a reference to the old list.
	                    sectionAlerts = new ArrayList<Alert>();
	                    // This extra step reserves the position taken by the new day's separator
	                    // row.
	                    mapPosition++;
	                }
	                
	                // Update for next iteration of the loop
	                previousAlertDate = currentAlertDate;
	                
	                sectionAlerts.add(currentAlert);                
	                rowIdMap.put(mapPosition, currentAlert);
	                mapPosition++;
	            }
	            // The loop only adds a section when the day changes, so the last day's alerts are
	            // added here. previousAlertDate now holds that last day.
	            adapter.addSection(separatorFormat.format(previousAlertDate), new NewAlertAdapter(Alerts.this, sectionAlerts));
	        }
			
			return adapter;
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			dismissProgressDialog();
			TextView nothing = (TextView)findViewById(android.R.id.empty);
			ListView list = (ListView)findViewById(R.id.alertsList);
			list.setAdapter(adapter);
			// The empty-text view is shown only when the adapter has no rows.
			nothing.setVisibility(adapter.isEmpty() ? View.VISIBLE:View.GONE);
		
			list.setOnItemClickListener(Alerts.this);
			// Clearing the first-launch flag here means a cancelled build never clears it.
			firstLaunchComplete();
		}
    }
    
    /**
     * Renders one day's alerts. Unread rows get a bold title, the unread icon and an unread label
     * in the content description. It uses the formats, icons and strings set by
     * InitializeListTask.
     */
    private class NewAlertAdapter extends BaseAdapter {
        ArrayList<Alert> alerts;
        Context ctx;
        LayoutInflater mLayoutInflater;
        ContentDescriptionManager cdm;

        @SuppressWarnings("rawtypes")
		public NewAlertAdapter(Context ctx, List<Map<String, Alert>> hashedAlerts) {
            init(ctx);
            alerts = new ArrayList<Alert>();
            for (int i = 0; i < hashedAlerts.size(); i++) {
                alerts.add(hashedAlerts.get(i).get("alert"));
            }
        }

        public NewAlertAdapter(Context ctx, ArrayList<Alert> alerts) {
            init(ctx);
            // Keeps the caller's list itself. InitializeListTask starts a new list after each
            // section, so no two adapters share one.
            this.alerts = alerts;
        }

        private void init(Context ctx) {
            this.ctx = ctx;
            this.mLayoutInflater = LayoutInflater.from(ctx);
        }

        public int getCount() {
            return this.alerts.size();
        }

        public Object getItem(int position) {
            return alerts.get(position);
        }

        public long getItemId(int position) {
            // The item id is the alert's rowId, not its position.
            return alerts.get(position).rowId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, so every view it holds is reset below.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.generic_list_row, null);
            }
            cdm = new ContentDescriptionManager(ctx, convertView);
            Alert item = alerts.get(position);


            TextView title = (TextView) convertView.findViewById(R.id.list_complex_title);
        	ImageView icon = (ImageView)convertView.findViewById(com.facebook.android.R.id.button);
        	icon.setVisibility(View.VISIBLE);
        	
        	cdm.add(item.title);
        	cdm.add(captionFormat.format(item.date));
        	
        	// Both branches set the typeface and the icon, because a recycled row may still carry
        	// the other state.
        	if (!item.read) {
        		title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        		icon.setImageDrawable(unreadAlertIcon);
        		cdm.add(alertUnreadString);
        	} else {
        		title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        		icon.setImageDrawable(readAlertIcon);
        		cdm.add(alertReadString);
        	}
        	
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
            // An anchor of 0 removes the CENTER_VERTICAL rule from the title, so the title no
            // longer centres in the row while the caption is shown.
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            title.setLayoutParams(params);
            title.setText(item.title);

            TextView subTitle = (TextView) convertView.findViewById(R.id.list_complex_caption);
            subTitle.setText(captionFormat.format(item.date));
            subTitle.setVisibility(View.VISIBLE);
            
            // The content description is built from the title, the date caption and the read
            // state, in that order.
            cdm.complete();
            ListUtils.enforceTextSizeLimits(ctx, title);
            ListUtils.enforceTextSizeLimits(ctx, subTitle);
            return convertView;
        }
    }

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		cancelListInitialization();
		
	}
	
	/**
	 * On a first launch no list has been shown yet, so cancelling leaves the screen with nothing
	 * to show and the activity is closed.
	 */
	private void cancelListInitialization() {
		dismissProgressDialog();
		if (initListTask != null) {
			initListTask.cancel(true);
		}
		if (isFirstLaunch()) {
			finish();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		// The menu is rebuilt on each prepare, so clearing it first keeps a single Mark All as
		// Read item.
		menu.clear();
		MenuItemCompat.setShowAsAction(menu.add(SyncEngine.localizeString(this, "Mark All as Read", "Mark All as Read", "Alerts")), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		// The item is recognised by its localised title, so this call and the one in
		// onPrepareOptionsMenu must produce the same text.
		if(item.getTitle().equals(SyncEngine.localizeString(this, "Mark All as Read", "Mark All as Read", "Alerts"))){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(SyncEngine.localizeString(this, "Mark All as Read", "Mark All as Read", "Alerts"));  
	    	builder.setMessage(SyncEngine.localizeString(this, "markAllReadMessage", "Would you like to mark all alerts as read?", "Alerts"));
	    	builder.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes", "Alerts"), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			markAllAsRead();
	    		}
	    	});
	    	// No has no action beyond the dialog's own dismissal.
	    	builder.setNegativeButton(SyncEngine.localizeString(this, "No", "No", "Alerts"), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    		}
	    	});
	    	builder.show();
	    	return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	
	}
	
	/**
	 * Runs on the UI thread before the first build, setting the empty-list text and the action bar
	 * title in the current language.
	 */
	private void preInitialization() {
		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText(SyncEngine.localizeString(this, "There are currently no alerts", "There are currently no alerts", "Alerts"));
		
		actionBar.setTitle(SyncEngine.localizeString(this, "Alerts", "Alerts", "Alerts"));
		
	}
    
}
