/*
 * Opens the exhibitor, product and category screens of the medexpo show through Robolectric and
 * checks their lists, searches and bookmarks, and the screens their taps and page links start.
 * List screens are read through titles, where single-letter rows are section headings, and driven
 * through tap, search and back. Page screens are read as webview HTML and driven by follow, which
 * hands a URL to shouldOverrideUrlLoading and returns the next started intent. Some tests first
 * change the show database, preferences or show settings, such as a translation, a locked feature
 * or a profile, to check how the screens respond.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.StandInServer.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.host.WebViewShadow;
import com.talnora.android.followme.npe.R;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The exhibitor and product screens on the sample show medexpo (its schema and data).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewShadow.class)
public class ExhibitorsJobsTest extends Fixtures {

	@Before
	public void setUp() throws Exception {
		// The show is installed with no extra settings.
		install(null);
	}

	private static String titles(ListView list) {
		// Joins the row texts with "|", so "S|SonoView Inc." is a section heading followed by one
		// exhibitor.
		return String.join("|", rows(list));
	}

	private static Intent tap(TimedDualPaneActivity screen, int position) {
		// Clicks the list row at the position, counting heading rows, and returns the intent the
		// screen started, or null when it started none.
		shadowOf(screen.getListView()).performItemClick(position);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Back to the screen: it restarts, as it does when the screen above it closes. */
	private static void back(TimedDualPaneActivity screen) throws Exception {
		// Calls onRestart then onStart, without pausing or resuming, and idles so work queued by
		// the restart runs before the list is read.
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen);
		idle();
	}

	private static void search(TimedDualPaneActivity screen, String text) throws Exception {
		((EditText) screen.findViewById(R.id.searchText)).setText(text);
		// Idles after setting the text so the filtering it starts has finished when the list is
		// read.
		idle();
	}

	@Test
	public void categoriesWithExhibitorsShowTranslatedNamesAndCountsAndOpenTheirExhibitors() throws Exception {
		// Adds a German name for category cat-1; with the language preference set to de, the list
		// shows that name instead of Imaging.
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO translations VALUES ('category', 'cat-1', 'de', 'name', 'Bildgebung')");
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putString("language", "de").commit();
		ExhibitorCategories categories = open(ExhibitorCategories.class, new Intent());
		// top level only, and no category without exhibitors
		assertEquals("Bildgebung (1)|Software (1)|Supplies (1)", titles(categories.getListView()));
		// Position 0 is the translated category, whose intent carries categoryId 1.
		Intent i = tap(categories, 0);
		assertEquals(1, i.getLongExtra("categoryId", 0));

		Exhibitors imaging = open(Exhibitors.class, i);
		assertEquals("Bildgebung", imaging.getSupportActionBar().getTitle());
		ListView list = imaging.getListView();
		assertEquals("S|SonoView Inc.", titles(list));
		// Position 1 is the exhibitor after the "S" heading; its caption lists its booths joined
		// by commas.
		assertEquals("Booth 101, F3, P1", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.list_complex_caption)).getText().toString());
		assertEquals(1, tap(imaging, 1).getLongExtra("id", 0));

		// A null view is passed since the handler does not need the clicked button.
		categories.allExhibitorsClicked(null);
		Exhibitors all = open(Exhibitors.class, shadowOf(categories).getNextStartedActivity());
		assertEquals("C|CarePath Software|M|MediSupply Co.|O|OrthoWalk|S|SonoView Inc.", titles(all.getListView()));
		search(all, "gowns");
		// gowns is not in any exhibitor name, yet MediSupply Co. matches, so the search reaches
		// beyond names.
		assertEquals("M|MediSupply Co.", titles(all.getListView()));
	}

	@Test
	public void productsComeInSectionsWithSearchStarsAndAFavouritesFilter() throws Exception {
		Products products = open(Products.class, new Intent());
		ListView list = products.getListView();
		assertEquals("C|CarePath Scheduler|S|SonoView Cart|SonoView Pocket|Sterile Glove Pack", titles(list));
		// Position 5 is Sterile Glove Pack, product rowid 3.
		assertEquals(3, tap(products, 5).getLongExtra("id", 0));

		// Row 1 is CarePath Scheduler; pressing its star button bookmarks prd-4.
		list.getAdapter().getView(1, null, list).findViewById(com.facebook.android.R.id.button).performClick();
		assertTrue(UserDatabase.isProductBookmarked(ctx, "prd-4"));
		RoboMenuItem favorite = new RoboMenuItem();
		favorite.setTitle("Favorite");
		// The first Favorite press shows only the bookmarked product; the second turns the filter
		// off before the search.
		products.onOptionsItemSelected(favorite);
		assertEquals("C|CarePath Scheduler", titles(products.getListView()));
		products.onOptionsItemSelected(favorite);
		search(products, "gloves");
		assertEquals("S|Sterile Glove Pack", titles(products.getListView()));
	}

	@Test
	public void productCategoriesDrillDownThreeLevelsToTheProductsOfThePath() throws Exception {
		ProductCategories top = open(ProductCategories.class, new Intent());
		assertEquals("Imaging|Software|Supplies", titles(top.getListView()));
		ProductCategories imaging = open(ProductCategories.class, tap(top, 0));
		ProductCategories ultrasound = open(ProductCategories.class, tap(imaging, 0));
		// Two levels down, the button names the path so far, joined by a comma.
		assertEquals("All Imaging, Ultrasound", ((TextView) ultrasound.findViewById(R.id.allExhibitorsButton)).getText().toString());
		assertEquals("Cart|Handheld", titles(ultrasound.getListView()));
		// Row 1 is Handheld, a third-level name, so the tap opens Products for the whole path
		// instead of another category level.
		Intent i = tap(ultrasound, 1);
		assertEquals(Products.class.getName(), i.getComponent().getClassName());
		assertEquals("S|SonoView Pocket", titles(open(Products.class, i).getListView()));
		// Back through the levels: each screen starts again on its own path
		back(ultrasound);
		assertEquals("Cart|Handheld", titles(ultrasound.getListView()));
		assertEquals("All Imaging, Ultrasound", ((TextView) ultrasound.findViewById(R.id.allExhibitorsButton)).getText().toString());
		back(imaging);
		assertEquals("Ultrasound", titles(imaging.getListView()));
		back(top);
		assertEquals("Imaging|Software|Supplies", titles(top.getListView()));
		// a path of two names without a third level ends in the products
		assertEquals(Products.class.getName(), tap(open(ProductCategories.class, tap(open(ProductCategories.class, new Intent()), 2)), 0).getComponent().getClassName());

		// the links of a product's category paths: a full path lists the products, a shorter one the level below
		HashMap<String, String> link = Utils.getUriParameters(ctx, Uri.parse("medexpo://products?category1=Imaging&category2=Ultrasound&category3=Cart"));
		// With category1 to category3 the link starts Products; without category3 it starts
		// ProductCategories for the level below.
		assertEquals(Products.class.getName(), Products.handleProductAction(ctx, link).getComponent().getClassName());
		link.remove("category3");
		assertEquals(ProductCategories.class.getName(), Products.handleProductAction(ctx, link).getComponent().getClassName());
	}

	private static String page(TimedDualPaneActivity screen) {
		// Returns the HTML held by the screen's webview.
		return html(screen.findViewById(R.id.webview));
	}

	/** Follows a link of the page and gives the screen it starts. */
	private static Intent follow(FMTemplateTheme screen, String url) throws Exception {
		// The link is handed to the page's own URL handler, as a tap in the webview would be.
		screen.shouldOverrideUrlLoading(screen.webView, url);
		settle();
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String script(FMTemplateTheme screen) {
		// Returns the last JavaScript the page ran, through which it updates its markers in place.
		return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastEvaluatedJavascript();
	}

	@Test
	public void exhibitorPageFillsEveryBlockTogglesMarksAndStartsItsScreens() throws Exception {
		// The exhibitor screen is opened from its medexpo link, resolved by handleExhibitorAction
		// into an intent.
		ExhibitorDetail page = open(ExhibitorDetail.class, ExhibitorDetail.handleExhibitorAction(ctx, Utils.getUriParameters(ctx, Uri.parse("medexpo://exhibitor?exhibitor=exh-1"))));
		String html = page(page);
		for (String part : new String[] { "<h1 data-id=\"exh-1\">SonoView Inc.</h1>", "href=\"medexpo://map?map=plc-hall&booth=bth-101\"", "<th>Founded</th><td>2009</td>",
				"href=\"http://www.sonoview.example\"", "1 Wave Street Boston, MA 02110 USA", "href=\"booth://plc-hall:bth-101\"", "Imaging &gt; Ultrasound",
				"href=\"event://4\">SonoView Live Demo", "SonoView in 60 seconds</a> 60s", "href=\"medexpo://product?product=prd-1\"", "keynote.pdf\">SonoView brochure" })
			assertTrue(part, html.contains(part));

		// back from a product page opened from it before that page is built, the page is its own again
		ActivityController<ProductDetail> product = Robolectric.buildActivity(ProductDetail.class, follow(page, "medexpo://product?product=prd-1")).setup().pause();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
		product.stop().destroy();
		settle();
		assertEquals(html, page(page));
		follow(page, "medexpo://toggleBookmark");
		assertTrue(UserDatabase.isExhibitorBookmarked(ctx, "exh-1"));
		// The bookmark is shown by adding a class through script instead of reloading the page.
		assertEquals("$('#bookmark').addClass('bookmarked');", script(page));
		follow(page, "medexpo://toggleVisit");
		follow(page, "ift11://");
		// After toggleVisit and the ift11 link the exhibitor is not marked visited, and the last
		// script removes the visited class.
		assertFalse(UserDatabase.isExhibitorVisited(ctx, "exh-1"));
		assertEquals("$('#visited').removeClass('visited');", script(page));
		follow(page, "bookmarkproduct://prd-1");
		assertTrue(UserDatabase.isProductBookmarked(ctx, "prd-1"));

		Intent i = follow(page, "medexpo://notes");
		assertEquals(Notes.class.getName(), i.getComponent().getClassName());
		assertEquals("exh-1", i.getStringExtra("linkedId"));
		assertEquals("SonoView Inc.", i.getStringExtra("linkedName"));
		i = follow(page, "medexpo://addExhibitorToSchedule");
		assertEquals(EditEvent.class.getName(), i.getComponent().getClassName());
		// The schedule screen receives the exhibitor's rowid 1, not its serverId.
		assertEquals(1, i.getLongExtra("exhibitor", 0));
		// the booth's place in its own kind of map, by rowid
		i = follow(page, "booth://plc-hall:bth-101");
		// A booth on plc-hall opens GraphicMap with map rowid 1 and selects the exhibitor; a booth
		// on plc-pavilion opens TileMap with rowid 3 and the booth's serverId.
		assertEquals(GraphicMap.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getLongExtra("id", 0));
		assertEquals("exh-1", i.getStringExtra("selectedExhibitorId"));
		i = follow(page, "booth://plc-pavilion:bth-p1");
		assertEquals(TileMap.class.getName(), i.getComponent().getClassName());
		assertEquals(3, i.getLongExtra("id", 0));
		assertEquals("bth-p1", i.getStringExtra("initialBoothServerId"));
		assertEquals(4, follow(page, "event://4").getLongExtra("id", 0));
		assertEquals(2, follow(page, "exhibitorcategory://2").getLongExtra("categoryId", 0));

		// a website stored with its secure scheme links to it
		FMDatabase.getDatabase(ctx).execSQL("UPDATE exhibitors SET website = 'https://www.medisupply.example' WHERE rowid = 2");
		html = page(open(ExhibitorDetail.class, new Intent().putExtra("id", 2L)));
		// The stored https website is linked as stored, and its link text drops the scheme.
		assertTrue(html, html.contains("href=\"https://www.medisupply.example\">www.medisupply.example</a>"));
	}

	@Test
	public void routeToAnExhibitorStartsAtAPickedExhibitorOrWhereTheUserIs() throws Exception {
		ExhibitorDetail page = open(ExhibitorDetail.class, new Intent().putExtra("id", 4L));
		// From exhibitor 4, routing asks for a start point, with bth-f2 as the destination booth.
		Intent i = follow(page, "medexpo://exhibitorSearch");
		assertTrue(i.getBooleanExtra("routing", false) && i.getBooleanExtra("routingFromExhibitorDetail", false));
		assertEquals("bth-f2", i.getStringExtra("destinationBooth"));
		// only the exhibitors with a booth on the destination's map
		ExhibitorSearchList from = open(ExhibitorSearchList.class, i);
		assertEquals("Route from", from.getSupportActionBar().getTitle());
		assertEquals("C|CarePath Software|M|MediSupply Co.|O|OrthoWalk|S|SonoView Inc.", titles(from.getListView()));
		// Position 3 is MediSupply Co. after the "M" heading; the route then runs on map 2 from
		// bth-f1 to bth-f2, and the pick screen finishes.
		Intent map = tap(from, 3);
		assertEquals(TileMap.class.getName(), map.getComponent().getClassName());
		assertEquals(2, map.getLongExtra("id", 0));
		HashMap<String, Booth> booths = (HashMap<String, Booth>) map.getSerializableExtra("booths");
		assertEquals("bth-f1 bth-f2", booths.get("startBooth").serverId + " " + booths.get("endBooth").serverId);
		assertTrue(from.isFinishing());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.3498);
		fix.setLongitude(-71.0497);
		// With a last known GPS fix set, the same link skips the list and starts the route at
		// bth-f3 on map 2.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		map = follow(page, "medexpo://exhibitorSearch");
		assertEquals(2, map.getLongExtra("id", 0));
		assertEquals("bth-f3", ((HashMap<String, Booth>) map.getSerializableExtra("booths")).get("startBooth").serverId);
	}

	@Test
	public void meetingRequestAsksForTheProfileAndOnceForSharingItThenListsTheStaff() throws Exception {
		StandInServer.start();
		ExhibitorDetail page = open(ExhibitorDetail.class, new Intent().putExtra("id", 1L));
		assertTrue(page(page).contains("medexpo://requestMeeting"));
		follow(page, "medexpo://requestMeeting");
		AlertDialog dialog = dialog();
		assertEquals("Your Profile", shadowOf(dialog).getTitle().toString());
		// Without a profile the dialog asks for one, and its positive button opens MyProfile.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(MyProfile.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// Filling the first name, last name and email makes the next request ask for consent to
		// share them instead.
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0).edit().putString("FM_First_Name", "Ann").putString("FM_Last_Name", "Lee")
				.putString("FM_Email", "ann@example.org").commit();
		follow(page, "medexpo://requestMeeting");
		dialog = dialog();
		assertEquals("Information Shared", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent i = shadowOf(page).getNextStartedActivity();
		assertEquals(MeetingEmployeeList.class.getName(), i.getComponent().getClassName());
		assertEquals("exh-1", i.getStringExtra("exhibitorserverid"));
		// the consent is remembered: the next request goes straight to the staff
		assertEquals(MeetingEmployeeList.class.getName(), follow(page, "medexpo://requestMeeting").getComponent().getClassName());
	}

	/** Taps the item of the screen's latest list dialog and gives the screen it starts. */
	private static Intent pick(TimedDualPaneActivity screen, String item) throws Exception {
		AlertDialog menu = dialog();
		// Finds the item by its text among the dialog's items and clicks it; indexOf gives -1 if
		// the text is missing.
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item));
		settle();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void exhibitorHandoutDownloadsOnlyOnceTheHandoutsAreUnlocked() throws Exception {
		String handout = "https://m.app-vendor.example/medexpo/handouts/keynote.pdf";
		// The show settings are reloaded with exhibitorHandouts added to locked_features.
		chooseShow(read(SHOW + "show.json").replace("\"locked_features\": [", "\"locked_features\": [\"exhibitorHandouts\", "));
		ExhibitorDetail page = open(ExhibitorDetail.class, new Intent().putExtra("id", 1L));
		follow(page, handout);
		assertEquals("[Download, Email, Take Notes]", Arrays.toString(shadowOf(dialog()).getItems()));
		// With handouts locked, Download starts no screen and an Unlock dialog appears.
		assertNull(pick(page, "Download"));
		assertEquals("Unlock", shadowOf(dialog()).getTitle().toString());

		// Restoring the unmodified settings unlocks the handouts, so Download opens Downloads and
		// records a statistics row.
		chooseShow(read(SHOW + "show.json"));
		follow(page, handout);
		assertEquals(Downloads.class.getName(), pick(page, "Download").getComponent().getClassName());
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userStatistics WHERE action = 'Downloading Exhibitor Handout'", null));
	}

	@Test
	public void productPageShowsItsPartsAndOpensVideosHandoutsAndPictures() throws Exception {
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putString("language", "de").commit();
		// The third-level name gets an ampersand so the category link must carry it inside the
		// name.
		FMDatabase.getDatabase(ctx).execSQL("UPDATE productCategories SET level3 = 'Handheld & Pocket' WHERE productId = 1");
		ProductDetail page = open(ProductDetail.class, ProductDetail.handleProductAction(ctx, Utils.getUriParameters(ctx, Uri.parse("medexpo://product?product=prd-1"))));
		String html = page(page);
		// The heading shows the German name, and the category path appears joined with " > ".
		for (String part : new String[] { ">SonoView Pocket (Handgerät)</h1>", "href=\"exhibitor://1\">SonoView Inc.", "href=\"medexpo://survey?survey=srv-product&otherId=prd-1\"",
				"Imaging > Ultrasound > Handheld", "video_id=1\"", "handoutId=1\">Pocket datasheet", "picture_id=2\"" })
			assertTrue(part, html.contains(part));

		follow(page, "productbookmark://prd-1");
		assertTrue(UserDatabase.isProductBookmarked(ctx, "prd-1"));
		assertEquals("$('#bookmark').addClass('bookmarked');", script(page));
		// the page's category link hands its names on whole
		int at = html.indexOf("medexpo://products?");
		Intent products = follow(page, html.substring(at, html.indexOf('"', at)));
		assertEquals(Products.class.getName(), products.getComponent().getClassName());
		// The ampersand in "Handheld & Pocket" arrives as part of the third name rather than
		// splitting it into another parameter.
		assertEquals(Arrays.asList("Imaging", "Ultrasound", "Handheld & Pocket"), products.getStringArrayListExtra("categories"));
		assertEquals(1, follow(page, "exhibitor://1").getLongExtra("id", 0));

		follow(page, "medexpo://handout?handoutId=1");
		assertEquals("[Download, Email, Take Notes]", Arrays.toString(shadowOf(dialog()).getItems()));
		follow(page, "medexpo://video?video_id=1");
		// The video link asks first; the positive button starts the player with the video's
		// address as its data.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent video = shadowOf(page).getNextStartedActivity();
		assertEquals("https://m.app-vendor.example/medexpo/videos/demo.mp4", video.getDataString());
		VideoPlayer player = open(VideoPlayer.class, video);
		// The player's first content child is the VideoView, which is given the same address.
		VideoView view = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(video.getDataString(), shadowOf(view).getVideoURIString());

		// a picture opens the photo screen
		Intent picture = follow(page, "medexpo://picture?picture_id=2");
		assertEquals(Photo.class.getName(), picture.getComponent().getClassName());
		String photo = page(open(Photo.class, picture));
		// The photo screen's HTML shows the picture's image and its Side caption.
		assertTrue(photo, photo.contains("src=\"https://m.app-vendor.example/medexpo/images/product.png\"") && photo.contains("Side"));
	}
}
