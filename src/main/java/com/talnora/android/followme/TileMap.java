package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * A tiled map (places.type other than 'static'; extra "id" = places rowid): the place's tiles
 * (places.tileUrl, whose {z}/{x}/{y} osmdroid fills in) between its minZoom and maxZoom, with a label
 * on each booth (booths.latitude/longitude) that holds an exhibitor of the category filter
 * (FM_Filters FMSecondaryCategory, else FMPrimaryCategory; -1 or none = every booth). The booth
 * asked for (initialBoothServerId or initialBoothId) and the booths of selectedExhibitorId are
 * highlighted and always shown; the map is centred on the first of them, else on the place's
 * centre. With showYouAreHere the user's position on this place is marked; with "booths" (a
 * HashMap with startBooth and endBooth) the walking route between the two is drawn. A long press
 * drops a map note there (feature mapsAllowDropNotes).
 */
public class TileMap extends TimedDualPaneActivity {
	static final int ROUTE_COLOR = Color.rgb(211, 47, 47);

	Place place;
	MapView mapView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Map");
		Bundle extras = getIntent().getExtras();
		place = Place.getPlaceMatching(this, "WHERE rowid = ?", new String[] { Long.toString(extras.getLong("id")) });
		if (place.tileUrl == null) {
			// a static map (ExhibitorDetail's booth links open TileMap whatever the place)
			startActivity(new Intent(this, GraphicMap.class).putExtras(extras));
			finish();
			return;
		}
		setTimedId(place.serverId);
		actionBar.setTitle(GraphicMap.placeName(this, place));

		mapView = new MapView(this, 256);
		mapView.setTileSource(new XYTileSource("place-" + place.serverId, null, place.minZoom, place.maxZoom, 256, ".png",
				new String[] { place.tileUrl.substring(0, place.tileUrl.indexOf("{z}")) }));
		mapView.setMinZoomLevel(place.minZoom);
		mapView.setMaxZoomLevel(place.maxZoom);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(place.maxZoom);

		ArrayList<Long> highlighted = new ArrayList<Long>();
		if (extras.containsKey("initialBoothServerId")) {
			highlighted.add(boothRowId(this, extras.getString("initialBoothServerId")));
		} else if (extras.containsKey("initialBoothId")) {
			highlighted.add(extras.getLong("initialBoothId"));
		}
		highlighted.addAll(GraphicMap.exhibitorBooths(this, extras.getString("selectedExhibitorId")));
		HashMap<String, Booth> routeBooths = (HashMap<String, Booth>) extras.getSerializable("booths");
		if (routeBooths != null) {
			Booth start = routeBooths.get("startBooth"), end = routeBooths.get("endBooth");
			long from = boothRowId(this, start == null ? null : start.serverId), to = boothRowId(this, end == null ? null : end.serverId);
			highlighted.add(from);
			highlighted.add(to);
			ArrayList<GeoPoint> route = findRoute(this, place.id, boothPoint(this, from), boothPoint(this, to));
			if (route != null) {
				PathOverlay path = new PathOverlay(ROUTE_COLOR, this);
				path.getPaint().setStrokeWidth(8);
				for (GeoPoint point : route) {
					path.addPoint(point);
				}
				mapView.getOverlays().add(path);
			}
		}

		GeoPoint centre = new GeoPoint(place.latitude, place.longitude);
		HashSet<Long> shown = filteredBooths(this, place.id);
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid, number, latitude, longitude FROM booths WHERE placeId = ? AND latitude IS NOT NULL ORDER BY rowid",
				new String[] { Long.toString(place.id) });
		int first = highlighted.size();
		while (c.moveToNext()) {
			int h = highlighted.indexOf(c.getLong(0));
			if (h >= 0 || shown == null || shown.contains(c.getLong(0))) {
				GeoPoint point = new GeoPoint(c.getDouble(2), c.getDouble(3));
				addLabel(GraphicMap.boothLabel(this, c.getLong(0), c.getString(1), h >= 0), point);
				if (h >= 0 && h < first) {
					first = h;
					centre = point;
				}
			}
		}
		c.close();

		if (extras.getBoolean("showYouAreHere")) {
			MapLocation location = MapsLocationProvider.getInstance(this).getCurrentLocation();
			if (location != null && location.place.id == place.id) {
				TextView you = new TextView(this);
				you.setText(SyncEngine.localizeString(this, "You are here", "You are here", GraphicMap.CAPTION_CONTEXT));
				you.setTextColor(Color.WHITE);
				you.setPadding(8, 4, 8, 4);
				GradientDrawable background = new GradientDrawable();
				background.setColor(Color.rgb(0, 0, 179));
				background.setCornerRadius(8);
				you.setBackgroundDrawable(background);
				addLabel(you, new GeoPoint(location.latitude, location.longitude));
			}
		}
		mapView.getController().setCenter(centre);
		if (SyncEngine.isFeatureEnabled(this, "mapsAllowDropNotes", true)) {
			mapView.getOverlays().add(new Overlay(this) {
				@Override
				protected void draw(Canvas canvas, MapView map, boolean shadow) {
				}

				@Override
				public boolean onLongPress(MotionEvent event, MapView map) {
					IGeoPoint point = map.getProjection().fromPixels((int) event.getX(), (int) event.getY());
					ContentValues note = new ContentValues();
					note.put("placeId", place.id);
					note.put("latitude", point.getLatitude());
					note.put("longitude", point.getLongitude());
					GraphicMap.editMapNote(TileMap.this, -1, "", note, showNotes);
					return true;
				}
			});
		}
		setContentView(mapView);
	}

	private void addLabel(TextView label, GeoPoint point) {
		mapView.addView(label, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.CENTER, 0, 0));
	}

	final ArrayList<TextView> noteLabels = new ArrayList<TextView>();

	final Runnable showNotes = new Runnable() {
		@Override
		public void run() {
			for (TextView label : noteLabels) {
				mapView.removeView(label);
			}
			noteLabels.clear();
			GraphicMap.addNoteLabels(TileMap.this, place.id, true, this, new GraphicMap.NoteAdder() {
				@Override
				public void add(TextView label, double latitude, double longitude) {
					noteLabels.add(label);
					addLabel(label, new GeoPoint(latitude, longitude));
				}
			});
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null) {
			showNotes.run();
		}
	}

	@Override
	protected void onDestroy() {
		if (mapView != null) {
			mapView.getTileProvider().detach();
		}
		super.onDestroy();
	}

	static long boothRowId(Context ctx, String serverId) {
		if (serverId == null) {
			return -1;
		}
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM booths WHERE serverId = ?", new String[] { serverId });
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}

	static GeoPoint boothPoint(Context ctx, long boothId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT latitude, longitude FROM booths WHERE rowid = ? AND latitude IS NOT NULL", new String[] { Long.toString(boothId) });
		GeoPoint point = c.moveToFirst() ? new GeoPoint(c.getDouble(0), c.getDouble(1)) : null;
		c.close();
		return point;
	}

	/**
	 * The rowids of the place's booths that hold an exhibitor of the chosen category (the
	 * subcategory when one is chosen), or null when no category is chosen.
	 */
	static HashSet<Long> filteredBooths(Context ctx, long placeId) {
		SharedPreferences filters = ShellUtils.getSharedPreferences(ctx, "FM_Filters", MODE_PRIVATE);
		int category = filters.getInt("FMSecondaryCategory", -1);
		if (category <= 0) {
			category = filters.getInt("FMPrimaryCategory", -1);
		}
		if (category <= 0) {
			return null;
		}
		HashSet<Long> booths = new HashSet<Long>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.rowid FROM booths INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = boothExhibitors.exhibitorId WHERE booths.placeId = ? AND exhibitorCategories.categoryId = ?",
				new String[] { Long.toString(placeId), Integer.toString(category) });
		while (c.moveToNext()) {
			booths.add(c.getLong(0));
		}
		c.close();
		return booths;
	}

	/**
	 * The walking route on a place from one point to another: to the route point nearest the
	 * start, along the links between route points (routePoints.neighbors, serverIds separated by
	 * spaces; a link goes both ways) by the shortest distance to the route point nearest the end,
	 * then to the end. Null when a point is missing or no links join the two route points.
	 */
	static ArrayList<GeoPoint> findRoute(Context ctx, long placeId, GeoPoint from, GeoPoint to) {
		if (from == null || to == null) {
			return null;
		}
		HashMap<String, GeoPoint> points = new HashMap<String, GeoPoint>();
		HashMap<String, HashSet<String>> links = new HashMap<String, HashSet<String>>();
		String start = null, end = null;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, latitude, longitude, neighbors FROM routePoints WHERE placeId = ?", new String[] { Long.toString(placeId) });
		while (c.moveToNext()) {
			GeoPoint point = new GeoPoint(c.getDouble(1), c.getDouble(2));
			points.put(c.getString(0), point);
			if (start == null || point.distanceTo(from) < points.get(start).distanceTo(from)) {
				start = c.getString(0);
			}
			if (end == null || point.distanceTo(to) < points.get(end).distanceTo(to)) {
				end = c.getString(0);
			}
			for (String neighbor : (c.isNull(3) ? "" : c.getString(3)).split(" ")) {
				if (neighbor.length() > 0) {
					link(links, c.getString(0), neighbor);
					link(links, neighbor, c.getString(0));
				}
			}
		}
		c.close();
		if (start == null) {
			return null;
		}

		// Dijkstra over the route points
		HashMap<String, Double> distance = new HashMap<String, Double>();
		HashMap<String, String> previous = new HashMap<String, String>();
		HashSet<String> done = new HashSet<String>();
		distance.put(start, 0.0);
		String current = start;
		while (current != null && !current.equals(end)) {
			done.add(current);
			if (links.containsKey(current)) {
				for (String next : links.get(current)) {
					if (points.containsKey(next) && !done.contains(next)) {
						double d = distance.get(current) + points.get(current).distanceTo(points.get(next));
						if (!distance.containsKey(next) || d < distance.get(next)) {
							distance.put(next, d);
							previous.put(next, current);
						}
					}
				}
			}
			current = null;
			for (String id : distance.keySet()) {
				if (!done.contains(id) && (current == null || distance.get(id) < distance.get(current))) {
					current = id;
				}
			}
		}
		if (current == null) {
			return null;
		}
		ArrayList<GeoPoint> route = new ArrayList<GeoPoint>();
		route.add(to);
		for (String id = end; id != null; id = previous.get(id)) {
			route.add(0, points.get(id));
		}
		route.add(0, from);
		return route;
	}

	private static void link(HashMap<String, HashSet<String>> links, String a, String b) {
		if (!links.containsKey(a)) {
			links.put(a, new HashSet<String>());
		}
		links.get(a).add(b);
	}
}
