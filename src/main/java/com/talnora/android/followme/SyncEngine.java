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
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String abbreviation(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String urlscheme(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getServerUrl(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getShowName(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static JSONObject getShowRecord(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static JSONObject getShowRecord(Context ctx, boolean arg1, boolean arg2) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void clearShowRecordCache() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void invalidateCaches() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String localizeString(Context ctx, String key) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String localizeString(Context ctx, String key, String defaultValue) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String localizeString(Context ctx, String key, String defaultValue, String captionContext) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void localizeStringSync(Context ctx, String key, String defaultValue, LocalizeStringListener listener) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isFeatureEnabled(Context ctx, String feature, boolean defaultValue) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isFeatureLocked(Context ctx, String feature, boolean defaultValue) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void handleUnlock(Context ctx, String feature, UnlockDelegate delegate) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isExhibitorDevice(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isDevMode(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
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
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getDeviceId(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getInstallId(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getSystemVersion() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getDeviceBrand() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getDeviceModel() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Template getTemplate(Context ctx, String templateName, boolean headerAndFooter, String captionContext) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getThemeData(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getThemeCSS(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getThemeResourceURL(Context ctx, String resourceName) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getObjectCustomCSS(Context ctx, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean hasListFontLimits(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Double getMaxListFontSize(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Double getMinListFontSize(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Bitmap fullScreenImage(Context ctx, String name, JSONObject graphics, boolean arg) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static float positiveFloatNamed(Context ctx, String name, float defaultValue) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
