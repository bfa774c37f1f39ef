package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;

/**
 * An exhibitor's booth on a map place (booths table). Serializable, so a start and an end booth
 * can travel to the map in an Intent.
 */
public class Booth implements Serializable {
	public String serverId;
	public String number;
	public String placeServerId;

	/**
	 * The first booth the clause selects, or null. The clause reads the booths table alone, e.g.
	 * "WHERE serverId = ?".
	 */
	public static Booth getBoothMatching(Context ctx, String whereClause, String[] args) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, number, (SELECT serverId FROM places WHERE places.rowid = booths.placeId) FROM booths "
				+ whereClause, args);
		Booth booth = null;
		if (c.moveToFirst()) {
			booth = new Booth();
			booth.serverId = c.getString(0);
			booth.number = c.getString(1);
			booth.placeServerId = c.getString(2);
		}
		c.close();
		return booth;
	}

	/**
	 * The booth of the location's place nearest to it, or null when the place has no placed booth.
	 */
	public static Booth loadBoothFromLocation(MapLocation location) {
		String lat = Double.toString(location.latitude), lon = Double.toString(location.longitude);
		return getBoothMatching(location.context, "WHERE placeId = ? AND latitude IS NOT NULL AND longitude IS NOT NULL "
				+ "ORDER BY (latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?) LIMIT 1",
				new String[] { Long.toString(location.place.id), lat, lat, lon, lon });
	}
}
