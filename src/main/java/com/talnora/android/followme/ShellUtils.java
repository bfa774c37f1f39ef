/*
 * Resolves where per-show files, preferences and databases live, keeps shell.json as a cached
 * JSONObject, and turns its show list into a sectioned list adapter. Paths change when both the
 * fm_slug and msaupgradeabbr resources are non-empty: shell-level data then moves under a "shell"
 * folder or a "shell_" prefix, while the show matching msaupgradeabbr keeps the unprefixed default
 * locations. refreshShell starts a chain of tasks: SyncShellStatsTask posts queued statistics, its
 * completion starts RefreshShellData, and that task downloads shell.json, icons, alerts and
 * strings, rebuilds the adapter, calls the delegate and then starts ForcedShowTask. All of this
 * shares static state: the shellData cache, the task handles, the cancel flag and
 * lastShowBySection, which sortShows fills and ShellAdapter.getView reads.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class ShellUtils {

	/**
	 * Preferences file that holds downloaded localized strings and the string_update_timestamp
	 * paging cursor. It is always opened through getShellSharedPreferences, so in MSA builds the
	 * real file name is "shell_StringPrefs".
	 */
	private final static String STRING_PREFS = "StringPrefs";
	/**
	 * Preferences file holding one boolean per show slug (set to false on uninstall) and the
	 * forced-show bookkeeping keys read by ForcedShowTask.
	 */
	private final static String PREFS_NAME = "SlugPrefs";
	
	/**
	 * Parsed shell.json cache. Null means the next getShellData call reads the file again.
	 * updateShellData replaces it, and RefreshShellData.onPostExecute clears it so that later
	 * reads pick up the freshly written file.
	 */
	private static JSONObject shellData;
	private static SharedPreferences stringPrefs;
	
	/**
	 * Makes getShellFilesDir try to create the shell directory only on its first call in the
	 * process; later calls return the path without touching the disk.
	 */
	private static boolean firstMSAUpgrade = true;
	
	/**
	 * Returns the directory for the current show's files. With no slug or no current abbreviation
	 * it is the plain files dir. Both values are used through length() without a null check, so
	 * callers rely on SyncEngine returning non-null strings.
	 */
	public static File getFilesDir(Context ctx) {
		
		if (SyncEngine.slug(ctx).length() == 0 || SyncEngine.abbreviation(ctx).length() == 0) { 
			return ctx.getFilesDir();
		}
		
		// The show matching the MSA upgrade abbreviation keeps its data directly in the root files
		// dir. Every other show gets a subfolder named after its abbreviation, for example
		// <filesDir>/expo-a, with the abbreviation used exactly as SyncEngine returns it.
		if (isMSAUpgrade(ctx) && isCurrentAbbrMSAUpgrade(ctx)) {
			return ctx.getFilesDir();
		}
		else {
			return new File(ctx.getFilesDir() + "/" + SyncEngine.abbreviation(ctx));
		} 
	}
	
	/**
	 * Preference lookup for an explicitly named show. The file name is prefixed with the
	 * abbreviation and "_", for example prefName "Prefs" with abbreviation "expo" gives
	 * "expo_Prefs". Without a slug or abbreviation, or when the abbreviation matches the MSA
	 * upgrade one after underscore-to-hyphen normalisation, the unprefixed name is kept.
	 */
	public static SharedPreferences getSharedPreferences(Context ctx, String prefName, int mode, String abbreviation) {
		
		if (SyncEngine.slug(ctx) == null || SyncEngine.slug(ctx).length() == 0 || abbreviation == null || abbreviation.length() == 0){
			return ctx.getSharedPreferences(prefName, mode);
		}
		
		if (isAbbrMSAUpgrade(ctx, abbreviation)) {
			return ctx.getSharedPreferences(prefName, mode);
		}
		else { 
			return ctx.getSharedPreferences(abbreviation + "_" + prefName, mode); 
		}		
	}	
	
	/**
	 * Same naming rule as the overload above, but driven by SyncEngine's current abbreviation, so
	 * the file this returns changes whenever the current show changes.
	 */
	public static SharedPreferences getSharedPreferences(Context ctx, String prefName, int mode) {
		
		if (SyncEngine.slug(ctx) == null || SyncEngine.slug(ctx).length() == 0 || SyncEngine.abbreviation(ctx) == null || SyncEngine.abbreviation(ctx).length() == 0){
			return ctx.getSharedPreferences(prefName, mode);
		}
		
		if (isCurrentAbbrMSAUpgrade(ctx)) {
			return ctx.getSharedPreferences(prefName, mode);
		}
		else { 
			return ctx.getSharedPreferences(SyncEngine.abbreviation(ctx) + "_" + prefName, mode); 
		}
		
	}
	
	/**
	 * Root files dir regardless of slug or current show. uninstallShow uses it as the base for
	 * per-show folders and as the boundary for its containment check.
	 */
	public static File getDefaultFilesDir(Context ctx) {
		return ctx.getFilesDir();
	}
	
	/**
	 * Directory for shell-level files (shell.json, show icons, <slug>_alerts.json). In MSA builds
	 * it is <filesDir>/shell, so these files stay apart from the upgraded show's data in the root
	 * files dir; in other builds it is the root itself.
	 */
	public static File getShellFilesDir(Context ctx) {
		
		if (isMSAUpgrade(ctx)) {
			
			File returnFile =  new File(ctx.getFilesDir() + "/shell");
			
			if (firstMSAUpgrade) {
				// A mkdir failure is only printed, and the flag is still cleared afterwards, so
				// there is no retry. updateShellData calls mkdir on the returned path again before
				// writing shell.json.
				try {
					returnFile.mkdir();
				}
				catch (Exception e) {
					e.printStackTrace();
				}	
				
				firstMSAUpgrade = false;
			}
			
			return returnFile;
		}
		else {
			return ctx.getFilesDir();
		}
	}	
	
	/**
	 * The "shell_" prefix in MSA builds keeps shell-level preferences such as "shell_Prefs" apart
	 * from the upgraded show's own preference files, which use the unprefixed names.
	 */
	public static SharedPreferences getShellSharedPreferences(Context ctx, String prefName, int mode) {
		
		if (isMSAUpgrade(ctx)) {
			return ctx.getSharedPreferences("shell_" + prefName, mode);
		}
		else { 
			return ctx.getSharedPreferences(prefName, mode); 
		}
		
	}	
	
	/**
	 * Database location for a show. Example: the default path is
	 * /data/data/pkg/databases/user.sqlite3 and abbr is "expo". In an MSA build this becomes
	 * /data/data/pkg/files/expo/databases/user.sqlite3, next to getFilesDir's show folder. In a
	 * non-MSA build with a slug it becomes /data/data/pkg/expo/databases/user.sqlite3. The rewrite
	 * is a plain text replace of "databases/<dbName>", so a path without that text comes back
	 * unchanged.
	 */
	public static File getDatabasePath(Context ctx, String dbName, String abbr) {
		
		if (isMSAUpgrade(ctx) && abbr != null && abbr.length() > 0) {
			
			// The upgraded show's databases stay in the standard databases folder.
			if (isAbbrMSAUpgrade(ctx, abbr)) {
				return ctx.getDatabasePath(dbName);
			}
			else {
				return new File(ctx.getDatabasePath(dbName).toString().replace("databases/" + dbName, "files/" + abbr + "/databases/" + dbName  ));
			}
		}
		else { 
			// With no slug configured, every show shares the standard databases folder.
			if (SyncEngine.slug(ctx).length() == 0) {
				return ctx.getDatabasePath(dbName);
			}
			else {
				if (abbr == null || abbr.length() < 1) {
					// Without an abbreviation, falls back to the last one stored under
					// prev_fm_abbreviation in the unprefixed "Prefs" file. If that is missing too,
					// the standard path is returned unchanged.
					abbr = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("prev_fm_abbreviation", null);
				}
				
				String path = ctx.getDatabasePath(dbName).toString();
				
				if (abbr != null) {
					path = path.replace("databases/" + dbName, abbr + "/databases/" + dbName);
				}
				
				return new File(path);
			}
		}
	}	
	
	public static File getDatabasePath(Context ctx, String dbName) {
		return getDatabasePath(ctx, dbName, SyncEngine.abbreviation(ctx));
	}
	
	/**
	 * Returns the cached shell data, or loads shell.json from the shell files dir. A missing file
	 * is first created empty. An empty or malformed file fails in the JSONObject constructor, the
	 * exception is caught and null is returned. Null is not cached, so each later call tries the
	 * file again until a refresh writes real content. Callers therefore check for null before use.
	 */
	public static JSONObject getShellData(Context context) {
		
		if (shellData != null) { return shellData; }

        BufferedReader reader = null;
        
        shellData = null;
        StringBuilder b = new StringBuilder();
        try {
            File f = new File(ShellUtils.getShellFilesDir(context), "shell.json");
            if (!f.exists()) {
                f.createNewFile();
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
             
            // do reading, usually loop until end of file reading         
            String mLine;
            while ((mLine = reader.readLine()) != null) {
               b.append(mLine);
               b.append('\n');
            }
            
            // The cache is assigned only after the whole file parses, so a partial read never
            // becomes the cached value.
            shellData = new JSONObject(b.toString());
            
            return shellData;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                 IoUtils.closeSilently(reader);
            }
        }
        
        return shellData;
		
	}
	
	/**
	 * Handles to the running tasks, kept so that repeated calls can reuse or cancel them instead
	 * of starting duplicates.
	 */
	static UpdateShellAdapter updateShellAdapterTask;
	static SyncShellStatsTask syncShellStatsTask;
	static RefreshShellData refreshShellData;
	/**
	 * Holds the last show placed in each visible section. sortShows rebuilds it, and
	 * ShellAdapter.getView uses it to round the bottom corners of a section's final row, so a sort
	 * must happen before rows are drawn.
	 */
	static ArrayList<FMShow> lastShowBySection;
	
	/**
	 * Builds the adapter in the background and hands it to the delegate. A new task is created
	 * only when none exists or the previous one has FINISHED, because an AsyncTask can run only
	 * once. The execute condition reduces to status PENDING. A call made while a task is running
	 * does nothing, so its filterText and delegate are dropped and the running task reports to its
	 * original delegate.
	 */
	public static void updateAdapter(Context context, boolean showProgressDialog, String filterText, UpdateAdapterDelegate updateAdapterDelegate) {
        if (updateShellAdapterTask == null || updateShellAdapterTask.getStatus() == AsyncTask.Status.FINISHED) {
        	updateShellAdapterTask = new UpdateShellAdapter(context, showProgressDialog, filterText, updateAdapterDelegate);
        }
        if (updateShellAdapterTask.getStatus() != AsyncTask.Status.RUNNING && updateShellAdapterTask.getStatus() == AsyncTask.Status.PENDING) {
        	updateShellAdapterTask.execute();
        }	
	}
 
	/**
	 * Copies six colour keys from settings.theme into Shell.listColors, which the section header
	 * adapter receives. Keys missing from the theme become "" through optString. If the theme is
	 * absent or empty, the previous map is left as it was.
	 */
	private static void buildColorList(Context context) {
		JSONObject colors = null;
		
		JSONObject settings = ShellUtils.getShellData(context) != null ? ShellUtils.getShellData(context).optJSONObject("settings") : null;
		
		if (settings != null) {
			colors = settings.optJSONObject("theme");
		}
		
		if (colors != null && colors.length() > 0) {
			Shell.listColors = new HashMap<String, String>();
			Shell.listColors.put("installedShowsHeaderColor", colors.optString("installedShowsHeaderColor"));
			Shell.listColors.put("featuredShowsHeaderColor", colors.optString("featuredShowsHeaderColor"));
			Shell.listColors.put("currentShowsHeaderColor", colors.optString("currentShowsHeaderColor"));
			Shell.listColors.put("upcomingShowsHeaderColor", colors.optString("upcomingShowsHeaderColor"));
			Shell.listColors.put("pastShowsHeaderColor", colors.optString("pastShowsHeaderColor"));
			Shell.listColors.put("lockedBadgeColor", colors.optString("lockedBadgeColor"));
		}
	}
 
	/**
	 * Builds an FMShow for each entry in shell data's "shows" array, keeping the first entry for
	 * each abbreviation and dropping later duplicates. Without shell data it iterates an empty
	 * array and returns an empty list.
	 */
	public static ArrayList<FMShow> getAllShows(Context context) {
		ArrayList<FMShow> allShows = new ArrayList<FMShow>();
		
		JSONArray showsData = ShellUtils.getShellData(context) != null ? ShellUtils.getShellData(context).optJSONArray("shows") : new JSONArray();
		
		ArrayList<String> processedShows = new ArrayList<String>();
		
        for (int i = 0; i < showsData.length(); i++) {
        	FMShow show = getShow(context, showsData.optJSONObject(i).optString("abbreviation"));
        	
    		if (!processedShows.contains(show.abbreviation)) {
    			allShows.add(show);
    			processedShows.add(show.abbreviation);
    		}
        }
        
		return allShows;
	}
	
	/**
	 * Builds an FMShow from its shell.json entry. Optional fields are set only when present and
	 * not JSON null. Dates are parsed as "yyyy-MM-dd" in the default time zone, so each becomes
	 * local midnight. An unparseable date raises ParseException and the method returns null
	 * instead of a partly filled show.
	 */
	public static FMShow getShow(Context context, String showId) {
		
		try {
			JSONObject showData = getShowData(context, showId);
			
			if (showData == null) {
				return null;
			}
			
			FMShow show = new FMShow(showId, showData.optString("name"));
			
			if (showData.isNull("app_store_short_name") == false) {
				show.shortName = showData.optString("app_store_short_name");
			}			
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			
			if (showData.isNull("location") == false) {
				show.location = showData.optString("location");
			}
			
			if (showData.isNull("description") == false) {
				show.description = showData.optString("description");
			}
			
			if (showData.isNull("icon") == false) {
				// The icon is addressed by a local file, not the URL in the JSON. For example,
				// "expo_a" gives <shellDir>/expo-a.png, the same name RefreshShellData downloads
				// the icon to.
				show.icon = ShellUtils.getShellFilesDir(context) + "/" + showId.replace("_", "-") + ".png";
			}
			
			if (showData.isNull("start_date") == false) {
				show.startDate = Calendar.getInstance();
				show.startDate.setTime(format.parse(showData.optString("start_date")));
			}
			
			if (showData.isNull("end_date") == false) {
				show.endDate = Calendar.getInstance();
				show.endDate.setTime(format.parse(showData.optString("end_date")));
			}		

			if (showData.isNull("size") == false) {
				show.size = showData.optLong("size");
			}				
			
			// An empty in_preview string counts as not in preview, so previewCode stays unset.
			if (showData.isNull("in_preview") == false && showData.optString("in_preview", "").length() > 0) {
				show.previewCode = showData.optString("in_preview");
			}					
			
			show.featured = showData.optBoolean("featured", false);
			show.locked = showData.optBoolean("locked", false);
	
			return show;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return null;
	}	
	
	/**
	 * Linear search by exact abbreviation match, with no underscore-to-hyphen normalisation. Any
	 * failure, including absent shell data, a missing "shows" array or an entry without
	 * "abbreviation", is caught and reported as null.
	 */
	public static JSONObject getShowData(Context context, String showId) {
		try {
			JSONArray showsData = ShellUtils.getShellData(context).getJSONArray("shows");
			
		    for (int i = 0; i < showsData.length(); i++) {
		    	JSONObject showData = showsData.getJSONObject(i);
		    	String abbreviation = showData.getString("abbreviation");
		    	if (abbreviation.equals(showId))
		    		return showData;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Delegates with the show's abbreviation, which the string overload hyphenates itself.
	 */
	public static boolean isShowInstalled(Context context, FMShow show) {
		return isShowInstalled(context, show.abbreviation);
	}
	
	/**
	 * A show counts as installed when its main database file <slug>_db.sqlite3 exists. For abbr
	 * "expo_a" in a non-MSA build with a slug, the file checked is
	 * <dataDir>/expo-a/databases/expo-a_db.sqlite3. The upgraded show in an MSA build is looked up
	 * in the standard databases folder.
	 */
	public static boolean isShowInstalled(Context context, String abbr) {
		File path;
		
		if (isMSAUpgrade(context) && isAbbrMSAUpgrade(context, abbr)) {
			path = context.getDatabasePath(abbr.replace("_", "-") + "_db.sqlite3");
			
			if (path != null && path.exists()) {
				return true;
			}
		}
		else {
			path = ShellUtils.getDatabasePath(context, abbr.replace("_", "-") + "_db.sqlite3", abbr.replace("_", "-"));
			
			if (path != null && path.exists()) {
				return true;
			}			
		}
		
		return false;
	}	
	
	/**
	 * Runs uninstallShow on an AsyncTask background thread; the listener receives the outcome on
	 * the UI thread through onPostExecute.
	 */
	public static void uninstallShowSync(Context context, String abbreviation, final UninstallShowCompleteListener listener) {
		UninstallShowTask uninstallShowTask = new UninstallShowTask(context, abbreviation, listener);
		uninstallShowTask.execute();
	}
 
	/**
	 * Removes a show's local data. It clears the stored unlock code, deletes the show's files and
	 * database, marks the slug false in the shell-level PREFS_NAME file and logs a "Show
	 * Uninstalled" action. Any exception along the way is printed and reported as false.
	 */
	private static boolean uninstallShow(Context context, String abbreviation) {
        try
        {
        	String fmSlug = abbreviation.replace("_", "-");
        	SharedPreferences showPrefs = getShellSharedPreferences(context, fmSlug + "_Prefs", Context.MODE_PRIVATE);
        	
        	@SuppressWarnings("unused")
			String fmid = showPrefs.getString("FMID", "");
        	
        	// Remove any unlock code that was entered
        	if (showPrefs.contains("unlocked")) {
            	SharedPreferences.Editor editor = showPrefs.edit();
        		editor.remove("unlocked");
        		editor.commit();
        	}
        	
        	File path;
        	
        	// For the upgraded show, only the main database is deleted, because its other data
        	// shares the root folders with the shell.
        	if (isMSAUpgrade(context) && isAbbrMSAUpgrade(context, fmSlug)) {
    			path = context.getDatabasePath(fmSlug + "_db.sqlite3");
    			
    			if (path != null && path.exists()) {
    				path.delete();
    			}
    		}
    		else {
    			File showDir = new File(ShellUtils.getDefaultFilesDir(context) + "/" + fmSlug);
    			// The canonical-path check keeps the recursive delete inside the files dir. A slug
    			// such as ".." or one containing a separator resolves outside it, and nothing is
    			// deleted.
    			if (isInsideDirectory(ShellUtils.getDefaultFilesDir(context), showDir)) {
    				deleteDirectory(showDir);
    				// getDatabasePath(fmSlug) ends in "databases/<slug>", and the replace turns it
    				// into ".../<slug>/databases/<slug>_db.sqlite3", the non-MSA location
    				// isShowInstalled checks.
    				deleteDirectory(new File(context.getDatabasePath(fmSlug).toString().replace("databases/" + fmSlug, fmSlug + "/databases/" + fmSlug + "_db.sqlite3")));
    			}
    		}
        	
        	SharedPreferences.Editor editor = getShellSharedPreferences(context, PREFS_NAME, Context.MODE_PRIVATE).edit();
    		editor.putBoolean(fmSlug, false);
    		editor.commit();
    		
    		ShellStats.logAction(context, "Show Uninstalled", fmSlug);		
        	
        	return true;
    	   
        } 
        catch (Exception e) 
        { 
           e.printStackTrace(); 
        }
 
       return false;
	}
	
	// Returns whether the given file lies below the given directory
	private static boolean isInsideDirectory(File dir, File f) {
		try {
			String base = dir.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	// Deletes a file, or a directory together with its contents
	private static void deleteDirectory(File f) {
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				deleteDirectory(child);
			}
		}
		f.delete();
	}
	
	public static interface UninstallShowCompleteListener {
		public void onShowUninstalled(String abbreviation, boolean success);
	}	
	
	/**
	 * Keeps the context, abbreviation and listener so that the background uninstall can report the
	 * result for the right show.
	 */
	private static class UninstallShowTask extends AsyncTask<Void, Void, Boolean> {
		
		Context ctx;
		UninstallShowCompleteListener listener; 
		String abbreviation;

		public UninstallShowTask(Context ctx, String abbreviation, final UninstallShowCompleteListener listener) {
			this.ctx = ctx;
			this.listener = listener;
			this.abbreviation = abbreviation;
		}		

		@Override
		protected Boolean doInBackground(Void... params) {
			return uninstallShow(ctx, abbreviation);
		}
		
		@Override
	    public void onPostExecute(Boolean result) {
			// A null listener makes the uninstall fire-and-forget.
			if (listener == null) { return; }
			
			listener.onShowUninstalled(abbreviation, result);
	    }
	}	
	
	/**
	 * The URI host is taken as a show abbreviation. For example, a URI with host "expo-a" is
	 * accepted only if some show's abbreviation equals "expo-a" exactly. Any exception while
	 * loading shows gives false.
	 */
	public static boolean canShellHandleUri(Context context, Uri uri) {
        try {
        	String slug = uri.getHost();
        	
        	ArrayList<FMShow> allShows = getAllShows(context);
        	
        	for (int i = 0; i < allShows.size(); i++) {
        		if (allShows.get(i).abbreviation.equals(slug)) return true;
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
	}
	
	/**
	 * Switches the app to the show named by the URI host. For an installed show it stops location
	 * updates (only when the current database is valid), downloads and beacon monitoring, resets
	 * the cached databases, stores the hyphenated slug as fm_abbreviation and restarts
	 * LaunchScreen in a cleared task. For a show that is not installed it clears fm_abbreviation,
	 * restarts LaunchScreen and opens ShowDetail on top of it.
	 */
	public static void launchUri(Context context, Uri uri) {
		String slug = uri.getHost();
    	
    	// Uses the shell-level "Prefs" file ("shell_Prefs" in MSA builds), not a file tied to any
    	// one show.
    	SharedPreferences.Editor editor = ShellUtils.getShellSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).edit();
    	
    	if (ShellUtils.isShowInstalled(context, slug)) {
    		if (FMDatabase.isValidDatabase(context)) {
    			try {
    				MapsLocationProvider locationProvider = MapsLocationProvider.getInstance(context);
    				if (locationProvider != null) { locationProvider.stopUpdatingLocation(); }
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    			}	    			
    			
    		}	
    		
    		DownloadsManager.stopService(context);
    		
    		FMApplication.stopMonitoringBeacons(context);
    		
        	// The teardown above runs before fm_abbreviation changes, so components tied to the
        	// previous show are stopped and its cached databases dropped before the new show is
        	// selected.
        	resetDatabases(context);    		
    		
    		editor.putString("fm_abbreviation", slug.replace("_", "-"));
    		editor.commit();
    		
    		FMApplication.updateRollbarCustomData(context);
    		
    		Intent intent = new Intent(context, LaunchScreen.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		context.startActivity(intent);
    	}
    	else {
    		editor.remove("fm_abbreviation");
    		editor.commit();
    		
    		// Show isn't installed, send to LaunchScreen and then open ShowDetail
    		Intent intent = new Intent(context, LaunchScreen.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		context.startActivity(intent);
    		
    		intent = new Intent(context, ShowDetail.class);
    		intent.putExtra("abbreviation", slug);
			context.startActivity(intent);
    	}		
	}
	
	/**
	 * Unread count equals visible alerts in <slug>_alerts.json minus distinct read alert ids in
	 * the show's user database. Example: 5 alerts in the file, 3 of them visible, 1 marked read,
	 * gives 2. The result can be negative when more ids are read than alerts are currently
	 * visible; ShellAdapter shows a badge only for counts above zero. It returns 0 when the show
	 * is not installed, the database cannot be opened, or the alerts file fails to parse.
	 */
	public static int getUnreadAlertCount(Context context, String abbreviation) {
		
		int readCount = 0;
		
		String fmSlug = abbreviation.replace("_", "-");
		if (!ShellUtils.isShowInstalled(context, fmSlug)) {
			return 0;
		}
		
		File dbPath;

		// The upgraded show keeps user.sqlite3 in the standard databases folder; other shows use
		// their own folder through getDatabasePath.
		if (isMSAUpgrade(context) && isAbbrMSAUpgrade(context, fmSlug)) {
			dbPath = context.getDatabasePath("user.sqlite3");
		}
		else {
			dbPath = ShellUtils.getDatabasePath(context, "user.sqlite3", fmSlug);
		}

		SQLiteDatabase db = null;
		
		try {
			db = UserDatabase.getDatabase(context, dbPath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONArray alertArray = null;
		try {
			if (db != null) {
				Cursor c = db.rawQuery("SELECT DISTINCT alertServerId FROM userReadAlerts WHERE read = 1", null);
				readCount = c.getCount();
				c.close();
				db.close();

				File f = new File(ShellUtils.getShellFilesDir(context), fmSlug + "_alerts.json");
				
		        // A missing alerts file is created empty so that opening it cannot fail. Its empty
		        // content then fails to parse into a JSONArray, which leaves alertArray null and
		        // the result 0.
		        if (!f.exists()) {
		        	if (!(f.getParentFile().exists())) {
		        		f.getParentFile().mkdirs();
		        	}
		        	f.createNewFile();
		        }			
	        
		        BufferedReader reader;
		        
		        reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		         
		        StringBuilder b = new StringBuilder();
		        
		        String mLine;
		        while ((mLine = reader.readLine()) != null) {
		           b.append(mLine);
		           b.append('\n');
		        }  
		        
		        reader.close();
		        
		        alertArray = new JSONArray(b.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}				
		
		int validAlerts = 0;
		
		if (alertArray != null) {
			
			try {
				long currentTime = (new Date()).getTime();
				for (int i = 0; i < alertArray.length(); i++) {
					JSONObject alert = alertArray.getJSONObject(i);
					
					// Android's getString converts non-string values, so a JSON boolean true and
					// the string "true" in "deleted" both count as deleted. Dates after now are
					// not yet visible.
					boolean showOnAndroid = alert.getBoolean("show_on_android");
					String deleted = alert.getString("deleted");
					Date alertDate = new Date(alert.getString("date"));
					
					if (showOnAndroid && !deleted.equals("true") && alertDate.getTime() < currentTime)
						validAlerts++;
				}
				
				// A JSONException on any alert abandons the whole count, and the method falls
				// through to return 0.
				return validAlerts - readCount;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}
	
	/**
	 * Applies the drawable with setBackground on Jelly Bean and later, and with the deprecated
	 * setBackgroundDrawable before that. With onUIThread and an activity the call is posted to the
	 * UI thread; otherwise it runs on the calling thread, which must then be the UI thread.
	 */
	public static void setBackgroundDrawable(final Activity activity, final View view, final GradientDrawable gradientDrawable, final boolean onUIThread) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					
			if (onUIThread && activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setBackground(gradientDrawable);						
					}
					
				});
			}
			else {
				view.setBackground(gradientDrawable);
			}	
		}
		else {
			if (onUIThread && activity != null) {
				activity.runOnUiThread(new Runnable() {
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						view.setBackgroundDrawable(gradientDrawable);						
					}
					
				});
			}
			else {
				view.setBackgroundDrawable(gradientDrawable);
			}
		}
	}
	
	/**
	 * Builds a solid-colour GradientDrawable (all three gradient stops have the same colour) with
	 * one radius for every corner, then applies it as the view's background.
	 */
	public static void roundCorners(final Activity activity, final View view, int gradientColor, float radius, boolean onUIThread) {
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
			    new int[] {gradientColor, gradientColor, gradientColor});
			gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			gradientDrawable.setCornerRadius(radius);
			gradientDrawable.setGradientCenter(0.0f, 0.45f);
			setBackgroundDrawable(activity, view, gradientDrawable, onUIThread);
	}
	
	/**
	 * Per-corner variant. The radii array holds eight values, an x and y pair for each corner in
	 * the order top-left, top-right, bottom-right, bottom-left, so {0,0,0,0,r,r,r,r} rounds only
	 * the bottom corners. The radii are applied only when Utils.apiLevelCheck(KITKAT_WATCH)
	 * returns false; otherwise the drawable keeps square corners.
	 */
	public static void roundCorners(final Activity activity, final View view, int gradientColor, float[] radii, boolean onUIThread) {
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
			    new int[] {gradientColor, gradientColor, gradientColor});
			gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			
			if (!Utils.apiLevelCheck(Build.VERSION_CODES.KITKAT_WATCH)) {
				gradientDrawable.setCornerRadii(radii);
			}
			
			gradientDrawable.setGradientCenter(0.0f, 0.45f);
			setBackgroundDrawable(activity, view, gradientDrawable, onUIThread);	
	}	
	
	/**
	 * Returns a new bitmap and leaves the input untouched. An opaque rounded rectangle with a 15
	 * px radius is drawn onto a transparent canvas of the same size. The source is then drawn with
	 * SRC_IN, which keeps source pixels only where the rectangle has alpha, so the corners come
	 * out transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                        bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        int roundPx = 15;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
}	
	
	/**
	 * Localizes only when shell data can be loaded, and otherwise returns the input unchanged.
	 * Because a missing shell.json is re-read on every call, this can touch the disk each time
	 * until a refresh succeeds.
	 */
	public static String localizeString(Context context, String originalString) {
		if (ShellUtils.getShellData(context) != null)		
			return localizeString(context, originalString, originalString);
		else
			return originalString;
	}
	

	/**
	 * Hands both values to SyncEngine.localizeString when shell data exists; without shell data it
	 * returns originalValue, not defaultValue.
	 */
	public static String localizeString(Context context, String defaultValue, String originalValue) {
		if (ShellUtils.getShellData(context) != null)				
			return SyncEngine.localizeString(context, defaultValue, originalValue);
		else
			return originalValue;
	}	
	
	/**
	 * Installed versionCode of this package, or 0 when the lookup fails.
	 */
	private static int packageVersion(Context context) {
		int version = 0;
		
		try
		{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return version;
	}
		
	/**
	 * Compares the server's current_android_version with the installed versionCode. Example: 42
	 * against 40 gives true. A missing key or missing shell data gives 0, which never exceeds a
	 * non-negative versionCode.
	 */
	public static boolean isUpdateAvailable(Context context) {
		int currentVersion = ShellUtils.getShellData(context) != null ? ShellUtils.getShellData(context).optInt("current_android_version", 0) : 0;
		
		return currentVersion > packageVersion(context);
	}
	
	/**
	 * Same comparison against required_android_version. When it returns true, the installed build
	 * is below the server's stated minimum.
	 */
	public static boolean isUpdateRequired(Context context) {
		int requiredVersion = ShellUtils.getShellData(context) != null ? ShellUtils.getShellData(context).optInt("required_android_version", 0) : 0;
		
		return requiredVersion > packageVersion(context);
	}	
	
	/**
	 * An MSA build is one where both the fm_slug and msaupgradeabbr string resources are
	 * non-empty. A null context returns false, so callers without a context take the default-path
	 * branches.
	 */
	public static boolean isMSAUpgrade(Context ctx) {
		if (ctx == null) {
			return false;
		}
		
		return ctx.getString(R.string.fm_slug) != null && ctx.getString(R.string.fm_slug).length() > 0 && ctx.getString(R.string.msaupgradeabbr) != null && ctx.getString(R.string.msaupgradeabbr).length() > 0;
	}
	
	public static String getMSAUpgradeAbbr(Context ctx) {
		return ctx.getString(R.string.msaupgradeabbr);
	}
	
	/**
	 * Normalises underscores to hyphens on both sides, so "expo_a" matches "expo-a". A null abbr
	 * throws, which is why callers check for empty or null first or reach this only after
	 * isMSAUpgrade.
	 */
	public static boolean isAbbrMSAUpgrade(Context ctx, String abbr) {
		return abbr.replace("_", "-").equals(getMSAUpgradeAbbr(ctx).replace("_", "-"));
	}
	
	/**
	 * With no current abbreviation the answer is false.
	 */
	public static boolean isCurrentAbbrMSAUpgrade(Context ctx) {
		return SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx).replace("_", "-").equals(getMSAUpgradeAbbr(ctx).replace("_", "-")) : false;
	}
	
	/**
	 * Calls resetDatabase on the three database classes, clears SyncEngine's show record cache and
	 * stops the download service. launchUri runs this before changing the current show.
	 */
	public static void resetDatabases(Context ctx) {
		FMDatabase.resetDatabase();
    	AdEngine.resetDatabase();
    	UserDatabase.resetDatabase();
    	SyncEngine.clearShowRecordCache();
    	
    	DownloadsManager.stopService(ctx);		
	}
	
	/**
	 * Wraps the sorted shows in a SimpleSectionAdapter keyed on show.group, which sortShows sets.
	 * Shell.listColors is passed in for the headers, so buildColorList has to run first, as both
	 * adapter-building tasks do.
	 */
	private static SimpleSectionAdapter<FMShow> getShowsAdapter(Context context, String filterText) {
		
		ShellAdapter shellAdapter = new ShellAdapter(context, sortShows(context, getAllShows(context), filterText));
		
		Sectionizer<FMShow> groupSectionizer = new Sectionizer<FMShow>() {
			@Override
			public String getSectionTitleForItem(FMShow show) {
				return show.group;
	    	}
	    };

	    return new SimpleSectionAdapter<FMShow>(context, shellAdapter, R.layout.section_header, R.id.title, groupSectionizer, Shell.listColors);
	}
	
	/**
	 * Filters the shows, then orders them as featured, current, installed, upcoming and past
	 * (newest first), filling lastShowBySection along the way. filterText is lowercased once and
	 * must be non-null. Example: an installed featured show ends with group "Installed Shows" and
	 * appears only in the installed section. A featured current show that is not installed stays
	 * under "Featured Shows". A featured past show is moved out of the featured list into the past
	 * section.
	 */
	private static ArrayList<FMShow> sortShows(Context ctx, final ArrayList<FMShow> shows, final String filterText) {
		String currentShowFilter = filterText.toLowerCase();
		
		ArrayList<FMShow> sortedShows = new ArrayList<FMShow>();
		ArrayList<FMShow> installedShows = new ArrayList<FMShow>();
		ArrayList<FMShow> featuredShows = new ArrayList<FMShow>();
		ArrayList<FMShow> currentShows = new ArrayList<FMShow>();
		ArrayList<FMShow> upcomingShows = new ArrayList<FMShow>();
		ArrayList<FMShow> pastShows = new ArrayList<FMShow>();
		
		lastShowBySection = new ArrayList<FMShow>();
		
    	// Localized once so that the equality test in the featured loop compares against exactly
    	// the string assigned at the installed branch.
    	String installedShowsString = ShellUtils.localizeString(ctx, "Installed Shows");
		
		for (FMShow show : shows) {
			if (filterShow(show, currentShowFilter)) {
				// Featured is tagged first. The installed and past branches below can overwrite
				// the group, which decides where the show finally lands.
				if (show.featured) {
					show.group = ShellUtils.localizeString(ctx, "Featured Shows");					
					featuredShows.add(show);
				}
				if (isShowInstalled(ctx, show)) {
					show.group = installedShowsString;
					installedShows.add(show);
				}
				else if (isShowCurrent(show)) {
					if (!show.featured) {
						show.group = ShellUtils.localizeString(ctx, "Current Shows");
						currentShows.add(show);
					}
				}
				else if (isShowUpcoming(show)) {
					if (!show.featured) {
						show.group = ShellUtils.localizeString(ctx, "Upcoming Shows");
						upcomingShows.add(show);
					}
				}
				else if (isShowPast(show)) {
					show.group = ShellUtils.localizeString(ctx, "Past Shows");
					pastShows.add(show);
					if (featuredShows.contains(show)) {
						featuredShows.remove(show);
					}
				}
			}
		}
		
		if (featuredShows.size() > 0) {
			Collections.sort(featuredShows, new FMShowComparator());
			
			for (int i = 0; i < featuredShows.size(); i++) {
				FMShow show = featuredShows.get(i);
				// Featured shows that turned out to be installed are left for the installed
				// section.
				if (!show.group.equals(installedShowsString)) {
					sortedShows.add(show);
					if (i == featuredShows.size() - 1) {
						lastShowBySection.add(show);
					}
				}
			}
		}
		
		if (currentShows.size() > 0) {
			Collections.sort(currentShows, new FMShowComparator());
			
			for (int i = 0; i < currentShows.size(); i++) {
				FMShow show = currentShows.get(i);
				sortedShows.add(show);
				if (i == currentShows.size() - 1) {
					lastShowBySection.add(show);
				}
			}
		}
		
		if (installedShows.size() > 0) {
			Collections.sort(installedShows, new FMShowComparator());
			
			FMShow lastShow = null;
			
			// Only shows not already in the output are added, and the last one actually added
			// becomes the section's end marker.
			for (int i = 0; i < installedShows.size(); i++) {
				FMShow show = installedShows.get(i);
				if (!sortedShows.contains(show)) {
					lastShow = show;
					sortedShows.add(show);
				}
			}
			
			if (lastShow != null) {
				lastShowBySection.add(lastShow);
			}
		}
		
		if (upcomingShows.size() > 0) {
			Collections.sort(upcomingShows, new FMShowComparator());
			
			for (int i = 0; i < upcomingShows.size(); i++) {
				FMShow show = upcomingShows.get(i);
				sortedShows.add(show);
				if (i == upcomingShows.size() - 1) {
					lastShowBySection.add(show);
				}
			}
		}
		
		if (pastShows.size() > 0) {
			// Past shows use the inverse comparator, so the most recent start date comes first.
			Collections.sort(pastShows, new FMShowComparatorInverseDate());
			
			for (int i = 0; i < pastShows.size(); i++) {
				FMShow show = pastShows.get(i);
				sortedShows.add(show);
				if (i == pastShows.size() - 1) {
					lastShowBySection.add(show);
				}
			}
		} 
		
		return sortedShows;
	}
	
	/**
	 * Case-insensitive substring match against name, then description, then location, stopping at
	 * the first hit. An empty filter matches every show, because contains("") is true. description
	 * and location must be non-null for shows that get that far.
	 */
	private static boolean filterShow(FMShow show, String filterText) {
		boolean matches = show.name.toLowerCase().contains(filterText);
		if (!matches)
			matches |= show.description.toLowerCase().contains(filterText);
		if (!matches)
			matches |= show.location.toLowerCase().contains(filterText);
		return matches;
	}
	
	/**
	 * Started after the current moment; strict comparison against the current time.
	 */
	private static boolean isShowUpcoming(FMShow show) {
		return show.startDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Ended before the current moment.
	 */
	private static boolean isShowPast(FMShow show) {
		return show.endDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Strictly between start and end. A show whose start or end equals the current millisecond
	 * falls into none of the three date groups.
	 */
	private static boolean isShowCurrent(FMShow show) {
		return show.startDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() && show.endDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * The MSA id lives in the unprefixed "Prefs" file. SyncShellStatsTask appends it to the update
	 * URL and replaces it when the server returns msa_id.
	 */
	public static String getMSAId(Context context) {
		return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("MSAID", null);
	}
	
	public static void updateMSAId(Context context, String newId) {
		SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
		editor.putString("MSAID", newId);
		editor.commit();
	}
	
	/**
	 * Process-wide cancel flag. refreshShell resets it; RefreshShellData checks it before each
	 * show, and SyncShellStatsTask checks it at three points.
	 */
	private static boolean updateCancelled;
	public static void cancelUpdate() {
		updateCancelled = true;
	}
	
	public static boolean isUpdateCancelled() {
		return updateCancelled;
	}	
	
	/**
	 * Starts a refresh. The cancel flag is cleared, and any queued or running stats task is
	 * cancelled; AsyncTask skips onPostExecute for a cancelled task, so that task will not start a
	 * refresh. A new stats task runs, and its completion starts RefreshShellData unless one is
	 * already running, in which case this call's delegate, firstSync and filterText are dropped.
	 */
	public static void refreshShell(Context ctx, ShellRefreshDelegate delegate, boolean firstSync, String filterText) {
		updateCancelled = false;

		if ((syncShellStatsTask != null) && (syncShellStatsTask.getStatus() == AsyncTask.Status.RUNNING || syncShellStatsTask.getStatus() == AsyncTask.Status.PENDING)) {
			syncShellStatsTask.cancel(true);
		}

		syncShellStatsTask = new SyncShellStatsTask(ctx, new SyncShellStatsListener() {
			public void shellStatsSyncComplete() {				
				if (refreshShellData == null || refreshShellData.getStatus() == AsyncTask.Status.FINISHED) {
					refreshShellData = new RefreshShellData(ctx, delegate, firstSync, filterText);
			    }
			    if (refreshShellData.getStatus() != AsyncTask.Status.RUNNING && refreshShellData.getStatus() == AsyncTask.Status.PENDING) {
			    	refreshShellData.execute();
			    }
			}
		});

		syncShellStatsTask.execute();				
	}	
	
	/**
	 * Cancels only RefreshShellData. A cancelled task skips onPostExecute, so the delegate is not
	 * called, ForcedShowTask does not start, and the shellData cache is not cleared by it.
	 */
	public static void cancelRefresh() {
		if (refreshShellData != null && refreshShellData.getStatus() != AsyncTask.Status.FINISHED && (refreshShellData.getStatus() == AsyncTask.Status.RUNNING || refreshShellData.getStatus() == AsyncTask.Status.PENDING)) {
			refreshShellData.cancel(true);
		}
	}
	
	/**
	 * Static dialogs closed by dismissDialogs. RefreshShellData declares its own pd and
	 * splashDialog fields, which hide these inside that class, so dismissDialogs does not touch
	 * the task's dialogs.
	 */
	protected static Dialog splashDialog;
	protected static ProgressDialog pd;

	public static void dismissDialogs() {
		if (splashDialog != null && splashDialog.isShowing()) {
			splashDialog.dismiss();
			splashDialog = null;
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}		
	}		
	
	/**
	 * Fetches the group document for the current slug with GET, using a 10 s connect and 5 s read
	 * timeout. Response lines are joined without separators, which JSON tolerates. The text is
	 * written to shell.json in the shell files dir, then parsed into the cache and returned. A
	 * non-success response makes getInputStream throw IOException, so nothing is written.
	 */
	public static JSONObject updateShellData(Context context) throws IOException, JSONException {
		URL url;
		url = new URL("https://m.eventhub.example/groups/" + SyncEngine.slug(context));

		HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
		httpconn.setConnectTimeout(10000);
		httpconn.setReadTimeout(5000);
		httpconn.setRequestMethod("GET");
		httpconn.connect();

		StringBuilder b = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream(), "UTF-8"));

			String mLine;
			while ((mLine = reader.readLine()) != null) {
				b.append(mLine);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (httpconn != null) {
				httpconn.disconnect();
			}
		}

		String shellJSON = b.toString();
		
		File path = ShellUtils.getShellFilesDir(context);
		path.mkdir();
		File f = new File(path, "shell.json");
		if (!f.exists()) {
			f.createNewFile();
		}
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			out.write(shellJSON.getBytes("UTF-8"));
		} finally {
			if (out != null) {
				out.close();
			}
		}
		
		shellData = new JSONObject(shellJSON);
		return shellData;
	}
	
	/**
	 * Shows whose end_date is still in the future, which includes ones already running. The
	 * current show is excluded, and preview shows are excluded unless inPreviewIncluded is set.
	 * Dates are parsed with SyncEngine's server format, not the "yyyy-MM-dd" format getShow uses.
	 */
	public static List<JSONObject> getUpcommingShows(final Context context, boolean inPreviewIncluded) {
		
		List<JSONObject> upcommingArr = new ArrayList<JSONObject>();
		
		JSONArray arr = ShellUtils.getShellData(context) != null ? ShellUtils.getShellData(context).optJSONArray("shows") : null;
		
		if (arr != null) {
			for (int x = 0; x < arr.length(); x++) {
				
				JSONObject show = arr.optJSONObject(x);

				String endDateStr = show.optString("end_date");
				
				Date endDate = SyncEngine.dateFromServerString(context, endDateStr);
				Date now = new Date();
				
				if (
						(now.getTime() < endDate.getTime())
						&& (!show.optString("abbreviation").equals(SyncEngine.abbreviation(context)))
						&& ((show.optString("in_preview", "").equals("")) || inPreviewIncluded)
				) {
					upcommingArr.add(arr.optJSONObject(x));
				}
				
			}
		}
		
		return upcommingArr;
	}
	
	public static interface ShellRefreshDelegate {
		public void syncComplete(boolean firstSync, boolean success, SimpleSectionAdapter<FMShow> collectionAdapter);
	}
	
	public static interface UpdateAdapterDelegate {
		public void adapterUpdateComplete(SimpleSectionAdapter<FMShow> collectionAdapter);
	}
	
	/**
	 * Rebuilds the adapter off the UI thread, because ShellAdapter's constructor reads alert files
	 * and opens a user database for every show. The progress dialog is shown only when requested
	 * and Shell reports its activity running. The delegate is called only when an adapter was
	 * produced.
	 */
	private static class UpdateShellAdapter extends AsyncTask<Void, Boolean, Boolean> {
		SimpleSectionAdapter<FMShow> adapter;
        ProgressDialog pd;
        Context ctx;
        String filterText;
        boolean showProgressDialog;
        UpdateAdapterDelegate delegate;

        public UpdateShellAdapter(Context ctx, boolean showProgressDialog, String filterText, UpdateAdapterDelegate delegate){
        	this.ctx = ctx;
        	this.filterText = filterText;
        	this.showProgressDialog = showProgressDialog;
        	this.delegate = delegate;
        }

        @Override
        public void onPreExecute(){
            if (showProgressDialog && Shell.isActivityRunning()) {
            	pd = ProgressDialog.show(ctx, ShellUtils.localizeString(ctx, "Syncing"), ShellUtils.localizeString(ctx, "Please Wait"));
            }
        }

        @Override
        protected Boolean doInBackground(Void...params) {
        	buildColorList(ctx);
        	adapter = getShowsAdapter(ctx, filterText);
        	return adapter != null;
        }

        @Override
        public void onPostExecute(Boolean result) {
        	if (result) {
        		delegate.adapterUpdateComplete(adapter);
        	}
        	
        	// The dialog is dismissed after the delegate runs, so the new list is in place before
        	// the dialog goes away.
        	if (pd != null && pd.isShowing()) {
        		pd.dismiss();
        	}
        }
	}
	
	/**
	 * Runs after each successful or failed refresh. It re-downloads shell data and, if
	 * settings.forcedShowCode names a show and at least forcedRepeatPeriod minutes have passed
	 * since lastForcedToShow, records the time and returns an intent. The intent launches the show
	 * directly when it is unlocked and out of preview, and opens its ShowDetail page otherwise.
	 * Example: a period of 60 gives 60*60*1000 = 3,600,000 ms between forced launches. With
	 * lastForcedToShow defaulting to 0, the first check always passes.
	 */
	private static class ForcedShowTask extends AsyncTask<Void, Void, Intent> {

		private Context ctx;
		
		public ForcedShowTask(final Context context) {
			this.ctx = context;
			
		}
		
		@Override
		protected Intent doInBackground(Void... params) {
			
			if (ctx == null) {
				return null;
			}
			
			try {
				JSONObject shellData = ShellUtils.updateShellData(ctx);
				
				// Missing settings or a missing forcedRepeatPeriod raises JSONException, which is
				// caught and gives no intent.
				JSONObject settings = shellData.getJSONObject("settings");
				
		    	SharedPreferences slugPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		    	
				if (settings.has("forcedShowCode") && settings.optString("forcedShowCode", "").length() > 0) {
			    	
					long lastForcedToShow = slugPrefs.getLong("lastForcedToShow", 0);
			    	long forcedRepeatPeriod = settings.getLong("forcedRepeatPeriod");
			    	
			    	long currentTime = (new Date()).getTime();
			    	
			    	if (currentTime - lastForcedToShow >= ((forcedRepeatPeriod * 60) * 1000)) {
			    		FMShow show = ShellUtils.getShow(ctx, settings.optString("forcedShowCode", ""));
			    		
			    		// An unknown or unparseable forced show leaves the stored timestamps
			    		// unchanged, so the check repeats on the next refresh.
			    		if (show == null) {
			    			return null;
			    		}
			    		else {
					    	SharedPreferences.Editor editor = slugPrefs.edit();
					    	editor.putBoolean("forcedToShow", true);
					    	editor.putLong("lastForcedToShow", currentTime);
					    	editor.putBoolean("forcedDialogDisplayed", false);
					    	editor.commit();				    		
			    		}
			    		
			    		if (show.isUnlocked(ctx) && show.isOutOfPreview(ctx)) {
							// These preferences are resolved for whatever abbreviation is current
							// before the switch. fm_abbreviation is stored hyphenated, matching
							// launchUri.
							SharedPreferences.Editor e = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();
							e.putString("fm_abbreviation", show.abbreviation.replace("_", "-"));
							e.putBoolean("locked", show.locked);
							e.commit();
							
		        			File f = ShellUtils.getFilesDir(ctx);
		        			// Creates the directory getFilesDir resolves to at this point, before
		        			// LaunchScreen starts.
		        			f.mkdirs();
		        			
		        			Intent launchIntent = new Intent(ctx, LaunchScreen.class); 
		        			launchIntent.putExtra("no_delay", true);
		        			
		        			return launchIntent;
		        		}
		        		else {
			        		Intent intent = new Intent(ctx, ShowDetail.class);
			        		intent.putExtra("abbreviation", show.abbreviation);
			        		intent.putExtra("forcedToShow", true);
			        		
			        		return intent;
		        		}
			    	}					
				}				
				
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
			return null;
		}
		
		@Override 
		public void onPostExecute(Intent launchIntent) {
			// Results that arrive after the shell activity has gone are dropped.
			if (ctx == null || launchIntent == null || !Shell.isActivityRunning()) { return; }
			
			FMApplication.updateRollbarCustomData(ctx);
			
			ctx.startActivity(launchIntent);
		}

	}	
	
	/**
	 * Full shell refresh. On the first sync it shows a splash dialog and a progress dialog. In the
	 * background it fetches shell.json, icons, alerts for installed shows and localized strings,
	 * then builds the adapter. On completion it clears the caches, closes the dialogs, calls the
	 * delegate and starts ForcedShowTask.
	 */
	private static class RefreshShellData extends AsyncTask<Void, Boolean, Boolean> {
    	SimpleSectionAdapter<FMShow> adapter;
        ProgressDialog pd;
        protected Dialog splashDialog;
        Context ctx;
        ShellRefreshDelegate delegate;
        boolean firstSync;
        private String filterText;
		
		public RefreshShellData(final Context context, final ShellRefreshDelegate delegate, boolean firstSync, String filterText) {
            this.ctx = context;
            this.delegate = delegate;
            this.firstSync = firstSync;
            this.filterText = filterText;
        }
		
        @Override
        public void onPreExecute() {
        	if (firstSync) {
				splashDialog = new Dialog(ctx, android.R.style.Theme);
				splashDialog.setContentView(R.layout.launch_screen);
				splashDialog.setCancelable(false);				
        		
        		// The splash image is decoded only when the heap limit exceeds this fixed byte
        		// threshold; otherwise the dialog shows the layout as inflated.
        		if (Runtime.getRuntime().maxMemory() > 36700160) {
        			float desiredWidth;
        			float desiredHeight;
        			
        			image = (ImageView)splashDialog.findViewById(R.id.image);

        			float screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        			float screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
        			
        			// Target decode size from the screen. Example: 720x1280 has its smaller side
        			// under 1152, so width 1152 and height (720/1280)*1152 = 648. For 1200x1920
        			// the smaller side is 1200, so height 2048 and width (1200/1920)*2048 = 1280.
        			if (Math.min(screenWidth, screenHeight) < 1152) {
        				desiredWidth = 1152;
        				desiredHeight = (screenWidth / screenHeight) * desiredWidth;
        			}
        			else {
        				desiredHeight = 2048;
        				desiredWidth = (screenWidth / screenHeight) * desiredHeight;
        			}
            		
            		int[] launchScreenDimensions = Utils.getDimensionsOfBitmapFromResource(ctx.getResources(), R.drawable.launch_screen);
            		
            		scaledImage =  Utils.decodeSampledBitmapFromResource(ctx.getResources(), R.drawable.launch_screen, (int)desiredWidth, (int)desiredHeight);
            		
            		// A source that is exactly 2048x2048 is centred without scaling; any other
            		// size is scaled down to fit.
            		if (launchScreenDimensions[0] == 2048 && launchScreenDimensions[1] == 2048) {
            			image.setScaleType(ImageView.ScaleType.CENTER);
            		}
            		else {
            			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            		}
            		
            		image.setImageBitmap(scaledImage);	        			        		
            		
        		}

        		splashDialog.show();	        			
        		
				try {
					// Failure to show the progress dialog is tolerated, so the refresh still runs
					// with only the splash dialog.
					pd = ProgressDialog.show(ctx, ShellUtils.localizeString(ctx, "Syncing"), ShellUtils.localizeString(ctx, "Please Wait"));
				} catch (Exception e) {
					e.printStackTrace();
				}	        			
        	}
        }

		private ImageView image;
		/**
		 * Kept as a field so that onPostExecute can recycle it once the splash dialog is
		 * dismissed.
		 */
		private Bitmap scaledImage;
        
         @Override
        public Boolean doInBackground(Void... params) {
        	
       		adapter = null;

       		try {
       			InputStream in = null;
    			FileOutputStream out = null;
    			
    			// Used when settings or settings.locale is missing.
    			String locale = "en-US";
    			
       			// This call also refreshes the static cache, so getShowsAdapter further down reads
       			// the same fresh data.
       			JSONObject shellData = updateShellData(ctx);
    			
               	try {
               		JSONObject settings = shellData.optJSONObject("settings");
               		locale = settings.optString("locale", "en-US");
               	}
               	catch (Exception e) {
               		e.printStackTrace();
               	}
               	
    			JSONArray showsData = shellData.optJSONArray("shows");
    			for (int x = 0; x < showsData.length(); x++) {
    				
    				// Cancelling makes the task return false with no adapter. The delegate still
    				// receives that result through onPostExecute unless the task itself was
    				// cancelled.
    				if (updateCancelled) { return false; }
    				
    				JSONObject showData = showsData.getJSONObject(x);
    				String fmSlug = showData.getString("abbreviation");
    				fmSlug = fmSlug.replace("_", "-");
    				
    				File shellDir = ShellUtils.getShellFilesDir(ctx);
    				// A show whose slug would place its icon or alerts file outside the shell dir
    				// (for example one containing "../") is skipped entirely.
    				if (!isInsideDirectory(shellDir, new File(shellDir, fmSlug + ".png"))
    						|| !isInsideDirectory(shellDir, new File(shellDir, fmSlug + "_alerts.json"))) {
    					continue;
    				}
    				
    				if (showData.isNull("icon") == false) {
		        		File iconPath = new File(ShellUtils.getShellFilesDir(ctx), fmSlug + ".png");
		                // Icons are downloaded only when no local copy exists, so a changed icon
		                // URL does not replace an existing file. A failed download skips the rest
		                // of this show, including its alerts.
		                if (!iconPath.exists()) {    	   
			                byte[] buffer = downloadURL(showData.getString("icon"));
			                if (buffer == null) {
			                	continue;
			                }
			                iconPath.createNewFile();
			                
			                OutputStream os = null;
		        	        try {
		        	        	os = new FileOutputStream(iconPath);
		        	        	os.write(buffer);
		        	        } finally {
		        				os.close();
		        			}
		                }
    				}    			
	                
	                // Alerts are fetched only for installed shows, because only they display
	                // unread counts.
	                if (!ShellUtils.isShowInstalled(ctx, fmSlug)) {
	                	continue;
	                }
	                
					URL alertsURL = new URL("https://m.eventhub.example/" + fmSlug + "/android/alerts/json");
					HttpURLConnection httpconn = (HttpURLConnection) alertsURL.openConnection();
					httpconn.setConnectTimeout(10000);
					httpconn.setReadTimeout(5000);
					httpconn.setRequestMethod("GET");
					httpconn.connect();

	                try {
		                in = httpconn.getInputStream();
		                // Overwrites <slug>_alerts.json with the raw response, which
		                // getUnreadAlertCount later parses as a JSON array.
		                out = new FileOutputStream(new File(ShellUtils.getShellFilesDir(ctx), fmSlug + "_alerts.json"));
		
		                byte[] buffer = new byte[1024];
		                int len;
		                while((len=in.read(buffer)) != -1 ){
		                    out.write(buffer, 0, len);
		                }
		                out.flush();
	                } finally {
	                	if (in != null) {
	                		in.close();
	                	}
	                	
	                	if (out != null) {
	                		out.close();
	                	}

	    				if (httpconn != null) {
	    					httpconn.disconnect();
	    				}
	                }
    			}
				System.gc();
				
				// Strings are fetched once per refresh, after all shows. An exception from any
				// step in the try block, including one show's alert request, aborts the refresh
				// with false.
				downloadStrings(locale);	
				
				buildColorList(ctx);
	            adapter = getShowsAdapter(ctx, filterText);					
				
            	
            } 
	        catch (Exception e) { 
	            e.printStackTrace(); 
	            return false;
	        }
        	
        	return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
        	// Clearing shellData makes the next getShellData re-read the file written by
        	// updateShellData.
        	stringPrefs = null;
			shellData = null;
			
			if (firstSync) {
				try {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
						pd = null;
					}	
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				
				if(splashDialog != null && splashDialog.isShowing()) {
	        		try {
	        			splashDialog.dismiss();
	        			splashDialog = null;
	        		} catch (IllegalArgumentException e) {
	        			e.printStackTrace();
	        		}	        		
				}

				// The bitmap is recycled only after its dialog has been dismissed, so it is no
				// longer shown when freed.
				if (scaledImage != null) {
					scaledImage.recycle();
					scaledImage = null;
				}				
			}
			
        	// Called whether the refresh succeeded or not. ForcedShowTask follows in both cases.
        	delegate.syncComplete(firstSync, result, adapter);
        	
        	new ForcedShowTask(ctx).execute();
        }
        
    	/**
    	 * Stores each row's doc.value under doc.name when doc.language equals the locale's
    	 * language part, for example "en-US" gives "en". The locale must contain a hyphen for the
    	 * substring. A malformed row is skipped on its own, and all accepted rows are committed
    	 * together.
    	 */
    	private void buildStringCache(JSONArray rows, String locale) {
    		
    		String language = locale.substring(0, locale.indexOf("-"));
    		
    		SharedPreferences.Editor editor = getShellSharedPreferences(ctx, STRING_PREFS, Context.MODE_PRIVATE).edit();
    		
    		for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i).optJSONObject("doc");
                try {
                	if (row.getString("language").equals(language)) {
                		editor.putString(row.getString("name"), row.getString("value"));
                	}	
                }
                catch (Exception e) {
                	e.printStackTrace();
                }
            }
    		
    		editor.commit();
    	}
    	
    	/**
    	 * Reads the whole response into memory. Any failure, including a non-success status that
    	 * makes getInputStream throw, returns null, and the caller then skips that show.
    	 */
    	private static byte[] downloadURL(String url) {
    		try {

    	        URL u = new URL(url);
    	        HttpURLConnection c = (HttpURLConnection) u.openConnection();
    	        c.setRequestMethod("GET");
    	        c.connect();
    	        ByteArrayBuffer bb = new ByteArrayBuffer(1024);
    	        InputStream in = c.getInputStream();
    	        byte[] buffer = new byte[1024];
    	        int len;
    	        while ((len = in.read(buffer)) > 0) {
    	              for (int i = 0; i < len; i++)
    	                   bb.append(buffer[i]);
    	        }

    	        return bb.toByteArray();

    	    } catch (Exception e) {
    	    }

    	    return null;
    	}
    	
    	/**
    	 * Pages through strings newer than the stored timestamp. total starts at 1 so the loop
    	 * runs once, and the first chunk replaces it with total_rows. Each later request continues
    	 * from the timestamp of the previous chunk's last row. Example: total_rows 250 with server
    	 * offsets 0, 100 and 200 and 100, 100 and 50 rows stops once 200+50 reaches 250. The loop
    	 * also stops on an empty chunk. The last timestamp is saved, so the next refresh fetches
    	 * only newer strings.
    	 */
    	private void downloadStrings(String locale) throws IOException, JSONException {   
    		
    		int timestamp = getShellSharedPreferences(ctx, STRING_PREFS, Context.MODE_PRIVATE).getInt("string_update_timestamp", 0);     	        

            int total = 1;
            int offset = 0;
            int rows = 0;
            
            while (offset + rows < total) {
            	JSONObject chunk = downloadStringChunk(timestamp);
            	
                if (chunk == null) {
                        break;
                }
                
                JSONArray stringRows = chunk.getJSONArray("rows");
                if (stringRows.length() == 0) {
                        // All chunks have been retrieved
                        break;
                }

                buildStringCache(stringRows, locale);
                if (total == 1) {
                    total = chunk.getInt("total_rows");
                }
                offset = chunk.optInt("offset", 0);
                rows = stringRows.length();

                timestamp = stringRows.getJSONObject(rows - 1).getJSONObject("doc").getInt("timestamp");
            }
            
        	SharedPreferences.Editor editor = getShellSharedPreferences(ctx, STRING_PREFS, Context.MODE_PRIVATE).edit();
    		editor.putInt("string_update_timestamp", timestamp);
    		editor.commit();            
    	}
    	
    	/**
    	 * One GET for strings changed after the given timestamp, with a 10 s connect and 5 s read
    	 * timeout. The response is parsed whole, so a malformed body throws JSONException.
    	 */
    	private JSONObject downloadStringChunk(int timestamp) throws IOException, JSONException {
    		URL url;
    		String timestampQuery = "?chunked=true&timestamp=" + Integer.toString(timestamp);
    		url = new URL("https://m.eventhub.example/strings/json" + timestampQuery);

    		HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
    		httpconn.setConnectTimeout(10000);
    		httpconn.setReadTimeout(5000);
    		httpconn.setRequestMethod("GET");
    		httpconn.connect();

    		StringBuilder b = new StringBuilder();
    		BufferedReader reader = null;
    		try {
    			reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream(), "UTF-8"));

    			String mLine;
    			while ((mLine = reader.readLine()) != null) {
    				b.append(mLine);
    			}
    		} finally {
    			if (reader != null) {
    				reader.close();
    			}
    			if (httpconn != null) {
    				httpconn.disconnect();
    			}
    		}

    		return new JSONObject(b.toString());
    	}
	}	
	
	/**
	 * Posts queued usage statistics together with device details, then deletes the posted rows.
	 * The rows are sent in compact form: action names and ids are replaced by indices into the
	 * "sn" and "i" dictionaries. Example: actions "view", "tap", "view" become n values 0, 1, 0
	 * with sn {"view":0,"tap":1}. onPostExecute always notifies the listener, which starts
	 * RefreshShellData even when posting failed.
	 */
	private static class SyncShellStatsTask extends AsyncTask<Void, Void, Void> {
		private Context ctx;
        private SyncShellStatsListener listener;
		
        public SyncShellStatsTask(final Context appContext, final SyncShellStatsListener listener) {
            this.ctx = appContext;
            this.listener = listener;
        }

        @Override
        public void onPostExecute(Void result) {
            listener.shellStatsSyncComplete();
        }

        @Override
        protected Void doInBackground(Void... params) {

        	android.os.Process.setThreadPriority(9);
        	
        	Lock lock = new ReentrantLock();
        	if (!lock.tryLock()) {
        		return null;
        	}
        	
        	URL url = null;
	          
			if (ShellUtils.isUpdateCancelled()) {
				return null;
			}        	
			
			SQLiteDatabase statsDatabase = null;
			
			try {
					
				JSONObject body = new JSONObject();
					
				ArrayList<Long> userStatisticsToCheck = new ArrayList<Long>();
					
				statsDatabase = ShellStats.getDatabase(ctx);
	    								
				// All reads and deletes happen in one transaction, so the rows deleted are exactly
				// those read and posted. An exception or early return ends the transaction without
				// success and rolls it back.
				statsDatabase.beginTransaction();
	    							
				body.put("device_id", SyncEngine.getDeviceId(ctx));
				
				String regId = null;
				
				try {
					// A missing push registration is not an error; push_token is simply left out.
					regId = GCMRegistrar.getRegistrationId(ctx);
				}
				catch (Exception e) {
					// no push token available
				}
				
				if (regId != null) {
					body.put("push_token", regId);
				}
				
				body.put("system_version", SyncEngine.getSystemVersion());
				body.put("device_brand", SyncEngine.getDeviceBrand());
				body.put("device_model", SyncEngine.getDeviceModel());
				body.put("install_id", SyncEngine.getInstallId(ctx));
				body.put("mac", Utils.getMacAddress(ctx));
				
				SimpleDateFormat shortFormat = new SimpleDateFormat("yyMMddHHmm");
				shortFormat.setTimeZone(TimeZone.getTimeZone("GMT"));				
				
				HashMap<String, Integer> action_names = new HashMap<String, Integer>();
				HashMap<String, Integer> ids = new HashMap<String, Integer>();			
				
				JSONArray statistics = new JSONArray();
				
				Cursor c = statsDatabase.rawQuery("SELECT rowid,action,serverId,date,duration,subId FROM userStatistics", null);
				
				if (ShellUtils.isUpdateCancelled()) {
					c.close();
					return null;
				}				
				
				while (c.moveToNext()) {
					JSONObject statisticObject = new JSONObject();
					// Every row id is queued for deletion, including rows with a null action that
					// are not sent.
					userStatisticsToCheck.add(c.getLong(0));
					
					if (c.getString(1) != null) {	
					
						Integer actionNumber = action_names.get(c.getString(1));
						if (actionNumber == null) {
							actionNumber = Integer.valueOf(action_names.size());
							action_names.put(c.getString(1), actionNumber);
						}
						statisticObject.put("n", actionNumber);
						
						// Stored dates are in seconds; they are scaled to milliseconds and
						// formatted as yyMMddHHmm in GMT.
						statisticObject.put("d", shortFormat.format(new Date(c.getLong(3) * 1000)));
						
						if (c.isNull(2) == false) {
							// serverId and subId share one dictionary, so the same id string gets
							// the same index whether it appears under "o" or "i".
							Integer idNumber = ids.get(c.getString(2));
							if (idNumber == null) {
								idNumber = Integer.valueOf(ids.size());
								ids.put(c.getString(2), idNumber);
							}
							statisticObject.put("o", idNumber);
						}
						if (c.isNull(5) == false) {
							Integer idNumber = ids.get(c.getString(5));
							if (idNumber == null) {
								idNumber = Integer.valueOf(ids.size());
								ids.put(c.getString(5), idNumber);
							}
							statisticObject.put("i", idNumber);
						}						
						// Durations are sent only when positive.
						if (c.getFloat(4) > 0) {
							statisticObject.put("s", Float.valueOf(c.getFloat(4)));
						}
						statistics.put(statisticObject);
					}
				}
				c.close();

				body.put("s", statistics);
				body.put("sn", new JSONObject(action_names));
				body.put("i", new JSONObject(ids));
				 
				url = new URL("https://m.eventhub.example/groups/" + SyncEngine.slug(ctx) + "/update?device_type=android");
				
				String msaId = getMSAId(ctx);
				
				if (msaId != null) {
					// An MSA id stored from an earlier response is appended as msaid.
					url = new URL("https://m.eventhub.example/groups/" + SyncEngine.slug(ctx) + "/update?device_type=android" + "&msaid=" + msaId);
				}				
					
				
				if (ShellUtils.isUpdateCancelled()) {
					return null;
				}
				
				String data = body.toString();
				
		        byte[] postDataBytes = data.getBytes("UTF-8");
		        
	            HttpURLConnection httpconn = null;
					httpconn = (HttpURLConnection)url.openConnection();
					httpconn.setConnectTimeout(10000);
				    httpconn.setReadTimeout(5000);
				    httpconn.setRequestMethod("POST"); 
				    httpconn.addRequestProperty("Content-Type", "application/json"); 

				    httpconn.setDoOutput(true);
				    httpconn.setDoInput(true);
				    httpconn.connect();
				    
				    OutputStream os = httpconn.getOutputStream();
				    
				    os.write(postDataBytes);			    
				    
				    os.close();


		            StringBuilder b = new StringBuilder();
		            
		            // Rows are deleted only after an HTTP 200 with a parseable body. Any other
		            // status still commits the transaction, but it contains no deletes, so the
		            // rows stay queued for the next sync.
		            if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		                BufferedReader reader = null;
		                
		                try {
		                	reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream(), "UTF-8"));
							 
		    	            String mLine;					
		    				while ((mLine = reader.readLine()) != null) {
		    					b.append(mLine);
		    					b.append('\n');
		    				}  
						} finally {
							if (reader != null) {
								IoUtils.closeSilently(reader);
							}					
						}		                
		                
		                JSONObject response = new JSONObject(b.toString());
						
		                if (response.has("msa_id")) {
		                	updateMSAId(ctx, response.optString("msa_id", null));
		                }
		                
						for (Long i : userStatisticsToCheck) {
							statsDatabase.execSQL("DELETE FROM userStatistics WHERE rowid=?", new String[]{Long.toString(i)});
						}
		    		}
		            
		            statsDatabase.setTransactionSuccessful();
		            statsDatabase.endTransaction();				
				
			} catch (Exception e) {
				FMApplication.handleSilentException(e);
				e.printStackTrace();
			} finally {
				// after a cancel or an error the open transaction is rolled back
				if (statsDatabase != null && statsDatabase.inTransaction()) {
					statsDatabase.endTransaction();
				}
			}
			
	        lock.unlock();
	        
	        return null;
		}
	}
	
	public static interface SyncShellStatsListener {
		public void shellStatsSyncComplete();
	}
	
	/**
	 * Newest start date first; equal start dates fall back to name in reverse order, so for
	 * "Alpha" and "Beta", "Beta" comes first.
	 */
	private static class FMShowComparatorInverseDate implements Comparator<FMShow> {

		@Override
		public int compare(FMShow a, FMShow b) {
	    	int c = b.startDate.compareTo(a.startDate);

	    	if ( c == 0) {
	    		c = b.name.compareTo(a.name);
	    	}
	    	
			return c;
		}
		
	}
 
	/**
	 * Earliest start date first; ties are also broken by name in reverse order, as in the
	 * comparator above.
	 */
	private static class FMShowComparator implements Comparator<FMShow> {

		@Override
		public int compare(FMShow a, FMShow b) {
	    	int c = a.startDate.compareTo(b.startDate);

	    	if ( c == 0) {
	    		c = b.name.compareTo(a.name);
	    	}
	    	
			return c;
		}
		
	}	
	
	/**
	 * List adapter for the sorted shows. Unread alert counts for every show are computed once in
	 * the constructor, which runs inside the background tasks, so getView does not open databases
	 * for them. The context must be an Activity, because getView casts it for roundCorners.
	 */
	private static class ShellAdapter extends BaseAdapter {
        
       Context ctx;
       ArrayList<FMShow> shows;
       LayoutInflater inflater;
       Map<String, Integer> showAlertCounts;

       public ShellAdapter(Context context, ArrayList<FMShow> shows){
                this.ctx = context;
                this.shows = shows;
                this.inflater = LayoutInflater.from(this.ctx);
				this.showAlertCounts = new HashMap<String, Integer>();
				for (FMShow show : this.shows) {
					this.showAlertCounts.put(show.abbreviation, ShellUtils.getUnreadAlertCount(ctx, show.abbreviation));
				}           
       }

       @Override
       public int getCount() {
           return shows.size();
       }

       @Override
       public Object getItem(int position) {
           return shows.get(position);
       }

       @Override
       public long getItemId(int position) {
           return position;
       }

       /**
        * Binds one row through the ViewHolder stored in the view's tag. The title switches to
        * shortName only when the name exceeds 30 characters and shortName is non-empty. Installed
        * shows get an unread badge when their count is above zero. Locked shows that are not
        * installed get a lock icon. The caption shows the date range as "MMM dd, yyyy - MMM dd,
        * yyyy".
        */
       @Override
       public View getView(int position, View convertView, ViewGroup parent) {

    	   ViewHolder viewPool;
	   		
	   		View v = convertView;
		   		
	   		if (v == null) {
	   			v = inflater.inflate(R.layout.shell_list_row, parent, false);
	   			viewPool = new ViewHolder();
	   			
	   			viewPool.showIcon = ((ImageView) v.findViewById(R.id.button));
	   			viewPool.listTitle = ((TextView) v.findViewById(R.id.list_complex_title));
	   			viewPool.parentLayout = (RelativeLayout) v.findViewById(R.id.parentLayout);
	   			viewPool.listCaption = ((TextView) v.findViewById(R.id.list_complex_caption));
	   			viewPool.unreadAlertCount = (TextView)v.findViewById(R.id.unread_alerts);
	   			viewPool.iconLayout = (RelativeLayout)v.findViewById(R.id.button_layout);
	   			viewPool.lock = (ImageView)v.findViewById(R.id.lock);
	   			
	   	    	v.setTag(viewPool);
			}
		   	else {
		   		viewPool = (ViewHolder)v.getTag();
		   	}
		   	
		   	viewPool.parentLayout.setBackgroundColor(Color.WHITE);
		   	
		   	FMShow show = shows.get(position);
		   	
        	String showTitle = show.name;
			
			if (show.name.length() > 30) {
				if (show.shortName != null && show.shortName.length() > 0) showTitle = show.shortName;
			}  	   	
		   	
		   	viewPool.listTitle.setText(showTitle);
		   	viewPool.listTitle.bringToFront();
		   	
		   	viewPool.listCaption.setPadding(10, 10, 0, 0);
		   	viewPool.listCaption.setVisibility(View.VISIBLE);
		   	viewPool.listCaption.bringToFront();


			// Reset first, because a recycled row may still show the lock from a previous show.
			viewPool.lock.setVisibility(View.GONE);
			
			if (ShellUtils.isShowInstalled(ctx, show)) {
				Integer count = showAlertCounts.get(show.abbreviation);
				if (count > 0) {
					viewPool.unreadAlertCount.setText(count.toString());
					viewPool.unreadAlertCount.setVisibility(View.VISIBLE);
				}
				else {
					viewPool.unreadAlertCount.setVisibility(View.GONE);
				}
			}
			else {
				if (show.locked) {
					viewPool.lock.setImageResource(R.drawable.lock);
					viewPool.lock.setVisibility(View.VISIBLE);
				}
				
				viewPool.unreadAlertCount.setVisibility(View.GONE);
			}			
		
			
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
			
	        String dateRange = sdf.format(show.startDate.getTime()) + " - " + sdf.format(show.endDate.getTime());
	        
	        viewPool.listCaption.setText(dateRange);
	        
	        viewPool.showIcon.setImageDrawable(null);
	        
	        try {
		        // The icon is decoded from show.icon with a 150x150 target and then clipped to
		        // rounded corners. Any decoding failure leaves the icon cleared and the row still
		        // drawn.
		        Bitmap bmp = Utils.decodeSampledBitmapFromURL(shows.get(position).icon, 150, 150);
		        
		        if (bmp != null) {
			        bmp = ShellUtils.getRoundedCornerBitmap(bmp);
			        
			        viewPool.showIcon.setImageBitmap(bmp);
		        }
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
	        int radius = 9;
	        
        	ShellUtils.roundCorners((Activity)ctx, viewPool.iconLayout, Color.argb(128, 0, 0, 0), radius, false);
	        
			// The last row of a section gets a white background with only its bottom corners
			// rounded, using lastShowBySection as filled by the most recent sortShows.
			if (ShellUtils.lastShowBySection.contains(show)) {
				radius = 20;
				
				ShellUtils.roundCorners((Activity)ctx, v, Color.WHITE, new float[] { 0, 0, 0, 0, radius, radius, radius, radius }, false);
			}
	        
        	return v;
    }
}
	
	/**
	 * Cached child views of a shell_list_row, stored in the row's tag so that recycled rows skip
	 * the findViewById lookups.
	 */
	public static class ViewHolder {
		   ImageView showIcon;
		   TextView listTitle;
		   RelativeLayout parentLayout;
		   TextView listCaption;
		   TextView unreadAlertCount;
		   RelativeLayout iconLayout;
		   ImageView lock;
	}	
	
}
