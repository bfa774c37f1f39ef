/*
 * Drives show screens under Robolectric and checks what they display and which screens they open
 * next. Most tests build an activity, call StandInServer.settle() so background AsyncTask work and
 * the main looper both run to quiet, and then read the result through a list adapter or the page
 * HTML. The search test also holds back the looper on purpose, to show that earlier results stay
 * on screen while a new query is still running. Only the Twitter sign-in test starts the server
 * process itself. The helpers row, search and count keep the repeated reading steps in one place.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.host.WebViewShadow;
import com.talnora.android.followme.npe.R;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Universal search, Twitter, registration assets, photos, treasure hunts and show documents on the
 * sample show medexpo (its schema and data).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewShadow.class)
public class SearchJobsTest extends Fixtures {

	/**
	 * Runs before every test, so each test starts from the state that the base class's
	 * install(null) leaves.
	 */
	@Before
	public void setUp() throws Exception {
		install(null);
	}

	/**
	 * Asks the adapter for a new row view (convertView null), so nothing from a recycled view can
	 * leak into the text that is read. The id must name a TextView in that row, or the cast or the
	 * lookup fails.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Only create() is run, not the full lifecycle. The settle() that follows lets the background
	 * search finish and post its rows before the caller reads them.
	 */
	private FMSearchableActivity search(String query) throws Exception {
		FMSearchableActivity s = Robolectric.buildActivity(FMSearchableActivity.class,
				new Intent(ctx, FMSearchableActivity.class).putExtra("query", query)).create().get();
		StandInServer.settle();
		return s;
	}

	@Test
	public void searchScoresRowsWithEveryTermAndOpensTheDocumentsScreen() throws Exception {
		// Neither term is left out of the match: a query with two words yields zero results here,
		// so a row must contain both words.
		assertEquals("Your search returned 0 results.", ((TextView) search("ultrasound workshop").findViewById(R.id.resultCount)).getText().toString());
		// opened again with the same query (as after a rotation), the new screen searches too
		search("care");
		// The expected count text is built from the adapter's own count, so the wording is checked
		// without fixing a number of results.
		FMSearchableActivity s = search("care");
		ListView list = s.getListView();
		assertEquals("Your search returned " + list.getAdapter().getCount() + " results.", ((TextView) s.findViewById(R.id.resultCount)).getText().toString());
		// a title starting with the term ranks above one ending with it
		assertEquals("CarePath Software", row(list, 0, R.id.title));
		assertEquals("EXHIBITOR", row(list, 0, R.id.type));
		// and among inner matches the term covering more of the title ranks higher
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(row(list, i, R.id.title));
		}
		// Only relative order is compared, because other rows may sit between the two titles.
		assertTrue(titles.indexOf("ECG Screening in Primary Care") < titles.indexOf("Opening Keynote: The Future of Care"));

		s = search("daily");
		assertEquals("Show Daily, Day 2", row(s.getListView(), 0, R.id.title));
		// A click on position 0 with a null view and id 0 is enough, because the handler is called
		// directly rather than through a real list.
		s.onItemClick(s.getListView(), null, 0, 0);
		StandInServer.settle();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(ShowDocuments.class.getName(), i.getComponent().getClassName());
		assertEquals("daily", i.getStringExtra("type"));
		// The screen is built from the intent the search screen fired, so the "type" extra checked
		// above is what selects its two documents.
		ShowDocuments docs = Robolectric.buildActivity(ShowDocuments.class, i).create().get();
		assertEquals(2, docs.getListView().getAdapter().getCount());
		// Creating the document screen already starts an activity whose data string is the first
		// handout's PDF address.
		assertEquals("https://m.app-vendor.example/medexpo/handouts/keynote.pdf", shadowOf(docs).getNextStartedActivity().getDataString());

		// a new query runs in the background; the rows shown stay the last query's until it is done
		list = s.getListView();
		int shown = list.getAdapter().getCount();
		s.onNewIntent(new Intent().putExtra("query", "care"));
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// This is the same quiet-pool loop as settle(), but it never idles the main looper. The
		// query's background work can finish (three checks in a row, about 60 ms, with no active
		// task and an empty queue), but its result is not delivered yet.
		for (int quiet = 0; quiet < 3; quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1) Thread.sleep(20);
		// With the main looper held back, the adapter still has the last query's count and first
		// row.
		assertEquals(shown, list.getAdapter().getCount());
		assertEquals("Show Daily, Day 2", row(list, 0, R.id.title));
		// Idling the looper now delivers the new query's rows. getListView() is asked again below
		// rather than reusing the old reference.
		StandInServer.settle();
		assertEquals("CarePath Software", row(s.getListView(), 0, R.id.title));
	}

	@Test
	public void twitterFallsBackToTheCachedFeedAndOpensATweetPage() throws Exception {
		// a show the feed server does not know, so the download fails
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "nofeed").commit();
		// A database is created for the unknown show with an empty twitterPosts table, so the
		// Twitter screen has a local table to read even though the download fails.
		File path = ShellUtils.getDatabasePath(ctx, "nofeed_db.sqlite3", "nofeed");
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE twitterPosts (fromUserProfileImageUrl TEXT, date INTEGER)");
		db.close();
		Twitter t = Robolectric.buildActivity(Twitter.class).create().get();
		StandInServer.settle();
		// With the download failing and no cached file, the list is empty.
		assertEquals(0, t.getListView().getAdapter().getCount());

		// This cached feed has one row in the same rows/value shape as a feed answer. The second
		// screen shows that row even though the download still fails.
		write(new File(ShellUtils.getFilesDir(ctx), "twitter.json"),
				"{\"rows\":[{\"value\":{\"tweet_id\":\"7\",\"from_user\":\"danaw\",\"text\":\"Hello #medexpo\"}}]}");
		t = Robolectric.buildActivity(Twitter.class).create().get();
		StandInServer.settle();
		ListView list = t.getListView();
		// The title is "@" followed by from_user, and the caption is the tweet text unchanged.
		assertEquals("@danaw", row(list, 0, R.id.title));
		assertEquals("Hello #medexpo", row(list, 0, R.id.caption));
		t.onItemClick(list, null, 0, 0);
		Intent i = shadowOf(t).getNextStartedActivity();
		assertEquals(SimpleWebView.class.getName(), i.getComponent().getClassName());
		assertEquals("Twitter - danaw", i.getStringExtra("title"));
		// The page title and URL are both built from from_user, and the URL also uses tweet_id.
		assertEquals("http://twitter.com/danaw/status/7", i.getStringExtra("url"));
	}

	@Test
	public void twitterSignsInWithThePinAndPostsATweet() throws Exception {
		// Starts the server once per JVM, so a later call returns at once and the server keeps its
		// state.
		StandInServer.start();
		TwitterAuthorization auth = Robolectric.buildActivity(TwitterAuthorization.class).setup().get();
		StandInServer.settle();
		// the user authorizes the app on the sign-in page, which then shows the PIN
		String page = new String(new URL(shadowOf((WebView) auth.findViewById(R.id.webview)).getLastLoadedUrl() + "&authorize=1").openStream().readAllBytes(), StandardCharsets.UTF_8);
		// With (?s), "." also matches line breaks, so the whole page is reduced to the digits
		// inside the pin heading. If the heading is missing, replaceAll leaves the page unchanged
		// and the PIN entry fails.
		String pin = page.replaceAll("(?s).*<h1 id=\"pin\">(\\d+)</h1>.*", "$1");
		((EditText) auth.findViewById(R.id.pin)).setText(pin);
		auth.findViewById(R.id.button).performClick();
		StandInServer.settle();
		// A result code of 1 equals Activity.RESULT_FIRST_USER.
		assertEquals(1, shadowOf(auth).getResultCode());
		String stored = ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0).getString(Twitter.ACCESS_TOKEN, "");
		// The stored token must be non-empty and must differ from its decrypted form, which shows
		// it is not kept in plain text.
		assertTrue(stored.length() > 0 && !TwitterAuthorization.decryptTwitter(stored).equals(stored));

		TwitterPost post = Robolectric.buildActivity(TwitterPost.class).setup().get();
		// The timestamp makes the text unique on each run, so the top caption must be this post
		// and not one left by an earlier run on the same server.
		String text = "#medexpo Posted at " + System.currentTimeMillis();
		((EditText) post.findViewById(R.id.tweet_text)).setText(text);
		post.findViewById(R.id.button).performClick();
		assertEquals("Post successful.", ShadowToast.getTextOfLatestToast());
		Twitter t = Robolectric.buildActivity(Twitter.class).setup().get();
		StandInServer.settle();
		assertEquals(text, row(t.getListView(), 0, R.id.caption));
	}

	@Test
	public void registrationPageShowsTheCheckInImageOnceAndTheUsersAssets() throws Exception {
		write(new File(ShellUtils.getFilesDir(ctx), "captions_en.json"), read(SHOW + "captions/en.json"));
		String checkin = "https://m.app-vendor.example/medexpo/images/barcode.png";
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putString("QuickCheckinImage", checkin).commit();
		// The check-in image URL is also stored as an asset, so the page gets the same image from
		// two sources.
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userAssets (url, name) VALUES (?, 'Check-in'), ('https://m.app-vendor.example/medexpo/images/badge.png', 'Badge')",
				new String[] { checkin });
		String page = html(Robolectric.buildActivity(Assets.class).create().get().webView);
		// A split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
		// times the text occurs. A value of exactly 1 means the duplicate image is shown once.
		assertEquals(1, page.split("barcode.png", -1).length - 1);
		assertTrue(page.contains("scan this barcode"));
		assertTrue(page.contains("<img src=\"https://m.app-vendor.example/medexpo/images/badge.png\"/>"));
	}

	@Test
	public void photoPageShowsThePictureAndKeepsAFlag() throws Exception {
		String img = "https://m.app-vendor.example/medexpo/images/product.png";
		Photo p = Robolectric.buildActivity(Photo.class, new Intent(ctx, Photo.class).putExtra("img", img).putExtra("caption", "The Pocket")).create().get();
		// The image id is taken from the file name without its extension, so "product.png" gives
		// id "product".
		assertTrue(html(p.webView).contains("<img id=\"product\" src=\"" + img + "\""));
		assertTrue(html(p.webView).contains("<p>The Pocket</p>"));
		assertTrue(p.shouldOverrideUrlLoading(p.webView, "flag://product"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandInServer.settle();
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userFlaggedPhotos WHERE url = ?", new String[] { img }));
		// a file name without an extension after a dotted host
		p = Robolectric.buildActivity(Photo.class, new Intent(ctx, Photo.class).putExtra("img", img.replace(".png", ""))).create().get();
		assertTrue(html(p.webView).contains("<img id=\"product\""));
	}

	/**
	 * part is a regular expression. For example, count("a-b-", "-") splits into "a", "b" and ""
	 * and returns 2.
	 */
	private static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	@Test
	public void treasureHuntCompletesGoalsWhoseCodeHashMatches() throws Exception {
		// handleAction turns the deep link into the intent that opens hunt-1, and setup() runs the
		// whole lifecycle.
		TreasureHunt h = Robolectric.buildActivity(TreasureHunt.class,
				FMUriLauncher.handleAction(ctx, Uri.parse("medexpo://treasureHunt?hunt=hunt-1"))).setup().get();
		assertEquals(3, count(html(h.webView), "class=\"notcompleted\""));
		assertTrue(html(h.webView).contains("Fill in your profile"));

		// The lower-case code leaves all three goals open, so codes are matched case by case.
		h.shouldOverrideUrlLoading(h.webView, "medexpo://huntCode?hunt=hunt-1&code=keynote");
		assertEquals(3, count(html(h.webView), "class=\"notcompleted\""));
		h.shouldOverrideUrlLoading(h.webView, "medexpo://huntCode?hunt=hunt-1&code=KEYNOTE");
		String page = html(h.webView);
		assertTrue(page.contains("<li class=\"completed\" id=\"goal2\">"));
		// One goal is worth 10 points here, which is not yet enough to finish the passport.
		assertTrue(page.contains("Points: 10") && !page.contains("Passport complete"));
		// a goal without a description shows none
		assertTrue(page.contains("Meet MediSupply</a><p></p>"));
		h.shouldOverrideUrlLoading(h.webView, "medexpo://huntCode?hunt=hunt-1&code=MEDISUPPLY");
		// 30 of the 30 points required, one goal still open
		assertTrue(html(h.webView).contains("Points: 30") && html(h.webView).contains("Passport complete"));
	}

	@Test
	public void attendeeLinkOpensThePersonWithThatAttendeeId() throws Exception {
		AlertDetail event = Robolectric.buildActivity(AlertDetail.class, new Intent(ctx, AlertDetail.class).putExtra("id", 1L)).setup().get();
		StandInServer.settle();
		event.webView.getWebViewClient().shouldOverrideUrlLoading(event.webView, "attendee://att-1002");
		Intent i = shadowOf(event).getNextStartedActivity();
		assertEquals("att-1002", i.getStringExtra("attendeeId"));
		Robolectric.buildActivity(MeetingAttendeeDetail.class, i).setup();
		StandInServer.settle();
		// The attendee's name appears on the page only if the id from the link led to the right
		// person.
		assertTrue(page().contains("Erik Lund"));
	}
}
