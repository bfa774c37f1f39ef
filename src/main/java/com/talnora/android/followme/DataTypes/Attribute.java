package com.talnora.android.followme.DataTypes;

/**
 * A named custom attribute of a session, schedule, person or speaker.
 */
public class Attribute {
	public String name;
	public String value;
}
