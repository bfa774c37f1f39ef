package com.talnora.android.followme.DataTypes;

/**
 * An alert sent by the show, possibly from an exhibitor (its rowid).
 */
public class ConferenceAlert extends Alert {
	public String fromExhibitorId;
}
