package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

/**
 * A map place of the show (places table): a static floor plan (type 'static': imageUrl, width,
 * height) or a tiled map (tileUrl, minZoom, maxZoom, centre latitude/longitude); a place located
 * by GPS (locationTechnology 'gps') covers radius metres around its centre.
 */
public class Place {
	public long id;
	public String name;
	public String serverId;
	public String type;
	public String imageUrl;
	public int width;
	public int height;
	public String tileUrl;
	public int minZoom;
	public int maxZoom;
	public double latitude;
	public double longitude;
	public double radius;

	/**
	 * The first place of "SELECT … FROM places <whereClause>", or null when none matches.
	 */
	public static Place getPlaceMatching(Context ctx, String whereClause, String[] args) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, serverId, type, imageUrl, width, height, tileUrl, minZoom, maxZoom, latitude, longitude, radius FROM places " + whereClause, args);
		Place place = null;
		if (c.moveToFirst()) {
			place = new Place();
			place.id = c.getLong(0);
			place.name = c.getString(1);
			place.serverId = c.getString(2);
			place.type = c.getString(3);
			place.imageUrl = c.getString(4);
			place.width = c.getInt(5);
			place.height = c.getInt(6);
			place.tileUrl = c.getString(7);
			place.minZoom = c.getInt(8);
			place.maxZoom = c.getInt(9);
			place.latitude = c.getDouble(10);
			place.longitude = c.getDouble(11);
			place.radius = c.getDouble(12);
		}
		c.close();
		return place;
	}
}
