package com.talnora.android.followme;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
	@Test
	public void probe() {
		assertEquals("Follow Me", RuntimeEnvironment.getApplication().getString(com.talnora.android.followme.npe.R.string.app_name));
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);
		db.execSQL("create table t(a)");
	}
}
