package com.talnora.android.followme;

import android.content.Context;

import java.util.List;

/**
 * Handout (PDF) viewer: button captions and actions for a handout, and the user's bookmarks and
 * notes on its pages.
 */
public class PDFViewer extends TimedDualPaneActivity {

	public static class Handout {
		public long handoutId;
		public String type;
		public String name;
		public String owningName;
		public List<HandoutPage> handoutPages;
	}

	public static class HandoutPage {
		public int pageNumber;
		public boolean bookmarked;
		public String noteText;
		public String url;
	}

	public static String getHandoutButtonText(Context ctx, String handoutId, String ownerType, String captionContext) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getHandoutButtonText(Context ctx, long handoutId, String ownerType) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void handlePDFAction(Context ctx, String handoutId, String ownerType) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void handlePDFAction(Context ctx, long handoutId, String ownerType) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getHandoutOwningName(Context ctx, Handout handout) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
