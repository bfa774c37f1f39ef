package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;

import com.talnora.android.followme.Template.Template;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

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

	public static void sync(Context ctx, Delegate delegate, boolean force) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String slug(Context ctx) {
		return ctx.getString(com.talnora.android.followme.npe.R.string.fm_slug);
	}

	public static String abbreviation(Context ctx) {
		// raw prefs: ShellUtils.getSharedPreferences itself asks for the abbreviation
		return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", "");
	}

	public static String urlscheme(Context ctx) {
		return getShowRecord(ctx).optString("urlscheme", ctx.getString(com.talnora.android.followme.npe.R.string.fm_urlscheme));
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
		JSONObject record = readJSON(new java.io.File(ShellUtils.getFilesDir(ctx), "show.json"));
		return record != null || nullIfMissing ? record : new JSONObject();
	}

	public static void clearShowRecordCache() {
		synchronized (jsonCache) {
			jsonCache.clear();
		}
	}

	public static void invalidateCaches() {
		throw new UnsupportedOperationException("SKELETON");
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
	private static final java.util.HashMap<String, Object[]> jsonCache = new java.util.HashMap<String, Object[]>();

	/**
	 * The JSON object in the file, read again when the file changes; null if missing or broken.
	 */
	private static JSONObject readJSON(java.io.File file) {
		synchronized (jsonCache) {
			String version = file.lastModified() + ":" + file.length();
			Object[] cached = jsonCache.get(file.getPath());
			if (cached != null && cached[0].equals(version)) {
				return (JSONObject) cached[1];
			}
			JSONObject json = null;
			if (file.exists()) {
				try {
					java.io.InputStream in = new java.io.FileInputStream(file);
					json = new JSONObject(readStream(in));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			jsonCache.put(file.getPath(), new Object[] { version, json });
			return json;
		}
	}

	private static String readStream(java.io.InputStream in) throws java.io.IOException {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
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
		JSONObject captions = readJSON(new java.io.File(ShellUtils.getFilesDir(ctx), "captions_" + language(ctx) + ".json"));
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

	private static final java.util.regex.Pattern TERM = java.util.regex.Pattern.compile("%%([^%]+)%%");

	/**
	 * Replaces each %%Word%% with the caption of Word (Word itself when it has none).
	 */
	private static String localizeTerms(Context ctx, String text, String captionContext) {
		if (!text.contains("%%")) {
			return text;
		}
		java.util.regex.Matcher m = TERM.matcher(text);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String caption = lookupCaption(ctx, m.group(1), captionContext);
			m.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(caption != null ? caption : m.group(1)));
		}
		m.appendTail(result);
		return result.toString();
	}

	/**
	 * Features the user unlocked for this show: Prefs "unlocked" (a string set).
	 */
	private static java.util.Set<String> getUnlockedFeatures(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getStringSet("unlocked", new java.util.HashSet<String>());
	}

	/**
	 * Checks an unlock code with the show server; the features it unlocks are kept and passed to
	 * the delegate.
	 */
	private static class UnlockTask extends android.os.AsyncTask<Void, Void, String[]> {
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
			try {
				java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL("https://" + getServerUrl(ctx) + "/"
						+ abbreviation(ctx) + "/android/unlock?code=" + android.net.Uri.encode(code) + "&username=" + android.net.Uri.encode(username)
						+ "&device_id=" + android.net.Uri.encode(getDeviceId(ctx)) + "&install_id=" + android.net.Uri.encode(getInstallId(ctx))).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() != 200) {
					conn.disconnect();
					return null;
				}
				JSONObject result = new JSONObject(readStream(conn.getInputStream()));
				conn.disconnect();
				JSONArray features = result.optJSONArray("features");
				if (result.optBoolean("error", true) || features == null) {
					return null;
				}
				String[] newFeatures = new String[features.length()];
				java.util.Set<String> unlocked = new java.util.HashSet<String>(getUnlockedFeatures(ctx));
				for (int i = 0; i < newFeatures.length; i++) {
					newFeatures[i] = features.getString(i);
					unlocked.add(newFeatures[i]);
				}
				ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putStringSet("unlocked", unlocked).commit();
				return newFeatures;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String[] newFeatures) {
			if (newFeatures == null) {
				new android.app.AlertDialog.Builder(ctx)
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
		final android.view.View view = android.view.LayoutInflater.from(ctx).inflate(com.talnora.android.followme.npe.R.layout.unlock_dialog, null);
		((android.widget.TextView) view.findViewById(android.R.id.text1)).setText(localizeString(ctx, "unlockMessage",
				"This content is locked. Enter your unlock code to unlock it."));
		final android.widget.EditText username = (android.widget.EditText) view.findViewById(com.talnora.android.followme.npe.R.id.username);
		username.setHint(localizeString(ctx, "Username"));
		final android.widget.EditText code = (android.widget.EditText) view.findViewById(com.talnora.android.followme.npe.R.id.unlock_code);
		code.setHint(localizeString(ctx, "Unlock Code"));
		new android.app.AlertDialog.Builder(ctx)
			.setTitle(localizeString(ctx, "Unlock"))
			.setView(view)
			.setPositiveButton(localizeString(ctx, "Unlock"), new android.content.DialogInterface.OnClickListener() {
				public void onClick(android.content.DialogInterface dialog, int which) {
					new UnlockTask(context, code.getText().toString().trim(), username.getText().toString().trim(), unlockDelegate).execute();
				}
			})
			.setNegativeButton(localizeString(ctx, "Cancel"), new android.content.DialogInterface.OnClickListener() {
				public void onClick(android.content.DialogInterface dialog, int which) {
					if (unlockDelegate != null) {
						unlockDelegate.unlockFinished(context, false, null);
					}
				}
			})
			.show();
	}

	public static boolean isExhibitorDevice(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isDevMode(Context ctx) {
		return (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean leadsPreventDownload(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void leadsPreventDownloadDialog(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void setScheduleUpdateTimer(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void backgroundUpdateUserInformation(Context ctx, Delegate delegate) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void updateFriends(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void updateFriendsSync(Context ctx, Delegate delegate) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void downloadMeetingJSON(Context ctx, String exhibitorServerId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static JSONArray getMeetingJSON(Context ctx, String exhibitorServerId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static JSONObject getNewestAlert(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Date dateFromServerString(Context ctx, String dateString) {
		if (dateString == null) {
			return null;
		}
		String[] patterns = { "yyyy/MM/dd HH:mm:ss Z", "yyyy/MM/dd HH:mm:ss z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern, java.util.Locale.US);
			format.setLenient(false);
			java.text.ParsePosition position = new java.text.ParsePosition(0);
			Date date = format.parse(dateString.trim(), position);
			if (date != null && position.getIndex() == dateString.trim().length()) {
				return date;
			}
		}
		return null;
	}

	public static String getDeviceId(Context ctx) {
		String id = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return id != null ? id : Installation.id(ctx);
	}

	public static String getInstallId(Context ctx) {
		return Installation.id(ctx);
	}

	public static String getSystemVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getDeviceBrand() {
		return android.os.Build.BRAND;
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static Template getTemplate(Context ctx, String templateName, boolean headerAndFooter, String captionContext) {
		String body = readRaw(ctx, "tpl_" + templateName.toLowerCase(java.util.Locale.US));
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
				templates.put(name, readRaw(ctx, "tpl_" + name.toLowerCase(java.util.Locale.US)));
			}
			return new JSONObject()
				.put("header", readRaw(ctx, "theme_header"))
				.put("footer", readRaw(ctx, "theme_footer"))
				.put("templates", templates)
				.put("resources", new JSONObject())
				.toString();
		} catch (org.json.JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getThemeCSS(Context ctx) {
		return readRaw(ctx, "theme_css");
	}

	public static String getThemeResourceURL(Context ctx, String resourceName) {
		return new java.io.File(ShellUtils.getFilesDir(ctx), "theme/" + resourceName).getAbsolutePath();
	}

	public static String getObjectCustomCSS(Context ctx, String serverId) {
		StringBuilder css = new StringBuilder(getThemeCSS(ctx));
		android.database.Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorAttributes.value FROM exhibitorAttributes "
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
			return readStream(ctx.getResources().openRawResource(id));
		} catch (java.io.IOException e) {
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

	public static Bitmap fullScreenImage(Context ctx, String name, JSONObject graphics, boolean arg) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static float positiveFloatNamed(Context ctx, String name, float defaultValue) {
		double value = getShowRecord(ctx).optDouble(name, defaultValue);
		return value > 0 ? (float) value : defaultValue;
	}
}
