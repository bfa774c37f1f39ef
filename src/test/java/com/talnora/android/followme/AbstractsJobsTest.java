package com.talnora.android.followme;

import static com.talnora.android.followme.StandInServer.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.host.WebViewShadow;
import com.talnora.android.followme.npe.R;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Abstracts, audience response, books, premium documents and special offers on MedExpo's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = WebViewShadow.class)
public class AbstractsJobsTest extends Fixtures {

	@Before
	public void setUp() throws Exception {
		// Only the first call in this JVM resets and starts the server; later calls return at
		// once, so server state carries over between tests.
		StandInServer.start();
		// Null makes install use the show's own show.json; the database is rebuilt from the schema
		// and data SQL plus the around-now dates, so the embargoes end tomorrow.
		install(null);
	}

	/**
	 * Launches the link from the activity and pops the next intent it started, or null when
	 * nothing was started; each call consumes one intent from the queue.
	 */
	private static Intent routed(Activity a, String link) {
		FMUriLauncher.launchUri(a, Uri.parse(link));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void abstractsRouteByTypeAndCategoryAndListBySectionWithoutEmbargoedOnes() throws Exception {
		// A bare Activity is enough as host, since only the intents it starts are read.
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		// A link without a type opens the launcher, while type=poster goes straight to the
		// category browser.
		assertEquals(AbstractsLauncher.class.getName(), routed(a, "medexpo://abstracts").getComponent().getClassName());
		Intent posters = routed(a, "medexpo://abstracts?type=poster");
		assertEquals(AbstractCategories.class.getName(), posters.getComponent().getClassName());

		// setup runs the full create/start/resume cycle with the posters intent, so the type extra
		// reaches the screen.
		AbstractCategories cats = Robolectric.buildActivity(AbstractCategories.class, posters).setup().get();
		assertEquals(java.util.Arrays.asList("Cardiology", "Operations"), rows(cats.getListView()));
		// The first row stays in the category screen one level down, passing the tapped category
		// as an extra.
		shadowOf(cats.getListView()).performItemClick(0);
		Intent sub = shadowOf(cats).getNextStartedActivity();
		assertEquals(AbstractCategories.class.getName(), sub.getComponent().getClassName());
		assertEquals("Cardiology", sub.getStringExtra("category"));
		// The second row opens the list itself and passes on both the type and the tapped
		// category.
		shadowOf(cats.getListView()).performItemClick(1);
		Intent list = shadowOf(cats).getNextStartedActivity();
		assertEquals(AbstractsList.class.getName(), list.getComponent().getClassName());
		assertEquals("poster", list.getStringExtra("type"));
		assertEquals("Operations", list.getStringExtra("category"));

		// all abstracts: the paper embargoed as a whole is left out
		AbstractsList all = Robolectric.buildActivity(AbstractsList.class).setup().get();
		// The list loads off the main thread, so its rows only exist after settle.
		settle();
		List<String> rows = rows(all.getListView());
		assertTrue(rows.toString(), rows.contains("Early ECG screening outcomes"));
		assertFalse(rows.contains("Late-breaking trial results"));
		// rows() also counts section headers, so this total includes them together with the
		// non-embargoed abstracts.
		assertEquals(3 + 3, rows.size());

		// search matches the free-text authors; Favorite keeps the bookmarked ones
		((TextView) all.findViewById(R.id.searchText)).setText("Okafor");
		// idle moves the main looper's clock forward three seconds, so delayed work posted by the
		// text change runs; settle alone does not move time forward.
		idle();
		// Each match sits under a one-letter section header taken from its title.
		assertEquals(java.util.Arrays.asList("P", "Point-of-care ultrasound in rural clinics", "R", "Robotic carts for ward logistics"), rows(all.getListView()));
		UserDatabase.toggleAbstractBookmark(ctx, "Robotic carts for ward logistics", "pap-3");
		// A RoboMenuItem carrying only a title selects the Favorite filter.
		all.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem().setTitle("Favorite"));
		settle();
		assertEquals(java.util.Arrays.asList("R", "Robotic carts for ward logistics"), rows(all.getListView()));
		// with Visited too: favourites still visited, not one whose visit was taken back
		UserDatabase.toggleAbstractBookmark(ctx, "Point-of-care ultrasound in rural clinics", "pap-1");
		UserDatabase.toggleAbstractVisit(ctx, "pap-1");
		UserDatabase.toggleAbstractVisit(ctx, "pap-3");
		// Toggling pap-3 twice leaves it unvisited, while pap-1 stays visited.
		UserDatabase.toggleAbstractVisit(ctx, "pap-3");
		all.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem().setTitle("Visited"));
		settle();
		// With both filters on, a row must be bookmarked and visited: pap-3 is bookmarked but no
		// longer visited, so only pap-1 remains.
		assertEquals(java.util.Arrays.asList("P", "Point-of-care ultrasound in rural clinics"), rows(all.getListView()));
	}

	@Test
	public void abstractPageFetchesItsBodyOnDemandBookmarksAndDownloadsThePaper() throws Exception {
		// Row 1 (server id pap-1); opening settles, so the body has already been fetched from the
		// server when the page is read.
		AbstractDetail d = page(AbstractDetail.class, 1);
		assertTrue(page(), page().contains("the time to a diagnosis fell from nine days to two"));
		// The linked session shows as a link, and the page offers no visit toggle.
		assertTrue(page().contains(">Imaging Workshop</a>") && !page().contains("toggleVisit"));
		// The screen handles this URL itself and bookmarks the server id of the row it shows.
		d.shouldOverrideUrlLoading(d.webView, "medexpo://toggleBookmark");
		assertTrue(UserDatabase.isAbstractBookmarked(ctx, "pap-1"));

		String paper = "https://m.app-vendor.example/medexpo/handouts/keynote.pdf";
		// A first tap on a paper URL downloads it; after settle the download is recorded as
		// completed.
		d.shouldOverrideUrlLoading(d.webView, paper);
		settle();
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE url = ? AND completed = 1", new String[] { paper }));
		// Once downloaded, the same URL opens a chooser instead of downloading again.
		d.shouldOverrideUrlLoading(d.webView, paper);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(d).getNextStartedActivity().getAction());

		// a paper the server does not know shows its own body; a server id of no paper closes the screen
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO papers (rowid, serverId, name, body) VALUES (9, 'pap-9', 'Local only', 'Kept on the device.')");
		// Row 9 exists only on the device, so the page falls back to the body stored in the row.
		page(AbstractDetail.class, 9);
		assertTrue(page(), page().contains("Kept on the device."));
		// Opened by server id instead of row id; an id with no paper makes the screen finish once
		// the lookup settles.
		AbstractDetail none = Robolectric.buildActivity(AbstractDetail.class, new Intent().putExtra("serverId", "pap-10")).create().get();
		settle();
		assertTrue(none.isFinishing());
	}

	@Test
	public void embargoesHideTheAbstractOrItsBodyUntilTheirDate() {
		// One minute either side of now.
		Date future = new Date(System.currentTimeMillis() + 60000), past = new Date(System.currentTimeMillis() - 60000);
		// An "all" embargo hides the whole abstract only while its date is in the future, and the
		// type matches in any case; a "body" embargo or a null date hides nothing here.
		assertTrue(AbstractsList.isAbstractEmbargoed(future, "ALL"));
		assertFalse(AbstractsList.isAbstractEmbargoed(past, "all"));
		assertFalse(AbstractsList.isAbstractEmbargoed(future, "body"));
		assertFalse(AbstractsList.isAbstractEmbargoed(null, "all"));
		// A body embargo is a separate check: "Body" counts, "all" does not, and a past date lifts
		// it.
		assertTrue(AbstractsList.isAbstractBodyEmbargoed(future, "Body"));
		assertFalse(AbstractsList.isAbstractBodyEmbargoed(future, "all"));
		assertFalse(AbstractsList.isAbstractBodyEmbargoed(past, "body"));
	}

	@Test
	public void lockedAbstractsAskForTheUnlockCodeUntilUnlocked() throws Exception {
		// Replaces the show record with one that locks abstracts; the database installed in setUp
		// stays.
		chooseShow("{\"locked_features\":[\"abstracts\"]}");
		assertFalse(AbstractsList.areAbstractsUnlocked(ctx));
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		// the dashboard's way in asks for the code and opens nothing
		assertEquals(null, routed(a, "medexpo://abstracts?type=poster"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Unlock", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// Writing "abstracts" into the unlocked set is enough; the next check and route see it
		// without a restart.
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putStringSet("unlocked", java.util.Collections.singleton("abstracts")).commit();
		assertTrue(AbstractsList.areAbstractsUnlocked(ctx));
		assertEquals(AbstractsLauncher.class.getName(), routed(a, "medexpo://abstracts").getComponent().getClassName());
	}

	/** The template screen for the row, once its page is built. */
	private static <T extends FMTemplateTheme> T page(Class<T> screen, long id) throws Exception {
		// open sets the screen class on the intent, runs setup and settles, so the page's HTML is
		// ready when this returns.
		return open(screen, new Intent().putExtra("id", id));
	}

	private static AlertDialog tapPurchase(PremiumDocumentDetail d) {
		// The screen must consume the purchase URL for its own sku; the dialog it shows is
		// returned.
		assertTrue(d.shouldOverrideUrlLoading(d.webView, "purchase://" + d.sku));
		return dialog();
	}

	@Test
	public void bookShowsItsDescriptionAndPurchaseLinks() throws Exception {
		page(BookDetail.class, 1);
		String html = page();
		assertTrue(html, html.contains("Handbook of Point-of-Care Ultrasound") && html.contains("The field guide for clinicians."));
		assertTrue(html.contains(">Print edition</a>") && html.contains(">E-book</a>"));
	}

	@Test
	public void premiumDocumentsOfferTheirPriceBranchAndAnUnpaidPurchaseOpensNothing() throws Exception {
		// Row 2's button reads Download and, after the download settles, Open; row 3's leads to
		// purchase on the web.
		PremiumDocumentDetail free = page(PremiumDocumentDetail.class, 2);
		android.widget.Button download = tapPurchase(free).getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Download", download.getText().toString());
		download.performClick();
		settle();
		assertEquals("Open", tapPurchase(free).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Purchase on web", tapPurchase(page(PremiumDocumentDetail.class, 3)).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		PremiumDocumentDetail d = page(PremiumDocumentDetail.class, 1);
		// For a priced document, the dialog names it and its price.
		AlertDialog buy = tapPurchase(d);
		assertEquals("Would you like to purchase Clinical Guide 2027 for $4.99?", shadowOf(buy).getMessage().toString());
		buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming only shows a toast and records no purchase.
		assertEquals("In-app purchases not supported!", ShadowToast.getTextOfLatestToast());
		// Requesting the purchase directly records nothing either, so the dialog still offers
		// Purchase.
		BillingHelper.requestPurchase(d, d.sku);
		settle();
		String bought = "SELECT orderId FROM userPremiumDocuments WHERE productId = 'com.talnora.medexpo.guide2027'";
		assertFalse(UserDatabase.queryHasResults(ctx, bought, null));
		assertEquals("Purchase", shadowOf(tapPurchase(d)).getTitle().toString());

		// a purchase the store completed is recorded and then offered for viewing
		BillingHelper.completePurchaseForTest("order-1", d.sku);
		settle();
		assertTrue(UserDatabase.queryHasResults(ctx, bought, null));
		assertEquals("View", tapPurchase(d).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		PremiumDownloads downloads = Robolectric.buildActivity(PremiumDownloads.class).setup().get();
		assertEquals(java.util.Arrays.asList("Clinical Guide 2027", "Floor Plan"), rows(downloads.getListView()));
		// Clicks position 0 with id 1 on the ListView, so the activity's item handler runs.
		downloads.getListView().performItemClick(null, 0, 1);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(downloads).getNextStartedActivity().getAction());
	}

	@Test
	public void specialOffersShowTheLiveCouponsAndOpenTheAdOrItsExhibitor() throws Exception {
		// The ad engine keeps its own database, so the show's ads table is copied into it through
		// a temporary ATTACH.
		SQLiteDatabase ads = AdEngine.getDatabase(ctx);
		ads.execSQL("ATTACH DATABASE ? AS show", new Object[] { ShellUtils.getDatabasePath(ctx, "medexpo_db.sqlite3", "medexpo").getPath() });
		ads.execSQL("INSERT INTO ads SELECT * FROM show.ads");
		ads.execSQL("DETACH DATABASE show");
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		assertEquals(SpecialOffers.class.getName(), routed(a, "medexpo://specialOffers").getComponent().getClassName());

		SpecialOffers offers = Robolectric.buildActivity(SpecialOffers.class).setup().get();
		ListView list = offers.getListView();
		// Two live coupons are listed.
		assertEquals(2, list.getAdapter().getCount());
		// The row opens the exhibitor with id 1.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));	// SonoView: no landing page
		Intent exhibitor = shadowOf(offers).getNextStartedActivity();
		assertEquals(ExhibitorDetail.class.getName(), exhibitor.getComponent().getClassName());
		assertEquals(1, exhibitor.getLongExtra("id", 0));
		// The first ad opens full screen.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		Intent ad = shadowOf(offers).getNextStartedActivity();
		assertEquals(FullScreenAdView.class.getName(), ad.getComponent().getClassName());

		FullScreenAdView view = Robolectric.buildActivity(FullScreenAdView.class, ad).setup().get();
		// The action bar title is the ad's exhibitor name.
		assertEquals("MediSupply Co.", view.getSupportActionBar().getTitle());
		((android.view.ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// Tapping the ad's content opens its exhibitor.
		assertEquals(ExhibitorDetail.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void arsListsTheOngoingSessionsAndOpensTheirAnswerOrQuestionScreen() throws Exception {
		// Schedule dates are in epoch seconds.
		long now = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		// Both schedules start ten minutes ago, which puts their sessions on the ongoing list.
		db.execSQL("UPDATE schedules SET date = ? WHERE serverId IN ('sch-205', 'sch-206')", new Object[] { now - 600 });
		ArsSessionList screen = Robolectric.buildActivity(ArsSessionList.class).setup().get();
		settle();
		// a session that only takes questions (after the flags came from the server)
		db.execSQL("UPDATE sessions SET audienceResponseEnabled = 0 WHERE serverId = 'ses-106'");
		ListView list = screen.getListView();
		// The update above changed the flag only, so both sessions stay listed.
		assertEquals(java.util.Arrays.asList("Evening Keynote: AI at the Bedside", "Closing Plenary"), rows(list));
		shadowOf(list).performItemClick(0);
		Intent answer = shadowOf(screen).getNextStartedActivity();
		assertEquals(ArsMultipleChoice.class.getName(), answer.getComponent().getClassName());
		assertEquals("sch-205", answer.getStringExtra("scheduleId"));
		// The click honours the flag set after the list loaded and opens the question screen.
		shadowOf(list).performItemClick(1);
		assertEquals(ArsSubmitQuestion.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// the first session ends while the list shows: the second row still opens the second session
		db.execSQL("UPDATE schedules SET date = ? WHERE serverId = 'sch-205'", new Object[] { now - 86400 });
		shadowOf(list).performItemClick(1);
		// Row positions still map to the sessions they showed, so row 1 opens sch-206 and the
		// ended row 0 opens nothing.
		assertEquals("sch-206", shadowOf(screen).getNextStartedActivity().getStringExtra("scheduleId"));
		shadowOf(list).performItemClick(0);
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	/**
	 * Drops the subtitle's first two characters, so only the status words are compared.
	 */
	private static String indicator(ArsTemplate screen) {
		return String.valueOf(screen.getSupportActionBar().getSubtitle()).substring(2);
	}

	@Test
	public void arsPollAnswersDriveTheIndicatorAndAnswersAndQuestionsReachTheServer() throws Exception {
		// sch-205 has a question open on the server.
		ArsMultipleChoice open = Robolectric.buildActivity(ArsMultipleChoice.class, new Intent().putExtra("scheduleId", "sch-205")).setup().get();
		settle();
		assertEquals("Question Available", indicator(open));
		// Answers B; the server's reply shows as a toast.
		open.shouldOverrideUrlLoading(open.webView, "arsmulti://B");
		settle();
		assertEquals("Your answer was received.", ShadowToast.getTextOfLatestToast());
		// A poll result of "nonetconnection" switches the indicator to Disconnected.
		open.onPollComplete("nonetconnection", null, null);
		assertEquals("Disconnected", indicator(open));

		// sch-206 has no question open.
		ArsMultipleChoice closed = Robolectric.buildActivity(ArsMultipleChoice.class, new Intent().putExtra("scheduleId", "sch-206")).setup().get();
		settle();
		assertEquals("Waiting for question", indicator(closed));

		ArsSubmitQuestion ask = Robolectric.buildActivity(ArsSubmitQuestion.class, new Intent().putExtra("scheduleId", "sch-206")).setup().get();
		settle();
		assertEquals("Accepting Questions", indicator(ask));
		// The question screen handles URLs in its WebViewClient, so the client is called directly.
		android.webkit.WebViewClient client = shadowOf(ask.webView).getWebViewClient();
		// An empty question is rejected locally with a toast, without going to the server.
		client.shouldOverrideUrlLoading(ask.webView, "submit://?question=");
		assertEquals("Please enter a question to ask.", ShadowToast.getTextOfLatestToast());
		// A URL-encoded question is sent to the server; the toast confirms it.
		client.shouldOverrideUrlLoading(ask.webView, "submit://?question=Next%20year%3F");
		settle();
		assertEquals("Your question was sent.", ShadowToast.getTextOfLatestToast());
	}
}
