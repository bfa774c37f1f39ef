package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.npe.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The show's engine: syncs the show from the server, holds the show record, localizes captions,
 * answers feature flags and unlocks, and reads the theme.
 */
public class SyncEngine {

	public interface Delegate {
		void syncDone();
	}

	public interface LocalizeStringListener {
		void onStringLocalized(String key, String original, String localized);
	}

	public interface UnlockDelegate {
		void unlockFinished(Context ctx, Boolean success, String[] newFeatures);
	}

	/**
	 * Brings the current show up to date from the show server in the background: the show record
	 * (show.json), the show database when the record's database_version changed (or it is not
	 * installed), the captions of the current language (captions_<lang>.json), the ads, the
	 * sponsor graphics, the user's profile and information, and the friends. Without force a show
	 * synced in the last SYNC_INTERVAL ms in the same language is left as it is. The delegates of
	 * all calls made while a sync runs are told when it ends, on the main thread.
	 */
	public static void sync(Context ctx, Delegate delegate, boolean force) {
		synchronized (syncDelegates) {
			if (delegate != null) {
				syncDelegates.add(delegate);
			}
			if (syncTask != null && syncTask.getStatus() != AsyncTask.Status.FINISHED) {
				return;
			}
			syncTask = new SyncTask(ctx.getApplicationContext(), force);
		}
		syncTask.execute();
	}

	public static String slug(Context ctx) {
		return ctx.getString(R.string.fm_slug);
	}

	public static String abbreviation(Context ctx) {
		// raw prefs: ShellUtils.getSharedPreferences itself asks for the abbreviation
		return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", "");
	}

	public static String urlscheme(Context ctx) {
		return getShowRecord(ctx).optString("urlscheme", ctx.getString(R.string.fm_urlscheme));
	}

	public static String getServerUrl(Context ctx) {
		return "m.app-vendor.example";
	}

	public static String getShowName(Context ctx) {
		return getShowRecord(ctx).optString("name", abbreviation(ctx));
	}

	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, false, false);
	}

	/**
	 * The show record the sync keeps in show.json (an empty record, or null with nullIfMissing,
	 * when there is none); reload drops the cached copies first.
	 */
	public static JSONObject getShowRecord(Context ctx, boolean reload, boolean nullIfMissing) {
		if (reload) {
			clearShowRecordCache();
		}
		JSONObject record = readJSON(new File(ShellUtils.getFilesDir(ctx), "show.json"));
		return record != null || nullIfMissing ? record : new JSONObject();
	}

	public static void clearShowRecordCache() {
		synchronized (jsonCache) {
			jsonCache.clear();
		}
	}

	/**
	 * Forgets what belongs to the show being left: the pending schedule upload and the cached
	 * show record.
	 */
	public static void invalidateCaches() {
		synchronized (SyncEngine.class) {
			if (scheduleHandler != null && scheduleUpdate != null) {
				scheduleHandler.removeCallbacks(scheduleUpdate);
			}
			scheduleUpdate = null;
		}
		clearShowRecordCache();
	}

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, null, null);
	}

	public static String localizeString(Context ctx, String key, String defaultValue) {
		return localizeString(ctx, key, defaultValue, null);
	}

	public static String localizeString(Context ctx, String key, String defaultValue, String captionContext) {
		if (key == null) {
			return defaultValue;
		}
		String text = lookupCaption(ctx, key, captionContext);
		if (text == null) {
			text = defaultValue != null ? defaultValue : key;
		}
		return localizeTerms(ctx, text, captionContext);
	}

	public static void localizeStringSync(Context ctx, String key, String defaultValue, LocalizeStringListener listener) {
		listener.onStringLocalized(key, defaultValue, localizeString(ctx, key, defaultValue));
	}

	/** Parsed JSON files (show record, captions) by path, each with the file's time and size. */
	private static final HashMap<String, Object[]> jsonCache = new HashMap<String, Object[]>();

	/**
	 * The JSON object in the file, read again when the file changes; null if missing or broken.
	 */
	private static JSONObject readJSON(File file) {
		synchronized (jsonCache) {
			String version = file.lastModified() + ":" + file.length();
			Object[] cached = jsonCache.get(file.getPath());
			if (cached != null && cached[0].equals(version)) {
				return (JSONObject) cached[1];
			}
			JSONObject json = null;
			if (file.exists()) {
				try {
					json = new JSONObject(readFile(file));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			jsonCache.put(file.getPath(), new Object[] { version, json });
			return json;
		}
	}

	/**
	 * The show language: Prefs language, else the show's first full locale, else "en".
	 */
	private static String language(Context ctx) {
		JSONArray locales = getShowRecord(ctx).optJSONArray("full_locales");
		String first = locales != null && locales.optJSONObject(0) != null ? locales.optJSONObject(0).optString("code", "en") : "en";
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("language", first);
	}

	/**
	 * The caption for key: the show's captions of the caption context, then their defaults, then
	 * the shell strings; null when none has it.
	 */
	private static String lookupCaption(Context ctx, String key, String captionContext) {
		JSONObject captions = readJSON(new File(ShellUtils.getFilesDir(ctx), "captions_" + language(ctx) + ".json"));
		if (captions != null) {
			JSONObject group = captionContext != null ? captions.optJSONObject(captionContext) : null;
			if (group != null && group.has(key)) {
				return group.optString(key);
			}
			group = captions.optJSONObject("default");
			if (group != null && group.has(key)) {
				return group.optString(key);
			}
		}
		return ShellUtils.getShellSharedPreferences(ctx, "StringPrefs", Context.MODE_PRIVATE).getString(key, null);
	}

	private static final Pattern TERM = Pattern.compile("%%([^%]+)%%");

	/**
	 * Replaces each %%Word%% with the caption of Word (Word itself when it has none).
	 */
	private static String localizeTerms(Context ctx, String text, String captionContext) {
		if (!text.contains("%%")) {
			return text;
		}
		Matcher m = TERM.matcher(text);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String caption = lookupCaption(ctx, m.group(1), captionContext);
			m.appendReplacement(result, Matcher.quoteReplacement(caption != null ? caption : m.group(1)));
		}
		m.appendTail(result);
		return result.toString();
	}

	/**
	 * Features the user unlocked for this show: Prefs "unlocked" (a string set).
	 */
	private static Set<String> getUnlockedFeatures(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getStringSet("unlocked", new HashSet<String>());
	}

	/**
	 * Checks an unlock code for the show with the show server (blocking): the features it unlocks,
	 * also added to the string set "unlocked" of prefs, or null when the server refused the code or
	 * could not be reached.
	 */
	static String[] unlock(Context ctx, String abbr, String code, String username, SharedPreferences prefs) {
		try {
			String answer = http(showUrl(ctx, abbr, "unlock?code=" + Uri.encode(code) + "&username=" + Uri.encode(username) + "&" + deviceQuery(ctx)), null);
			JSONObject result = answer != null ? new JSONObject(answer) : null;
			JSONArray features = result != null && !result.optBoolean("error", true) ? result.optJSONArray("features") : null;
			if (features == null) {
				return null;
			}
			String[] newFeatures = new String[features.length()];
			Set<String> unlocked = new HashSet<String>(prefs.getStringSet("unlocked", new HashSet<String>()));
			for (int i = 0; i < newFeatures.length; i++) {
				newFeatures[i] = features.getString(i);
				unlocked.add(newFeatures[i]);
			}
			prefs.edit().putStringSet("unlocked", unlocked).commit();
			return newFeatures;
		} catch (Exception e) {
			// a refused code (HTTP 403) or no connection
			FMApplication.handleSilentException(e);
			return null;
		}
	}

	/**
	 * Checks an unlock code for the current show in the background; the features it unlocks are
	 * kept and passed to the delegate.
	 */
	private static class UnlockTask extends AsyncTask<Void, Void, String[]> {
		private final Context ctx;
		private final String code;
		private final String username;
		private final UnlockDelegate delegate;

		UnlockTask(Context ctx, String code, String username, UnlockDelegate delegate) {
			this.ctx = ctx;
			this.code = code;
			this.username = username;
			this.delegate = delegate;
		}

		@Override
		protected String[] doInBackground(Void... voids) {
			return unlock(ctx, abbreviation(ctx), code, username, ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE));
		}

		@Override
		protected void onPostExecute(String[] newFeatures) {
			if (newFeatures == null) {
				new AlertDialog.Builder(ctx)
					.setTitle(localizeString(ctx, "Unlock"))
					.setMessage(localizeString(ctx, "unlockFailed", "That code could not be used to unlock anything."))
					.setPositiveButton(localizeString(ctx, "OK"), null)
					.show();
			}
			if (delegate != null) {
				delegate.unlockFinished(ctx, newFeatures != null, newFeatures);
			}
		}
	}

	public static boolean isFeatureEnabled(Context ctx, String feature, boolean defaultValue) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		Object value = features != null ? features.opt(feature) : null;
		if (value == null || value == JSONObject.NULL) {
			return defaultValue;
		} else if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		} else if (value instanceof String) {
			return ((String) value).equalsIgnoreCase("true") || ((String) value).equals("1");
		}
		// a setting (object or list) turns its feature on
		return true;
	}

	public static boolean isFeatureLocked(Context ctx, String feature, boolean defaultValue) {
		JSONArray locked = getShowRecord(ctx).optJSONArray("locked_features");
		if (locked == null) {
			return defaultValue;
		}
		for (int i = 0; i < locked.length(); i++) {
			if (feature.equals(locked.optString(i))) {
				return !getUnlockedFeatures(ctx).contains(feature);
			}
		}
		return false;
	}

	public static void handleUnlock(Context ctx, String feature, UnlockDelegate delegate) {
		final Context context = ctx;
		final UnlockDelegate unlockDelegate = delegate;
		final View view = LayoutInflater.from(ctx).inflate(R.layout.unlock_dialog, null);
		((TextView) view.findViewById(android.R.id.text1)).setText(localizeString(ctx, "unlockMessage",
				"This content is locked. Enter your unlock code to unlock it."));
		final EditText username = (EditText) view.findViewById(R.id.username);
		username.setHint(localizeString(ctx, "Username"));
		final EditText code = (EditText) view.findViewById(R.id.unlock_code);
		code.setHint(localizeString(ctx, "Unlock Code"));
		new AlertDialog.Builder(ctx)
			.setTitle(localizeString(ctx, "Unlock"))
			.setView(view)
			.setPositiveButton(localizeString(ctx, "Unlock"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new UnlockTask(context, code.getText().toString().trim(), username.getText().toString().trim(), unlockDelegate).execute();
				}
			})
			.setNegativeButton(localizeString(ctx, "Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (unlockDelegate != null) {
						unlockDelegate.unlockFinished(context, false, null);
					}
				}
			})
			.show();
	}

	/**
	 * A device linked to an exhibitor's staff member (ExhibitorLogin, or a staff badge) scans leads.
	 */
	public static boolean isExhibitorDevice(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("linkedStaffExhibitorId", "").length() > 0;
	}

	public static boolean isDevMode(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Handouts are not downloaded on a lead scanning device when its scanner settings say so (by
	 * default as the show's feature leadsPreventDownload says).
	 */
	public static boolean leadsPreventDownload(Context ctx) {
		return isExhibitorDevice(ctx) && ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE)
				.getBoolean("leadsPreventDownload", isFeatureEnabled(ctx, "leadsPreventDownload", false));
	}

	public static void leadsPreventDownloadDialog(Context ctx) {
		new AlertDialog.Builder(ctx)
				.setTitle(localizeString(ctx, "Downloads Disabled"))
				.setMessage(localizeString(ctx, "leadsPreventDownloadMessage", "Handouts are not downloaded on this lead scanning device. You can change this in Settings, Lead Scanner Settings."))
				.setPositiveButton(localizeString(ctx, "OK"), null)
				.show();
	}

	/**
	 * The user's schedule goes to the server (shared with the friends when the user shares it
	 * with any) SCHEDULE_UPDATE_DELAY ms after the last change, so a run of changes is sent once.
	 */
	public static synchronized void setScheduleUpdateTimer(Context ctx) {
		final Context app = ctx.getApplicationContext();
		if (scheduleHandler == null) {
			scheduleHandler = new Handler(Looper.getMainLooper());
		}
		if (scheduleUpdate != null) {
			scheduleHandler.removeCallbacks(scheduleUpdate);
		}
		scheduleUpdate = new Runnable() {
			public void run() {
				inBackground(new Runnable() {
					public void run() {
						uploadSchedule(app);
					}
				}, null);
			}
		};
		scheduleHandler.postDelayed(scheduleUpdate, SCHEDULE_UPDATE_DELAY);
	}

	/**
	 * Sends the user's profile when it was edited and reads back what the server knows of the
	 * user, in the background; the delegate (may be null) is told on the main thread.
	 */
	public static void backgroundUpdateUserInformation(Context ctx, Delegate delegate) {
		final Context app = ctx.getApplicationContext();
		inBackground(new Runnable() {
			public void run() {
				try {
					updateUserInformation(app);
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
				}
			}
		}, delegate);
	}

	/**
	 * Replaces the user's friends (their custom fields and shared schedules) with the server's and
	 * adds the new messages; blocking. The local shareSchedule choice and row ids of friends are
	 * kept; messages keep their read flag.
	 */
	public static void updateFriends(Context ctx) {
		try {
			String answer = http(showUrl(ctx, abbreviation(ctx), "friends?" + deviceQuery(ctx)), null);
			if (answer == null) {
				return;
			}
			JSONObject data = new JSONObject(answer);
			JSONArray friends = data.optJSONArray("friends");
			JSONArray messages = data.optJSONArray("messages");
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			db.beginTransaction();
			try {
				ArrayList<String> kept = new ArrayList<String>();
				for (int i = 0; friends != null && i < friends.length(); i++) {
					JSONObject friend = friends.getJSONObject(i);
					String serverId = friend.getString("serverId");
					ContentValues values = values(friend, FRIEND_COLUMNS);
					values.put("scheduleSharedByFriend", friend.optInt("scheduleSharedByFriend"));
					Cursor c = db.rawQuery("SELECT rowid FROM friends WHERE serverId = ?", new String[] { serverId });
					long rowId = c.moveToFirst() ? c.getLong(0) : -1;
					c.close();
					if (rowId < 0) {
						rowId = db.insert("friends", null, values);
					} else {
						db.update("friends", values, "rowid = ?", new String[] { Long.toString(rowId) });
					}
					db.delete("friendCustomFields", "friendId = ?", new String[] { Long.toString(rowId) });
					JSONObject fields = friend.optJSONObject("customFields");
					for (Iterator<String> names = fields != null ? fields.keys() : new ArrayList<String>().iterator(); names.hasNext(); ) {
						String name = names.next();
						ContentValues field = new ContentValues();
						field.put("friendId", rowId);
						field.put("name", name);
						field.put("value", fields.optString(name));
						db.insert("friendCustomFields", null, field);
					}
					db.delete("friendSchedules", "friendServerId = ?", new String[] { serverId });
					JSONArray schedule = friend.optJSONArray("schedule");
					for (int j = 0; schedule != null && j < schedule.length(); j++) {
						ContentValues item = new ContentValues();
						item.put("friendServerId", serverId);
						item.put("scheduleServerId", schedule.optString(j));
						db.insert("friendSchedules", null, item);
					}
					kept.add(serverId);
				}
				Cursor c = db.rawQuery("SELECT rowid, serverId FROM friends", null);
				while (c.moveToNext()) {
					if (!kept.contains(c.getString(1))) {
						db.delete("friendCustomFields", "friendId = ?", new String[] { c.getString(0) });
						db.delete("friendSchedules", "friendServerId = ?", new String[] { c.getString(1) });
						db.delete("friends", "rowid = ?", new String[] { c.getString(0) });
					}
				}
				c.close();
				for (int i = 0; messages != null && i < messages.length(); i++) {
					JSONObject message = messages.getJSONObject(i);
					c = db.rawQuery("SELECT rowid FROM userMessages WHERE serverId = ?", new String[] { message.getString("serverId") });
					if (!c.moveToFirst()) {
						ContentValues values = values(message, MESSAGE_COLUMNS);
						values.put("date", message.optLong("date"));
						db.insert("userMessages", null, values);
					}
					c.close();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * updateFriends in the background; the delegate (may be null) is told on the main thread.
	 */
	public static void updateFriendsSync(Context ctx, Delegate delegate) {
		final Context app = ctx.getApplicationContext();
		inBackground(new Runnable() {
			public void run() {
				updateFriends(app);
			}
		}, delegate);
	}

	/**
	 * Runs work in the background; the delegate (may be null) is told on the main thread.
	 */
	private static void inBackground(final Runnable work, final Delegate delegate) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				work.run();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (delegate != null) {
					delegate.syncDone();
				}
			}
		}.execute();
	}

	/**
	 * Fetches the exhibitor's staff with their meeting and busy slots (blocking) for getMeetingJSON.
	 */
	public static void downloadMeetingJSON(Context ctx, String exhibitorServerId) {
		try {
			String staff = http(showUrl(ctx, abbreviation(ctx), "meetings?exhibitor=" + Uri.encode(exhibitorServerId)), null);
			if (staff != null) {
				writeFile(meetingFile(ctx, exhibitorServerId), staff);
			}
		} catch (IOException e) {
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * The staff last fetched by downloadMeetingJSON: [{attendee_id, name, title, meeting_slots,
	 * busy_slots}], empty when never fetched.
	 */
	public static JSONArray getMeetingJSON(Context ctx, String exhibitorServerId) {
		try {
			return new JSONArray(readFile(meetingFile(ctx, exhibitorServerId)));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/**
	 * The show's newest alert (title, description) that is due and was not handed out before, or
	 * null; reads the show's alerts feed (blocking).
	 */
	public static JSONObject getNewestAlert(Context ctx) {
		try {
			String feed = http("https://m.eventhub.example/" + abbreviation(ctx) + "/android/alerts/json", null);
			if (feed == null) {
				return null;
			}
			JSONArray alerts = new JSONArray(feed);
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			long newestDate = prefs.getLong("newestAlertDate", 0);
			JSONObject newest = null;
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss zzz", Locale.US);
			for (int i = 0; i < alerts.length(); i++) {
				JSONObject alert = alerts.getJSONObject(i);
				long date = format.parse(alert.getString("date")).getTime();
				if (alert.optBoolean("show_on_android") && !alert.optString("deleted").equals("true") && date > newestDate && date <= System.currentTimeMillis()) {
					newest = alert;
					newestDate = date;
				}
			}
			prefs.edit().putLong("newestAlertDate", newestDate).commit();
			return newest;
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			return null;
		}
	}

	/**
	 * A date of the group JSON ("yyyy-MM-dd", as ShellUtils reads the shows' dates), or null.
	 */
	public static Date dateFromServerString(Context ctx, String dateString) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateString);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDeviceId(Context ctx) {
		String id = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return id != null ? id : Installation.id(ctx);
	}

	public static String getInstallId(Context ctx) {
		return Installation.id(ctx);
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static Template getTemplate(Context ctx, String templateName, boolean headerAndFooter, String captionContext) {
		String body = readRaw(ctx, "tpl_" + templateName.toLowerCase(Locale.US));
		if (body == null) {
			return null;
		}
		String source = headerAndFooter ? readRaw(ctx, "theme_header") + body + readRaw(ctx, "theme_footer") : body;
		Template tpl = new Template(localizeTerms(ctx, source, captionContext));
		tpl.assign("CSS", getThemeCSS(ctx));
		return tpl;
	}

	public static String getThemeData(Context ctx) {
		try {
			JSONObject templates = new JSONObject();
			for (String name : TEMPLATE_NAMES) {
				templates.put(name, readRaw(ctx, "tpl_" + name.toLowerCase(Locale.US)));
			}
			return new JSONObject()
				.put("header", readRaw(ctx, "theme_header"))
				.put("footer", readRaw(ctx, "theme_footer"))
				.put("templates", templates)
				.put("resources", new JSONObject())
				.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getThemeCSS(Context ctx) {
		return readRaw(ctx, "theme_css");
	}

	public static String getThemeResourceURL(Context ctx, String resourceName) {
		return new File(ShellUtils.getFilesDir(ctx), "theme/" + resourceName).getAbsolutePath();
	}

	public static String getObjectCustomCSS(Context ctx, String serverId) {
		StringBuilder css = new StringBuilder(getThemeCSS(ctx));
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorAttributes.value FROM exhibitorAttributes "
				+ "INNER JOIN exhibitors ON exhibitors.rowid = exhibitorAttributes.exhibitorId WHERE exhibitors.serverId = ? "
				+ "AND exhibitorAttributes.name = 'theme_settings'", new String[] { serverId });
		if (c.moveToFirst()) {
			JSONObject settings = null;
			try {
				settings = new JSONObject(c.getString(0));
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; settings != null && i < CUSTOM_CSS.length; i += 2) {
				String value = settings.optString(CUSTOM_CSS[i], "");
				if (value.matches("#?[0-9A-Za-z]+")) {
					css.append('\n').append(CUSTOM_CSS[i + 1].replace("%s", value));
				}
			}
		}
		c.close();
		return css.toString();
	}

	/** The theme's templates, by the names the screens ask for (raw tpl_<name lower-cased>). */
	private static final String[] TEMPLATE_NAMES = { "session", "exhibitor", "product", "speaker", "person", "friend", "message",
		"lead", "alert", "abstract", "book", "premiumDocument", "localPlace", "ars_multchoice", "ars_question", "notes_email" };

	/** Theme settings of an object and the CSS each one becomes. */
	private static final String[] CUSTOM_CSS = { "headerColor", "h1, h2 { color: %s; border-color: %s; }",
		"linkColor", "a { color: %s; }", "backgroundColor", "body { background: %s; }", "textColor", "body { color: %s; }" };

	/**
	 * The text of a raw resource of the theme, or null when there is none.
	 */
	private static String readRaw(Context ctx, String name) {
		int id = ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName());
		if (id == 0) {
			return null;
		}
		try {
			return new String(readAll(ctx.getResources().openRawResource(id)), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean hasListFontLimits(Context ctx) {
		JSONObject record = getShowRecord(ctx);
		return record.has("minListFontSize") && record.has("maxListFontSize");
	}

	public static Double getMaxListFontSize(Context ctx) {
		JSONObject record = getShowRecord(ctx);
		return record.has("maxListFontSize") ? record.optDouble("maxListFontSize") : null;
	}

	public static Double getMinListFontSize(Context ctx) {
		JSONObject record = getShowRecord(ctx);
		return record.has("minListFontSize") ? record.optDouble("minListFontSize") : null;
	}

	/**
	 * The show's graphic of that name (graphics: name → image URL), scaled down to fit the screen.
	 * A graphic not cached yet is fetched on this thread with waitIfNeeded, otherwise queued for
	 * caching and null returned.
	 */
	public static Bitmap fullScreenImage(Context ctx, String name, JSONObject graphics, boolean waitIfNeeded) {
		String url = graphics != null ? graphics.optString(name, "") : "";
		Bitmap image = ImageCaching.imageForURL(ctx, url, waitIfNeeded);
		if (image == null) {
			return null;
		}
		DisplayMetrics screen = ctx.getResources().getDisplayMetrics();
		float scale = Math.min((float) screen.widthPixels / image.getWidth(), (float) screen.heightPixels / image.getHeight());
		if (scale < 1) {
			Bitmap scaled = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)), Math.max(1, Math.round(image.getHeight() * scale)), true);
			image.recycle();
			image = scaled;
		}
		return image;
	}

	public static float positiveFloatNamed(Context ctx, String name, float defaultValue) {
		double value = getShowRecord(ctx).optDouble(name, defaultValue);
		return value > 0 ? (float) value : defaultValue;
	}

	// --- sync helpers -------------------------------------------------------------------------

	/** A show synced less than this long ago (ms) is not synced again unless forced. */
	private static final long SYNC_INTERVAL = 15 * 60 * 1000;
	private static final long SCHEDULE_UPDATE_DELAY = 10 * 1000;
	private static final String[] FRIEND_COLUMNS = { "serverId", "firstName", "lastName", "company", "title", "phone", "email", "twitterProfile",
			"facebookProfile", "linkedinProfile", "profileThumbUrl", "status", "statusDate" };
	private static final String[] MESSAGE_COLUMNS = { "serverId", "fromAttendeeId", "fromExhibitorId", "subject", "message" };

	private static SyncTask syncTask;
	private static final ArrayList<Delegate> syncDelegates = new ArrayList<Delegate>();
	private static Handler scheduleHandler;
	private static Runnable scheduleUpdate;

	private static class SyncTask extends AsyncTask<Void, Void, Void> {
		private final Context ctx;
		private final boolean force;

		SyncTask(Context ctx, boolean force) {
			this.ctx = ctx;
			this.force = force;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String abbr = abbreviation(ctx);
			if (abbr == null || abbr.length() == 0) {
				return null;
			}
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			String chosenLanguage = prefs.getString("language", "");
			if (!force && ShellUtils.isShowInstalled(ctx, abbr) && System.currentTimeMillis() - prefs.getLong("lastSyncTime", 0) < SYNC_INTERVAL
					&& chosenLanguage.equals(prefs.getString("syncedLanguage", null))) {
				return null;
			}
			try {
				File dir = ShellUtils.getFilesDir(ctx);
				dir.mkdirs();
				String record = http(showUrl(ctx, abbr, "show"), null);
				if (record == null) {
					throw new IOException("no show record for " + abbr);
				}
				JSONObject show = new JSONObject(record);
				long version = show.optLong("database_version");
				if (!ShellUtils.isShowInstalled(ctx, abbr) || prefs.getLong("database_version", version) != version) {
					if (!ShowDetail.installDatabase(ctx, abbr)) {
						throw new IOException("no show database for " + abbr);
					}
					IBeaconManger.resetBeaconAlerts(ctx);
				}
				writeFile(new File(dir, "show.json"), record);
				prefs.edit().putLong("database_version", version).commit();
				FMDatabase.resetDatabase();
				clearShowRecordCache();

				String language = chosenLanguage;
				if (language.length() == 0) {
					JSONArray locales = show.optJSONArray("full_locales");
					language = locales != null && locales.length() > 0 ? locales.getJSONObject(0).optString("code", "en") : "en";
				}
				String captions = http(showUrl(ctx, abbr, "captions/" + Uri.encode(language)), null);
				if (captions != null) {
					writeFile(new File(dir, "captions_" + language + ".json"), captions);
					clearShowRecordCache();
				}

				String ads = http(showUrl(ctx, abbr, "ads"), null);
				AdEngine.updateAds(ctx, ads != null ? new JSONArray(ads) : new JSONArray());
				LaunchScreen.hasLegacySponsorLaunch(ctx, true);
				SponsorGraphics.hasMultipleSponsorLaunchGraphics(ctx, true);

				updateUserInformation(ctx);
				SurveyFragment.sendAnswers(ctx);
				if (isFeatureEnabled(ctx, "friends", false)) {
					updateFriends(ctx);
				}
				prefs.edit().putLong("lastSyncTime", System.currentTimeMillis()).putString("syncedLanguage", chosenLanguage).commit();
				ctx.startService(new Intent(ctx, AlertService.class));
			} catch (Exception e) {
				FMApplication.handleSilentException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			FMApplication.startMonitoringBeacons(ctx);
			ArrayList<Delegate> delegates;
			synchronized (syncDelegates) {
				delegates = new ArrayList<Delegate>(syncDelegates);
				syncDelegates.clear();
			}
			for (Delegate delegate : delegates) {
				delegate.syncDone();
			}
		}
	}

	/**
	 * Sends the profile when it was edited (FM_Profile_Edited), then keeps what the server knows of
	 * the device's attendee: FMID, the quick check-in image, the assets, whether it is a staff
	 * member's (linkedStaffId, linkedStaffExhibitorId) and the names the profile lacks. A device the server does not know gets nothing back.
	 */
	private static void updateUserInformation(Context ctx) throws IOException, JSONException {
		String abbr = abbreviation(ctx);
		SharedPreferences profile = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		if (profile.getBoolean("FM_Profile_Edited", false)) {
			JSONObject body = new JSONObject();
			for (String field : MyProfile.getStaticFieldNames()) {
				body.put(field, profile.getString(MyProfile.prefsKey(field), ""));
			}
			JSONObject custom = new JSONObject();
			for (Map.Entry<String, ?> entry : profile.getAll().entrySet()) {
				if (entry.getKey().startsWith(MyProfile.CUSTOM_PREFIX)) {
					custom.put(entry.getKey().substring(MyProfile.CUSTOM_PREFIX.length()), String.valueOf(entry.getValue()));
				}
			}
			body.put("custom_fields", custom);
			body.put("language", prefs.getString("language", ""));
			String answer = post(ctx, "profile", body);
			if (answer != null) {
				prefs.edit().putString("FMID", new JSONObject(answer).optString("attendee_id")).commit();
				profile.edit().putBoolean("FM_Profile_Edited", false).commit();
			}
		}
		String info = http(showUrl(ctx, abbr, "userInfo?" + deviceQuery(ctx)), null);
		if (info == null) {
			return;
		}
		JSONObject user = new JSONObject(info);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("FMID", user.optString("attendee_id"));
		if (user.optString("quick_checkin_image").length() > 0) {
			editor.putString("QuickCheckinImage", user.optString("quick_checkin_image"));
		} else {
			editor.remove("QuickCheckinImage");
		}
		if (user.optString("staff_exhibitor_id").length() > 0) {
			editor.putString("linkedStaffId", user.optString("attendee_id"));
			editor.putString("linkedStaffExhibitorId", user.optString("staff_exhibitor_id"));
		} else {
			editor.remove("linkedStaffId").remove("linkedStaffExhibitorId");
		}
		editor.commit();
		SharedPreferences.Editor profileEditor = profile.edit();
		for (String field : MyProfile.getStaticFieldNames()) {
			String key = MyProfile.prefsKey(field);
			if (profile.getString(key, "").length() == 0 && user.optString(field).length() > 0) {
				profileEditor.putString(key, user.optString(field));
			}
		}
		if (user.optString("badge").length() > 0) {
			profileEditor.putString("BadgeId", user.optString("badge"));
		}
		profileEditor.commit();
		JSONArray assets = user.optJSONArray("assets");
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		db.beginTransaction();
		try {
			db.delete("userAssets", null, null);
			for (int i = 0; assets != null && i < assets.length(); i++) {
				db.insert("userAssets", null, values(assets.getJSONObject(i), new String[] { "url", "name" }));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sends the user's scheduled items, shared when the user shares the schedule with any friend.
	 */
	private static void uploadSchedule(Context ctx) {
		try {
			JSONArray schedules = new JSONArray();
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted = 0", null);
			while (c.moveToNext()) {
				schedules.put(c.getString(0));
			}
			c.close();
			JSONObject body = new JSONObject();
			body.put("share", UserDatabase.queryHasResults(ctx, "SELECT rowid FROM friends WHERE shareSchedule = 1", null));
			body.put("schedules", schedules);
			post(ctx, "schedule", body);
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}

	private static ContentValues values(JSONObject object, String[] columns) {
		ContentValues values = new ContentValues();
		for (String column : columns) {
			values.put(column, object.isNull(column) ? null : object.optString(column));
		}
		return values;
	}

	private static File meetingFile(Context ctx, String exhibitorServerId) {
		return new File(ShellUtils.getFilesDir(ctx), "meetings_" + String.valueOf(exhibitorServerId).replaceAll("[^\\w-]", "_") + ".json");
	}

	/** https://<show server>/<abbr>/android/<path> */
	static String showUrl(Context ctx, String abbr, String path) {
		return "https://" + getServerUrl(ctx) + "/" + abbr.replace("_", "-") + "/android/" + path;
	}

	/** The device's ids as the show server's query parameters. */
	static String deviceQuery(Context ctx) {
		return "device_id=" + Uri.encode(getDeviceId(ctx)) + "&install_id=" + Uri.encode(getInstallId(ctx));
	}

	/**
	 * POSTs body as JSON, with the device's ids, to the current show's /<abbr>/android/<path>: the
	 * answer, or null when the server has nothing there (404). Other failures throw.
	 */
	static String post(Context ctx, String path, JSONObject body) throws IOException, JSONException {
		body.put("device_id", getDeviceId(ctx));
		body.put("install_id", getInstallId(ctx));
		return http(showUrl(ctx, abbreviation(ctx), path), body.toString());
	}

	/**
	 * GETs the URL, or POSTs the JSON body to it; the answer, or null when the server has nothing
	 * there (404). Other failures throw.
	 */
	static String http(String url, String jsonBody) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			if (jsonBody != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				OutputStream out = c.getOutputStream();
				out.write(jsonBody.getBytes("UTF-8"));
				out.close();
			}
			if (c.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": HTTP " + c.getResponseCode());
			}
			return new String(readAll(c.getInputStream()), "UTF-8");
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Downloads the URL to the file (through a temporary file beside it, so a failed download
	 * leaves the old file); false when it failed.
	 */
	static boolean download(String url, File file) {
		File tmp = new File(file.getPath() + ".download");
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try {
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				InputStream in = c.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				c.disconnect();
			}
			return tmp.renameTo(file);
		} catch (IOException e) {
			FMApplication.handleSilentException(e);
			tmp.delete();
			return false;
		}
	}

	static void writeFile(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	static String readFile(File file) throws IOException {
		return new String(readAll(new FileInputStream(file)), "UTF-8");
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
