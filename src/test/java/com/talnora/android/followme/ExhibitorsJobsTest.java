package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import com.talnora.android.followme.host.WebViewShadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The exhibitor and product screens on the sample show medexpo (its schema and data).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewShadow.class)
public class ExhibitorsJobsTest {

	private Context ctx;

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@Before
	public void setUp() throws Exception {
		ctx = SyncEngineTest.chooseShow(read("stubs/server/data/shows/medexpo/show.json"));
		File path = ShellUtils.getDatabasePath(ctx, "medexpo_db.sqlite3");
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		String sql = read("stubs/server/schema.sql").replaceAll("--[^\n]*", "") + read("stubs/server/data/shows/medexpo/data.sql");
		for (String statement : sql.split(";\n")) {
			if (statement.trim().length() > 0)
				db.execSQL(statement);
		}
		db.close();
	}

	@After
	public void tearDown() {
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends TimedDualPaneActivity> T open(Class<T> c, Intent i) {
		org.robolectric.android.controller.ActivityController<T> ac = Robolectric.buildActivity(c, i.setClass(ctx, c)).create();
		ac.get().disableSplashScreen();
		T a = ac.start().postCreate(null).resume().visible().get();
		idle();
		return a;
	}

	private static String title(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		TextView title = (TextView) row.findViewById(R.id.list_complex_title);
		return title == null ? ((TextView) row).getText().toString() : title.getText().toString();
	}

	private static String titles(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(i == 0 ? "" : "|").append(title(list, i));
		return b.toString();
	}

	private static Intent tap(TimedDualPaneActivity screen, int position) {
		shadowOf(screen.getListView()).performItemClick(position);
		return shadowOf(screen).getNextStartedActivity();
	}

	private static void search(TimedDualPaneActivity screen, String text) {
		((EditText) screen.findViewById(R.id.searchText)).setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void categoriesWithExhibitorsShowTranslatedNamesAndCountsAndOpenTheirExhibitors() {
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO translations VALUES ('category', 'cat-1', 'de', 'name', 'Bildgebung')");
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putString("language", "de").commit();
		ExhibitorCategories categories = open(ExhibitorCategories.class, new Intent());
		// top level only, and no category without exhibitors
		assertEquals("Bildgebung (1)|Software (1)|Supplies (1)", titles(categories.getListView()));
		Intent i = tap(categories, 0);
		assertEquals(1, i.getLongExtra("categoryId", 0));

		Exhibitors imaging = open(Exhibitors.class, i);
		assertEquals("Bildgebung", imaging.getSupportActionBar().getTitle());
		ListView list = imaging.getListView();
		assertEquals("S|SonoView Inc.", titles(list));
		assertEquals("Booth 101", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.list_complex_caption)).getText().toString());
		assertEquals(1, tap(imaging, 1).getLongExtra("id", 0));

		categories.allExhibitorsClicked(null);
		Exhibitors all = open(Exhibitors.class, shadowOf(categories).getNextStartedActivity());
		assertEquals("C|CarePath Software|M|MediSupply Co.|S|SonoView Inc.", titles(all.getListView()));
		search(all, "gowns");
		assertEquals("M|MediSupply Co.", titles(all.getListView()));
	}

	@Test
	public void productsComeInSectionsWithSearchStarsAndAFavouritesFilter() {
		Products products = open(Products.class, new Intent());
		ListView list = products.getListView();
		assertEquals("C|CarePath Scheduler|S|SonoView Cart|SonoView Pocket|Sterile Glove Pack", titles(list));
		assertEquals(3, tap(products, 5).getLongExtra("id", 0));

		list.getAdapter().getView(1, null, list).findViewById(com.facebook.android.R.id.button).performClick();
		assertTrue(UserDatabase.isProductBookmarked(ctx, "prd-4"));
		RoboMenuItem favorite = new RoboMenuItem();
		favorite.setTitle("Favorite");
		products.onOptionsItemSelected(favorite);
		assertEquals("C|CarePath Scheduler", titles(products.getListView()));
		products.onOptionsItemSelected(favorite);
		search(products, "gloves");
		assertEquals("S|Sterile Glove Pack", titles(products.getListView()));
	}

	@Test
	public void productCategoriesDrillDownThreeLevelsToTheProductsOfThePath() {
		ProductCategories top = open(ProductCategories.class, new Intent());
		assertEquals("Imaging|Software|Supplies", titles(top.getListView()));
		ProductCategories imaging = open(ProductCategories.class, tap(top, 0));
		ProductCategories ultrasound = open(ProductCategories.class, tap(imaging, 0));
		assertEquals("All Imaging, Ultrasound", ((TextView) ultrasound.findViewById(R.id.allExhibitorsButton)).getText().toString());
		assertEquals("Cart|Handheld", titles(ultrasound.getListView()));
		Intent i = tap(ultrasound, 1);
		assertEquals(Products.class.getName(), i.getComponent().getClassName());
		assertEquals("S|SonoView Pocket", titles(open(Products.class, i).getListView()));
		// a path of two names without a third level ends in the products
		assertEquals(Products.class.getName(), tap(open(ProductCategories.class, tap(open(ProductCategories.class, new Intent()), 2)), 0).getComponent().getClassName());

		// the links of a product's category paths: a full path lists the products, a shorter one the level below
		HashMap<String, String> link = FMUriLauncher.parseParameters(Uri.parse("medexpo://products?category1=Imaging&category2=Ultrasound&category3=Cart"));
		assertEquals(Products.class.getName(), Products.handleProductAction(ctx, link).getComponent().getClassName());
		link.remove("category3");
		assertEquals(ProductCategories.class.getName(), Products.handleProductAction(ctx, link).getComponent().getClassName());
	}

	public void explore() throws Exception {
		ExhibitorCategories ec = open(ExhibitorCategories.class, new Intent());
		idle();
		ListView list = ec.getListView();
		System.out.println("EC count " + list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(com.talnora.android.followme.npe.R.id.list_complex_title)).getText());
		Exhibitors ex = open(Exhibitors.class, new Intent(ctx, Exhibitors.class).putExtra("categoryId", 1L));
		idle();
		list = ex.getListView();
		System.out.println("EX count " + list.getAdapter().getCount() + " title " + ex.getSupportActionBar().getTitle());
		Products pr = open(Products.class, new Intent());
		list = pr.getListView();
		System.out.println("PR count " + list.getAdapter().getCount() + " title " + pr.getSupportActionBar().getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println(list.getAdapter().getItem(i));
		ProductCategories pc = open(ProductCategories.class, new Intent());
		list = pc.getListView();
		System.out.println("PC count " + list.getAdapter().getCount() + " title " + pc.getSupportActionBar().getTitle());
		shadowOf(list).performItemClick(0);
		Intent n = shadowOf(pc).getNextStartedActivity();
		System.out.println(n + " " + n.getExtras());
		Intent pi = Products.handleProductAction(ctx, FMUriLauncher.parseParameters(android.net.Uri.parse("medexpo://products?category1=Imaging&category2=Ultrasound&category3=Handheld")));
		System.out.println(pi + " " + pi.getExtras());
		ExhibitorDetail ed = open(ExhibitorDetail.class, new Intent(ctx, ExhibitorDetail.class).putExtra("id", 1L));
		idle();
		System.out.println("ED " + ((WebViewShadow) org.robolectric.shadow.api.Shadow.extract(ed.webView)).html);
		ProductDetail pd = open(ProductDetail.class, new Intent(ctx, ProductDetail.class).putExtra("id", 1L));
		idle();
		System.out.println("PD " + ((WebViewShadow) org.robolectric.shadow.api.Shadow.extract(pd.webView)).html);
	}
}
