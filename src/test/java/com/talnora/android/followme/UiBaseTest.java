package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.host.WebViewShadow;
import com.talnora.android.followme.npe.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewShadow.class)
public class UiBaseTest extends Fixtures {

	/** Chooses show "npe" and gives it a show database with the rows of sql. */
	private void installShow(String... sql) {
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "npe").commit();
		java.io.File path = ShellUtils.getDatabasePath(ctx, "npe_db.sqlite3", "npe");
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		for (String statement : sql) {
			db.execSQL(statement);
		}
		db.close();
	}

	private HTMLView checkIn(String answer) {
		Intent intent = new Intent(ctx, HTMLView.class).putExtra("url", "http://m.app-vendor.example/npe/checkin")
				.putExtra("title", "Check in to 'Keynote'").putExtra("sessionVerification", true).putExtra("eventId", "E1");
		HTMLView view = Robolectric.buildActivity(HTMLView.class, intent).setup().get();
		assertTrue(view.shouldOverrideUrlLoading(view.webView, answer));
		return view;
	}

	@Test
	public void htmlViewShowsThePageRoutesAppLinksAndAnswersTheCheckIn() {
		HTMLView view = checkIn("followme://alert?alert=A7");
		assertEquals("http://m.app-vendor.example/npe/checkin", shadowOf(view.webView).getLastLoadedUrl());
		assertEquals("Check in to 'Keynote'", view.getSupportActionBar().getTitle());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(AlertDetail.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
		assertFalse(view.shouldOverrideUrlLoading(view.webView, "https://m.app-vendor.example/next"));
		assertFalse(view.isFinishing());

		for (String eventId : new String[] { "E1", "E2" }) {
			view = checkIn("followme://sessionVerification?eventId=" + eventId + "&result=true");
			ShadowActivity result = shadowOf(view);
			assertTrue(view.isFinishing());
			assertEquals(Activity.RESULT_OK, result.getResultCode());
			assertEquals(eventId.equals("E1"), result.getResultIntent().getBooleanExtra("sessionVerificationResult", false));
		}
	}

	@Test
	public void templateFragmentsSideBySideEachScrollTheirOwnPageBack() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FMTemplateFragment first = new FMTemplateFragment(), second = new FMTemplateFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, first).add(android.R.id.content, second).commitNow();
		first.scrollPosition = 40;
		WebView page = (WebView) first.getView();
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
		assertEquals(40, page.getScrollY());
		assertEquals(0, second.getView().getScrollY());
	}

	@Test
	public void linksStartTheScreenOfTheirActionWithTheirParameters() {
		installShow("CREATE TABLE schedules (serverId TEXT)", "INSERT INTO schedules VALUES ('S9')", "INSERT INTO schedules VALUES ('S10')");
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		ShadowActivity shadow = shadowOf(a);

		FMUriLauncher.launchUri(a, Uri.parse("followme://event?event=S10"), "dashboard");
		Intent i = shadow.getNextStartedActivity();
		assertEquals(EventDetail.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getLongExtra("id", 0));
		assertEquals("dashboard", i.getStringExtra("secondaryId"));

		FMUriLauncher.launchUri(a, Uri.parse("npe://survey?survey=S%201&otherId=X&flag"));
		i = shadow.getNextStartedActivity();
		assertEquals(SurveyTemplateActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Arrays.asList("S 1"), i.getStringArrayListExtra("surveys"));
		assertEquals("X", i.getStringExtra("otherId"));

		FMUriLauncher.launchUri(a, Uri.parse("followme://event?event=S404"));
		FMUriLauncher.launchUri(a, Uri.parse("followme://nosuchaction"));
		assertNull(shadow.getNextStartedActivity());

		FMUriLauncher.launchUri(a, Uri.parse("tel:5551234"));
		i = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("tel:5551234", i.getDataString());
	}

	@Test
	public void screensFillTheirListAndShowOneCancelableProgressDialog() {
		installShow("CREATE TABLE peopleGroups (personId INTEGER, groupName TEXT)",
				"INSERT INTO peopleGroups VALUES (1, 'Press')", "INSERT INTO peopleGroups VALUES (2, 'Staff')");
		PeopleGroups screen = Robolectric.buildActivity(PeopleGroups.class).create().get();
		ListView list = screen.getListView();
		assertEquals(2, list.getAdapter().getCount());
		TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.list_complex_title);
		assertEquals("Staff", title.getText().toString());

		final boolean[] cancelled = { false };
		DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelled[0] = true;
			}
		};
		screen.showProgressDialog(listener);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		screen.showProgressDialog(listener);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Loading...", shadowOf(dialog).getTitle().toString());
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled[0]);
		screen.showProgressDialog(listener);
		screen.dismissProgressDialog();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void timeOnAScreenIsLoggedOnceForTheIdItLearnsLate() {
		ActivityController<TimedDualPaneActivity> controller = Robolectric.buildActivity(TimedDualPaneActivity.class).setup();
		TimedDualPaneActivity screen = controller.get();
		screen.setTimedAction("Alert Detail");
		screen.setTimedId("A7");
		controller.pause();
		assertTrue(UserDatabase.queryHasResults(screen, "SELECT rowid FROM userStatistics WHERE action = 'Alert Detail' AND serverId = 'A7'", null));
		assertFalse(UserDatabase.queryHasResults(screen, "SELECT rowid FROM userStatistics WHERE serverId IS NULL", null));
	}

	@Test
	public void humanOrderComparesNumbersByValueAndIgnoresCase() {
		assertTrue(HumanComparer.compareStringTo("Paper 2b", "paper 10a") < 0);
		assertTrue(HumanComparer.compareStringTo("Paper 010", "Paper 9") > 0);
		assertEquals(0, HumanComparer.compareStringTo("paper 7", "Paper 07"));
	}
}
