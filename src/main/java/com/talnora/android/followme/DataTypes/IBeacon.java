package com.talnora.android.followme.DataTypes;

import android.content.Context;

import org.altbeacon.beacon.Beacon;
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

	public Region getRegion() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public boolean isInRegion() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void didEnterRegion(Region region) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void didExitRegion(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
