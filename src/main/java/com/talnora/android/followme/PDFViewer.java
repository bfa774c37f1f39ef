/*
 * Shows a downloaded handout PDF as a list of pages and keeps the user's per-page bookmarks and
 * notes. Static helpers resolve a handout from a serverId or rowid through findHandout, pick its
 * button caption from userHandoutPages, and launch the screen. While started, the activity listens
 * to DownloadsManager. downloadsChanged either requests the PDF or, once userDownloads marks it
 * completed, counts its pages, merges the saved rows and installs the adapter. Star taps and note
 * dialogs both go through savePage, which upserts the row and refreshes the list.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handout (PDF) viewer: button captions and actions for a handout, and the user's bookmarks and
 * notes on its pages.
 *
 * A handout is named by its type (session, exhibitor or product) and its rowid in that type's
 * handout table; the screen (extras "handoutId" long, "type") lists the pages of the downloaded
 * PDF, downloading it first when needed. A page's star bookmarks it, a tap edits its note; both are
 * kept in userHandoutPages with the page's link (the handout's URL at that page).
 */
public class PDFViewer extends TimedDualPaneActivity implements DownloadsManager.DownloadListener {

	public static class Handout {
		public long handoutId;
		public String type;
		public String name;
		public String owningName;
		public List<HandoutPage> handoutPages;
	}

	/**
	 * pageNumber is zero-based; page titles and page links add one to it.
	 */
	public static class HandoutPage {
		public int pageNumber;
		public boolean bookmarked;
		public String noteText;
		public String url;
	}

	private static final String CAPTION_CONTEXT = "Handouts";
	/**
	 * Matches "/Type /Page" with optional whitespace but not "/Type /Pages", because the lookahead
	 * rejects a following letter.
	 */
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

	private long handoutId;
	private String type;
	/**
	 * The six columns findHandout returns, or null when the rowid names no handout; onCreate and
	 * downloadsChanged both check for null.
	 */
	private String[] handout;
	/**
	 * Filled once by downloadsChanged; while it is non-empty, the page list is never rebuilt.
	 */
	private final ArrayList<HandoutPage> pages = new ArrayList<HandoutPage>();

	/**
	 * name, URL, owner's name, owner's serverId, download id and rowid of the handout of this type the
	 * where clause (on h, the handout table) picks; null if none.
	 */
	static String[] findHandout(Context ctx, String type, String where, String arg) {
		// Any type other than session or exhibitor is read as a product. Its query returns the
		// rowid in both the download id and rowid positions.
		String sql;
		if ("session".equals(type)) {
			sql = "SELECT h.name, h.permalink, o.title, o.serverId, h.serverId, h.rowid FROM sessionHandouts h JOIN sessions o ON o.rowid = h.sessionId";
		} else if ("exhibitor".equals(type)) {
			sql = "SELECT h.name, h.permalink, o.name, o.serverId, h.serverId, h.rowid FROM exhibitorHandouts h JOIN exhibitors o ON o.rowid = h.exhibitorId";
		} else {
			sql = "SELECT h.title, h.url, o.name, o.serverId, h.rowid, h.rowid FROM productHandouts h JOIN products o ON o.rowid = h.productId";
		}
		// where is joined into the SQL text, so it must be a fixed clause on h with a single ?
		// placeholder for arg; only the first matching row is used.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql + " WHERE " + where, new String[] { arg });
		String[] found = null;
		if (c.moveToFirst()) {
			found = new String[6];
			for (int i = 0; i < 6; i++) {
				found[i] = c.getString(i);
			}
		}
		c.close();
		return found;
	}

	/**
	 * The rowid of the session or exhibitor handout with this serverId (-1 if none).
	 */
	private static long rowidOf(Context ctx, String handoutServerId, String ownerType) {
		String[] h = findHandout(ctx, ownerType, "h.serverId = ?", handoutServerId);
		// A missing handout yields -1. Opening the screen with -1 finds no handout, so it shows an
		// empty title and no pages.
		return h == null ? -1 : Long.parseLong(h[5]);
	}

	public static String getHandoutButtonText(Context ctx, String handoutId, String ownerType, String captionContext) {
		return buttonText(ctx, rowidOf(ctx, handoutId, ownerType), ownerType, captionContext);
	}

	public static String getHandoutButtonText(Context ctx, long handoutId, String ownerType) {
		return buttonText(ctx, handoutId, ownerType, CAPTION_CONTEXT);
	}

	/**
	 * "View Notes" once the handout has a bookmarked page or a page note, else "Take Notes".
	 */
	private static String buttonText(Context ctx, long handoutId, String ownerType, String captionContext) {
		// A page counts as used when it is bookmarked or its note has length above zero; a row
		// with bookmarked 0 and a null note leaves the caption at "Take Notes".
		String key = UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userHandoutPages WHERE handoutId = ? AND type = ? "
				+ "AND (bookmarked = 1 OR length(noteText) > 0)", new String[] { Long.toString(handoutId), ownerType })
				? "View Notes" : "Take Notes";
		return SyncEngine.localizeString(ctx, key, key, captionContext);
	}

	public static void handlePDFAction(Context ctx, String handoutId, String ownerType) {
		handlePDFAction(ctx, rowidOf(ctx, handoutId, ownerType), ownerType);
	}

	public static void handlePDFAction(Context ctx, long handoutId, String ownerType) {
		Intent i = new Intent(ctx, PDFViewer.class);
		i.putExtra("handoutId", handoutId);
		i.putExtra("type", ownerType);
		ctx.startActivity(i);
	}

	public static String getHandoutOwningName(Context ctx, Handout handout) {
		String[] h = findHandout(ctx, handout.type, "h.rowid = ?", Long.toString(handout.handoutId));
		return h == null ? null : h[2];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_buttons);
		// handoutId and type key every userHandoutPages read and write on this screen.
		handoutId = extras.getLong("handoutId");
		type = extras.getString("type");
		handout = findHandout(this, type, "h.rowid = ?", Long.toString(handoutId));
		setTimedAction("Handout Notes");
		// Column 4 is the download id: the handout's serverId, or its rowid for products.
		setTimedId(handout == null ? null : handout[4]);
		actionBar.setTitle(handout == null ? "" : handout[0]);
		setEmptyText(SyncEngine.localizeString(this, "Downloading...", "Downloading...", CAPTION_CONTEXT));
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editNote(pages.get(position));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		DownloadsManager.addListener(this);
		// Called once on start, so a PDF that finished while the screen was stopped is listed
		// without waiting for a listener event.
		downloadsChanged();
	}

	@Override
	protected void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	/**
	 * Lists the pages once the PDF is downloaded; asks for the download the first time.
	 */
	public void downloadsChanged() {
		// Returns at once when the handout is unknown or its pages are already listed, so further
		// download events do nothing.
		if (handout == null || !pages.isEmpty()) {
			return;
		}
		// Spaces are escaped so the URL matches the one stored in userDownloads and the one used
		// in page links.
		String url = handout[1].replace(" ", "%20");
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT localPath, completed FROM userDownloads WHERE url = ?", new String[] { url });
		String path = c.moveToFirst() && c.getInt(1) == 1 ? c.getString(0) : null;
		// An existing row that is not completed means the download was already requested; a new
		// download is added only when no row exists.
		boolean requested = c.getCount() > 0;
		c.close();
		if (path == null) {
			if (!requested) {
				DownloadsManager.addDownload(this, type + "Handout", handout[3], handout[2], handout[4], handout[0], url);
			}
			return;
		}
		int count = 0;
		try {
			// ISO-8859-1 maps every byte to one char, so binary content decodes without loss and
			// the regex sees the raw bytes.
			String pdf = new String(SyncEngine.readAll(new FileInputStream(path)), "ISO-8859-1");
			// pages are the PDF's objects of /Type /Page (the page tree's nodes are /Pages)
			for (Matcher m = PAGE.matcher(pdf); m.find();) count++;
		} catch (Exception e) {
			// A read failure leaves count at 0; pages then stays empty, and the next call to this
			// method tries again.
			e.printStackTrace();
		}
		for (int n = 0; n < count; n++) {
			HandoutPage page = new HandoutPage();
			page.pageNumber = n;
			// Page links use one-based fragments: page number 2 gives url#page=3.
			page.url = url + "#page=" + (n + 1);
			pages.add(page);
		}
		Cursor saved = UserDatabase.getDatabase(this).rawQuery("SELECT pageNumber, bookmarked, noteText FROM userHandoutPages WHERE handoutId = ? AND type = ?",
				new String[] { Long.toString(handoutId), type });
		while (saved.moveToNext()) {
			// Saved rows beyond the current page count are ignored; a row for page 9 is skipped
			// when the file has 5 pages.
			if (saved.getInt(0) < count) {
				pages.get(saved.getInt(0)).bookmarked = saved.getInt(1) == 1;
				pages.get(saved.getInt(0)).noteText = saved.getString(2);
			}
		}
		saved.close();
		setListAdapter(new PagesAdapter());
	}

	private void savePage(HandoutPage page) {
		ContentValues values = new ContentValues();
		values.put("bookmarked", page.bookmarked ? 1 : 0);
		values.put("noteText", page.noteText);
		values.put("url", page.url);
		String[] key = new String[] { Long.toString(handoutId), type, Integer.toString(page.pageNumber) };
		// Upsert by handoutId, type and pageNumber: an update that touches no row is followed by
		// an insert with the key columns added.
		if (UserDatabase.getDatabase(this).update("userHandoutPages", values, "handoutId = ? AND type = ? AND pageNumber = ?", key) == 0) {
			values.put("handoutId", handoutId);
			values.put("type", type);
			values.put("pageNumber", page.pageNumber);
			UserDatabase.getDatabase(this).insert("userHandoutPages", null, values);
		}
		((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
	}

	private void editNote(final HandoutPage page) {
		final EditText text = new EditText(this);
		text.setText(page.noteText);
		new AlertDialog.Builder(this)
				.setTitle(pageTitle(page))
				.setView(text)
				.setPositiveButton(SyncEngine.localizeString(this, "Save", "Save", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Whitespace-only text is saved as null, which hides the caption and keeps
						// the note from counting in buttonText.
						page.noteText = text.getText().toString().trim().length() == 0 ? null : text.getText().toString();
						savePage(page);
					}
				})
				.setNegativeButton(SyncEngine.localizeString(this, "Cancel", "Cancel", CAPTION_CONTEXT), null)
				.show();
	}

	private String pageTitle(HandoutPage page) {
		return SyncEngine.localizeString(this, "Page", "Page", CAPTION_CONTEXT) + " " + (page.pageNumber + 1);
	}

	private class PagesAdapter extends BaseAdapter {
		public int getCount() {
			return pages.size();
		}

		public Object getItem(int position) {
			return pages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			final HandoutPage page = pages.get(position);
			if (view == null) {
				// Recycled rows keep their old contents, so every field below is reset for this
				// page.
				view = ListUtils.getListLayout(PDFViewer.this);
			}
			((TextView) view.findViewById(R.id.list_complex_title)).setText(pageTitle(page));
			TextView caption = (TextView) view.findViewById(R.id.list_complex_caption);
			caption.setText(page.noteText);
			// A page without a note hides its caption rather than showing an empty line.
			caption.setVisibility(page.noteText == null ? View.GONE : View.VISIBLE);
			ImageView star = (ImageView) view.findViewById(com.facebook.android.R.id.button);
			star.setVisibility(View.VISIBLE);
			star.setImageResource(page.bookmarked ? R.drawable.favorite_selected : R.drawable.favorite);
			star.setContentDescription(SyncEngine.localizeString(PDFViewer.this, "Bookmark", "Bookmark", CAPTION_CONTEXT));
			star.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The in-memory flag is toggled first; savePage then stores it and redraws the
					// star.
					page.bookmarked = !page.bookmarked;
					savePage(page);
				}
			});
			return view;
		}
	}
}
