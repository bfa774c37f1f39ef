package com.talnora.android.followme.DataTypes;

/**
 * An alert triggered by entering a geographic area.
 */
public class GeofencedAlert extends Alert {
}
