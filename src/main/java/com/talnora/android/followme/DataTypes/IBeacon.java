package com.talnora.android.followme.DataTypes;

import android.content.Context;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import java.util.Date;

/**
 * A beacon of the show and its monitoring state.
 */
public class IBeacon {
	public String serverId;
	public String name;
	public String groupName;
	public String physicalLabel;
	public String externalId;
	public String rev;
	public String guid;
	public String extendedAttributes;
	public boolean deleted;
	public boolean activated;
	public long version;
	public int majorVersion;
	public int minorVersion;
	public Date updated;
	public Date created;
	public Date lastDetected;
	public Beacon beacon;

	private Region region;
	private boolean inRegion;

	/**
	 * The region of this beacon alone: its UUID (guid), major and minor, named by its serverId
	 * (regions are equal when their names are). The same object on every call.
	 */
	public Region getRegion() {
		if (region == null) {
			region = new Region(serverId, guid == null ? null : Identifier.parse(guid), Identifier.fromInt(majorVersion), Identifier.fromInt(minorVersion));
		}
		return region;
	}

	public boolean isInRegion() {
		return inRegion;
	}

	public void didEnterRegion(Region region) {
		inRegion = true;
	}

	public void didExitRegion(Context ctx) {
		inRegion = false;
	}
}
