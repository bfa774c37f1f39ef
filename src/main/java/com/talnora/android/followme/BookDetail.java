/*
 * Shows one book, chosen by the "id" extra as a rowId in the books table. onCreate reads the row
 * into a cursor kept as a field, then sets the title from the book's type and the timed id from
 * serverId. When the template arrives, ParseBook fills it on a background thread with the image,
 * name, description and links. It closes the cursor there and calls finishParsingTemplate back on
 * the UI thread.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talnora.android.followme.Template.Template;

public class BookDetail extends FMTemplateTheme implements DownloadsManager.DownloadListener, ImageCaching.Delegate {

    private Cursor book;
    private long bookId;

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle, "book");

		bookId = getIntent().getExtras().getLong("id");
		book = FMDatabase.getDatabase(this).rawQuery("SELECT name, imageUrl, description, type, serverId FROM books WHERE rowId = ?",
				new String[] { Long.toString(bookId) });
		// Moves onto the single row so the getString calls can read it. The cursor stays open
		// until ParseBook closes it.
		book.moveToNext();

		// The type column serves as both the title and its localization key; a null type falls
		// back to "Book".
		if (book.getString(3) != null) {
			actionBar.setTitle(SyncEngine.localizeString(this, book.getString(3)));
		} else {
			actionBar.setTitle(SyncEngine.localizeString(this, "Book"));
		}

		setTimedAction("Book");
		setTimedId(book.getString(4));
	}

	@Override
	public void gotTemplate(Template template) {
		tpl = template;
		new ParseBook().execute();
	}

    @Override
    public void downloadsChanged() {

    }

    @Override
    public void imageCached(String url) {

    }

    private class ParseBook extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            if (!book.isNull(1)) {
                // Prefers the cached copy. Otherwise the page shows the remote URL and a download
                // starts with no delegate, so this page is not refreshed when the download
                // finishes.
                Uri localUri = ImageCaching.localURLForURL(context, book.getString(1), false);
                if (localUri != null) {
                    tpl.assign("IMGSRC", localUri.toString());
                    tpl.parse("main.image");
                } else {
                    tpl.assign("IMGSRC", book.getString(1));
                    ImageCaching.cacheURL(context, book.getString(1), null);
                    tpl.parse("main.image");
                }
            }

            tpl.assign("NAME", book.getString(0));

            if (book.getString(2) != null) {
                tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(context, book.getString(2), 2));
                tpl.parse("main.description");
            }

            Cursor linksCursor = FMDatabase.getDatabase(context).rawQuery(
                    "SELECT name, url, price FROM bookLinks WHERE bookId = ?", new String[] { Long.toString(bookId) });
            boolean hasLinks = false;
            while (linksCursor.moveToNext()) {
                // Only links with a non-empty name and URL are emitted. hasLinks records whether
                // any were, so the links block appears only then.
                if (linksCursor.getString(0) != null && linksCursor.getString(0).length() > 0 && linksCursor.getString(1) != null
                        && linksCursor.getString(1).length() > 0) {
                    tpl.assign("LINKNAME", linksCursor.getString(0));
                    tpl.assign("LINKURL", linksCursor.getString(1));
                    tpl.parse("main.links.link");
                    hasLinks = true;
                }
            }
            linksCursor.close();
            if (hasLinks) {
                tpl.parse("main.links");
            }
            book.close();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread after doInBackground has filled every block.
            finishParsingTemplate();
        }
    }
}
