/*
 * Robolectric tests that drive the show's map screens and local-places screens, checking list
 * rows, started intents, drawn views and stored preferences. Every test starts from the show
 * config installed in setUp, and several then change the fixture database with SQL, so later
 * checks in the same test depend on that order. The helpers work together: locate fakes a GPS fix
 * before a screen is built, next pops the next activity start recorded by the application shadow,
 * and texts reads the labels drawn as direct children of a plan or map view. Tests call the
 * fixture's idle() between actions and checks.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.host.WebViewShadow;
import com.talnora.android.followme.host.ZoomButtonsShadow;
import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The maps and local places of the sample show medexpo (stand-in server's schema.sql + data.sql).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = { ZoomButtonsShadow.class, WebViewShadow.class })
public class PlacesJobsTest extends Fixtures {
	// The inherited context is cast so that shadowOf(app) can read the activity starts that
	// screens and launchers make through it; the @Config above makes the test application a plain
	// Application.
	private final Application app = (Application) ctx;

	// Runs before every test, so each one starts from the same installed show.
	@Before
	public void setUp() throws Exception {
		install("{\"urlscheme\":\"medexpo\", \"features\":{\"mapFilters\":true, \"mapsAllowDropNotes\":true}}");
	}

	// Sets the shadow LocationManager's last known GPS fix; it must be called before the screen is
	// built, because screens created afterwards are the ones expected to see it.
	private void locate(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	// Each call consumes one recorded start, so calls must follow the order of the starts; it
	// returns null when nothing more was started.
	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	// Only direct children are read, in child order; nested TextViews are skipped, which suits
	// plan and map views whose booth and note labels are added straight to the view.
	private static List<String> texts(ViewGroup group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView) {
				texts.add(((TextView) group.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	@Test
	public void placesListsTheMapsMarksTheOneTheUserIsInAndOpensEachKind() throws Exception {
		// The fix is set before the activity is built so that the list can mark the place
		// containing it.
		locate(42.3498, -71.0504);	// in the Pavilion, which lies inside the Outdoor Area
		Places places = Robolectric.buildActivity(Places.class).setup().get();
		idle();
		ListView list = places.getListView();
		assertEquals(Arrays.asList("Exhibit Hall", "Outdoor Area", "Pavilion"), rows(list));
		// The title colour of each of the three rows is read from freshly inflated row views,
		// indexed by list position.
		int[] colors = new int[3];
		for (int i = 0; i < 3; i++) {
			colors[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_complex_title)).getCurrentTextColor();
		}
		// Only the innermost place holding the fix, at position 2, gets the 0xFF0000B3 colour; the
		// area containing it, at position 1, stays opaque black 0xFF000000.
		assertEquals(0xFF0000B3, colors[2]);
		assertEquals(0xFF000000, colors[1]);

		// performItemClick takes a view, a position and a row id; position 0 with id 1 must start
		// GraphicMap carrying that id.
		list.performItemClick(null, 0, 1);
		Intent i = next();
		assertEquals(GraphicMap.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getLongExtra("id", 0));
		list.performItemClick(null, 1, 2);
		assertEquals(TileMap.class.getName(), next().getComponent().getClassName());

		// two tiled exhibit maps: the category filter is offered
		RoboMenu menu = new RoboMenu(places);
		places.onPrepareOptionsMenu(menu);
		MenuItem filter = menu.findMenuItem("Filter");
		places.onOptionsItemSelected(filter);
		i = next();
		assertEquals(FilterSelection.class.getName(), i.getComponent().getClassName());
		assertEquals("Maps", i.getStringExtra("context"));
	}

	@Test
	public void mapActionsOpenGraphicMapForStaticPlacesAndTileMapForTheOthers() {
		// With an empty parameter map and several maps in the show, the action opens the list
		// itself; numeric ids choose GraphicMap for place 1 and TileMap for place 3.
		assertEquals(Places.class.getName(), Places.handlePlacesAction(ctx, new HashMap<String, String>()).getComponent().getClassName());
		assertEquals(GraphicMap.class.getName(), Places.handlePlacesAction(ctx, 1).getComponent().getClassName());
		assertEquals(TileMap.class.getName(), Places.handlePlacesAction(ctx, 3).getComponent().getClassName());
		// The map and booth are given here by serverId, and plc-hall resolves to rowid 1.
		Intent hall = Places.handleMapAction(ctx, "plc-hall", "bth-101");
		assertEquals(GraphicMap.class.getName(), hall.getComponent().getClassName());
		assertEquals(1, hall.getLongExtra("id", 0));

		// the dashboard's link: map and booth by serverId
		FMUriLauncher.launchUri(ctx, Uri.parse("medexpo://map?map=plc-outdoor&booth=bth-f1"));
		// launchUri starts the activity through the context, so next() sees it; the map serverId
		// plc-outdoor becomes id 2, and the booth serverId is passed on unchanged.
		Intent outdoor = next();
		assertEquals(TileMap.class.getName(), outdoor.getComponent().getClassName());
		assertEquals(2, outdoor.getLongExtra("id", 0));
		assertEquals("bth-f1", outdoor.getStringExtra("initialBoothServerId"));
		assertTrue(outdoor.getBooleanExtra("showYouAreHere", false));

		// a show with one map opens it at once
		FMDatabase.getDatabase(ctx).execSQL("DELETE FROM places WHERE rowid > 1");
		assertEquals(GraphicMap.class.getName(), Places.handlePlacesAction(ctx, new HashMap<String, String>()).getComponent().getClassName());
	}

	@Test
	public void graphicMapShowsTheBoothsAndATapListsTheirExhibitors() throws Exception {
		// The selected exhibitor exh-3 is expected to colour booth 103, which is child 2, while
		// booth 101 at child 0 keeps the plain colour.
		Intent start = new Intent(ctx, GraphicMap.class).putExtra("id", 1L).putExtra("selectedExhibitorId", "exh-3");
		GraphicMap map = Robolectric.buildActivity(GraphicMap.class, start).setup().get();
		idle();
		assertEquals(Arrays.asList("101", "102", "103"), texts(map.planView));
		assertEquals(GraphicMap.SELECTED_COLOR, ((GradientDrawable) map.planView.getChildAt(2).getBackground()).getColor().getDefaultColor());
		assertEquals(GraphicMap.BOOTH_COLOR, ((GradientDrawable) map.planView.getChildAt(0).getBackground()).getColor().getDefaultColor());

		// Tapping booth 101 shows a dialog listing its exhibitors; picking item 0 must open
		// ExhibitorDetail with id 1.
		map.planView.getChildAt(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SonoView Inc.", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
		Intent i = next();
		assertEquals(ExhibitorDetail.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getLongExtra("id", 0));

		// a plan at an address without an extension is drawn too
		StandInServer.start();
		FMDatabase.getDatabase(ctx).execSQL("UPDATE places SET imageUrl = 'https://m.app-vendor.example/medexpo/images/hall' WHERE rowid = 1");
		// The same start intent is reused, so the selected exhibitor extra still applies.
		map = Robolectric.buildActivity(GraphicMap.class, start).setup().get();
		idle();
		assertNotNull(map.planView.plan);
	}

	@Test
	public void mapNotesAreDroppedWhereTheUserPressesAndShownWhileTheSettingIsOn() throws Exception {
		GraphicMap map = Robolectric.buildActivity(GraphicMap.class, new Intent(ctx, GraphicMap.class).putExtra("id", 1L)).setup().get();
		idle();
		// Plan coordinates (200, 250) are multiplied by the view's scale to give screen pixels;
		// with a scale of 2 the touch lands at (400, 500).
		float scale = map.planView.scale();
		// The ACTION_DOWN comes first so the view knows where the finger is when the long click
		// drops the note.
		map.planView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200 * scale, 250 * scale, 0));
		map.planView.performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Meet Dana here");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("101", "102", "103", "Meet Dana here"), texts(map.planView));
		// The stored x and y are rounded back to 200 and 250, which shows that the screen position
		// was divided by the same scale on the way in.
		android.database.Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT placeId, x, y FROM userMapNotes", null);
		c.moveToFirst();
		assertEquals(Arrays.asList(1L, 200L, 250L), Arrays.asList(c.getLong(0), Math.round(c.getDouble(1)), Math.round(c.getDouble(2))));
		c.close();

		// a tap on the note edits it; deleting removes it
		map.planView.getChildAt(3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(3, map.planView.getChildCount());

		// with the setting off, notes are not shown
		GraphicMap.editMapNote(map, -1, "", new android.content.ContentValues(), map.showNotes);
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("showNotesOnMaps", false).commit();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, map.planView.getChildCount());
	}

	@Test
	public void tileMapShowsTheFilteredBoothsWhereTheUserIsAndTheRoute() throws Exception {
		// The fix supplies the "You are here" label that the showYouAreHere extra asks for.
		locate(42.3501, -71.0501);
		ShellUtils.getSharedPreferences(ctx, "FM_Filters", Context.MODE_PRIVATE).edit().putInt("FMPrimaryCategory", 1).commit();
		// Only serverId is filled in for the start and end booths; the route is expected to run
		// between F1 and F3.
		HashMap<String, Booth> booths = new HashMap<String, Booth>();
		for (String[] b : new String[][] { { "startBooth", "bth-f1" }, { "endBooth", "bth-f3" } }) {
			booths.put(b[0], new Booth());
			booths.get(b[0]).serverId = b[1];
		}
		Intent start = new Intent(ctx, TileMap.class).putExtra("id", 2L).putExtra("booths", booths).putExtra("showYouAreHere", true);
		TileMap map = Robolectric.buildActivity(TileMap.class, start).setup().get();
		idle();
		// F2 holds only a Software exhibitor; F1 is shown as the route's start
		assertEquals(Arrays.asList("F1", "F3", "You are here"), texts(map.mapView));
		// distanceTo gives metres, so the map must be centred within 2 m of booth F1, the route's
		// start, at zoom 18.
		assertTrue(new GeoPoint(42.3504, -71.0506).distanceTo(map.mapView.getMapCenter()) < 2);
		assertEquals(18, map.mapView.getZoomLevel());
		// The tile URL is built from the show's tile path, the place's serverId and then zoom, x
		// and y.
		assertEquals("http://m.app-vendor.example/medexpo/tiles/plc-outdoor/18/79334/96968.png",
				((XYTileSource) map.mapView.getTileProvider().getTileSource()).getTileURLString(new MapTile(18, 79334, 96968)));
		// The last PathOverlay among the overlays is taken as the route; its 6 points match
		// findRoute's result below: start, four walkway points and end.
		PathOverlay route = null;
		for (Overlay overlay : map.mapView.getOverlays()) {
			if (overlay instanceof PathOverlay) {
				route = (PathOverlay) overlay;
			}
		}
		assertEquals(6, route.getNumberOfPoints());

		// a static place asked of TileMap (ExhibitorDetail's booth links) goes to GraphicMap
		Robolectric.buildActivity(TileMap.class, new Intent(ctx, TileMap.class).putExtra("id", 1L)).setup();
		assertEquals(GraphicMap.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void routesFollowTheShortestWalkwayAndNeedAJoinedOne() {
		// F1 and F3 are booth positions on map 2; the expected route leaves F1, follows the
		// walkway points in order and ends at F3.
		GeoPoint f1 = new GeoPoint(42.3504, -71.0506), f3 = new GeoPoint(42.3498, -71.0496);
		assertEquals(Arrays.asList(f1, new GeoPoint(42.3502, -71.0506), new GeoPoint(42.3502, -71.0501), new GeoPoint(42.3502, -71.0496),
				new GeoPoint(42.3500, -71.0496), f3), TileMap.findRoute(ctx, 2, f1, f3));
		// Adding w4 to w1's neighbours offers a shorter walk, and the route drops to four points.
		FMDatabase.getDatabase(ctx).execSQL("UPDATE routePoints SET neighbors = 'w2 w4' WHERE serverId = 'w1'");
		assertEquals(4, TileMap.findRoute(ctx, 2, f1, f3).size());
		// With w3 cut off and w1 joined only to w5, no walkway joins the two booths, and findRoute
		// returns null.
		FMDatabase.getDatabase(ctx).execSQL("UPDATE routePoints SET neighbors = NULL WHERE serverId = 'w3'");
		FMDatabase.getDatabase(ctx).execSQL("UPDATE routePoints SET neighbors = 'w5' WHERE serverId = 'w1'");
		assertNull(TileMap.findRoute(ctx, 2, f1, f3));
		// Map 3 also gives null for the same two points.
		assertNull(TileMap.findRoute(ctx, 3, f1, f3));
	}

	@Test
	public void filterSelectionStoresTheCategoryAndSubcategory() throws Exception {
		// The "Maps" context is the one the Places menu passes to FilterSelection.
		FilterSelection filter = Robolectric.buildActivity(FilterSelection.class, new Intent(ctx, FilterSelection.class).putExtra("context", "Maps")).setup().get();
		idle();
		Spinner categories = (Spinner) filter.findViewById(R.id.spinner1), subcategories = (Spinner) filter.findViewById(R.id.spinner2);
		assertEquals(4, categories.getCount());
		assertEquals("Imaging", categories.getItemAtPosition(1));
		// idle() after each setSelection lets the spinner's selection listener run before
		// visibility or preferences are checked.
		categories.setSelection(1);
		idle();
		assertEquals(View.VISIBLE, subcategories.getVisibility());
		subcategories.setSelection(1);
		idle();
		android.content.SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "FM_Filters", Context.MODE_PRIVATE);
		// Category position 1 and subcategory position 1 are stored as 1 and 2.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(prefs.getInt("FMPrimaryCategory", 0), prefs.getInt("FMSecondaryCategory", 0)));
		categories.setSelection(0);
		idle();
		// Choosing position 0 stores -1.
		assertEquals(-1, prefs.getInt("FMPrimaryCategory", 0));
	}

	@Test
	public void localPlacesByTypeInSectionsWithSearch() throws Exception {
		// With no parameters the categories screen opens, while a subtype parameter is passed on
		// as the subtype extra.
		assertEquals(LocalPlaceCategories.class.getName(), LocalBusinesses.handleEventsAction(ctx, new HashMap<String, String>()).getComponent().getClassName());
		HashMap<String, String> cafe = new HashMap<String, String>();
		cafe.put("subtype", "Cafe");
		assertEquals("Cafe", LocalBusinesses.handleEventsAction(ctx, cafe).getStringExtra("subtype"));
		// a type with two subtypes of one place each opens the categories; a type without places its (empty) list
		HashMap<String, String> type = new HashMap<String, String>();
		type.put("type", "Restaurants");
		assertEquals(LocalPlaceCategories.class.getName(), LocalBusinesses.handleEventsAction(ctx, type).getComponent().getClassName());
		type.put("type", "Parking");
		assertEquals(LocalBusinesses.class.getName(), LocalBusinesses.handleEventsAction(ctx, type).getComponent().getClassName());

		LocalPlaceCategories categories = Robolectric.buildActivity(LocalPlaceCategories.class).setup().get();
		ListView types = categories.getListView();
		assertEquals(Arrays.asList("Hotels", "Restaurants", "Services"), rows(types));
		// The clicked row's view is passed as well, and position 1 must start the list for its
		// type.
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 0);
		Intent i = next();
		assertEquals("Restaurants", i.getStringExtra("type"));

		LocalBusinesses list = Robolectric.buildActivity(LocalBusinesses.class).setup().get();
		idle();
		// Headers read "Type" or "Type - Subtype", and each header is followed by its places.
		assertEquals(Arrays.asList("Hotels", "Harborview Hotel", "Restaurants - Cafe", "Bean There", "Restaurants - Seafood", "Harbor Grill",
				"Services - Pharmacy", "City Pharmacy"), rows(list.getListView()));
		// The click's id argument is 3, but the started detail carries id 2, so the id is taken
		// from the row's data and not from that argument.
		list.getListView().performItemClick(null, 3, 3);
		assertEquals(2, next().getLongExtra("id", 0));

		((EditText) list.findViewById(R.id.searchText)).setText("grill");
		idle();
		assertEquals(Arrays.asList("Restaurants - Seafood", "Harbor Grill"), rows(list.getListView()));
	}

	@Test
	public void localPlaceDetailShowsThePageAndThePinOrTheOfflineMessage() throws Exception {
		LocalPlaceDetail detail = Robolectric.buildActivity(LocalPlaceDetail.class, new Intent(ctx, LocalPlaceDetail.class).putExtra("id", 1L)).setup().get();
		idle();
		String html = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Harbor Grill") && html.contains("href=\"http://www.harborgrill.example\"")
				&& html.contains("href=\"tel://+1 555 0301\"") && html.contains("href=\"location://1\""));
		MapView map = (MapView) detail.findViewById(R.id.mapview);
		assertEquals(View.VISIBLE, map.getVisibility());
		// The first overlay holds the place's pin, and its point must match the place's
		// coordinates to 1e-5 degrees.
		OverlayItem pin = ((ItemizedIconOverlay<?>) map.getOverlays().get(0)).getItem(0);
		assertEquals(42.3489, pin.getPoint().getLatitude(), 1e-5);
		assertEquals(-71.0421, pin.getPoint().getLongitude(), 1e-5);

		detail.shouldOverrideUrlLoading(null, "location://1");
		assertEquals("http://maps.google.com/maps?q=3+Pier+Road,+Boston", next().getData().toString());

		// A null active network makes the device appear offline; a freshly built detail then hides
		// the map and shows the no-connectivity label.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		detail = Robolectric.buildActivity(LocalPlaceDetail.class, new Intent(ctx, LocalPlaceDetail.class).putExtra("id", 1L)).setup().get();
		idle();
		assertEquals(View.GONE, detail.findViewById(R.id.mapview).getVisibility());
		assertEquals("An internet connection is required to view Local Places on a map", ((TextView) detail.findViewById(R.id.no_connectivity_label)).getText().toString());
	}
}
