/*
 * Shows one paper (an abstract) in a web view. onCreate finds the paper's rowid from an id extra
 * or a serverId extra and opens a cursor on its papers row. Once gotTemplate receives the
 * template, the ParseAbstract task fills it in the background with attributes, authors, body,
 * sessions and the bookmark, visit and download blocks, then closes the cursor. The cursor,
 * abstractServerId and abstractURL are shared by onCreate, the task, the link routing and the
 * toggles. While the activity is started, DownloadsManager changes relabel the download button
 * through JavaScript.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AbstractDetail extends FMTemplateTheme implements DownloadsManager.DownloadListener {

	public static final String CAPTION_CONTEXT = "Abstracts";
	/**
	 * Row of the paper in papers. It is -1 when a serverId extra matches no paper, so the query in
	 * onCreate finds no row.
	 */
	long rowid;
	/**
	 * The paper's fullPaper link, set by ParseAbstract. Until then it is null, so handleDownloads
	 * and the paper check in shouldOverrideUrlLoading do nothing for it.
	 */
	private String abstractURL;
	/**
	 * Cursor on the single papers row, with columns in the order of the projection in onCreate: 0
	 * name, 1 body, 3 serverId, 5 fullPaper, 6 rowid, 7 authors, 9 number, 10 paperType, 11
	 * bodyCRC32, 12 category, 13 subcategory. ParseAbstract reads it by these indices and closes
	 * it.
	 */
	private Cursor abs;
	/**
	 * Paper title passed on when toggling the bookmark. It stays null before the task runs or when
	 * the paper has no name.
	 */
	private String name;
	private String abstractServerId;
	boolean fullPaperIsDownload;
	/**
	 * Made on the thread that builds the activity, so runnables posted by handleDownloads run
	 * where webView may be touched.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "abstract", CAPTION_CONTEXT);

		Bundle extras = getIntent().getExtras();
		// getLong gives 0 when no id extra is set. A serverId extra, when present, replaces this
		// value.
		rowid = extras.getLong("id");
		
		if (extras.containsKey("serverId")) {
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM papers WHERE serverId = ?", new String[] {extras.getString("serverId")});
			// a server id with no paper leaves no row to show
			rowid = c.moveToFirst() ? c.getLong(0) : -1;
			c.close();
		}

		// get the paper
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// The projection order fixes the column indices ParseAbstract reads, so reordering it
		// changes which values they get.
		abs = db.query("papers",
				new String[] { "name", "body", "datePublished", "serverId",
						"truncated", "fullPaper", "rowid", "authors",
						"fullPaperIsDownload", "number", "paperType", "bodyCRC32", "category", "subcategory", "embargoDate", "embargoType" },
				"rowid=?", new String[] { Long.toString(rowid) }, null, null,
				null);

		if (!abs.moveToFirst()) {
			// no such paper: there is nothing to show
			abs.close();
			finish();
			return;
		}
		// Kept in a field because the toggles and the menu need it after the cursor is closed.
		abstractServerId = abs.getString(3);
	}

	/**
	 * The full paper of an abstract (parameter url): a paper that is a download is fetched by
	 * DownloadsManager on the first tap and opened once downloaded; any other opens as a link.
	 */
	public static Intent handlePaperAction(Context ctx, HashMap<String, String> parameters) {
		String url = parameters.get("url");
		// Only papers flagged as downloads match, so a link to any other paper goes straight to a
		// viewer.
		Cursor paper = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name FROM papers WHERE fullPaper = ? AND fullPaperIsDownload = 1", new String[] { url });
		if (!paper.moveToFirst()) {
			paper.close();
			return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		String serverId = paper.getString(0), name = paper.getString(1);
		paper.close();
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, localPath FROM userDownloads WHERE url = ?", new String[] { url });
		Intent i = null;
		// With no download row the download is queued and null is returned, so nothing opens yet.
		// A row that is not completed also returns null.
		if (!dl.moveToFirst()) {
			UserDatabase.logAction(ctx, "Downloading Paper", serverId);
			DownloadsManager.addDownload(ctx, "paper", serverId, name, serverId, name, url);
		} else if (dl.getInt(0) == 1) {
			UserDatabase.logAction(ctx, "Opening Paper", serverId);
			// The finished local file is offered to any app that can view PDFs.
			i = Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dl.getString(1))), "application/pdf"), "Open PDF:");
		}
		dl.close();
		return i;
	}

	@Override
	public void gotTemplate(Template tpl) {
		// Stored before the task starts, because the task reads tpl.
		this.tpl = tpl;
		// the paper's cursor is closed already when there is no such paper
		if (!abs.isClosed()) {
			new ParseAbstract().execute();
		}
	}

    /**
     * Blocks are parsed inner first: main.attributes.row once per attribute, then main.attributes
     * once. A section with no rows is therefore never parsed and stays out of the page.
     */
    private class ParseAbstract extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

        	final String abTitle = SyncEngine.localizeString(context, "Abstract", "Abstract", CAPTION_CONTEXT);
			// The title is localized in the background but set on the action bar on the UI thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		        	actionBar.setTitle(abTitle);
				}
			});

			setTimedId(abstractServerId);
			
			// Read from the row itself, so the authors query below uses the paper's own rowid.
			rowid = abs.getLong(6);
			abstractURL = abs.getString(5);
			System.out.println("Found abstract with serverId: " + abstractServerId);

			setTimedAction("Abstract Detail");

			try {
				
				if (UserDatabase.isAbstractBookmarked(context, abstractServerId)) {
					tpl.assign("BOOKMARKED", "bookmarked");
				} else {
					tpl.assign("BOOKMARKED", "");
				}

				if (abs.getString(0) != null) {
					name = abs.getString(0);
					tpl.assign("ABSTRACTTITLE", abs.getString(0));
				}
				
				boolean hasAttributes = false;
				// Shown only when not blank; for example "  " trims to empty and is skipped.
				if (abs.getString(9)!=null && abs.getString(9).trim().length() > 0) {
					tpl.assign("ATTRNAME", SyncEngine.localizeString(context, "Number", "Number", CAPTION_CONTEXT));
					tpl.assign("ATTRVALUE", abs.getString(9));
					tpl.parse("main.attributes.row");
					hasAttributes = true;
				}
				
				if (abs.getString(12)!=null && abs.getString(12).trim().length() > 0) {
					tpl.assign("ATTRNAME", SyncEngine.localizeString(context, "Category", "Category", CAPTION_CONTEXT));
					tpl.assign("ATTRVALUE", abs.getString(12));
					tpl.parse("main.attributes.row");
					// Checked only inside the category branch, so a subcategory without a category
					// is not shown.
					if (!abs.isNull(13) && abs.getString(13).trim().length() > 0) {
						tpl.assign("ATTRNAME", SyncEngine.localizeString(context, "Subcategory", "Subcategory", CAPTION_CONTEXT));
						tpl.assign("ATTRVALUE", abs.getString(13));
						tpl.parse("main.attributes.row");
					}
					hasAttributes = true;
				}

				if (hasAttributes) {
					tpl.parse("main.attributes");
				}

				tpl.assign("URLSCHEME", SyncEngine.urlscheme(context));
                tpl.assign("SERVERID", abstractServerId);
				tpl.parse("main.bookmark");
				if (UserDatabase.isAbstractBookmarked(context, abstractServerId))
					tpl.assign("BOOKMARKED", "bookmarked");


				if (abs.getString(10) != null) {
					System.out.println(abs.getString(10));
					// The comparison is case-sensitive, so only a type of exactly "poster" adds
					// the visited block.
					if (abs.getString(10).equals("poster")) {
						if (UserDatabase.isAbstractVisited(context, abstractServerId)) {
							tpl.assign("VISITED", "visited");
						}
						tpl.parse("main.visited");
					}
				}

                // The link added here is the one shouldOverrideUrlLoading compares against to
                // start the paper action.
                if (abs.getString(5) != null) {
                    abstractURL = abs.getString(5);
                    tpl.assign("DOWNLOADURL", abs.getString(5));
                    tpl.parse("main.download");
                }

				
				// add the authors
				boolean hasAuthors = false;
				Cursor authors = FMDatabase.getDatabase(context).rawQuery(
						"SELECT speakers.name, speakers.serverId FROM speakers "
								+ "INNER JOIN paperAuthors ON paperAuthors.speakerId = speakers.rowid "
								+ "INNER JOIN papers ON paperAuthors.paperId = papers.rowid "
								+ "WHERE papers.rowid = ?",
						new String[] { Long.toString(rowid) });
				if (authors.getCount() > 0) {
					hasAuthors = true;
					while (authors.moveToNext()) {
						tpl.assign("AUTHOR",
								"<a href=\"speaker://" + htmlEncode(authors.getString(1))
										+ "\">" + htmlEncode(authors.getString(0)) + "</a>");
						tpl.parse("main.authors.author");
					}
				}
				// The free-text authors column is appended after the linked speakers as one more
				// entry.
				if (abs.getString(7)!=null && abs.getString(7).trim().length()>0) {
					hasAuthors = true;
					tpl.assign("AUTHOR", Utils.convertPlainTextToHtml(context, abs.getString(7)));
					tpl.parse("main.authors.author");
				}
				if (hasAuthors) {
					tpl.parse("main.authors");
				}

				Date embargoDate = null;
				try {
					// Seconds are turned into milliseconds, for example 1000 becomes 1000000 ms.
					// If this throws, embargoDate is passed on as null.
					embargoDate = new Date(abs.getLong(abs.getColumnIndex("embargoDate"))*1000);
				} catch (Exception e){
					e.printStackTrace();
				}
				String embargoType = abs.getString(abs.getColumnIndex("embargoType"));
				if (!AbstractsList.isAbstractBodyEmbargoed(embargoDate, embargoType)){
					// With the abstractBodyOnDemand feature on, the body comes from the server
					// once connectivity is confirmed. With it off, the stored body is shown.
					if (SyncEngine.isFeatureEnabled(context, "abstractBodyOnDemand", false)) {
						ConnectivityCheck.isConnected(context, new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
								String serverId = abs.getString(3);
								String originalBody = abs.getString(1);
								// With no local body the checksum sent is "0", so the stored
								// checksum is sent only together with a body it describes.
								String bodyCRC32 = "0";
								if (abs.getString(1) != null && abs.getString(1).length() > 0) {
									bodyCRC32 = abs.getString(11);
								}
								try {
									String body = downloadAbstractBody(context, serverId, originalBody, bodyCRC32);
									// A blank reply, such as the empty string for an unknown
									// status, adds no body section.
									if (body != null && body.trim().length() > 0) {
										tpl.assign("BODYTEXT", Utils.convertPlainTextToHtml(AbstractDetail.this, body, 2));
										tpl.parse("main.bodytext");
									}
								} catch (Exception e) {
									// send a warning to the log
									e.printStackTrace();
									UserDatabase.logAction(AbstractDetail.this, "Error downloading abstract body", abstractServerId);

									// display the content as a fallback in case of errors
									if (!abs.isNull(1) && abs.getString(1).trim().length() > 0) {
										tpl.assign("BODYTEXT", Utils.convertPlainTextToHtml(AbstractDetail.this, abs.getString(1), 2));
										tpl.parse("main.bodytext");
									}
								}
							}
						});
					} else {
						if (abs.getString(1) != null && abs.getString(1).trim().length() > 0) {
							tpl.assign("BODYTEXT", Utils.convertPlainTextToHtml(AbstractDetail.this, abs.getString(1), 2));
							tpl.parse("main.bodytext");
						}
					}
				}

	    	    // pull in event names
	    	    boolean hasSessions = false;
	    	    // The join gives one row per schedule entry, so a session scheduled twice appears
	    	    // twice, each time linking to its own schedule serverId.
	    	    Cursor schedules = FMDatabase.getDatabase(context).rawQuery("SELECT title, schedules.serverId FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId INNER JOIN sessionPapers ON sessionPapers.sessionServerId = sessions.serverId WHERE paperServerId = ?", new String[] {abstractServerId});
	    	    while (schedules.moveToNext()) {
					tpl.assign("SESSIONNAME", schedules.getString(0));
					tpl.assign("SESSIONURL", SyncEngine.urlscheme(context)+"://event?event="+schedules.getString(1));
					tpl.parse("main.sessions.session");
					hasSessions = true;
	    	    }
	    	    if (hasSessions) {
					tpl.parse("main.sessions");
	    	    }

			} catch (Exception e) {
				// A failure part way leaves the template with the sections parsed so far.
				e.printStackTrace();
			}

            abs.close();

			return null;
		}
		
        @Override
        protected void onPostExecute(Void voids) {
            // Runs on the UI thread after doInBackground has filled the template.
            finishParsingTemplate();
            // the paper's URL is known now: label its button by its download state
            handleDownloads();
        }
    }
	

	@Override
	public void onPause() {
		super.onPause();
		// Removed here as well as in onStop; onStart adds it back.
		DownloadsManager.removeListener(this);
	}

	/**
	 * Returns true for links handled here. The prefixes are checked in order, and only an exact
	 * match of the paper's URL goes through the paper action. Any other link goes to the base
	 * class.
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = true;
		if (url.startsWith(SyncEngine.urlscheme(this) + "://toggleBookmark")) {
			toggleBookmark();
		} else if (url.startsWith(SyncEngine.urlscheme(this) + "://toggleVisit")) {
			toggleVisited();
		} else if (url.startsWith(SyncEngine.urlscheme(this) + "://speaker?speaker=")) {
			// speaker links are consumed without further action
		} else if ((abstractURL!=null) && url.equals(abstractURL)) {
			// The paper URL travels as the url parameter of a paper action link, the parameter
			// handlePaperAction reads.
			FMUriLauncher.launchUri(this, Uri.parse(SyncEngine.urlscheme(this) + "://paper?url=" + url));
		} else {
			ret = super.shouldOverrideUrlLoading(view, url);
		}
		return ret;
	}

	@Override
	public void downloadsChanged() {
		handleDownloads();
	}

	private static String htmlEncode(String text) {
		// Null gives the empty string, so a missing speaker name or id still builds a link.
		return text == null ? "" : TextUtils.htmlEncode(text);
	}
	
	/**
	 * Sends the local checksum and acts on the reply's status. "no match" stores the server body
	 * with its new checksum and returns it. "match" returns the local body. Any other status
	 * returns the empty string. Network and JSON failures are rethrown unchecked.
	 */
	private String downloadAbstractBody(Context context, String serverId, String originalBody, String bodyCRC32) {
		StringBuilder apiURL = new StringBuilder();
		apiURL.append("http://");
		apiURL.append(SyncEngine.getServerUrl(this));
		apiURL.append("/");
		apiURL.append(SyncEngine.abbreviation(this));
		apiURL.append("/abstract_body_on_demand");
		// For example, serverId 42 with checksum "0" requests
		// .../abstract_body_on_demand?id=42&body_crc32=0.
		apiURL.append("?id=");
		apiURL.append(serverId);
		apiURL.append("&body_crc32=");
		apiURL.append(bodyCRC32);

		try {
			URL url = new URL(apiURL.toString());
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// Allows 30 s to connect and 60 s to read; a timeout ends in the catch below.
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(60000);
			urlConnection.setRequestMethod("GET");
			urlConnection.addRequestProperty("Content-Type", "application/json");
			urlConnection.setDoInput(true);

			urlConnection.connect();

			StringBuilder resultBuilder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				resultBuilder.append(line);
				resultBuilder.append('\n');
			}

			JSONObject response = new JSONObject(resultBuilder.toString());
			if (response.getString("status").equals("no match")) {
				String newBodyCrc32 = response.getString("new_body_crc32");
				String body = response.getString("body");
				// Body and checksum are stored together, so the next request sends the checksum of
				// the body now held.
				FMDatabase.getDatabase(context).execSQL("UPDATE papers SET bodyCRC32 = ?, body = ? WHERE serverId = ?", new String[]{newBodyCrc32, body, serverId});
				return body;
			} else if (response.getString("status").equals("match")) {
				return originalBody;
			}
		} catch (Exception e) {
			// the caller logs it and shows the local body instead
			throw new RuntimeException(e);
		}

		return "";
	}

	/**
	 * Flips the stored bookmark, then reads it back so the page class and the spoken text follow
	 * the new state. The menu is rebuilt so its icon follows as well.
	 */
	public void toggleBookmark() {
		UserDatabase.toggleAbstractBookmark(this, name, abstractServerId);
        if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
            webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
            speakText("Abstract Bookmarked");
        } else {
            webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
            speakText("Abstract Unbookmarked");
        }
        supportInvalidateOptionsMenu();
    }
    
    /**
     * Same pattern as toggleBookmark for the visited mark, but with no menu refresh.
     */
    public void toggleVisited() {
        UserDatabase.toggleAbstractVisit(this, abstractServerId);
        if (UserDatabase.isAbstractVisited(this, abstractServerId)) {
            webView.loadUrl("javascript:$('#visited').addClass('visited');");
            speakText("Abstract Visited");
        } else {
            webView.loadUrl("javascript:$('#visited').removeClass('visited');");
            speakText("Abstract Unvisited");
        }
    }

    private void updateDownloadButtonText(String text) {
        // Sets the text of every element with class js-download-btn-text through jQuery in the
        // page.
        webView.loadUrl("javascript:$('.js-download-btn-text').text('" + text + "');");
    }

    @Override
    protected void onStart() {
		// Added before handleDownloads, so later changes also refresh the label.
		DownloadsManager.addListener(this);
        super.onStart();
        handleDownloads();
    }

    @Override
    protected void onStop()
    {
		DownloadsManager.removeListener(this);
        super.onStop();
    }    
    
    /**
     * Checks the download row 100 ms later on the handler's thread. A completed download shows
     * Open and one in progress shows Downloading. With no row, or no paper URL yet, the label
     * stays as it is.
     */
    private void handleDownloads()
    {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((abstractURL == null) || (abstractURL.length() <= 0))
                    return;
                Cursor cursor = UserDatabase.getDatabase(AbstractDetail.this).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[]{abstractURL});
                if (cursor.moveToFirst())
                {
                    if (cursor.getInt(0) == 1) {
						updateDownloadButtonText(SyncEngine.localizeString(AbstractDetail.this, "Open", "Open", CAPTION_CONTEXT));
                    }
                    else {
						updateDownloadButtonText(SyncEngine.localizeString(AbstractDetail.this, "Downloading", "Downloading", CAPTION_CONTEXT));
                    }
                }
                
                cursor.close();
            }
        }, 100);
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on each call with a single item whose icon follows the bookmark state.
		// toggleBookmark triggers this through supportInvalidateOptionsMenu.
		menu.clear();
		MenuItem item = menu.add("Favorite");
		if (UserDatabase.isAbstractBookmarked(this, abstractServerId)){
			item.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
		} else {
			item.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
		}
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Matched by the literal title given in onPrepareOptionsMenu.
		if (item.getTitle().equals("Favorite")) {
			toggleBookmark();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}    

}
