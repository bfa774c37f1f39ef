package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's own database of the show (user.sqlite3): bookmarks, visits, notes, read alerts,
 * downloads and the statistics log.
 */
public class UserDatabase {

	public static SQLiteDatabase getDatabase(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static SQLiteDatabase getDatabase(Context ctx, File path) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void resetDatabase() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void logAction(Context ctx, String action) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void logAction(Context ctx, String action, String id) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void logAction(Context ctx, String action, String id, String subId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void timeAction(Context ctx, String action, String id) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void stopTimingAction(Context ctx, String action, String id) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isScheduleBookmarked(Context ctx, long scheduleRowId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean canUnbookmarkSchedule(Context ctx, long scheduleRowId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void toggleScheduleBookmark(Context ctx, long scheduleRowId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isAbstractBookmarked(Context ctx, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void toggleAbstractBookmark(Context ctx, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void toggleAbstractBookmark(Context ctx, String name, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isAbstractVisited(Context ctx, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void toggleAbstractVisit(Context ctx, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isExhibitorBookmarked(Context ctx, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void toggleExhibitorBookmark(Context ctx, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isExhibitorVisited(Context ctx, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void toggleExhibitorVisited(Context ctx, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isProductBookmarked(Context ctx, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void toggleProductBookmark(Context ctx, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void toggleDocumentBookmark(Context ctx, long documentRowId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void addPremiumDocument(Context ctx, String orderId, String productId, int purchaseState, long purchaseTime) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void flagPhoto(Context ctx, String imageUrl) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static List<PDFViewer.Handout> getHandoutsWithBookmarksOrNotes(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getHandoutName(Context ctx, long handoutId, String type) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static List<PDFViewer.HandoutPage> getHandoutPages(Context ctx, PDFViewer.Handout handout) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
