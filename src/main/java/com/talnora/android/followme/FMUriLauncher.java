/*
 * Picks one of four routes from the link's scheme, then either starts a screen or acts in place.
 * Links of the show's own schemes go through handleAction, which compares the host against a fixed
 * chain of action names and returns an Intent or null. start then adds the optional secondaryId
 * and, if needed, the new-task flag before starting it. Web links count as handouts only when the
 * show database is valid and holds a matching permalink. Treasure hunt codes are written to the
 * user database, and the emergency backup copies that database to a cache file before offering it
 * for sending.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Routes the app's URIs (<urlscheme>://<action>?<params>, also under the show's abbreviation as
 * scheme) and web links to the screens. The action is the URI's host; its query becomes a
 * HashMap<String,String> of decoded values handed to the screen's handle…Action. Web links that are
 * exhibitor handouts open the handout menu; other links of other schemes go to the apps that view
 * them; a link to another show's abbreviation goes to the shell. An unknown action is logged and
 * ignored.
 */
public class FMUriLauncher {

	private static final String TAG = "FMUriLauncher";

	/**
	 * Starts the link with no secondaryId extra.
	 */
	public static void launchUri(Context ctx, Uri uri) {
		launchUri(ctx, uri, null);
	}

	/**
	 * secondaryId, when given, travels with the started screen as the extra "secondaryId".
	 */
	public static void launchUri(Context ctx, Uri uri, String secondaryId) {
		// A null link and a link without a scheme (a relative one) are both logged and dropped
		// here, so the branches below can compare scheme without null checks.
		String scheme = uri != null ? uri.getScheme() : null;
		if (scheme == null) {
			Log.w(TAG, "no scheme in link " + uri);
			return;
		}
		try {
			// The scheme is compared ignoring case, so a link written with capitals in the show's
			// data still reaches the show's own actions.
			if (scheme.equalsIgnoreCase(SyncEngine.urlscheme(ctx)) || scheme.equalsIgnoreCase(SyncEngine.abbreviation(ctx))) {
				Intent i = handleAction(ctx, uri);
				// A null Intent means the action opened a dialog, wrote data, passed the link to
				// the shell or found nothing, so nothing is started.
				if (i != null) {
					start(ctx, i, secondaryId);
				}
			} else if ((scheme.equals("http") || scheme.equals("https")) && FMDatabase.isValidDatabase(ctx)
					&& FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorHandouts WHERE permalink = ?", new String[] { uri.toString() })) {
				// Handouts are matched on the link's whole text, so the stored permalink must
				// equal it exactly, query included. The validity check comes first so the query
				// never runs on a database that isValidDatabase rejects.
				ExhibitorDetail.handleHandoutAction(ctx, uri.toString());
			} else if (ShellUtils.canShellHandleUri(ctx, uri)) {
				ShellUtils.launchUri(ctx, uri);
			} else {
				// Any other scheme goes to the system as a view request; if no app takes it,
				// startActivity throws ActivityNotFoundException, caught below.
				start(ctx, new Intent(Intent.ACTION_VIEW, uri), null);
			}
		} catch (ActivityNotFoundException e) {
			// This catch must stay before the RuntimeException one, since
			// ActivityNotFoundException is a subclass of it; only a log entry is left.
			Log.w(TAG, "no app views " + uri);
		} catch (RuntimeException e) {
			// links come from the show's data; a bad one must not end the screen it was tapped on
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * The screen the link's action opens (null when there is nothing to show, or the action acted
	 * in place).
	 */
	static Intent handleAction(Context ctx, Uri uri) {
		// Action names are case-sensitive: "Events" matches none of the names below and falls
		// through to the shell check at the end.
		String action = uri.getHost();
		HashMap<String, String> p = Utils.getUriParameters(ctx, uri);
		// A link with no host, such as an opaque scheme:path link, opens nothing.
		if (action == null) {
			return null;
		}
		if (action.equals("event")) return EventDetail.handleEventAction(ctx, p);
		if (action.equals("events")) return Events.handleEventsAction(ctx, p);
		if (action.equals("exhibitor")) return ExhibitorDetail.handleExhibitorAction(ctx, p);
		if (action.equals("exhibitors")) return new Intent(ctx, ExhibitorCategories.class);
		if (action.equals("privacyPolicy")) return new Intent(ctx, HTMLView.class).putExtra("url", "https://" + SyncEngine.getServerUrl(ctx) + "/privacy")
				.putExtra("title", SyncEngine.localizeString(ctx, "PrivacyPolicy", "Privacy Policy"));
		if (action.equals("emergencyBackup")) return emergencyBackup(ctx);
		if (action.equals("product")) return ProductDetail.handleProductAction(ctx, p);
		if (action.equals("products")) return Products.handleProductAction(ctx, p);
		if (action.equals("speaker")) return SpeakerDetailHTML.handleSpeakerAction(ctx, p);
		if (action.equals("speakers")) return Speakers.handleSpeakersAction(ctx, p);
		if (action.equals("people")) return People.handlePeopleAction(ctx);
		if (action.equals("friends")) return new Intent(ctx, Friends.class);
		if (action.equals("messages")) return new Intent(ctx, Messages.class);
		if (action.equals("leads")) return new Intent(ctx, Leads.class);
		if (action.equals("myProfile")) return new Intent(ctx, MyProfile.class);
		if (action.equals("places")) return Places.handlePlacesAction(ctx, p);
		// Only the "map" and "booth" parameters are passed, and either is null when the link omits
		// it.
		if (action.equals("map")) return Places.handleMapAction(ctx, p.get("map"), p.get("booth"));
		if (action.equals("localPlaces")) return LocalBusinesses.handleEventsAction(ctx, p);
		// While abstracts are locked, the unlock dialog opens in place and no screen starts.
		if (action.equals("abstracts")) {
			if (AbstractsList.areAbstractsUnlocked(ctx)) return AbstractsList.handleAbstractsAction(ctx, p);
			AbstractsList.showUnlockDialog(ctx);
			return null;
		}
		if (action.equals("ars")) return new Intent(ctx, ArsSessionList.class);
		if (action.equals("alert")) return AlertDetail.handleAlertAction(ctx, p);
		if (action.equals("alerts")) return new Intent(ctx, Alerts.class);
		// Marks the beacon alert read and opens no screen.
		if (action.equals("ibeaconalert")) {
			IBeaconManger.markBeaconAlertRead(ctx, p);
			return null;
		}
		if (action.equals("premiumDocument")) return PremiumDocumentDetail.handlePremiumDocumentAction(ctx, p);
		if (action.equals("specialOffers")) return SpecialOffers.handleSpecialOffersAction(ctx, p);
		if (action.equals("treasureHunt")) return TreasureHunt.handleEventAction(ctx, p);
		if (action.equals("twitter")) return new Intent(ctx, Twitter.class);
		if (action.equals("search")) return new Intent(ctx, FMSearchableActivity.class).putExtra("query", p.get("query"));
		if (action.equals("assets")) return new Intent(ctx, Assets.class);
		if (action.equals("photo")) return new Intent(ctx, Photo.class).putExtra("img", p.get("img")).putExtra("caption", p.get("caption"));
		if (action.equals("documents")) return new Intent(ctx, ShowDocuments.class).putExtra("type", p.get("type"));
		if (action.equals("settings")) return new Intent(ctx, Settings.class);
		if (action.equals("notes")) return Notes.handleNotesAction(ctx, p);
		// A link names one survey, but the survey screen takes a list under "surveys", so it is
		// wrapped in a one-element list; a missing "survey" parameter gives a list holding null.
		if (action.equals("survey")) {
			ArrayList<String> surveys = new ArrayList<String>();
			surveys.add(p.get("survey"));
			return new Intent(ctx, SurveyTemplateActivity.class).putExtra("surveys", surveys).putExtra("otherId", p.get("otherId"));
		}
		if (action.equals("paper")) return AbstractDetail.handlePaperAction(ctx, p);
		// Order of precedence: a handoutId wins over the type; only type "exhibitor" uses the
		// exhibitor handout, and any other or missing type uses the event handout with the url
		// parameter.
		if (action.equals("handout")) {
			if (p.containsKey("handoutId")) {
				ProductDetail.handleProductHandout(ctx, p.get("handoutId"));
			} else if ("exhibitor".equals(p.get("type"))) {
				ExhibitorDetail.handleHandoutAction(ctx, p.get("url"));
			} else {
				EventDetail.handleHandoutAction(ctx, p.get("url"));
			}
			return null;
		}
		if (action.equals("picture")) {
			ProductDetail.handleProductPicture(ctx, p.get("picture_id"));
			return null;
		}
		// The code is only stored; no screen opens for it.
		if (action.equals("huntCode")) {
			addCompletedGoal(ctx, p.get("hunt"), p.get("code"));
			return null;
		}
		// The shell gets one last chance at an unknown action; if it cannot handle it, the action
		// and its parameters are logged.
		if (ShellUtils.canShellHandleUri(ctx, uri)) {
			ShellUtils.launchUri(ctx, uri);
		} else {
			Log.w(TAG, "no screen for action " + action + " " + p);
		}
		return null;
	}

	/**
	 * Keeps a code entered for a treasure hunt; TreasureHunt matches the codes against its goals.
	 */
	private static void addCompletedGoal(Context ctx, String huntServerId, String code) {
		if (huntServerId == null || code == null || code.trim().length() == 0) {
			return;
		}
		// Trimming comes before both the duplicate check and the insert, so " A1 " and "A1" count
		// as the same goal.
		code = code.trim();
		// A hunt and code pair that is already present is not stored again.
		if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?", new String[] { huntServerId, code })) {
			return;
		}
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		ContentValues values = new ContentValues();
		values.put("huntId", huntServerId);
		values.put("goalCode", code);
		// The date is stored in whole seconds since the epoch, not milliseconds.
		values.put("date", System.currentTimeMillis() / 1000);
		db.insert("completedGoals", null, values);
	}

	/**
	 * An email to support with a copy of the user's database of the show attached.
	 */
	private static Intent emergencyBackup(Context ctx) {
		// The file name depends only on the show, so each new backup of the same show overwrites
		// the last one.
		File copy = new File(ctx.getExternalCacheDir(), SyncEngine.abbreviation(ctx) + "_backup.sqlite3");
		try {
			OutputStream out = new FileOutputStream(copy);
			// The whole user database is read into memory and written in one step; if the copy
			// fails, the error is only reported and the email is still built.
			out.write(SyncEngine.readAll(new FileInputStream(ShellUtils.getDatabasePath(ctx, "user.sqlite3"))));
			out.close();
		} catch (IOException e) {
			FMApplication.handleSilentException(e);
		}
		Intent email = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app-vendor.example" })
				.putExtra(Intent.EXTRA_SUBJECT, "Backup of " + SyncEngine.getShowName(ctx))
				.putExtra(Intent.EXTRA_TEXT, "device " + SyncEngine.getDeviceId(ctx) + ", install " + SyncEngine.getInstallId(ctx))
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copy));
		// A chooser lets the user pick the mail app; start adds FLAG_ACTIVITY_NEW_TASK to it when
		// the context is not an Activity.
		return Intent.createChooser(email, SyncEngine.localizeString(ctx, "Send Backup to Support"));
	}

	private static void start(Context ctx, Intent i, String secondaryId) {
		if (secondaryId != null) {
			i.putExtra("secondaryId", secondaryId);
		}
		// Starting an activity from a context that is not an Activity, such as the application,
		// requires FLAG_ACTIVITY_NEW_TASK, or Android throws.
		if (!(ctx instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(i);
	}
}
