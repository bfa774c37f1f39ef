package com.talnora.android.followme.DataTypes;

import android.content.Context;

import java.util.Date;

/**
 * An alert attached to a beacon, triggered when the device comes near it.
 */
public class IBeaconAlert extends Alert {
	public String beaconServerId;
	public String externalId;
	public String exhibitorId;
	public String groupName;
	public String triggerDistance;
	public String extendedAttributes;
	public String actionUrl;
	public int repeatDuration;
	public int minutesLong;
	public boolean deleted;
	public Date startTime;
	public Date endTime;

	public void triggerAlert(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
