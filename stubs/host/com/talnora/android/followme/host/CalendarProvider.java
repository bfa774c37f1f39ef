// Device stand-in (host, not app code): the phone's calendar provider, with one calendar ("Home", _id 3), keeping
// the events written to it. The runner installs it; a test does the same with CalendarProvider.install(app).
package com.talnora.android.followme.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class CalendarProvider extends ContentProvider {
	/** The events written, in order. */
	public final List<ContentValues> events = new ArrayList<>();

	/** The device's calendar: the calendar provider's package installed, and this provider under its authority. */
	public static CalendarProvider install(Application app) {
		PackageInfo provider = new PackageInfo();
		provider.packageName = "com.android.providers.calendar";
		shadowOf(app.getPackageManager()).installPackage(provider);
		return Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
	}

	public boolean onCreate() {
		return true;
	}

	/** The calendars: the one calendar. */
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "name" });
		c.addRow(new Object[] { 3, "Home" });
		return c;
	}

	public Uri insert(Uri uri, ContentValues values) {
		events.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, events.size());
	}

	public String getType(Uri uri) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
