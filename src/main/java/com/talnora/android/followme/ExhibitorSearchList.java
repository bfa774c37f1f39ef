package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.DataTypes.Booth;

import java.util.HashMap;

/**
 * The exhibitor list used to pick where a route starts. With extra routing, it lists the
 * exhibitors with a booth on the place of destinationBooth (a booth serverId), and a tap opens
 * TileMap on that place with the route from the exhibitor's booth there to the destination
 * (extra booths: startBooth, endBooth). routingFromExhibitorDetail closes this list once the map
 * opens, so Back returns to the exhibitor. Without routing it is the plain exhibitor list.
 */
public class ExhibitorSearchList extends Exhibitors {
	private Booth destination;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getBoolean("routing", false)) {
			destination = Booth.getBoothMatching(this, "WHERE serverId = ?", new String[] { extras.getString("destinationBooth") });
			if (destination != null)
				placeServerId = destination.placeServerId;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getPageTitle() {
		if (destination == null)
			return super.getPageTitle();
		return SyncEngine.localizeString(this, "Route from", "Route from", CAPTION_CONTEXT);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (destination == null) {
			super.onItemClick(parent, view, position, id);
			return;
		}
		Booth start = Booth.getBoothMatching(this, "WHERE placeId = (SELECT rowid FROM places WHERE serverId = ?) "
				+ "AND rowid IN (SELECT boothId FROM boothExhibitors WHERE exhibitorId = ?) ORDER BY number COLLATE NOCASE",
				new String[] { placeServerId, Long.toString(rowIdMap.get(position)) });
		HashMap<String, Booth> booths = new HashMap<String, Booth>();
		booths.put("startBooth", start);
		booths.put("endBooth", destination);
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM places WHERE serverId = ?", new String[] { placeServerId });
		c.moveToFirst();
		Intent i = new Intent(this, TileMap.class);
		i.putExtra("id", c.getLong(0));
		i.putExtra("booths", booths);
		c.close();
		startActivity(i);
		if (getIntent().getBooleanExtra("routingFromExhibitorDetail", false))
			finish();
	}
}
