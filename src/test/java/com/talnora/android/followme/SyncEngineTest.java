/*
 * Tests how SyncEngine resolves captions and feature flags from the files and preferences the sync
 * keeps for the current show. setUp calls chooseShow, which writes the show record and clears
 * SyncEngine's cache, so every test reads this record.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Captions and feature flags of the current show, read from what the sync keeps in its files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncEngineTest extends Fixtures {

	@Before
	public void setUp() throws Exception {
		// One locale, features with true, false and object values, and one locked feature.
		chooseShow("{\"full_locales\":[{\"code\":\"en\"}], \"features\":{\"friends\":true, \"mapRouting\":false,"
				+ " \"themeSettings\":{\"headerColor\":\"#123\"}}, \"locked_features\":[\"eventHandouts\"]}");
	}

	@Test
	public void captionsFallBackFromContextToDefaultToShellStringsToDefaultText() throws Exception {
		// A default section plus an Events section that overrides Event.
		write(new File(ShellUtils.getFilesDir(ctx), "captions_en.json"), "{\"default\":{\"Event\":\"Item\", \"Exhibitors\":\"Companies\"},"
				+ " \"Events\":{\"Event\":\"Session\"}}");
		ShellUtils.getShellSharedPreferences(ctx, "StringPrefs", Context.MODE_PRIVATE).edit().putString("Settings", "Options").commit();

		// The context's section wins; a context with no section falls back to default.
		assertEquals("Session", SyncEngine.localizeString(ctx, "Event", "Event", "Events"));
		assertEquals("Item", SyncEngine.localizeString(ctx, "Event", "Event", "Alerts"));
		// With no caption, the shell's string preferences supply the text.
		assertEquals("Options", SyncEngine.localizeString(ctx, "Settings", "Settings", "Events"));
		// Uncaptioned keys return the given default text, or the key itself when there is none.
		assertEquals("Not captioned", SyncEngine.localizeString(ctx, "noCaption", "Not captioned"));
		assertEquals("noCaption", SyncEngine.localizeString(ctx, "noCaption"));
		// Text between %% markers is replaced by its caption; without one, only the markers are
		// removed.
		assertEquals("All Companies", SyncEngine.localizeString(ctx, "All %%Exhibitors%%", "All %%Exhibitors%%", "Exhibitors"));
		assertEquals("Browse by Category", SyncEngine.localizeString(ctx, "Browse by %%Category%%"));

		// another language reads its own captions
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("language", "de").commit();
		// The language preference picks captions_de.json.
		write(new File(ShellUtils.getFilesDir(ctx), "captions_de.json"), "{\"Events\":{\"Event\":\"Veranstaltung\"}}");
		assertEquals("Veranstaltung", SyncEngine.localizeString(ctx, "Event", "Event", "Events"));
	}

	@Test
	public void featureFlagsAndLockedFeaturesComeFromTheShowRecordAndTheUnlocks() {
		assertTrue(SyncEngine.isFeatureEnabled(ctx, "friends", false));
		assertFalse(SyncEngine.isFeatureEnabled(ctx, "mapRouting", true));
		// A non-boolean value counts as enabled; a missing key returns the given default.
		assertTrue(SyncEngine.isFeatureEnabled(ctx, "themeSettings", false));
		assertTrue(SyncEngine.isFeatureEnabled(ctx, "notInTheRecord", true));

		assertTrue(SyncEngine.isFeatureLocked(ctx, "eventHandouts", false));
		// A feature outside locked_features is reported unlocked even when true is passed.
		assertFalse(SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", true));
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit()
				.putStringSet("unlocked", Collections.singleton("eventHandouts")).commit();
		// Once the feature is in the unlocked set, it reads as unlocked.
		assertFalse(SyncEngine.isFeatureLocked(ctx, "eventHandouts", true));
	}
}
